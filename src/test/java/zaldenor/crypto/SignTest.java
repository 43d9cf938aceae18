/*
 * Covers message signing and verification with the native library. `serverKey` registers the
 * server's key with the keydb once, and other test classes call it too. Helpers load a user's
 * certificate and key from `target/pki/keydb` into a `Signer` and clear them again. The tests
 * check that every `Signer` output form verifies, that detached signatures need the original, and
 * that changed bytes and unknown signers are refused. They also cover adding a server signature to
 * a user's, raw signatures checked against a certificate, and running the README's example.
 */
package zaldenor.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

public class SignTest
{
    static final String KEYDB = "target/pki/keydb/";
    static final String SERVER_DN = "cn=zaldenor-server,ou=web,o=zaldenor,c=kr";
    static final String USER2_DN = "cn=user2,ou=users,o=zaldenor,c=kr";
    static final String MSG = "서명할 message 한글";
    /**
     * Set by `serverKey`; also read by `FileSignTest`.
     */
    static ZaldenorConfig config;

    @BeforeClass
    public static void serverKey() throws Exception
    {
        config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
        ZaldenorLib lib = new ZaldenorLib(null);
        // Registers the keydb directory, the server DN and its password. The native call reports
        // errors through `errno`, not by throwing, hence the check that follows.
        lib.set_SetServerKeyPWD(config.getKeydbDir().getBytes(), SERVER_DN.getBytes(), "serverpw".getBytes(), 1);
        assertEquals(0, lib.errno);
    }

    static String read(String name) throws Exception
    {
        // Reads a file from the keydb directory as UTF-8 text.
        return new String(Files.readAllBytes(Paths.get(KEYDB + name)), "UTF-8");
    }

    /** Signs with NAME's certificate and key (the setCertAndKey pair); the caller clears it with clearPair. */
    static Signer signerOf(String name, String pwd) throws Exception
    {
        Signer s = new Signer(config, "UTF-8");
        // `setSignCertKey` takes the certificate as DER, so the PEM file is parsed with the JDK's
        // X.509 factory and re-encoded; the key file is passed as its text bytes.
        byte[] der = CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(Paths.get(KEYDB + name + ".pem"))).getEncoded();
        assertEquals(0, s.setSignCertKey(der, read(name + ".key").getBytes(), pwd.getBytes()));
        return s;
    }

    static void clearPair(Signer s)
    {
        // Null certificate, key and password clear the pair, so later signers sign with the server
        // key again.
        assertEquals(0, s.setSignCertKey(null, null, null));
    }

    /**
     * The user id must equal the subject's CN, and a signature without a timestamp gives an empty
     * timestamp message.
     */
    static void assertVerified(SignVerifier v, String signerDn) throws Exception
    {
        assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
        assertEquals(MSG, v.getVerifiedMsg_Text());
        assertEquals(signerDn, v.getSignerCertificate().getSubject());
        assertEquals(v.getSignerCertificate().getSubject("cn"), v.getUserID());
        assertSignedNow(v.getSignTimeMsg());
        assertEquals("", v.getTimeStampMsg());
    }

    static void assertSignedNow(String time) throws Exception
    {
        // Parses the signing time in UTC, year first and ending in Z, and accepts it if within
        // 300000 ms (5 minutes) of now in either direction.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(time, Math.abs(f.parse(time).getTime() - System.currentTimeMillis()) < 300000);
    }

    @Test
    public void everySignerOutputVerifies() throws Exception
    {
        Signer s = new Signer(config, "UTF-8");
        String hex = s.signMessage(MSG);
        // `signMessage` returns upper-case hex only.
        assertTrue(hex.matches("[0-9A-F]+"));
        assertVerified(new SignVerifier(config, hex, "UTF-8"), SERVER_DN);
        assertVerified(new SignVerifier(config, s.signMessage_CMS(MSG), "UTF-8"), SERVER_DN);
        // base64 keeps its case only through the constructors with an option
        assertVerified(new SignVerifier(config, s.signMessageBase64(MSG), "UTF-8", 0), SERVER_DN);
        assertVerified(new SignVerifier(config, s.signMessageBase64_PKCS7(MSG, false), "UTF-8", 0), SERVER_DN);
        // without the certificate, the signer's is found in keydb
        String withCert = s.signMessage(MSG, 1, 1), noCert = s.signMessage(MSG, 0, 0);
        // Leaving the certificate out makes the output shorter, yet it still verifies against the
        // keydb.
        assertTrue(noCert.length() < withCert.length());
        assertVerified(new SignVerifier(config, withCert, "UTF-8"), SERVER_DN);
        assertVerified(new SignVerifier(config, noCert, "UTF-8"), SERVER_DN);
    }

    @Test
    public void detachedVerifiesOnlyWithTheOriginal() throws Exception
    {
        // This signer is built without a charset argument.
        String b64 = new Signer(config).signMessageBase64_PKCS7(MSG, true);
        // the org_msg constructor lower-cases the signature: give it hex, which survives that
        StringBuilder hex = new StringBuilder();
        // `%02X` prints each byte as two upper-case digits, so the byte -1 becomes "FF".
        for (byte b : Base64.getDecoder().decode(b64)) hex.append(String.format("%02X", b));
        SignVerifier v = new SignVerifier(config, hex.toString(), MSG.getBytes("UTF-8"), "", 0, 1);
        assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
        assertEquals(MSG, new String(v.getVerifiedMsg(), "UTF-8"));
        assertEquals(SERVER_DN, v.getSignerCertificate().getSubject());

        // With no original, verification fails with an error mentioning "original"; a different
        // original also fails.
        v = new SignVerifier(config, hex.toString(), null, "", 0, 1);
        assertNotEquals(0, v.getLastError());
        assertTrue(v.getLastErrorMsg(), v.getLastErrorMsg().contains("original"));
        assertNotEquals(0, new SignVerifier(config, hex.toString(), "other".getBytes(), "", 0, 1).getLastError());
    }

    @Test
    public void changedByteOrForeignSignerFails() throws Exception
    {
        String hex = new Signer(config).signMessage("pay 100");
        // The signature embeds the content, so the content's hex can be swapped in place. If that
        // pattern were missing, the check below would catch the unchanged string.
        String changed = hex.replace("70617920313030", "70617920393030"); // "pay 100" -> "pay 900"
        assertNotEquals(hex, changed);
        SignVerifier v = new SignVerifier(config, changed);
        assertNotEquals(0, v.getLastError());
        assertTrue(v.getLastErrorMsg(), v.getLastErrorMsg().contains("does not verify"));
        SignVerifierM vm = new SignVerifierM(config, changed);
        assertNotEquals(0, vm.getLastError());
        // On a failed parse, `verifyCertificate` returns the same error number the constructor
        // set.
        assertEquals(vm.getLastError(), vm.verifyCertificate());

        Signer stranger = signerOf("stranger", "strangerpw");
        try {
            v = new SignVerifier(config, stranger.signMessage(MSG));
            assertNotEquals(0, v.getLastError());
            // The stranger's certificate has no issuer the keydb knows.
            assertTrue(v.getLastErrorMsg(), v.getLastErrorMsg().contains("unable to get local issuer certificate"));
        } finally {
            clearPair(stranger);
        }
    }

    @Test
    public void userSignsThenServerAddsItsSignature() throws Exception
    {
        Signer user = signerOf("user2", "user2pw");
        String once;
        try {
            // The user signs first, and the pair is cleared in `finally` before the server adds
            // its signature, so the order of signers is user2, then server.
            once = user.MultiSignMessage(MSG);
            assertEquals(MSG, user.getPlainData_Text());
        } finally {
            clearPair(user);
        }
        Signer server = new Signer(config, "UTF-8");
        String twice = server.MultiSignMessage_CMS(once);
        assertEquals(server.getLastErrorMsg(), 0, server.getLastError());
        assertEquals(2, server.getNumberOfSigners());
        assertEquals(USER2_DN, server.getSignerSubject(0));
        assertEquals(SERVER_DN, server.getSignerCertificate(1).getSubject());
        assertNull(server.getSignerCertificate(2));
        assertEquals(MSG, server.getPlainData_Text());

        MultiSignVerifier m = new MultiSignVerifier(config, twice, "UTF-8");
        assertEquals(m.getLastErrorMsg(), 0, m.getLastError());
        assertEquals(MSG, m.getVerifiedMsg_Text());
        assertEquals(2, m.getNumberOfSigner());
        assertEquals(USER2_DN, m.getSignerSubject(0));
        assertEquals(SERVER_DN, m.getSignerCertificate(1).getSubject());
        assertNull(m.getSignerCertificate(2));
        assertSignedNow(m.getSignTimeMsg(1));

        SignVerifierM vm = new SignVerifierM(config, twice, "UTF-8");
        assertEquals(0, vm.getLastError());
        // `SignVerifierM` reports the first signer, user2.
        assertEquals(USER2_DN, vm.getSignerSubject());
        assertEquals(0, vm.verifyCertificate());

        SignVerifier v = new SignVerifier(config, twice);
        // `verifyMessageM` returns the message only when the given DN is one of the signers;
        // otherwise it returns null with a "no signer" error.
        assertEquals(MSG, v.verifyMessageM(twice, SERVER_DN));
        assertNull(v.verifyMessageM(twice, "cn=nobody,o=zaldenor,c=kr"));
        assertTrue(v.getLastErrorMsg().contains("no signer"));
    }

    @Test
    public void rawSignatureChecksAgainstTheCertificate() throws Exception
    {
        ZaldenorCrypto c = new ZaldenorCrypto(config, "UTF-8");
        // The signature string's bytes are passed back as-is, with the same option 0.
        byte[] sig = c.GenSignature(MSG, 0).getBytes(), msg = MSG.getBytes("UTF-8");
        assertEquals(0, c.verifySignature(msg, sig, 0, read("server.pem").getBytes()));
        assertNotEquals(0, c.verifySignature("other".getBytes(), sig, 0, read("server.pem").getBytes()));
        // A valid signature checked against another user's certificate must fail with "does not
        // verify".
        assertNotEquals(0, c.verifySignature(msg, sig, 0, read("user2.pem").getBytes()));
        assertTrue(c.getLastErrorMsg().contains("does not verify"));
    }

    /** The README's example, run as written in a new JVM (java single-file source mode). */
    @Test
    public void readmeExampleRuns() throws Exception
    {
        String readme = new String(Files.readAllBytes(Paths.get("README.md")), "UTF-8");
        // The code starts after the first java fence following the Example heading; 8 is the
        // length of that fence line including its newline, and the code ends at the next fence.
        int from = readme.indexOf("```java\n", readme.indexOf("## Example")) + 8;
        File src = new File("target/SignExample.java"), out = new File("target/sign-example.txt");
        Files.write(src.toPath(), readme.substring(from, readme.indexOf("```", from)).getBytes("UTF-8"));
        // Runs the README example with this JVM's own java launcher in single-file source mode,
        // with the compiled classes and the native library path.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=target/native", "-cp", "target/classes", src.getPath())
                .redirectErrorStream(true).redirectOutput(out).start();
        try {
            // Waits at most 60 s; the `finally` kills the process if it is still running.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        } finally {
            p.destroy();
        }
        String printed = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertEquals(printed, 0, p.exitValue());
        // The signed-at text must begin with "20", and the preceding newline requires it to start
        // a line.
        assertTrue(printed, printed.contains("\npay 100 to kim / signed by " + USER2_DN + " at 20"));
    }
}
