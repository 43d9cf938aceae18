/*
 * Drives `PublicRA` against a stub `Authority` started fresh for each test on the RA and RA-admin
 * ports from the config, so no registration carries over between tests. Tests register users, look
 * up certificates, change their status, force a revocation, rename a user id and re-register. They
 * read each result through the matching `getResponseFrom...` accessor, which reflects the last
 * call of that kind. Record views are 1-based, with index 0 holding totals such as TOTALRECNUM.
 */
package zaldenor.crypto;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.stub.Authority;

public class PublicRATest
{
    /**
     * The leading zero matters: `authDataView` is expected to match it without its leading zeros.
     */
    private static final String SSN = "0012345678";

    private ZaldenorConfig config;
    private Authority authority;
    private PublicRA ra;

    @Before
    public void startAuthority() throws Exception
    {
        config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
        // The stub is given the test CA certificate and one listener per service name.
        authority = new Authority(new File("target/pki/ca/ca.pem"))
                .listen("publicRA", config.getRaPort()).listen("publicRAAdmin", config.getRaAdminPort()).start();
        ra = new PublicRA(config);
    }

    @After
    public void stopAuthority() throws Exception
    {
        authority.stop();
    }

    /** kind: 0 new, 1 renew, 2 update; a person with policy 01. */
    private int register(int kind, String id, String name)
    {
        // Seventeen positional values shared by all three kinds, so only the call differs: index 0
        // is the name, 3 the id, 5 the SSN and 7 the policy.
        String[] a = {name, "1", null, id, null, SSN, "u01", "01", "kim@example.kr", null, null, "04524", "Seoul", "02-123-4567", null, null, null};
        if (kind == 0)
            return ra.registerNewUser(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], a[13], a[14], a[15], a[16]);
        if (kind == 1)
            return ra.registerRenewUser(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], a[13], a[14], a[15], a[16]);
        // Any kind other than 0 or 1 is treated as an update.
        return ra.registerUpdateUser(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], a[13], a[14], a[15], a[16]);
    }

    /**
     * Looks up one certificate by serial, one record per page, and returns the STATUS of record 1.
     */
    private String viewStatus(String serial)
    {
        assertEquals(0, ra.viewCertificate("kim", SSN, "3", serial, 1, 1));
        return (String) ra.getResponseFromCertView("STATUS", 1);
    }

    @Test
    public void registrationGivesCodesThatFindIt()
    {
        assertEquals(0, register(0, "kim", "Kim"));
        String ref = ra.getResponseFromRegUser("REFCODE"), auth = ra.getResponseFromRegUser("AUTHCODE");
        assertFalse(ref.isEmpty() || auth.isEmpty());
        assertEquals("Kim", ra.getResponseFromRegUser("USERNAME"));
        assertEquals(SSN, ra.getResponseFromRegUser("SSN"));

        assertEquals(0, ra.viewRegisterUserResult("kim", SSN, ref, auth));
        assertEquals(auth, ra.getResponseFromResultView("AUTHCODE"));
        assertTrue(ra.getResponseFromResultView("DN").startsWith("cn=Kim"));
        // The right reference code with a wrong auth code must be refused.
        assertTrue(ra.viewRegisterUserResult("kim", SSN, ref, "0000") < 0);

        assertEquals(0, ra.authDataView(SSN, "kim"));   // the ssn goes without its leading zeros
        assertEquals(ref, ra.getResponseFromAuthDataView("REFCODE"));
        assertEquals(auth, ra.getResponseFromAuthDataView("AUTHCODE"));

        assertEquals(0, ra.certIssueConfirm("01", SSN));
        // The return value is ignored; the call only refreshes the result view so the event type
        // can be read.
        ra.viewRegisterUserResult("kim", SSN, ref, auth);
        assertEquals("issue confirmed", ra.getResponseFromResultView("EVENTTYPE"));
    }

    @Test
    public void statusChangesShowInTheNextView()
    {
        register(0, "kim", "Kim");
        assertEquals(0, ra.viewCertificate("kim", SSN, "1", "", 1, 20));
        assertEquals(1, ra.getResponseFromCertView("TOTALRECNUM", 0));
        String serial = (String) ra.getResponseFromCertView("SERIAL", 1);
        assertEquals("valid", ra.getResponseFromCertView("STATUS", 1));
        // Codes 40, 41 and 30 move the certificate to suspended, back to valid, then to revoked,
        // and each change is confirmed by a fresh view.
        for (String[] step : new String[][] {{"40", "suspended"}, {"41", "valid"}, {"30", "revoked"}}) {
            assertEquals(0, ra.modifyCertStatus("kim", SSN, serial, step[0]));
            assertEquals(step[1], viewStatus(serial));
        }
        // A revoked certificate cannot be restored, and the error names the revoked state.
        assertTrue(ra.modifyCertStatus("kim", SSN, serial, "41") != 0);
        assertTrue(ra.getLastErrorMsg().contains("revoked"));
    }

    @Test
    public void forceRevokeGoesThroughTheAdminPort()
    {
        register(0, "kim", "Kim");
        // The second force-revoke of the same certificate fails because it is already revoked.
        assertEquals(0, ra.forceRevokeCertificate("01", SSN, "kim", 1));
        assertEquals("kim", ra.getResponseFromForceRevoke("USERID"));
        assertEquals(0, ra.viewCertificate("kim", SSN, "2", "", 1, 20));
        assertEquals("revoked", ra.getResponseFromCertView("STATUS", 1));
        assertTrue(ra.forceRevokeCertificate("01", SSN, "kim", 1) < 0);
    }

    @Test
    public void changedUserIdFindsTheCertificate()
    {
        register(0, "kim", "Kim");
        assertEquals(0, ra.changeUserID("kim", "kim2"));
        assertEquals("0000", ra.getResponseFromChangeUserID("CODE"));
        assertEquals(0, ra.viewCertificate("kim2", SSN, "1", "", 1, 20));
        assertEquals("kim2", ra.getResponseFromCertView("USERID", 1));
        // After the rename, the old id no longer finds anything.
        assertTrue(ra.viewCertificate("kim", SSN, "1", "", 1, 20) < 0);
    }

    @Test
    public void renewUpdateAndNonFaceToFaceRegistrations()
    {
        register(0, "kim", "Kim");
        String firstRef = ra.getResponseFromRegUser("REFCODE");
        // Renewal is a new registration with its own reference code.
        assertEquals(0, register(1, "kim", "Kim"));
        assertNotEquals(firstRef, ra.getResponseFromRegUser("REFCODE"));
        assertEquals(0, register(2, "kim", "Kim Minsu"));
        assertEquals("Kim Minsu", ra.getResponseFromRegUser("USERNAME"));

        assertEquals(0, ra.viewCertificate("kim", SSN, "1", "", 2, 20));   // the second page of one
        // TOTALRECNUM counts both registrations, and the one record on this page is the second
        // (RECNUM 2).
        assertEquals(2, ra.getResponseFromCertView("TOTALRECNUM", 0));
        assertEquals(2, ra.getResponseFromCertView("RECNUM", 1));
        String serial = (String) ra.getResponseFromCertView("SERIAL", 1);

        // A non-face-to-face registration refers to an existing certificate by its serial and adds
        // a third record, which carries the name from the update.
        assertEquals(0, ra.registerNlNewUser("kim", serial, null, "new@example.kr", null));
        assertEquals("0000", ra.getResponseFromRegUser("CODE"));
        ra.viewCertificate("kim", SSN, "1", "", 1, 20);
        assertEquals(3, ra.getResponseFromCertView("TOTALRECNUM", 0));
        assertTrue(((String) ra.getResponseFromCertView("USERDN", 3)).startsWith("cn=Kim Minsu"));

        ra.modifyCertStatus("kim", SSN, serial, "40");
        // The serial has just been suspended, so the registration is refused.
        assertTrue(ra.registerNlNewUser("kim", serial, null, null, null) != 0);   // only with a valid certificate
    }

    @Test
    public void unknownUserGivesAnError()
    {
        assertTrue(ra.viewCertificate("nobody", SSN, "1", "", 1, 20) < 0);
        assertTrue(ra.getLastErrorMsg().contains("nobody"));
        assertTrue(register(1, "nobody", "Nobody") != 0);
        assertTrue(ra.getLastErrorMsg().contains("nobody"));
        register(0, "kim", "Kim");
        // Registering the same new user twice is refused.
        assertTrue(register(0, "kim", "Kim") != 0);
    }

    @Test
    public void raNotListeningGivesAnError() throws Exception
    {
        // Stopped before the call, so the RA connection fails with the port in the message.
        authority.stop();
        assertTrue(register(0, "kim", "Kim") != 0);
        assertEquals("cannot connect to RA 127.0.0.1:" + config.getRaPort(), ra.getLastErrorMsg());
    }
}
