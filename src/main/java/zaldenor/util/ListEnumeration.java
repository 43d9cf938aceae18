package zaldenor.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Link の連鎖の data を順に返します
 */
class ListEnumeration implements Enumeration {
    private Link current;

    ListEnumeration(Link head) {
        current = head;
    }

    public boolean hasMoreElements() {
        return current != null;
    }

    public Object nextElement() {
        if (current == null) {
            throw new NoSuchElementException();
        }

        Object data = current.data;
        current = current.next;
        return data;
    }
}
