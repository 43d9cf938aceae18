package zaldenor.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorSession;

public class CipherTest
{
    static final String KOREAN = "가나다 한글 text & =+%";

    static ZaldenorConfig config() throws Exception
    {
        return new ZaldenorConfig("conf/zaldenor_servlet.conf");
    }

    /** A session as the session server hands it out; no network call is made for a null SID. */
    static ZaldenorSession session(int bulk, int hash) throws Exception
    {
        ZaldenorSession s = new ZaldenorSession(config(), null, "/x.jsp", "M");
        s.bulk_cipher_algorithm = bulk;
        s.hash_algorithm = hash;
        s.client_MAC_key = "00112233445566778899aabbccddeeff00112233";
        s.client_key = "000102030405060708090a0b0c0d0e0f";
        s.client_IV = "0f0e0d0c0b0a09080706050403020100";
        s.server_MAC_key = "ffeeddccbbaa99887766554433221100ffeeddcc";
        s.server_key = "101112131415161718191a1b1c1d1e1f";
        s.server_IV = "1f1e1d1c1b1a19181716151413121110";
        return s;
    }

    @Test
    public void blocksRoundTripWithTheirOwnKeySets() throws Exception
    {
        Cipher cipher = new Cipher(config(), "UTF-8");
        for (int bulk = 0; bulk <= 2; bulk++)   // SEED, ARIA, AES
        {
            ZaldenorSession s = session(bulk, bulk);
            String own = cipher.BlockEncrypt(s, KOREAN);
            assertTrue(own.length() > 0 && !own.matches("(?s).*['\r\n].*"));
            assertEquals(KOREAN, cipher.BlockOwnDecrypt(s, own));
            assertEquals(KOREAN, cipher.BlockDecrypt(s, cipher.BlockCrpdtEncrypt(s, KOREAN)));
            assertEquals(KOREAN, cipher.BlockOwnDecrypt2(s, cipher.BlockEncrypt2(s, KOREAN)));
            // the client key set does not open what the server key set closed
            assertEquals("", cipher.BlockDecrypt(s, own));
        }
    }

    @Test
    public void aChangedCharacterFailsTheMac() throws Exception
    {
        Cipher cipher = new Cipher(config(), "UTF-8");
        ZaldenorSession s = session(2, 1);
        String block = cipher.BlockCrpdtEncrypt(s, KOREAN);
        char c = block.charAt(3);
        String changed = block.substring(0, 3) + (c == 'A' ? 'B' : 'A') + block.substring(4);
        assertEquals("", cipher.BlockDecrypt(s, changed));
        assertEquals("", cipher.BlockDecrypt2(s, changed));
        assertNull(cipher.BlockOwnDecrypt(s, cipher.BlockCrpdtEncrypt(s, KOREAN)));
        assertEquals("", cipher.BlockDecrypt(s, "not a block"));
    }

    @Test
    public void urlCodingAndHmac() throws Exception
    {
        Cipher cipher = new Cipher(config(), "UTF-8");
        String encoded = cipher.urlEncode("a=1&b=" + KOREAN);
        assertTrue(encoded.matches("[A-Za-z0-9%+*._-]+"));
        assertEquals("a=1&b=" + KOREAN, cipher.urlDecode(encoded));
        assertEquals("a b", cipher.urlDecode("a+b"));

        ZaldenorSession s = session(2, 1);
        String mac = cipher.getHMAC(s, "message");
        assertEquals(40, mac.length());
        assertTrue(cipher.verifyHMAC(s, "message|" + mac, "|"));
        assertFalse(cipher.verifyHMAC(s, "massage|" + mac, "|"));
        assertFalse(cipher.verifyHMAC(s, "no delimiter", "|"));
        assertFalse(cipher.verifyHMAC(null, "message|", "|"));   // no session: nothing to check with
        s.mode = 1;   // the server's MAC key
        String serverMac = cipher.getHMAC(s, "message");
        s.mode = 0;
        s.client_MAC_key = s.server_MAC_key;
        assertEquals(cipher.getHMAC(s, "message"), serverMac);
    }
}
