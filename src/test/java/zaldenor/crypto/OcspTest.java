/*
 * Checks `PublicOCSP` against a real `openssl ocsp` responder started before each test and stopped
 * after it. Each test registers a test certificate, which queries the responder, then reads named
 * fields of the response. Expected serials and revocation times are read from the responder's own
 * index file, so they follow whatever the PKI setup wrote there.
 */
package zaldenor.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zaldenor.servlet.ZaldenorConfig;

/** Against Debian's openssl ocsp responder on port 19110, the port in the test certificates' AIA. */
public class OcspTest
{
    /**
     * Holds the test CA, the OCSP signer and the certificates being queried.
     */
    private static final String PKI = "target/pki/";

    private Process responder;
    private PublicOCSP ocsp;

    @Before
    public void startResponder() throws Exception
    {
        File log = new File("target/ocsp-responder.txt");
        // `-nrequest 1` makes the responder exit after answering one request, which is enough
        // because each test queries at most once. Output goes to a log file, so readiness can be
        // detected below.
        responder = new ProcessBuilder("openssl", "ocsp", "-port", "19110", "-index", PKI + "ca/ocsp-index.txt",
                "-rsigner", PKI + "keydb/ocsp.pem", "-rkey", PKI + "ca/ocsp.plain.key", "-CA", PKI + "ca/ca.pem",
                "-nrequest", "1").redirectErrorStream(true).redirectOutput(log).start();
        // a connection without a request makes this responder spin, so its log says when it listens
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("waiting"); i++)
            Thread.sleep(50);
        // The wait above gives up after 100 × 50 ms = 5 s without failing; a responder that never
        // starts then shows up as a connection error.
        ocsp = new PublicOCSP(new ZaldenorConfig("conf/zaldenor_servlet.conf"));
    }

    @After
    public void stopResponder() throws Exception
    {
        // Waiting for the exit frees port 19110 before the next test's responder binds it.
        responder.destroy();
        responder.waitFor();
    }

    private int check(String name) throws Exception
    {
        // Returns `registerCertificate`'s result code for the PEM text of `keydb/NAME.pem`, under
        // the user id "kim".
        return ocsp.registerCertificate("kim", new String(Files.readAllBytes(Paths.get(PKI + "keydb/" + name + ".pem")), "UTF-8"));
    }

    /** The responder's index line of a certificate: flag, expiry, revocation "time,reason", serial hex, ... */
    private static String[] indexEntry(String cn) throws Exception
    {
        // Fields are tab-separated: index 2 holds the revocation field and index 3 the serial in
        // hex.
        for (String line : Files.readAllLines(Paths.get(PKI + "ca/ocsp-index.txt")))
            if (line.endsWith("CN=" + cn))
                return line.split("\t");
        // Naming the missing CN makes a broken index file obvious.
        throw new AssertionError(cn);
    }

    @Test
    public void goodCertificateReadsGood() throws Exception
    {
        assertEquals(ocsp.getLastErrorMsg(), 0, check("ocspgood"));
        assertEquals("0", ocsp.getResponseFromOCSP("CODE"));
        assertEquals("successful", ocsp.getResponseFromOCSP("MESSAGE"));
        assertEquals("good", ocsp.getResponseFromOCSP("CERTSTATUS"));
        // The response gives the serial in decimal, so the index's hex is converted: hex "1A"
        // would read "26".
        assertEquals(new BigInteger(indexEntry("ocsp-good")[3], 16).toString(), ocsp.getResponseFromOCSP("CERTSERIAL"));
        assertEquals("cn=Zaldenor Test CA,ou=test,o=zaldenor,c=kr", ocsp.getResponseFromOCSP("ISSUERDN"));
        // A four-digit year starting with 20, then month, day and time as 12 digits, then Z.
        assertTrue(ocsp.getResponseFromOCSP("PRODUCEAT").matches("20\\d{12}Z"));
        // Concatenating the two fields asserts that both are empty for a good certificate.
        assertEquals("", ocsp.getResponseFromOCSP("REVOKETIME") + ocsp.getResponseFromOCSP("REVOKEREASON"));
    }

    @Test
    public void revokedCertificateReadsItsTimeAndReason() throws Exception
    {
        // The index stores the revocation time with a two-digit year, and the response uses four
        // digits, hence the "20" prefix below.
        String[] revocation = indexEntry("ocsp-revoked")[2].split(",");
        assertEquals(ocsp.getLastErrorMsg(), 0, check("ocsprevoked"));
        assertEquals("revoked", ocsp.getResponseFromOCSP("CERTSTATUS"));
        assertEquals("20" + revocation[0], ocsp.getResponseFromOCSP("REVOKETIME"));
        assertEquals("keyCompromise", ocsp.getResponseFromOCSP("REVOKEREASON"));
    }

    @Test
    public void responderNotListeningGivesAnError() throws Exception
    {
        // The responder is stopped first, so the query finds nothing listening.
        stopResponder();
        assertTrue(check("ocspgood") < 0);
        assertTrue(ocsp.getLastErrorMsg(), ocsp.getLastErrorMsg().startsWith("cannot connect to the OCSP responder http://127.0.0.1:19110"));
        // After a failed query, fields read as empty strings, not null.
        assertEquals("", ocsp.getResponseFromOCSP("CERTSTATUS"));
    }
}
