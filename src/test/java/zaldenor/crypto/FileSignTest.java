/*
 * Checks file signing end to end: a one-time setup registers the server key and writes a 20-line
 * test file with a fixed modification time, and the tests sign that file with the server key alone
 * or with a user key followed by the server's added signature. Verifiers must report signers,
 * original name, date, length and content. Split and merge round trips for file and message
 * signatures are compared byte for byte. Tests that depend on the keydb are run in a fresh JVM,
 * because the setup here has already registered the server key in this JVM. Helpers share the
 * static `config` and `data`, so they need `originalFile` to have run first.
 */
package zaldenor.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.servlet.ZaldenorConfig;

public class FileSignTest
{
    /**
     * Every file a test writes goes under this build directory and is overwritten on each run, so
     * tests can reuse names like `both.sig`.
     */
    static final String DIR = "target/filesign/", ORIG = DIR + "orig.txt";
    /**
     * Milliseconds; checks compare whole seconds (`TIME / 1000`), so sub-second differences in
     * stored file times do not matter.
     */
    static final long TIME = 1614834367000L; // 2021-03-04 05:06:07 GMT
    /**
     * The exact bytes written to ORIG; every content check compares against these.
     */
    static byte[] data;
    /**
     * Shared with `SignTest`, whose `serverKey` sets `SignTest.config`, which is copied here.
     */
    static ZaldenorConfig config;

    /**
     * Registers the server key before anything is signed, then writes ORIG. The modification time
     * is set after the write, since writing resets it.
     */
    @BeforeClass
    public static void originalFile() throws Exception
    {
        SignTest.serverKey();
        config = SignTest.config;
        new File(DIR).mkdirs();
        StringBuilder b = new StringBuilder();
        // Each line is 22 bytes for i < 10 and 23 bytes otherwise, because each of the two Hangul
        // characters takes 3 bytes in UTF-8. That gives 220 + 230 = 450 bytes.
        for (int i = 0; i < 20; i++) b.append("line ").append(i).append(" 한글 content\n"); // > 127 bytes: long lengths
        data = b.toString().getBytes("UTF-8");
        Files.write(Paths.get(ORIG), data);
        // `setLastModified` reports failure only through its return value, and the date checks
        // below rely on TIME being stored.
        assertTrue(new File(ORIG).setLastModified(TIME));
    }

    /**
     * Counts this process's open file descriptors by listing `/proc/self/fd`, so it works only on
     * Linux. Tests compare the count before and after a call to catch a stream left open.
     */
    static int openFiles()
    {
        return new File("/proc/self/fd").list().length;
    }

    static byte[] bytes(String path) throws Exception
    {
        return Files.readAllBytes(Paths.get(path));
    }

    /** ORIG signed by user2, then the server's signature added: the file name. */
    static String signedByBoth() throws Exception
    {
        // Setting user2's pair through a `Signer` makes the `FileSigner` built next sign as user2,
        // since signer 0 is later asserted to be `USER2_DN`. The `finally` clears the pair so that
        // later signers use the server key again, even if the assertion fails.
        Signer user = SignTest.signerOf("user2", "user2pw");
        try {
            assertEquals(0, new FileSigner(config).signFile(ORIG, DIR + "user2.sig"));
        } finally {
            SignTest.clearPair(user);
        }
        // Built after the pair is cleared, so the signature it adds is the server's, placed after
        // user2's.
        FileSigner s = new FileSigner(config);
        assertEquals(s.getLastErrorMsg(), 0, s.signFileAdd(DIR + "user2.sig", DIR + "both.sig"));
        assertEquals(2, s.getNumberOfSigners());
        assertEquals(SignTest.USER2_DN, s.getSignerSubject(0));
        assertEquals(SignTest.SERVER_DN, s.getSignerCertificate(1).getSubject());
        return DIR + "both.sig";
    }

    /**
     * Expectations shared by every verifier of `both.sig` or of its split and rebuilt forms. Only
     * the server's signing time (index 1) is checked, and the original name is given without its
     * directory.
     */
    static void assertBoth(FileMultiSignVerifier m) throws Exception
    {
        assertEquals(m.getLastErrorMsg(), 0, m.getLastError());
        assertEquals(2, m.getNumberOfSigner());
        assertEquals(SignTest.USER2_DN, m.getSignerSubject(0));
        assertEquals(SignTest.SERVER_DN, m.getSignerCertificate(1).getSubject());
        SignTest.assertSignedNow(m.getSignTimeMsg(1));
        assertEquals("orig.txt", m.getOrgFileName());
        assertEquals(TIME / 1000, m.getOrgFileDate().getTime() / 1000);
        assertEquals(data.length, m.getOrgFileLength());
    }

    @Test
    public void signedFileGivesSignerNameDateAndContent() throws Exception
    {
        FileSigner s = new FileSigner(config);
        String signed = DIR + "orig.sig", saved = DIR + "saved.txt";
        assertEquals(s.getLastErrorMsg(), 0, s.signFile(ORIG, signed));
        FileSignVerifier v = new FileSignVerifier(config, signed);
        assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
        assertEquals(SignTest.SERVER_DN, v.getSignerCertificate().getSubject());
        assertEquals("zaldenor-server", v.getUserID());
        SignTest.assertSignedNow(v.getSignTimeMsg());
        assertEquals("orig.txt", v.getOrgFileName());
        assertEquals(TIME / 1000, v.getOrgFileDate().getTime() / 1000);
        // The buffer is 10 bytes larger than the content, so `read` must return the real 450
        // rather than the buffer size.
        byte[] b = new byte[data.length + 10];
        assertEquals(data.length, v.read(b));
        assertArrayEquals(data, Arrays.copyOf(b, data.length));
        // Counted after `read` has opened the content stream. `saveFile` must close that stream,
        // so the count must be unchanged afterwards.
        int open = openFiles();
        assertTrue(v.saveFile(saved, true));
        assertEquals(open, openFiles());   // the stream read before is closed
        assertArrayEquals(data, bytes(saved));
        assertEquals(TIME / 1000, new File(saved).lastModified() / 1000);

        // base64 signatures, detached or not, verify against the original file
        String detached = s.signFile(ORIG, 1), attached = s.signFile(ORIG, 0);
        // The attached form carries the 450 content bytes base64-encoded, about 600 characters, so
        // it must exceed the detached length by more than the raw content length.
        assertTrue(detached.length() + data.length < attached.length());
        for (String sig : new String[] { detached, attached }) {
            v = new FileSignVerifier(config, ORIG, sig, 1, 1);
            assertEquals(v.getLastErrorMsg(), 0, v.getLastError());
            assertEquals(SignTest.SERVER_DN, v.getSignerCertificate().getSubject());
        }

        byte[] changed = bytes(signed);
        // Flipping the lowest bit of the final byte must make verification fail with "does not
        // verify".
        changed[changed.length - 1] ^= 1;
        Files.write(Paths.get(DIR + "changed.sig"), changed);
        v = new FileSignVerifier(config, DIR + "changed.sig");
        assertNotEquals(0, v.getLastError());
        assertTrue(v.getLastErrorMsg(), v.getLastErrorMsg().contains("does not verify"));
    }

    @Test
    public void signFileAddListsBothSigners() throws Exception
    {
        FileMultiSignVerifier m = new FileMultiSignVerifier(config, signedByBoth());
        assertBoth(m);
        // An index past the two signers yields null rather than an exception.
        assertNull(m.getSignerCertificate(2));
        byte[] b = new byte[data.length];
        assertEquals(data.length, m.read(b));
        assertArrayEquals(data, b);
        int open = openFiles();
        // After a full read, `resetRead` must not leave another descriptor open.
        m.resetRead();
        assertEquals(open, openFiles());
    }

    @Test
    public void splitFileAndMergeBack() throws Exception
    {
        String both = signedByBoth(), plain = DIR + "plain.txt", rebuilt = DIR + "rebuilt.sig";
        SplitFileSign sp = new SplitFileSign(config);
        // Writes the content to `plain` with its original date, and returns the signature without
        // content. With the PEM option the certificates are kept apart, one per signer, in
        // `getPemCertificates`.
        byte[] split = sp.split(both, plain, SplitFileSign.CERT_OPT_PEM);
        assertNotNull(sp.getLastErrorMsg(), split);
        String[] pems = sp.getPemCertificates();
        assertEquals(2, pems.length);
        assertArrayEquals(data, bytes(plain));
        assertEquals(TIME / 1000, new File(plain).lastModified() / 1000);
        // The original name is still readable from the split bytes alone.
        assertEquals("orig.txt", sp.getOrgFileName(split));

        // the merged signature is the signed file without its content: certificates back in place
        byte[] merged = sp.mergeSign(split, pems), whole = bytes(both);
        assertTrue(split.length < merged.length);
        // `merged` equals the leading part of the whole signed file, so the content follows the
        // signature part in that file.
        assertArrayEquals(Arrays.copyOf(whole, merged.length), merged);
        // Merging with the plain file must rebuild `both.sig` exactly, not just something that
        // verifies.
        assertEquals(sp.getLastErrorMsg(), 0, sp.merge(plain, rebuilt, split, pems));
        assertArrayEquals(whole, bytes(rebuilt));
        assertBoth(new FileMultiSignVerifier(config, rebuilt));

        // The verifier also accepts the split pieces directly, without merging to disk.
        assertBoth(new FileMultiSignVerifier(config, split, plain, pems));
        // This overload takes no output path and returns the signature with DER certificates from
        // `getDerCertificates`.
        byte[] splitDer = sp.split(both, SplitFileSign.CERT_OPT_DER);
        assertBoth(new FileMultiSignVerifier(config, splitDer, plain, sp.getDerCertificates()));

        // a failed merge reports SplitFileSign's error
        FileMultiSignVerifier bad = new FileMultiSignVerifier(config, "junk".getBytes(), plain, pems);
        assertNotEquals(0, bad.getLastError());
        assertTrue(bad.getLastErrorMsg(), bad.getLastErrorMsg().contains("not a split file signature"));
    }

    /** NAME's signed message and file checked with the registered keydb by verifyMessageM, verifyFileMulti and,
        split, verifyFileMultiS: each one's error number and message. */
    static List<String> keydbChecks(String name, String pwd) throws Exception
    {
        // Signs `keydb.txt` as well as MSG, so the caller must have written that file first.
        String msg, signed = DIR + name + ".sig", plain = DIR + name + ".txt";
        Signer s = SignTest.signerOf(name, pwd);
        try {
            msg = s.signMessage(SignTest.MSG);
            // A new `FileSigner` signs with the pair set on `s`, that is, as NAME.
            assertEquals(0, new FileSigner(config).signFile(DIR + "keydb.txt", signed));
        } finally {
            SignTest.clearPair(s);
        }
        SplitFileSign sp = new SplitFileSign(config);
        byte[] split = sp.split(signed, plain, SplitFileSign.CERT_OPT_PEM);
        SignVerifier v = new SignVerifier(config, msg);
        // The expected DN is built from NAME. The returned message is ignored; only the error
        // state is reported.
        v.verifyMessageM(msg, "cn=" + name + ",ou=users,o=zaldenor,c=kr");
        FileMultiSignVerifier f = new FileMultiSignVerifier(config, signed),
                fs = new FileMultiSignVerifier(config, split, plain, sp.getPemCertificates());
        // Each entry is "errno message", so success reads "0 " because the message is empty.
        return Arrays.asList(v.getLastError() + " " + v.getLastErrorMsg(), f.getLastError() + " " + f.getLastErrorMsg(),
                fs.getLastError() + " " + fs.getLastErrorMsg());
    }

    /** Without a registered keydb no signer is accepted unchecked: run in a new JVM (NewJvm). */
    @Test
    public void signersAreCheckedWithTheRegisteredKeydbOnly() throws Exception
    {
        CertificateTest.inNewJvm(NewJvm.class, "filesign-new-jvm");
    }

    public static class NewJvm
    {
        @Test
        public void refusedWithoutKeydbThenCheckedWithIt() throws Exception
        {
            // Sets both classes' `config`, because `keydbChecks` uses `FileSignTest.config` and
            // `signerOf` uses `SignTest.config`, and neither is set in a fresh JVM.
            SignTest.config = config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
            new File(DIR).mkdirs();
            Files.write(Paths.get(DIR + "keydb.txt"), SignTest.MSG.getBytes("UTF-8"));
            String none = "-4108 no keydb is registered (set_SetServerKeyPWD) to check the signers with";
            assertEquals(Arrays.asList(none, none, none), keydbChecks("user1", "user1pw"));
            // A stranger also gets -4108 rather than a refusal: a missing keydb is reported before
            // any signer is checked.
            assertEquals(Arrays.asList(none, none, none), keydbChecks("stranger", "strangerpw"));

            // Once the keydb is registered, user1 passes all three checks, while the stranger is
            // refused with -3103 and its CN named.
            SignTest.serverKey();
            assertEquals(Arrays.asList("0 ", "0 ", "0 "), keydbChecks("user1", "user1pw"));
            for (String refused : keydbChecks("stranger", "strangerpw"))
                assertTrue(refused, refused.startsWith("-3103 ") && refused.contains("cn=stranger"));
        }
    }

    @Test
    public void splitMessageAndMergeBack() throws Exception
    {
        String signed = new Signer(config, "UTF-8").signMessage(SignTest.MSG);
        SplitSign sp = new SplitSign(config);
        // `true` keeps the content for `getContent`; the server signature carries one certificate.
        String split = sp.split(signed, true, SplitSign.CERT_OPT_PEM);
        assertNotNull(sp.getLastErrorMsg(), split);
        assertArrayEquals(SignTest.MSG.getBytes("UTF-8"), sp.getContent());
        assertEquals(1, sp.getNumberOfCertificates());
        String merged = sp.merge(split, sp.getContent(), sp.getPemCertificates());
        SignTest.assertVerified(new SignVerifier(config, merged, "UTF-8"), SignTest.SERVER_DN);

        // `false` leaves no content. MSG is 24 UTF-8 bytes, only 48 hex characters, so most of the
        // more than 1000 characters saved come from removing the certificate.
        split = sp.split(signed, false, SplitSign.CERT_OPT_DER);
        assertNull(sp.getContent());
        assertTrue(split.length() < signed.length() - 1000);
        merged = sp.merge(split, sp.getDerCertificates());
        // Merging the certificates back must give the original hex string exactly.
        assertEquals(signed, merged);
    }
}
