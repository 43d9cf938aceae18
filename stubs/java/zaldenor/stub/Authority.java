/*
 * STAND-IN for the registration authorities that the native library ZaldenorLib talks to. The product's
 * authority servers are not available; this one keeps their state in memory and answers the native
 * stand-in's RA client (stubs/xwservlet/ra.c). Roles, each on its own loopback port:
 *   publicRA       the public RA (SFRA@addr:addrPort): users, registrations with generated reference and
 *                  authorisation codes, the certificates it issues to registered users and their status
 *   publicRAAdmin  its admin port (SFRA@raAdminAddr:raAdminPort): forced revocation
 * Wire form, one request per connection: the native's name, name=value lines, an empty line; the reply is
 * rc=<int> and <ZaldenorLib field>=<value> lines (<field>.<i>= for array elements, <field> alone for null),
 * then the connection closes. Values escape backslash and newline as \\ and \n.
 * Command line: java zaldenor.stub.Authority <CA certificate PEM or -> publicRA=<port> publicRAAdmin=<port>
 */
package zaldenor.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Authority
{
    /** The natives each role serves; each is handled by the method of the same name. */
    private static final Map<String, List<String>> SERVES = new HashMap<>();
    static {
        SERVES.put("publicRA", Arrays.asList("registerNewUser", "registerRenewUser", "registerUpdateUser",
                "registerNlNewUser", "modifyCertStatus", "viewCertificate", "viewRegisterUserResult", "changeUserID",
                "authDataView", "certIssueConfirm"));
        SERVES.put("publicRAAdmin", Arrays.asList("forceRevokeCertificate"));
    }

    private static final class Reg
    {
        String serial, type, ref, auth, date, userId, certSerial, eventType, eventDate;
    }

    private static final class Cert
    {
        String serial, userId, ssn, dn, policy, from, to, status = "valid";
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

    /** caCert: the root CA certificate (PEM) whose hash registrations report, or null. */
    public Authority(File caCert) throws Exception
    {
        String hash = "";
        if (caCert != null) {
            byte[] der;
            try (InputStream is = Files.newInputStream(caCert.toPath())) {
                der = CertificateFactory.getInstance("X.509").generateCertificate(is).getEncoded();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) sb.append(String.format("%02x", b));
            hash = sb.toString();
        }
        rootHash = hash;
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

    /** 30 revoke, 40 suspend, 41 resume. */
    int modifyCertStatus(Map<String, String> in, Map<String, String> out)
    {
        Cert c = cert(in.get("certSerial"));
        if (c == null || !c.userId.equals(in.get("userId")) || !c.ssn.equals(in.get("ssn")))
            return error(out, -2003, "no certificate " + in.get("certSerial") + " of user " + in.get("userId"));
        String code = in.get("serviceCode");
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
        int start = Math.max(1, Integer.parseInt(in.get("start"))), count = Math.min(20, Integer.parseInt(in.get("count")));
        for (int i = 0; i < count && start - 1 + i < found.size(); i++) {
            Cert c = found.get(start - 1 + i);
            out.put("viewcert_Serial." + i, c.serial);
            out.put("viewcert_UserId." + i, c.userId);
            out.put("viewcert_UserDN." + i, c.dn);
            out.put("viewcert_Ssn." + i, c.ssn);
            out.put("viewcert_Validfrom." + i, c.from);
            out.put("viewcert_Validto." + i, c.to);
            out.put("viewcert_Status." + i, c.status);
            out.put("viewcert_RecNum." + i, String.valueOf(start + i));
            out.put("viewcert_PolicyType." + i, c.policy);
        }
        out.put("viewcert_TotalRecNum", String.valueOf(found.size()));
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

    public static void main(String[] args) throws Exception
    {
        Authority a = new Authority(args.length > 0 && !args[0].equals("-") ? new File(args[0]) : null);
        for (int i = 1; i < args.length; i++) {
            String[] rp = args[i].split("=", 2);
            a.listen(rp[0], Integer.parseInt(rp[1]));
        }
        a.start();
        for (String role : a.sockets.keySet()) System.out.println(role + " on 127.0.0.1:" + a.getPort(role));
        for (Thread t : a.threads) t.join();
    }
}
