/*
 * Tests time-stamping of CMS signatures from end to end. A signature made by Signer or FileSigner
 * gets a time-stamp token from a local Tsa server listening on the configured TSA port.
 * SignVerifier or FileSignVerifier must then verify the result and report the stamp time. The
 * server key is registered with the native library once for the whole class. Each test that stamps
 * starts the Tsa just around the stamping calls and stops it in a finally block. Stamp times are
 * checked against the clock read before signing and after verifying.
 */
package zaldenor.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.TimeZone;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.stub.Tsa;

public class TimeStampTest
{
    /**
     * Mixes Korean and ASCII, so a wrong charset anywhere on the way shows up as a changed
     * verified text.
     */
    static final String MSG = "시각 확인 message";
    static ZaldenorConfig config;

    /**
     * Runs once before all tests, taking the key DB directory from the shipped config; a nonzero
     * errno fails the class here instead of failing each signing test later.
     */
    @BeforeClass
    public static void serverKey() throws Exception
    {
        config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
        ZaldenorLib lib = new ZaldenorLib(null);
        lib.set_SetServerKeyPWD(config.getKeydbDir().getBytes(), "cn=zaldenor-server,ou=web,o=zaldenor,c=kr".getBytes(),
                "serverpw".getBytes(), 1);
        assertEquals(0, lib.errno);
    }

    /** The TSA stand-in on the config's TimeStamp@tsaPort; the caller stops it. */
    static Tsa startTsa() throws Exception
    {
        // Uses the certificate and plain key under target/pki and listens on config.getTSAPort(),
        // the port the signers in this class contact.
        return new Tsa(new File("target/pki/keydb/tsa.pem"), new File("target/pki/ca/tsa.plain.key"))
                .start(config.getTSAPort());
    }

    static void assertStampedBetween(String time, long from, long to) throws Exception
    {
        // Parses fourteen digits and a literal Z, always in UTC, whatever the JVM's default zone
        // is.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long t = f.parse(time).getTime();
        // The stamp has whole seconds only, so from is cut down to its second: from = 12345678901
        // ms gives a lower bound of 12345678000, and a stamp made in the same second as the start
        // still passes.
        assertTrue(time, t >= from / 1000 * 1000 && t <= to);
    }

    @Test
    public void stampedMessageKeepsItsEncodingAndVerifies() throws Exception
    {
        // Read before signing, so the stamp must come after it.
        long from = System.currentTimeMillis();
        Signer s = new Signer(config, "UTF-8");
        String hex, b64;
        Tsa tsa = startTsa();
        try {
            // Two paths through the same Tsa: the hex form of signMessage goes through
            // addTimeStampMessage, the base64 form through addTimeStampMessage_CMS.
            hex = s.addTimeStampMessage(s.signMessage(MSG));
            b64 = s.addTimeStampMessage_CMS(s.signMessageBase64(MSG));
        } finally {
            tsa.stop();
        }
        // An empty or failed result fails this match, and the signer's last error message is shown
        // with it.
        assertTrue(s.getLastErrorMsg(), hex.matches("[0-9A-F]+"));
        // A DER SEQUENCE with a two-byte length, as a CMS ContentInfo of this size has, begins
        // with "MII" in base64.
        assertTrue(b64, b64.startsWith("MII"));
        // The hex result is checked with the three-argument constructor and the base64 result with
        // the four-argument one; both must give the same text, stamp time and accuracy.
        for (SignVerifier v : new SignVerifier[] { new SignVerifier(config, hex, "UTF-8"),
                new SignVerifier(config, b64, "UTF-8", 0) }) {
            assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
            assertEquals(MSG, v.getVerifiedMsg_Text());
            assertStampedBetween(v.getTimeStampMsg(), from, System.currentTimeMillis());
            assertEquals("1", v.getTimeStampAccuracy());
        }
    }

    /** A token moved to another signature does not cover it. */
    @Test
    public void tokenOfAnotherSignatureFails() throws Exception
    {
        Signer s = new Signer(config);
        // Signed before the Tsa runs and over a different text, so its signature value differs
        // from the stamped one.
        String other = s.signMessageBase64(MSG + " again"), stamped;
        Tsa tsa = startTsa();
        try {
            stamped = s.addTimeStampMessage(s.signMessageBase64(MSG));
        } finally {
            tsa.stop();
        }
        // The token is held in the unsigned attributes of the first and only signer; its imprint
        // is taken over that signer's signature value.
        SignerInformation token = new CMSSignedData(Base64.getDecoder().decode(stamped)).getSignerInfos()
                .getSigners().iterator().next();
        CMSSignedData o = new CMSSignedData(Base64.getDecoder().decode(other));
        // Keeps the other signature's signed part and swaps in the stamped signer's unsigned
        // attributes; replaceSigners then builds new signed data around that signer.
        SignerInformation moved = SignerInformation.replaceUnsignedAttributes(
                o.getSignerInfos().getSigners().iterator().next(), token.getUnsignedAttributes());
        o = CMSSignedData.replaceSigners(o, new SignerInformationStore(Collections.singletonList(moved)));
        SignVerifier v = new SignVerifier(config, Base64.getEncoder().encodeToString(o.getEncoded()), "UTF-8", 0);
        // Must fail with an imprint mismatch, because the token was stamped over a different
        // signature value.
        assertNotEquals(0, v.getLastError());
        assertTrue(v.getLastErrorMsg(), v.getLastErrorMsg().contains("message imprint mismatch"));
    }

    @Test
    public void tsaNotListeningLeavesTheMessage() throws Exception
    {
        Signer s = new Signer(config);
        String signed = s.signMessage(MSG);
        // No Tsa is started in this test, so nothing listens on the port; the call must return an
        // empty string and set an error that names the TSA address.
        assertEquals("", s.addTimeStampMessage(signed, 5));
        assertNotEquals(0, s.getLastError());
        assertTrue(s.getLastErrorMsg(), s.getLastErrorMsg().contains("cannot connect to the TSA 127.0.0.1:"));
        // a signed file (here its first part only) is not written either
        File in = new File("target/ts-nolisten.sig"), out = new File("target/ts-nolisten.out");
        // The input file holds the decoded DER signature. The output is deleted first, so the
        // exists check below shows that nothing was written.
        Files.write(in.toPath(), Base64.getDecoder().decode(s.signMessageBase64(MSG)));
        out.delete();
        FileSigner f = new FileSigner(config);
        assertNotEquals(0, f.addTimeStampMessage(in.getPath(), out.getPath()));
        assertFalse(out.exists());
        // The original signed message is left untouched and still verifies.
        assertEquals(0, new SignVerifier(config, signed).getLastError());
    }

    @Test
    public void stampedFileVerifies() throws Exception
    {
        long from = System.currentTimeMillis();
        File plain = new File("target/ts-plain.txt"), signed = new File("target/ts-signed.sig"),
                stamped = new File("target/ts-stamped.sig");
        // Written as UTF-8, the encoding the verifier must give back for the Korean text.
        Files.write(plain.toPath(), MSG.getBytes("UTF-8"));
        FileSigner f = new FileSigner(config);
        assertEquals(f.getLastErrorMsg(), 0, f.signFile(plain.getPath(), signed.getPath()));
        Tsa tsa = startTsa();
        try {
            // Only this call needs the Tsa; signFile above runs without it.
            assertEquals(f.getLastErrorMsg(), 0, f.addTimeStampMessage_CMS(signed.getPath(), stamped.getPath()));
        } finally {
            tsa.stop();
        }
        FileSignVerifier v = new FileSignVerifier(config, stamped.getPath());
        assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
        assertStampedBetween(v.getTimeStampMsg(), from, System.currentTimeMillis());
    }
}
