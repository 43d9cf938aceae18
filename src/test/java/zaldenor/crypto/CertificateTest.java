package zaldenor.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

public class CertificateTest
{
    static final String PKI = "target/pki/";
    static ZaldenorConfig config;

    @BeforeClass
    public static void loadConfig() throws Exception
    {
        config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
    }

    static String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(Paths.get(PKI + path)), "UTF-8");
    }

    static Certificate cert(String name) throws Exception
    {
        return new Certificate(config, read("keydb/" + name + ".pem"));
    }

    static X509Certificate x509(String name) throws Exception
    {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(read("keydb/" + name + ".pem").getBytes("UTF-8")));
    }

    @Test
    public void userCertificateFields() throws Exception
    {
        Certificate c = cert("user2");
        X509Certificate x = x509("user2");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("user2", c.getSubject("cn"));
        assertEquals("cn=Zaldenor Test CA,ou=test,o=zaldenor,c=kr", c.getIssuer());
        assertEquals(x.getSerialNumber().toString(), c.getSerial());
        assertEquals(f.format(x.getNotBefore()), c.getFrom());
        assertEquals(f.format(x.getNotAfter()), c.getTo());
        assertEquals("Digital Signature, Non Repudiation, Key Encipherment", c.getKeyUsage());
        assertEquals(0, c.getCertType());
        assertEquals(0, c.isVirtualID());
        assertNull(c.getSubjectAltName());
        assertNull(c.getKcdsaP());
        String secondLine = c.getCertPem().split("\n")[1];
        assertTrue(c.getCertPemScript("pem").contains("pem += '" + secondLine + "\\n';\n"));
        String install = c.certInstallScript(Certificate.INSTALL_USER_CERT);
        assertTrue(install.contains("s += '" + secondLine + "\\n';\n"));
        assertTrue(install.endsWith("InstallCertificate(2, s);\n"));
    }

    @Test
    public void knownCaIssuerGivesItsCertType() throws Exception
    {
        assertEquals(1, cert("stranger").getCertType());
    }

    @Test
    public void vidCertificateCarriesTheVirtualId() throws Exception
    {
        Certificate c = cert("user1");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(read("ca/user1.idn").getBytes("US-ASCII"));
        byte[] r = new BigInteger("01" + read("ca/user1.r"), 16).toByteArray();
        sha.update(r, 1, r.length - 1);
        String vid = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(sha.digest())));
        assertEquals(1, c.isVirtualID());
        assertEquals(vid, c.getVID());
        assertEquals("sha256", c.getVIDHashAlg());
        assertEquals("identifyData:" + read("ca/user1.name"), c.getSubjectAltName());
    }

    @Test(expected = InvalidCertificateFormatException.class)
    public void garbageIsNotACertificate() throws Exception
    {
        new Certificate(config, "-----BEGIN CERTIFICATE-----\nbm90IGEgY2VydA==\n-----END CERTIFICATE-----\n");
    }

    @Test
    public void verifyChecksChainDatesAndAcceptableIssuers() throws Exception
    {
        assertEquals(0, cert("user2").VerifyCertificate());
        assertRefused("expired", "expired");
        assertRefused("stranger", "unable to get local issuer certificate");
        ZaldenorLib lib = new ZaldenorLib(null);
        try {
            lib.set_acc_dn_list("//cn=yessignCA Class 1,ou=AccreditedCA,o=yessign,c=kr".getBytes());
            assertRefused("user2", "not in the acceptable CA list");
            lib.set_acc_dn_list("//cn=yessignCA Class 1,ou=AccreditedCA,o=yessign,c=kr//CN=Zaldenor Test CA,ou=test,o=zaldenor,c=kr".getBytes());
            assertEquals(0, cert("user2").VerifyCertificate());
        } finally {
            lib.set_acc_dn_list("".getBytes());
        }
    }

    static void assertRefused(String name, String why) throws Exception
    {
        Certificate c = cert(name);
        assertNotEquals(0, c.VerifyCertificate());
        assertTrue(c.getLastErrorMsg(), c.getLastErrorMsg().contains(why));
    }

    @Test
    public void signCertKeyNeedsTheKeysPasswordAndItsCertificate() throws Exception
    {
        Signer s = new Signer(config);
        byte[] der = x509("user2").getEncoded(), key = read("keydb/user2.key").getBytes("UTF-8");
        assertNotEquals(0, s.setSignCertKey(der, key, "wrong".getBytes()));
        assertNotEquals(0, s.setSignCertKey(x509("user1").getEncoded(), key, "user2pw".getBytes()));
        try {
            assertEquals(0, s.setSignCertKey(der, key, "user2pw".getBytes()));
        } finally {
            assertEquals(0, s.setSignCertKey(null, null, null));
        }
    }

    /** The licence refuses, so the server key is only there once registered: checked in a new JVM (FreshJvm). */
    @Test
    public void serverKeyIsOnlyWhatATestRegisters() throws Exception
    {
        inNewJvm(FreshJvm.class, "certificate-fresh-jvm");
    }

    /** Runs the JUnit class in a new JVM, where no key is registered yet; its output in target/NAME.txt. */
    static void inNewJvm(Class<?> tests, String name) throws Exception
    {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", tests.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/" + name + ".txt")).start();
        try {
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        } finally {
            p.destroy();
        }
        assertEquals(read("../" + name + ".txt"), 0, p.exitValue());
    }

    public static class FreshJvm
    {
        @Test
        public void serverCertNeedsTheRegisteredKey() throws Exception
        {
            ZaldenorConfig config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
            VidVerifier v = new VidVerifier(config);
            assertNoServerCert(v);
            ZaldenorLib lib = new ZaldenorLib(null);
            byte[] keydb = config.getKeydbDir().getBytes(), dn = config.getServerCertDN().getBytes();
            lib.set_SetServerKeyPWD(keydb, dn, "wrong".getBytes(), 1);
            assertNotEquals(0, lib.errno);
            assertNoServerCert(v);
            lib.set_SetServerKeyPWD(keydb, dn, config.getKeyPwd().getBytes(), 1);
            assertEquals(read("keydb/server.pem"), v.ServerCert());
        }

        static void assertNoServerCert(VidVerifier v)
        {
            // getServerCertPem gave null: VidVerifier has no certificate to write
            assertNull(v.ServerCert());
            assertNull(v.ServerCertWriteScript());
            assertNull(v.ServerCertWriteScript("cert"));
            assertNull(v.VerifyVidScript(null));
        }
    }
}
