/*
 * Formats a byte range as a hex dump, one line per block of up to width bytes. Each line holds a
 * zero-padded hex address, a tab, the bytes as space-separated two-digit hex, a tab, and then the
 * same bytes decoded in charSet with low control characters shown as '.'. print splits the range
 * into blocks and hands each one to printBlock, which rebuilds the shared strBuf, writes and
 * flushes the line, and advances addrOff.
 */
package zaldenor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class BinaryViewer {
    Writer out;
    // settings
    int width = 16; // 1 行のバイト数
    /**
     * Counted in bytes, so the address is left-padded to addrWidth*2 hex digits; longer addresses
     * are printed in full, not cut.
     */
    int addrWidth = 4;
    // internal variables
    byte[] byteBuf;
    StringBuffer strBuf;
    int fillLen = 0;
    long addrOff = 0;
    /**
     * An encoding name that is not supported makes printBlock fall back to the platform default
     * charset.
     */
    String charSet = System.getProperty("file.encoding");

    public BinaryViewer() {
        this(System.out);
    }

    public BinaryViewer(OutputStream out) {
        this.out = new PrintWriter(out);
        setBuf();
    }

    public BinaryViewer(Writer out) {
        this.out = out;
        setBuf();
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public void setWidth(int width) {
        this.width = width;
        // Buffers depend on width, so they are reallocated whenever it changes.
        setBuf();
    }

    private void setBuf() {
        this.byteBuf = new byte[width];
        this.strBuf = new StringBuffer(width*4 + addrWidth*2 + 16);
    }

    public void print(byte[] buf) throws IOException {
        print(buf, 0, buf.length);
    }

    public void print(byte[] buf, int offset) throws IOException {
        print(buf, offset, buf.length - offset);
    }

    public void print(byte[] buf, int offset, int len) throws IOException {
        int ndx = 0;
        // Addresses restart at zero on every call and count from offset, not from the start of
        // buf.
        addrOff = 0;

        while (ndx < len) {
            // Example: with width 16 and len 40, the blocks are 16, 16 and 8 bytes at addresses
            // 00000000, 00000010 and 00000020.
            int ret = printBlock(buf, offset + ndx, (len - ndx) > width ? width : len - ndx);

            if (ret > 0) {
                ndx += ret;
            }
        }
    }

    /**
     * ブロックを表示する
     * @param offset バッファへのオフセット
     * @param len    表示するバイト数
     * @return 表示したバイト数
     */
    private int printBlock(byte[] buf, int offset, int len) throws IOException {
        String line = Long.toHexString(addrOff);
        strBuf.setLength(0);

        // Example: addrOff 0x1a0 gives "1a0", so 8 - 3 = 5 zeros are added, giving 00000001a0
        // trimmed to "000001a0".
        for (int i = addrWidth*2 - line.length(); i > 0; i--) {
            strBuf.append('0');
        }

        strBuf.append(line);
        strBuf.append('\t');

        int lim = (len > width) ? width : len; // 表示バイト数を設定

        for (int i = 0; i < lim; i++) {
            strBuf.append(' ');

            line = Integer.toHexString(buf[offset + i] & 0xff);

            // Bytes below 0x10, such as 0x0a giving "a", need a leading zero to keep two digits.
            if (line.length() != 2) {
                strBuf.append('0');
            }

            strBuf.append(line);
        }

        // Each missing byte on a short last line is padded with three spaces, so the text column
        // stays aligned.
        for (int i = (this.width - lim); i > 0; i--) {
            strBuf.append("   ");
        }

        strBuf.append('\t');

        try {
            // Only this line's bytes are decoded.
            line = new String(buf, offset, lim, charSet);
        } catch (UnsupportedEncodingException ex) {
            line = new String(buf, offset, lim);
        }

        strBuf.append(this.replaceDot(line));
        strBuf.append('\n');
        out.write(strBuf.toString());
        out.flush();
        addrOff += lim;
        return lim;
    }

    // 制御文字を '.' に置き換える
    private String replaceDot(String src) {
        char[] buf = src.toCharArray();

        for (int i = 0; i < buf.length; i++) {
            // Every char below 0x1D becomes '.', so it cannot break the one-line layout.
            if (buf[i] < 0x1D) {
                buf[i] = '.';
            }
        }

        return new String(buf);
    }
}
