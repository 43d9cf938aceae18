/*
 * Checks two helpers of the same package by their visible output: how the cursor-based list orders
 * elements under insert, append, remove and enumeration, and how the hex dump lays out each line
 * as address, hex bytes and text.
 */
package zaldenor.util;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UtilTest
{
    @Test
    public void linkedListInsertsAtTheCursorAppendsAndRemoves()
    {
        LinkedList list = new LinkedList();
        list.append("b");
        list.append("d");
        list.insert("a");               // before the cursor at the head
        assertEquals("b", list.nextElement());
        list.insert("c");               // cursor is after "b"
        list.append("e");
        assertEquals(5, list.size());
        assertEquals(list("a", "b", "c", "d", "e"), Collections.list(list.elements()));

        list.reset();
        list.nextElement();             // "a"
        assertEquals("b", list.remove());
        assertEquals("c", list.currentElement());
        assertEquals(list("a", "c", "d", "e"), Collections.list(list.elements()));
        assertFalse(new LinkedList().elements().hasMoreElements());
    }

    @Test
    public void binaryViewerDumpsAddressHexAndText() throws Exception
    {
        StringWriter out = new StringWriter();
        BinaryViewer viewer = new BinaryViewer(out);
        viewer.print("ABCDEFGHIJKLMNOPQR\n".getBytes("US-ASCII"));
        // Splitting on an optional carriage return accepts either line ending from the viewer.
        String[] lines = out.toString().split("\r?\n");
        assertEquals("00000000\t 41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50\tABCDEFGHIJKLMNOP", lines[0]);
        // The 19 input bytes fill one 16-byte row, so the second row starts at offset 0x10 with
        // the last three bytes, and the newline byte 0x0a appears as a dot in the text column.
        assertTrue(lines[1], lines[1].startsWith("00000010\t 51 52 0a "));
        assertTrue(lines[1], lines[1].endsWith("\tQR."));
    }

    private static List<Object> list(Object... items)
    {
        return new ArrayList<Object>(java.util.Arrays.asList(items));
    }
}
