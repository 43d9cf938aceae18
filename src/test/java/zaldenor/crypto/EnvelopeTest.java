package zaldenor.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

public class EnvelopeTest
{
    static final String KEYDB = "target/pki/keydb";
    static final String SERVER_DN = "cn=zaldenor-server,ou=web,o=zaldenor,c=kr";
    static final String KOREAN = "가나다 한글 envelope";
    static final byte[] BINARY = { 0, 1, 2, (byte) 0xff, 0x30, (byte) 0x82, 10, 13 };
    static ZaldenorConfig config;
    static String serverPem, userPem;

    /** Key type 1 is process-wide: every test leaves the server key in it. */
    static void keyType1(String dn, String pwd)
    {
        ZaldenorLib lib = new ZaldenorLib(null);
        lib.set_SetServerKeyPWD(KEYDB.getBytes(), dn.getBytes(), pwd.getBytes(), 1);
        assertEquals(0, lib.errno);
    }

    @BeforeClass
    public static void serverKey() throws Exception
    {
        config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
        keyType1(SERVER_DN, "serverpw");
        serverPem = new String(Files.readAllBytes(new File(KEYDB, "server.pem").toPath()));
        userPem = new String(Files.readAllBytes(new File(KEYDB, "envuser.pem").toPath()));
    }

    @Test
    public void toTheServerCertificateAndBack() throws Exception
    {
        EnvelopeData ed = new EnvelopeData(config, "UTF-8");
        String p7 = ed.envelopeData(serverPem, KOREAN);
        assertTrue(p7.matches("[A-Za-z0-9+/=]+"));
        assertEquals(KOREAN, ed.deEnvelopeData(p7));
        // CMS, bytes in, DER back in
        String cms = ed.envelopeData_CMS(serverPem, BINARY);
        assertArrayEquals(BINARY, ed.deEnvelopeData(Base64.getDecoder().decode(cms)));

        assertEquals("", ed.envelopeData("not a certificate", KOREAN));
        assertTrue(ed.getLastError() != 0 && ed.getLastErrorMsg().length() > 0);
        assertEquals("", ed.deEnvelopeData("bm90IGVudmVsb3BlZA=="));
        assertTrue(ed.getLastError() != 0);
    }

    @Test
    public void toTwoCertificatesEachKeyOpens() throws Exception
    {
        EnvelopeData ed = new EnvelopeData(config, "UTF-8");
        String both = ed.multiCertsEnvData_CMS(new byte[][] { serverPem.getBytes(), userPem.getBytes() },
                KOREAN.getBytes("UTF-8"), 1);
        String serverOnly = ed.envelopeData(serverPem, KOREAN);
        assertEquals(KOREAN, ed.deEnvelopeData(both));
        try
        {
            keyType1("cn=envelope-user,ou=test,o=zaldenor,c=kr", "envpw");
            assertEquals(KOREAN, ed.deEnvelopeData(both));
            assertEquals("", ed.deEnvelopeData(serverOnly));
            assertTrue(ed.getLastError() != 0 && ed.getLastErrorMsg().length() > 0);
        }
        finally
        {
            keyType1(SERVER_DN, "serverpw");
        }
    }

    @Test
    public void keyEncryptionKeys() throws Exception
    {
        EnvelopeData ed = new EnvelopeData(config, "UTF-8");
        byte[] kek16 = "0123456789abcdef".getBytes(), odd = "a pass phrase".getBytes();
        assertEquals(KOREAN, ed.keKeyDeEnvelopeData(kek16, ed.keKeyEnvelopeData(kek16, KOREAN)));
        assertArrayEquals(BINARY, ed.keKeyDeEnvelopeData(odd, ed.keKeyEnvelopeData_CMS(odd, BINARY).getBytes()));
        String md5 = ed.keKeyEnvelopeData(odd, EnvelopeData.KEKEY_HASH_ALG_MD5, KOREAN, true);
        String sha1 = ed.keKeyEnvelopeData(odd, EnvelopeData.KEKEY_HASH_ALG_SHA1, KOREAN, false);
        assertEquals(KOREAN, ed.keKeyDeEnvelopeData(odd, EnvelopeData.KEKEY_HASH_ALG_MD5, md5));
        assertEquals(KOREAN, ed.keKeyDeEnvelopeData(odd, EnvelopeData.KEKEY_HASH_ALG_SHA1, sha1));

        // a wrong KEK, or the right one hashed the other way, does not open
        assertEquals("", ed.keKeyDeEnvelopeData(kek16, ed.keKeyEnvelopeData(odd, KOREAN)));
        assertTrue(ed.getLastError() != 0 && ed.getLastErrorMsg().contains("KEK"));
        assertEquals("", ed.keKeyDeEnvelopeData(odd, EnvelopeData.KEKEY_HASH_ALG_SHA1, md5));
        assertTrue(ed.getLastError() != 0);
        assertEquals("", ed.keKeyEnvelopeData(odd, 3, KOREAN, true));
        assertTrue(ed.getLastErrorMsg().contains("hash"));
    }

    @Test
    public void filesRoundTrip() throws Exception
    {
        File dir = new File("target/envelope-test");
        dir.mkdirs();
        File in = new File(dir, "plain.bin"), env = new File(dir, "file.env"), out = new File(dir, "plain.out");
        byte[] plain = new byte[20000];
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) (i * 7);
        Files.write(in.toPath(), plain);
        String i = in.getPath(), e = env.getPath(), o = out.getPath();
        EnvelopeFile ef = new EnvelopeFile(config);
        byte[] kek = "file kek".getBytes();

        for (int variant = 0; variant < 9; variant++)
        {
            out.delete();
            int sealed = variant == 0 ? ef.envelopeFile(serverPem, i, e)
                    : variant == 1 ? ef.envelopeFileCMS(serverPem, i, e)
                    : variant == 2 ? ef.multiCertsEnvFileCMS(new byte[][] { userPem.getBytes(), serverPem.getBytes() }, i, e)
                    : variant < 5 ? stream(ef, i, e, variant == 4)
                    : variant == 5 ? ef.keKeyEnvelopeFile(kek, i, e)
                    : variant == 6 ? ef.keKeyEnvelopeFile_CMS(kek, i, e)
                    : ef.keKeyEnvelopeFile(kek, variant - 6, i, e, variant == 7);   // MD5 as S/MIME, SHA-1 as DER
            assertEquals("variant " + variant + ": " + ef.getLastErrorMsg(), 0, sealed);
            int opened = variant < 5 ? ef.deEnvelopeFile(e, o)
                    : variant < 7 ? ef.keKeyDeEnvelopeFile(kek, e, o)
                    : ef.keKeyDeEnvelopeFile(kek, variant - 6, e, o);
            assertEquals("variant " + variant + ": " + ef.getLastErrorMsg(), 0, opened);
            assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
        }

        assertTrue(ef.keKeyDeEnvelopeFile("wrong".getBytes(), e, o) != 0);
        assertTrue(ef.envelopeFile(serverPem, new File(dir, "missing").getPath(), e) != 0);
        assertTrue(ef.getLastErrorMsg().contains("missing"));
    }

    /** The stream variant, its output saved to a file. */
    static int stream(EnvelopeFile ef, String in, String env, boolean detach) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int rc = ef.envelopeFile(serverPem.getBytes(), in.getBytes(), bos, detach);
        Files.write(new File(env).toPath(), bos.toByteArray());
        return rc;
    }
}
