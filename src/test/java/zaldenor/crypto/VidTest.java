package zaldenor.crypto;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

public class VidTest
{
    static final String PKI = "target/pki/";
    static ZaldenorConfig config;
    static String idn, r, name, userPem, serverPem, caPem;

    static String read(String path) throws Exception
    {
        // Paths are taken relative to the PKI tree and read as UTF-8.
        return new String(Files.readAllBytes(Paths.get(PKI + path)), "UTF-8");
    }

    @BeforeClass
    public static void serverKey() throws Exception
    {
        config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
        ZaldenorLib lib = new ZaldenorLib(null);
        lib.set_SetServerKeyPWD((PKI + "keydb").getBytes(), "cn=zaldenor-server,ou=web,o=zaldenor,c=kr".getBytes(),
                "serverpw".getBytes(), 1);
        assertEquals(0, lib.errno);
        // Read once here because every test builds its messages from user1's IDN, R and
        // certificate.
        idn = read("ca/user1.idn");
        r = read("ca/user1.r");
        name = read("ca/user1.name");
        userPem = read("keydb/user1.pem");
        serverPem = read("keydb/server.pem");
        caPem = read("keydb/ca.pem");
    }

    /** The plug-in's message (vid.c): idn, R, the time it was given and the certificate, enveloped to the server. */
    static String message(String idn, long time, String cert) throws Exception
    {
        // One line each for idn, r and time, then the certificate PEM; an empty cert makes the
        // verifier use the one the caller passes.
        String content = "idn=" + idn + "\nr=" + r + "\ntime=" + time + "\n" + cert;
        return new EnvelopeData(config).envelopeData_CMS(serverPem, content.getBytes("UTF-8"));
    }

    /** The time VerifyVidScript hands the plug-in. */
    static long scriptTime(VidVerifier v)
    {
        // With a null IDN the script passes '' as the IDN; the time in it is the one a message has
        // to carry to be in date.
        Matcher m = Pattern.compile("VerifyVirtualID\\('','(\\d+)',s\\);").matcher(v.VerifyVidScript(null));
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void verifiesTheCertificatesVid() throws Exception
    {
        VidVerifier v = new VidVerifier(config);
        long t = scriptTime(v);
        assertEquals(v.getLastErrorMsg(), 0, v.virtualIDVerify(message(idn, t, userPem)));
        assertEquals(name, v.getRealName());
        assertEquals(idn, v.getIdn());
        assertEquals("user1", v.getCertificate().getSubject("cn"));
        // no certificate in the message: the caller's is used
        VidVerifier given = new VidVerifier(config);
        assertEquals(given.getLastErrorMsg(), 0, given.virtualIDVerify(message(idn, t, ""), userPem));
        assertEquals(idn, given.getIdn());
    }

    @Test
    public void wrongIdnOrStaleMessageIsRefused() throws Exception
    {
        VidVerifier v = new VidVerifier(config);
        // An IDN that differs from user1's doesn't match the certificate's R.
        assertEquals(-1, v.virtualIDVerify(message("8001011234568", scriptTime(v), userPem)));
        assertTrue(v.getLastErrorMsg().contains("IDN and R"));
        // 121000 ms older than the time the script handed out must be refused as a time-out.
        assertEquals(-1, v.virtualIDVerify(message(idn, scriptTime(v) - 121000, userPem)));
        assertTrue(v.getLastErrorMsg().contains("time-out"));
    }

    @Test
    public void stringTimeOutCaCertificatesAndEnvVid() throws Exception
    {
        VidVerifier v = new VidVerifier(config);
        String msg = message(idn, scriptTime(v), userPem);
        assertEquals(v.getLastErrorMsg(), 0, v.virtualIDVerifyS(msg, "120"));
        assertEquals(name, v.getRealName());
        assertEquals(0, v.virtualIDVerifyS(msg, "120", caPem));
        // ca2.pem isn't the issuer of user1's certificate, so chain building fails.
        assertEquals(-1, v.virtualIDVerifyS(msg, "120", read("ca/ca2.pem")));
        assertTrue(v.getLastErrorMsg().contains("chain"));
        // A time-out that isn't a number is refused.
        assertEquals(-1, v.virtualIDVerifyS(msg, "soon"));

        // Ex: the VID re-enveloped to the given certificate (here the server's, so it verifies again)
        VidVerifier ex = new VidVerifier(config);
        // Enveloped to the server's own certificate, so a fresh verifier with the server key can
        // open getVid again.
        assertEquals(ex.getLastErrorMsg(), 0, ex.virtualIDVerifyEx(msg, "120", caPem, serverPem));
        assertEquals(idn, ex.getIdn());
        VidVerifier again = new VidVerifier(config);
        assertEquals(0, again.virtualIDVerify(ex.getVid()));
        assertEquals(name, again.getRealName());
    }

    @Test
    public void scriptsCarryTheServerCertificateAndTime() throws Exception
    {
        VidVerifier v = new VidVerifier(config);
        long before = System.currentTimeMillis();
        String script = v.VerifyVidScript("8001011234567");
        long after = System.currentTimeMillis();
        // trim drops the PEM's final newline so no empty "s += ''" line is expected; each PEM line
        // becomes its own JS string line.
        String body = serverPem.trim().replace("\n", "\\n';\ns += '");
        assertTrue(script.startsWith("var vmsg = '';\nvar s = '';\ns += '" + body));
        Matcher m = Pattern.compile("vmsg = VerifyVirtualID\\('8001011234567','(\\d+)',s\\);").matcher(script);
        assertTrue(m.find());
        long t = Long.parseLong(m.group(1));
        // A second's slack either side of the time the call took.
        assertTrue(t >= before - 1000 && t <= after + 1000);
        assertTrue(v.ServerCertWriteScript().startsWith("var s = '';\ns += '" + body));
        // The argument names the JS variable in both its declaration and its appends.
        assertTrue(v.ServerCertWriteScript("cert").startsWith("var cert = '';\ncert += '" + body.replace("s += ", "cert += ")));
    }
}
