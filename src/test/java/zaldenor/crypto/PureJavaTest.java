/*
 * Checks two classes that run without the native library: `YessignCN`'s splitting of a CN into its
 * parts, and `XWMessageDigest` against the well-known SHA-1 and MD5 digests of "abc", including a
 * digest fed in two pieces.
 */
package zaldenor.crypto;

import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;

public class PureJavaTest
{
    @Test
    public void yessignCnSplitsIntoItsParts()
    {
        // The Korean name comes before the brackets and the English name inside them. After the
        // bracket, the first four digits are the org code and the rest is the id.
        YessignCN cn = new YessignCN("홍길동(Hong Gildong)0011234567890");
        assertEquals("홍길동", cn.getKName());
        assertEquals("Hong Gildong", cn.getEName());
        assertEquals("0011", cn.getOrgCode());
        assertEquals("234567890", cn.getId());
        // Without brackets there is no org code, and it reads as null.
        assertNull(new YessignCN("no brackets").getOrgCode());
    }

    @Test
    public void messageDigestGivesKnownValues() throws Exception
    {
        byte[] abc = "abc".getBytes("US-ASCII");
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(XWMessageDigest.digest("SHA-1", abc)));
        XWMessageDigest md5 = XWMessageDigest.getInstance("MD5");
        // Feeding "a" then "bc" must give the same digest as "abc" at once.
        md5.addPlain("a".getBytes("US-ASCII"));
        md5.addPlain("bc".getBytes("US-ASCII"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(md5.digest()));
    }

    private static String hex(byte[] b)
    {
        // `new BigInteger(1, b)` treats the bytes as unsigned. The width of two characters per
        // byte keeps leading zero bytes, so a 20-byte SHA-1 always prints 40 characters.
        return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
    }
}
