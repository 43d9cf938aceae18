/*
 * STAND-IN for the registration authorities that the native library ZaldenorLib talks to. The product's
 * authority servers are not available; this one keeps their state in memory and answers the native
 * stand-in's RA client (stubs/xwservlet/ra.c). Roles, each on its own loopback port:
 *   publicRA       the public RA (SFRA@addr:addrPort): users, registrations with generated reference and
 *                  authorisation codes, the certificates it issues to registered users and their status
 *   publicRAAdmin  its admin port (SFRA@raAdminAddr:raAdminPort): forced revocation
 *   privateRA      the private RA (PSFRA): its users (id and password) and the X.509 certificates the stand-in
 *                  CA issues them from their CSRs; revocation and look-up
 *   xra            the Zaldenor RA (XECURERA): registrations (the LRA's reference code, or a new one, and an
 *                  authorisation code), the certificates registered users get, their status and views
 *   xca            the Zaldenor CA (XECURECA): pre-, new and renewal registrations with codes; with the codes
 *                  the CA makes the user's signing key and certificate (and a key-management pair when
 *                  akmPasswd is given) and hands out the keys as encrypted PKCS#8 under keyPasswd; status, views
 * Wire form, one request per connection: the native's name, name=value lines, an empty line; the reply is
 * rc=<int> and <ZaldenorLib field>=<value> lines (<field>.<i>= for array elements, <field> alone for null),
 * then the connection closes. Values escape backslash and newline as \\ and \n.
 * The stand-in CA signs with the CA key (BouncyCastle). Roles keep apart: xra users are not publicRA users.
 * Command line: java zaldenor.stub.Authority <CA certificate PEM or -> [caKey=<CA key PEM>] <role>=<port> ...
 */
package zaldenor.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.MiscPEMGenerator;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObjectGenerator;
import org.bouncycastle.util.io.pem.PemWriter;

public class Authority
{
    /** The natives each role serves; each is handled by the method of the same name. */
    private static final Map<String, List<String>> SERVES = new HashMap<>();
    static {
        SERVES.put("publicRA", Arrays.asList("registerNewUser", "registerRenewUser", "registerUpdateUser",
                "registerNlNewUser", "modifyCertStatus", "viewCertificate", "viewRegisterUserResult", "changeUserID",
                "authDataView", "certIssueConfirm"));
        SERVES.put("publicRAAdmin", Arrays.asList("forceRevokeCertificate"));
        SERVES.put("privateRA", Arrays.asList("requestCertificate", "replaceCertificate", "renewCertificate",
                "updateCertificate", "revokeCertificate", "getCertificate"));
        SERVES.put("xra", Arrays.asList("registerNewUser_XRA", "modifyCertStatus_XRA", "viewCertificate_XRA",
                "viewRegisterUserResult_XRA"));
        SERVES.put("xca", Arrays.asList("registerNewUser_XCA", "registerReNewUser_XCA", "registerPreNewUser_XCA",
                "requestSecretDownload", "modifyCertStatus_XCA", "viewCertificate_XCA"));
    }

    private static final class Reg
    {
        String serial, type, ref, auth, date, userId, certSerial, eventType, eventDate, role;
    }

    private static final class Cert
    {
        String serial, userId, ssn, dn, policy, from, to, status = "valid", role, certType, certClass, corp, pem;
    }

    private final String rootHash;
    private final Map<String, Integer> wanted = new LinkedHashMap<>();
    private final Map<String, ServerSocket> sockets = new LinkedHashMap<>();
    private final List<Thread> threads = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** Users by user id: the arguments of their registration. */
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final List<Reg> regs = new ArrayList<>();
    private final List<Cert> certs = new ArrayList<>();
    private int regNo, certNo = 1000;

    /** The private RA's, XRA's and XCA's users by role and user id; their registrations and certificates. */
    private final Map<String, Map<String, Map<String, String>>> roleUsers = new HashMap<>();
    private final List<Reg> roleRegs = new ArrayList<>();
    private final List<Cert> roleCerts = new ArrayList<>();
    private X500Name caName;
    private PrivateKey caKey;

    /** caCert: the root CA certificate (PEM) whose hash registrations report, or null. */
    public Authority(File caCert) throws Exception
    {
        this(caCert, null);
    }

    /** caKey: the CA's private key (unencrypted PEM) with which the stand-in CA issues certificates, or null. */
    public Authority(File caCert, File caKey) throws Exception
    {
        String hash = "";
        if (caCert != null) {
            byte[] der;
            try (InputStream is = Files.newInputStream(caCert.toPath())) {
                X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
                der = ca.getEncoded();
                caName = X500Name.getInstance(ca.getSubjectX500Principal().getEncoded());
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) sb.append(String.format("%02x", b));
            hash = sb.toString();
        }
        rootHash = hash;
        if (caKey != null) {
            try (Reader r = Files.newBufferedReader(caKey.toPath()); PEMParser p = new PEMParser(r)) {
                Object o = p.readObject();
                PrivateKeyInfo k = o instanceof PEMKeyPair ? ((PEMKeyPair) o).getPrivateKeyInfo() : (PrivateKeyInfo) o;
                this.caKey = new JcaPEMKeyConverter().getPrivateKey(k);
            }
        }
    }

    /** Serve a role on a loopback port (0: a free one) once started. */
    public Authority listen(String role, int port)
    {
        if (!SERVES.containsKey(role)) throw new IllegalArgumentException("unknown role " + role);
        wanted.put(role, port);
        return this;
    }

    public Authority start() throws IOException
    {
        for (Map.Entry<String, Integer> e : wanted.entrySet()) {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), e.getValue()));
            sockets.put(e.getKey(), ss);
            Thread t = new Thread(() -> serve(e.getKey(), ss), "authority-" + e.getKey());
            t.setDaemon(true);
            t.start();
            threads.add(t);
        }
        return this;
    }

    public int getPort(String role)
    {
        return sockets.get(role).getLocalPort();
    }

    public void stop() throws InterruptedException
    {
        for (ServerSocket ss : sockets.values()) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        for (Thread t : threads) t.join(5000);
    }

    private void serve(String role, ServerSocket ss)
    {
        while (!ss.isClosed()) {
            try (Socket s = ss.accept()) {
                s.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String name = in.readLine();
                Map<String, String> args = new HashMap<>(), out = new LinkedHashMap<>();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    int eq = line.indexOf('=');
                    if (eq > 0) args.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
                }
                int rc = call(role, name, args, out);
                StringBuilder reply = new StringBuilder("rc=" + rc + "\n");
                for (Map.Entry<String, String> e : out.entrySet())
                    reply.append(e.getKey()).append(e.getValue() == null ? "" : "=" + escape(e.getValue())).append('\n');
                OutputStream os = s.getOutputStream();
                os.write(reply.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
            } catch (IOException e) {
                if (!ss.isClosed()) System.err.println("[authority stand-in] " + e);
            }
        }
    }

    private synchronized int call(String role, String name, Map<String, String> in, Map<String, String> out)
    {
        if (name == null || !SERVES.get(role).contains(name))
            return error(out, -9000, name + " is not served by the " + role + " stand-in");
        try {
            Method m = Authority.class.getDeclaredMethod(name, Map.class, Map.class);
            return (Integer) m.invoke(this, in, out);
        } catch (InvocationTargetException e) {
            out.clear();
            return error(out, -9001, "bad request " + name + ": " + e.getCause());
        } catch (ReflectiveOperationException e) {
            return error(out, -9002, e.toString());
        }
    }

    private static int error(Map<String, String> out, int rc, String msg)
    {
        out.put("errMsg", msg);
        return rc;
    }

    static String escape(String s)
    {
        return s.replace("\\", "\\\\").replace("\n", "\\n");
    }

    static String unescape(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i) == 'n' ? '\n' : s.charAt(i);
            sb.append(c);
        }
        return sb.toString();
    }

    private static String time(int addYears)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, addYears);
        return new SimpleDateFormat("yyyyMMddHHmmss").format(c.getTime());
    }

    private String digits(int n)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append((char) ('0' + random.nextInt(10)));
        return sb.toString();
    }

    /** The ssn form authDataView gets: leading zeros stripped to an even length. */
    private static String evenSsn(String s)
    {
        int z = 0;
        while (z < s.length() && s.charAt(z) == '0') z++;
        if ((s.length() - z) % 2 != 0) z--;
        return z > 0 ? s.substring(z) : z < 0 ? "0" + s : s;
    }

    private static String orEmpty(String s)
    {
        return s == null ? "" : s;
    }

    /** The user with this id and ssn, or null. */
    private Map<String, String> user(String id, String ssn)
    {
        Map<String, String> u = users.get(id);
        return u != null && u.get("ssn").equals(ssn) ? u : null;
    }

    private Cert cert(String serial)
    {
        for (Cert c : certs) if (c.serial.equals(serial)) return c;
        return null;
    }

    private Cert issue(Map<String, String> u)
    {
        Cert c = new Cert();
        c.serial = String.valueOf(++certNo);
        c.userId = u.get("userId");
        c.ssn = u.get("ssn");
        c.policy = u.get("policyType");
        String uniq = u.get("userDn") != null ? u.get("userDn") : u.get("userCode");
        c.dn = "cn=" + u.get("userName") + "(" + uniq + "),ou=policy" + c.policy + ",o=zaldenor-ra,c=kr";
        c.from = time(0);
        c.to = time(1);
        certs.add(c);
        return c;
    }

    /** A registration of the user; new, renew and nl ones get codes and a certificate. */
    private int registered(String type, Map<String, String> u, Map<String, String> out)
    {
        Reg r = new Reg();
        r.serial = String.format("%08d", ++regNo);
        r.type = r.eventType = type;
        r.date = r.eventDate = time(0);
        r.userId = u.get("userId");
        if (!type.equals("update")) {
            r.ref = digits(8);
            r.auth = digits(4) + "-" + digits(4) + "-" + digits(4) + "-" + digits(4);
            r.certSerial = issue(u).serial;
            out.put("reguser_RefCode", r.ref);
            out.put("reguser_AuthCode", r.auth);
        }
        regs.add(r);
        out.put("reguser_Code", "0000");
        out.put("reguser_Message", type + " registration " + r.serial + " accepted");
        out.put("reguser_RegDate", r.date);
        out.put("reguser_RegSerial", r.serial);
        out.put("reguser_Company", u.get("company"));
        out.put("reguser_UserName", u.get("userName"));
        out.put("reguser_UserId", r.userId);
        out.put("reguser_Ssn", u.get("ssn"));
        out.put("reguser_PolicyType", u.get("policyType"));
        out.put("reguser_RootHash", rootHash);
        return 0;
    }

    private static int unknownUser(Map<String, String> out, String id)
    {
        return error(out, -2001, "unknown user " + id + " (or its ssn does not match)");
    }

    // ---------- public RA ----------

    int registerNewUser(Map<String, String> in, Map<String, String> out)
    {
        if (users.containsKey(in.get("userId"))) return error(out, -2002, "user " + in.get("userId") + " is already registered");
        Map<String, String> u = new HashMap<>(in);
        users.put(in.get("userId"), u);
        return registered("new", u, out);
    }

    int registerRenewUser(Map<String, String> in, Map<String, String> out)
    {
        Map<String, String> u = user(in.get("userId"), in.get("ssn"));
        if (u == null) return unknownUser(out, in.get("userId"));
        u.putAll(in);
        return registered("renew", u, out);
    }

    int registerUpdateUser(Map<String, String> in, Map<String, String> out)
    {
        Map<String, String> u = user(in.get("userId"), in.get("ssn"));
        if (u == null) return unknownUser(out, in.get("userId"));
        u.clear();
        u.putAll(in);
        return registered("update", u, out);
    }

    /** Non-face-to-face registration: the user proves itself with a valid certificate this RA issued it. */
    int registerNlNewUser(Map<String, String> in, Map<String, String> out)
    {
        Cert c = cert(in.get("certSerial"));
        if (c == null || !c.userId.equals(in.get("userId")))
            return error(out, -2003, "no certificate " + in.get("certSerial") + " of user " + in.get("userId"));
        if (!c.status.equals("valid")) return error(out, -2004, "certificate " + c.serial + " is " + c.status);
        Map<String, String> u = users.get(c.userId);
        for (String k : new String[] {"userDn", "email", "phone"}) if (in.get(k) != null) u.put(k, in.get(k));
        return registered("nl", u, out);
    }

    int modifyCertStatus(Map<String, String> in, Map<String, String> out)
    {
        Cert c = cert(in.get("certSerial"));
        if (c == null || !c.userId.equals(in.get("userId")) || !c.ssn.equals(in.get("ssn")))
            return error(out, -2003, "no certificate " + in.get("certSerial") + " of user " + in.get("userId"));
        return changeStatus(c, in.get("serviceCode"), out);
    }

    /** 30 revoke, 40 suspend, 41 resume. */
    private static int changeStatus(Cert c, String code, Map<String, String> out)
    {
        String to = "30".equals(code) ? "revoked" : "40".equals(code) ? "suspended" : "41".equals(code) ? "valid" : null;
        if (to == null) return error(out, -2005, "unknown service code " + code);
        if (c.status.equals("revoked") || to.equals("suspended") && !c.status.equals("valid")
                || to.equals("valid") && !c.status.equals("suspended"))
            return error(out, -2004, "certificate " + c.serial + " is " + c.status);
        c.status = to;
        return 0;
    }

    /** 1 by user id, 2 by user id and ssn, 3 by serial; rows from start (1 is the first), at most 20. */
    int viewCertificate(Map<String, String> in, Map<String, String> out)
    {
        String code = in.get("serviceCode"), id = in.get("userId"), ssn = in.get("ssn"), serial = in.get("certSerial");
        if (!Arrays.asList("1", "2", "3").contains(code)) return error(out, -2005, "unknown service code " + code);
        if (code.equals("3") && cert(serial) == null) return error(out, -2003, "no certificate " + serial);
        if (!code.equals("3") && (code.equals("1") ? users.get(id) : user(id, ssn)) == null) return unknownUser(out, id);
        List<Cert> found = new ArrayList<>();
        for (Cert c : certs)
            if (code.equals("3") ? c.serial.equals(serial) : c.userId.equals(id) && (code.equals("1") || c.ssn.equals(ssn)))
                found.add(c);
        return rows(found, in, out, "");
    }

    /** The view's page of found (rows from start, 1 is the first, at most 20); sfx: "", "_XRA" or "_XCA". */
    private static int rows(List<Cert> found, Map<String, String> in, Map<String, String> out, String sfx)
    {
        int start = Math.max(1, Integer.parseInt(in.get("start"))), count = Math.min(20, Integer.parseInt(in.get("count")));
        for (int i = 0; i < count && start - 1 + i < found.size(); i++) {
            Cert c = found.get(start - 1 + i);
            out.put("viewcert_Serial" + sfx + "." + i, c.serial);
            out.put("viewcert_UserId" + sfx + "." + i, c.userId);
            out.put("viewcert_UserDN" + sfx + "." + i, c.dn);
            out.put("viewcert_Ssn" + sfx + "." + i, c.ssn);
            out.put("viewcert_Validfrom" + sfx + "." + i, c.from);
            out.put("viewcert_Validto" + sfx + "." + i, c.to);
            out.put("viewcert_Status" + sfx + "." + i, c.status);
            out.put("viewcert_RecNum" + sfx + "." + i, String.valueOf(start + i));
            if (sfx.isEmpty()) {
                out.put("viewcert_PolicyType." + i, c.policy);
            } else {
                out.put("viewcert_CertType" + sfx + "." + i, c.certType);
                out.put("viewcert_CertClass" + sfx + "." + i, c.certClass);
            }
        }
        out.put("viewcert_TotalRecNum" + sfx, String.valueOf(found.size()));
        return 0;
    }

    int viewRegisterUserResult(Map<String, String> in, Map<String, String> out)
    {
        String id = in.get("userId");
        Map<String, String> u = user(id, in.get("ssn"));
        Reg r = null;
        for (Reg x : regs)
            if (x.userId.equals(id) && x.ref != null && x.ref.equals(in.get("refCode")) && x.auth.equals(in.get("authCode"))) r = x;
        if (u == null || r == null) return error(out, -2006, "no registration of user " + id + " with these codes");
        Cert c = cert(r.certSerial);
        out.put("resultview_Message", r.type + " registration " + r.serial + ", " + r.eventType);
        out.put("resultview_RegDate", r.date);
        out.put("resultview_RegSerial", r.serial);
        out.put("resultview_RegType", r.type);
        out.put("resultview_Company", orEmpty(u.get("company")));
        out.put("resultview_UserName", u.get("userName"));
        out.put("resultview_UserId", id);
        out.put("resultview_Ssn", u.get("ssn"));
        out.put("resultview_RefCode", r.ref);
        out.put("resultview_AuthCode", r.auth);
        out.put("resultview_EventDate", r.eventDate);
        out.put("resultview_CertSerial", c.serial);
        out.put("resultview_EventType", r.eventType);
        out.put("resultview_Validfrom", c.from);
        out.put("resultview_Validto", c.to);
        out.put("resultview_Dn", c.dn);
        out.put("resultview_PolicyType", c.policy);
        out.put("resultview_RootHash", rootHash);
        return 0;
    }

    int changeUserID(Map<String, String> in, Map<String, String> out)
    {
        String from = in.get("oldUserId"), to = in.get("newUserId");
        Map<String, String> u = users.get(from);
        if (u == null) return unknownUser(out, from);
        if (users.containsKey(to)) return error(out, -2002, "user " + to + " is already registered");
        users.remove(from);
        users.put(to, u);
        u.put("userId", to);
        for (Cert c : certs) if (c.userId.equals(from)) c.userId = to;
        for (Reg r : regs) if (r.userId.equals(from)) r.userId = to;
        out.put("change_uid_Code", "0000");
        out.put("change_uid_Message", "user id " + from + " changed to " + to);
        return 0;
    }

    /** Admin port: revokes every certificate of the user under the policy at once. */
    int forceRevokeCertificate(Map<String, String> in, Map<String, String> out)
    {
        String id = in.get("userId"), ssn = in.get("ssn"), policy = in.get("policyType");
        int n = 0;
        for (Cert c : certs) {
            if (c.userId.equals(id) && c.ssn.equals(ssn) && c.policy.equals(policy) && !c.status.equals("revoked")) {
                c.status = "revoked";
                n++;
            }
        }
        if (n == 0) return error(out, -2007, "no certificate to revoke for user " + id + " under policy " + policy);
        out.put("forceRevoke_code", "0000");
        out.put("forceRevoke_message", n + " certificate(s) revoked, reason " + in.get("revokeReason"));
        out.put("forceRevoke_corpcode", users.get(id).get("company"));
        out.put("forceRevoke_policytype", policy);
        out.put("forceRevoke_ssn", ssn);
        out.put("forceRevoke_userid", id);
        return 0;
    }

    /** The codes of the user's latest registration, by ssn and/or user id. */
    int authDataView(Map<String, String> in, Map<String, String> out)
    {
        String ssn = orEmpty(in.get("ssn")), id = orEmpty(in.get("userId"));
        if (ssn.isEmpty() && id.isEmpty()) return error(out, -2008, "ssn or user id is needed");
        Reg found = null;
        for (Reg r : regs)
            if (r.ref != null && (id.isEmpty() || r.userId.equals(id))
                    && (ssn.isEmpty() || evenSsn(users.get(r.userId).get("ssn")).equals(evenSsn(ssn))))
                found = r;
        if (found == null) return error(out, -2006, "no registration for ssn " + ssn + " user " + id);
        out.put("reguser_RefCode", found.ref);
        out.put("reguser_AuthCode", found.auth);
        return 0;
    }

    int certIssueConfirm(Map<String, String> in, Map<String, String> out)
    {
        Reg found = null;
        for (Reg r : regs) {
            Cert c = cert(r.certSerial);
            if (c != null && c.policy.equals(in.get("policyType")) && c.ssn.equals(in.get("ssn"))) found = r;
        }
        if (found == null) return error(out, -2006, "no issued certificate for ssn " + in.get("ssn"));
        found.eventType = "issue confirmed";
        found.eventDate = time(0);
        return 0;
    }

    // ---------- the private RA, XRA and XCA: shared parts ----------

    private Map<String, Map<String, String>> usersOf(String role)
    {
        return roleUsers.computeIfAbsent(role, k -> new LinkedHashMap<>());
    }

    /** A new certificate record of the role: serial and validity set. */
    private Cert record(String role, Map<String, String> u)
    {
        Cert c = new Cert();
        c.role = role;
        c.serial = String.valueOf(++certNo);
        c.userId = u.get("userId");
        c.ssn = u.get("ssn");
        c.certType = u.get("certType");
        c.certClass = u.get("certClass");
        c.corp = u.get("corpCode");
        c.from = time(0);
        c.to = time(1);
        roleCerts.add(c);
        return c;
    }

    private Cert roleCert(String role, String serial)
    {
        for (Cert c : roleCerts) if (c.role.equals(role) && c.serial.equals(serial)) return c;
        return null;
    }

    /** A registration of the role with the given reference code (a new one when empty) and a new auth code. */
    private Reg newReg(String role, String type, String userId, String ref)
    {
        Reg r = new Reg();
        r.role = role;
        r.serial = String.format("%08d", ++regNo);
        r.type = r.eventType = type;
        r.date = r.eventDate = time(0);
        r.userId = userId;
        r.ref = ref != null && !ref.isEmpty() ? ref : digits(8);
        r.auth = digits(4) + "-" + digits(4) + "-" + digits(4) + "-" + digits(4);
        roleRegs.add(r);
        return r;
    }

    /** The X.509 certificate of record c on the subject and key, signed by the stand-in CA, in PEM; a subjectAlt
        (not empty) is its subjectAltName, an e-mail address (rfc822Name). */
    private String x509(Cert c, X500Name subject, SubjectPublicKeyInfo key, int usage, String subjectAlt) throws Exception
    {
        if (caKey == null || caName == null) throw new IllegalStateException("the stand-in CA has no CA certificate and key");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(caName, new BigInteger(c.serial), f.parse(c.from),
                f.parse(c.to), subject, key);
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        if (subjectAlt != null && !subjectAlt.isEmpty())
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, subjectAlt)));
        return pem(new MiscPEMGenerator(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey))));
    }

    private static String pem(PemObjectGenerator g) throws IOException
    {
        StringWriter w = new StringWriter();
        try (PemWriter p = new PemWriter(w)) {
            p.writeObject(g);
        }
        return w.toString();
    }

    /** The DN text "cn=..,ou=..,c=.." (most specific first) as an X.500 name. */
    private static X500Name dnName(String text)
    {
        List<RDN> rdns = Arrays.asList(new X500Name(text).getRDNs());
        Collections.reverse(rdns);
        return new X500Name(rdns.toArray(new RDN[0]));
    }

    private static int noCertificate(Map<String, String> out, String what)
    {
        return error(out, -2003, "no certificate " + what);
    }

    // ---------- private RA ----------

    /** Issues the user a certificate on the CSR (PEM or base64 DER; its signature must verify); result: its PEM. */
    private int issueFromCsr(Map<String, String> in, Map<String, String> out) throws Exception
    {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                Base64.getMimeDecoder().decode(in.get("csr").replaceAll("-----[^-]*-----", "")));
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
            return error(out, -2010, "the signature of the CSR does not verify");
        Cert c = record("privateRA", in);
        c.dn = csr.getSubject().toString();
        c.pem = x509(c, csr.getSubject(), csr.getSubjectPublicKeyInfo(), KeyUsage.digitalSignature | KeyUsage.nonRepudiation,
                in.get("subjectAlt"));
        out.put("result", c.pem);
        return 0;
    }

    /** A new user with its password and first certificate. */
    int requestCertificate(Map<String, String> in, Map<String, String> out) throws Exception
    {
        String id = in.get("userId");
        if (usersOf("privateRA").containsKey(id)) return error(out, -2002, "user " + id + " is already registered");
        int rc = issueFromCsr(in, out);
        if (rc == 0) usersOf("privateRA").put(id, new HashMap<>(in));
        return rc;
    }

    /** A further certificate of a user with its password; supersede revokes the user's earlier ones. */
    private int reissue(Map<String, String> in, Map<String, String> out, boolean supersede) throws Exception
    {
        String id = in.get("userId");
        Map<String, String> u = usersOf("privateRA").get(id);
        if (u == null || !u.get("password").equals(in.get("password")))
            return error(out, -2001, "unknown user " + id + " (or its password does not match)");
        List<Cert> earlier = new ArrayList<>(roleCerts);
        int rc = issueFromCsr(in, out);
        if (rc == 0 && supersede) for (Cert c : earlier) if (c.role.equals("privateRA") && c.userId.equals(id)) c.status = "revoked";
        return rc;
    }

    int replaceCertificate(Map<String, String> in, Map<String, String> out) throws Exception
    {
        return reissue(in, out, true);
    }

    /** The renewed certificate leaves the earlier ones to expire. */
    int renewCertificate(Map<String, String> in, Map<String, String> out) throws Exception
    {
        return reissue(in, out, false);
    }

    int updateCertificate(Map<String, String> in, Map<String, String> out) throws Exception
    {
        return reissue(in, out, true);
    }

    /** certificateId: the serial (decimal). */
    int revokeCertificate(Map<String, String> in, Map<String, String> out)
    {
        Cert c = roleCert("privateRA", in.get("certificateId"));
        if (c == null) return noCertificate(out, in.get("certificateId"));
        if (c.status.equals("revoked")) return error(out, -2004, "certificate " + c.serial + " is revoked already");
        c.status = "revoked";
        out.put("result", "certificate " + c.serial + " revoked");
        return 0;
    }

    /** The user's latest valid certificate. */
    int getCertificate(Map<String, String> in, Map<String, String> out)
    {
        String id = in.get("userId");
        if (!usersOf("privateRA").containsKey(id)) return unknownUser(out, id);
        Cert last = null;
        for (Cert c : roleCerts) if (c.role.equals("privateRA") && c.userId.equals(id) && c.status.equals("valid")) last = c;
        if (last == null) return error(out, -2003, "user " + id + " has no valid certificate");
        out.put("result", last.pem);
        return 0;
    }

    // ---------- Zaldenor RA (XRA) ----------

    /** A new user: the LRA's reference code (or a new one), an authorisation code and a certificate. */
    int registerNewUser_XRA(Map<String, String> in, Map<String, String> out)
    {
        String id = in.get("userId");
        if (usersOf("xra").containsKey(id)) return error(out, -2002, "user " + id + " is already registered");
        Map<String, String> u = new HashMap<>(in);
        usersOf("xra").put(id, u);
        Reg r = newReg("xra", "new", id, in.get("refCode"));
        Cert c = record("xra", u);
        c.dn = "cn=" + u.get("userName") + "(" + id + "),ou=" + c.certType + ",o=zaldenor-xra,c=kr";
        r.certSerial = c.serial;
        out.put("reguser_Code_XRA", "0000");
        out.put("reguser_Message_XRA", "registration " + r.serial + " accepted");
        out.put("reguser_RegDate_XRA", r.date);
        out.put("reguser_RegSerial_XRA", r.serial);
        out.put("reguser_Company_XRA", u.get("company"));
        out.put("reguser_UserName_XRA", u.get("userName"));
        out.put("reguser_UserId_XRA", id);
        out.put("reguser_Ssn_XRA", u.get("ssn"));
        out.put("reguser_RefCode_XRA", r.ref);
        out.put("reguser_AuthCode_XRA", r.auth);
        out.put("reguser_CertType_XRA", c.certType);
        out.put("reguser_CertClass_XRA", c.certClass);
        return 0;
    }

    int modifyCertStatus_XRA(Map<String, String> in, Map<String, String> out)
    {
        Cert c = roleCert("xra", in.get("certSerial"));
        return c == null ? noCertificate(out, in.get("certSerial")) : changeStatus(c, in.get("serviceCode"), out);
    }

    /** 1 by user id, 2 by user id and ssn, 3 by ssn. */
    int viewCertificate_XRA(Map<String, String> in, Map<String, String> out)
    {
        String code = in.get("serviceCode"), id = in.get("userId"), ssn = in.get("ssn");
        if (!Arrays.asList("1", "2", "3").contains(code)) return error(out, -2005, "unknown service code " + code);
        List<Cert> found = new ArrayList<>();
        for (Cert c : roleCerts)
            if (c.role.equals("xra") && (code.equals("3") || c.userId.equals(id)) && (code.equals("1") || c.ssn.equals(ssn))) found.add(c);
        if (found.isEmpty()) return noCertificate(out, "of user " + id + " (ssn " + ssn + ")");
        return rows(found, in, out, "_XRA");
    }

    /** code: the registration's reference code; "0000" for the user's latest registration. */
    int viewRegisterUserResult_XRA(Map<String, String> in, Map<String, String> out)
    {
        String id = in.get("userId"), code = in.get("code");
        Map<String, String> u = usersOf("xra").get(id);
        if (u == null) return unknownUser(out, id);
        Reg r = null;
        for (Reg x : roleRegs) if (x.role.equals("xra") && x.userId.equals(id) && (code.equals("0000") || x.ref.equals(code))) r = x;
        if (r == null) return error(out, -2006, "no registration of user " + id + " with reference code " + code);
        Cert c = roleCert("xra", r.certSerial);
        out.put("resultview_Message_XRA", r.type + " registration " + r.serial + ", " + r.eventType);
        out.put("resultview_RegDate_XRA", r.date);
        out.put("resultview_RegSerial_XRA", r.serial);
        out.put("resultview_RegType_XRA", r.type);
        out.put("resultview_Company_XRA", u.get("company"));
        out.put("resultview_UserName_XRA", u.get("userName"));
        out.put("resultview_UserId_XRA", id);
        out.put("resultview_Ssn_XRA", u.get("ssn"));
        out.put("resultview_RefCode_XRA", r.ref);
        out.put("resultview_AuthCode_XRA", r.auth);
        out.put("resultview_EventDate_XRA", r.eventDate);
        out.put("resultview_CertSerial_XRA", c.serial);
        out.put("resultview_EventType_XRA", r.eventType);
        out.put("resultview_Validfrom_XRA", c.from);
        out.put("resultview_Validto_XRA", c.to);
        out.put("resultview_CertType_XRA", c.certType);
        out.put("resultview_CertClass_XRA", c.certClass);
        return 0;
    }

    // ---------- Zaldenor CA (XCA) ----------

    /** The user's details ahead of its registration. */
    int registerPreNewUser_XCA(Map<String, String> in, Map<String, String> out)
    {
        String id = in.get("userId");
        if (usersOf("xca").containsKey(id)) return error(out, -2002, "user " + id + " is already registered");
        Map<String, String> u = new HashMap<>(in);
        u.put("pre", "1");
        usersOf("xca").put(id, u);
        out.put("pre_reguser_Code_XCA", "0000");
        out.put("pre_reguser_Message_XCA", "user " + id + " pre-registered");
        return 0;
    }

    /** A new user, or a pre-registered one: codes for its key and certificate download. */
    int registerNewUser_XCA(Map<String, String> in, Map<String, String> out)
    {
        String id = in.get("userId");
        Map<String, String> u = usersOf("xca").get(id);
        if (u != null && !u.containsKey("pre")) return error(out, -2002, "user " + id + " is already registered");
        u = new HashMap<>(in);
        usersOf("xca").put(id, u);
        return xcaRegistered("new", u, out);
    }

    int registerReNewUser_XCA(Map<String, String> in, Map<String, String> out)
    {
        String id = in.get("userId");
        Map<String, String> u = usersOf("xca").get(id);
        if (u == null || u.containsKey("pre") || !u.get("ssn").equals(in.get("ssn"))) return unknownUser(out, id);
        u.putAll(in);
        return xcaRegistered("renew", u, out);
    }

    private int xcaRegistered(String type, Map<String, String> u, Map<String, String> out)
    {
        Reg r = newReg("xca", type, u.get("userId"), null);
        out.put("reguser_Code_XCA", "0000");
        out.put("reguser_Message_XCA", type + " registration " + r.serial + " accepted");
        out.put("reguser_RegDate_XCA", r.date);
        out.put("reguser_RegSerial_XCA", r.serial);
        out.put("reguser_UserName_XCA", u.get("userName"));
        out.put("reguser_UserId_XCA", r.userId);
        out.put("reguser_Ssn_XCA", u.get("ssn"));
        out.put("reguser_RefCode_XCA", r.ref);
        out.put("reguser_AuthCode_XCA", r.auth);
        out.put("reguser_CertType_XCA", u.get("certType"));
        out.put("reguser_CertClass_XCA", u.get("certClass"));
        out.put("reguser_CorpCode_XCA", u.get("corpCode"));
        return 0;
    }

    /** Once per registration: the signing pair, and the key-management pair when akmPasswd is given (acPasswd is not used). */
    int requestSecretDownload(Map<String, String> in, Map<String, String> out) throws Exception
    {
        Reg r = null;
        for (Reg x : roleRegs)
            if (x.role.equals("xca") && x.ref.equals(in.get("refCode")) && x.auth.equals(in.get("authCode"))) r = x;
        if (r == null) return error(out, -2006, "no registration with reference code " + in.get("refCode") + " and this authorisation code");
        if (r.certSerial != null) return error(out, -2009, "the keys of registration " + r.serial + " were downloaded already");
        Map<String, String> u = usersOf("xca").get(r.userId);
        String dn = u.get("userDn") != null ? u.get("userDn")
                : "cn=" + (u.get("userName") != null ? u.get("userName") : r.userId) + ",ou=" + u.get("corpCode") + ",o=zaldenor-ca,c=kr";
        char[] pw = in.get("keyPasswd").toCharArray();
        r.certSerial = keyPair(u, dn, "Sign", KeyUsage.digitalSignature | KeyUsage.nonRepudiation, pw, out).serial;
        if (in.get("akmPasswd") != null) keyPair(u, dn, "Km", KeyUsage.keyEncipherment, pw, out);
        r.eventType = "downloaded";
        r.eventDate = time(0);
        out.put("reqsec_Code_XCA", "0000");
        out.put("reqsec_Message_XCA", "keys of registration " + r.serial + " issued");
        out.put("reqsec_CorpCode_XCA", u.get("corpCode"));
        return 0;
    }

    /** A new RSA key and its certificate: reqsec_<kind>Cert, <kind>Key (encrypted PKCS#8 PEM), <kind>Random (hex). */
    private Cert keyPair(Map<String, String> u, String dn, String kind, int usage, char[] pw, Map<String, String> out) throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048, random);
        KeyPair kp = g.generateKeyPair();
        Cert c = record("xca", u);
        c.dn = dn;
        out.put("reqsec_" + kind + "Cert_XCA", x509(c, dnName(dn), SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()), usage, null));
        out.put("reqsec_" + kind + "Key_XCA", pem(new JcaPKCS8Generator(kp.getPrivate(),
                new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider())
                        .setRandom(random).setPassword(pw).build())));
        byte[] rnd = new byte[20];
        random.nextBytes(rnd);
        StringBuilder sb = new StringBuilder();
        for (byte b : rnd) sb.append(String.format("%02x", b));
        out.put("reqsec_" + kind + "Random_XCA", sb.toString());
        return c;
    }

    int modifyCertStatus_XCA(Map<String, String> in, Map<String, String> out)
    {
        Cert c = roleCert("xca", in.get("certSerial"));
        return c == null ? noCertificate(out, in.get("certSerial")) : changeStatus(c, in.get("serviceCode"), out);
    }

    /** 1 by corporate code, 2 by corporate code and user id, 3 by user id. */
    int viewCertificate_XCA(Map<String, String> in, Map<String, String> out)
    {
        String code = in.get("serviceCode"), corp = in.get("corpCode"), id = in.get("userId");
        if (!Arrays.asList("1", "2", "3").contains(code)) return error(out, -2005, "unknown service code " + code);
        List<Cert> found = new ArrayList<>();
        for (Cert c : roleCerts)
            if (c.role.equals("xca") && (code.equals("3") || c.corp.equals(corp)) && (code.equals("1") || c.userId.equals(id))) found.add(c);
        if (found.isEmpty()) return noCertificate(out, "of corporate code " + corp + " (user " + id + ")");
        return rows(found, in, out, "_XCA");
    }

    public static void main(String[] args) throws Exception
    {
        File caKey = null;
        for (String arg : args) if (arg.startsWith("caKey=")) caKey = new File(arg.substring(6));
        Authority a = new Authority(args.length > 0 && !args[0].equals("-") ? new File(args[0]) : null, caKey);
        for (int i = 1; i < args.length; i++) {
            String[] rp = args[i].split("=", 2);
            if (!rp[0].equals("caKey")) a.listen(rp[0], Integer.parseInt(rp[1]));
        }
        a.start();
        for (String role : a.sockets.keySet()) System.out.println(role + " on 127.0.0.1:" + a.getPort(role));
        for (Thread t : a.threads) t.join();
    }
}
