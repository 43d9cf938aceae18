/*
 * Tests ZaldenorSession lookups and ZaldenorSessionCtl calls against a local XGate session server
 * started once for the class. Each test seeds its own session under a fresh SID, with the first
 * key set of the sessions file, so no test sees another's changes. ZaldenorSession looks up a SID
 * with the config, a request path and a user agent type; a SID the server lacks leaves
 * getSessionId null. Two tests swap the process-wide config through ConfigAndLogTest.load and put
 * it back in finally.
 */
package zaldenor.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zaldenor.stub.XGate;

public class SessionTest
{
    static ZaldenorConfig config;
    static XGate xgate;
    /**
     * Every seeded session gets this same map of key names to values.
     */
    static Map<String, String> keys;
    static int count;

    @BeforeClass
    public static void startXGate() throws Exception
    {
        config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
        keys = XGate.readSessions(new File("stubs/java/sessions.txt")).values().iterator().next();
        xgate = new XGate(0);
        xgate.start();
    }

    @AfterClass
    public static void stopXGate() throws Exception
    {
        xgate.stop();
    }

    static String newSession()
    {
        // The SID is the server's prefix plus eight lowercase hex digits of the counter; count 10
        // gives the prefix plus "0000000a". count only grows, so every call in the class gives a
        // new SID.
        String sid = xgate.sidPrefix() + String.format("%08x", ++count);
        xgate.addSession(sid, keys);
        return sid;
    }

    static ZaldenorSession lookUp(String sid)
    {
        // Every lookup uses the same path "/x.jsp" and user agent type "M".
        return new ZaldenorSession(config, sid, "/x.jsp", "M");
    }

    @Test
    public void lookUpGivesTheSeededSessionAndAnUnknownSidNone()
    {
        String sid = newSession();
        ZaldenorSession s = lookUp(sid);
        assertEquals(sid, s.getSessionId());
        // The session's keys must equal the seeded ones, which shows they came from the server.
        assertEquals(keys.get("SERVER_KEY"), s.server_key);
        assertEquals(keys.get("CLIENT_MAC_KEY"), s.client_MAC_key);
        assertEquals(keys.get("CLIENT_IV"), s.client_IV);
        assertEquals(0, s.mode);
        assertEquals(1, s.getAuthType());
        assertEquals(1, s.bulk_cipher_algorithm);
        assertEquals("3.0", s.getSSLVersion());
        assertEquals("user1", s.getUserId());

        // Neither SID was ever added: one has this server's prefix, the other is the short "7f00";
        // both give null.
        assertNull(lookUp(xgate.sidPrefix() + "ffffffff").getSessionId());
        assertNull(lookUp("7f00").getSessionId());
    }

    @Test
    public void setUserIdIsSeenByTheNextLookUp()
    {
        String sid = newSession();
        // The new user id is kept by the server, so a separate lookup sees it.
        assertTrue(lookUp(sid).setUserId("u2"));
        assertEquals("u2", lookUp(sid).getUserId());
    }

    @Test
    public void nonAsciiUserIdAndRequestPathReachTheSessionServer()
    {
        String sid = newSession();
        assertTrue(lookUp(sid).setUserId("김철수"));
        // The Korean user id and request path must both survive the round trip to the session
        // server.
        assertEquals("김철수", new ZaldenorSession(config, sid, "/한글.jsp", "M").getUserId());
    }

    @Test
    public void endSessionDeletesTheSession() throws Exception
    {
        String a = newSession(), b = newSession();
        // Ends one session through an instance and one through the static call. Ending b a second
        // time returns false, since it is already gone.
        assertTrue(lookUp(a).endSession());
        assertNull(lookUp(a).getSessionId());
        assertTrue(ZaldenorSession.endSession(config, b));
        assertNull(lookUp(b).getSessionId());
        assertFalse(ZaldenorSession.endSession(config, b));

        String c = newSession();
        Object[] saved = ConfigAndLogTest.load(ConfigAndLogTest.GENERAL + "<InValidSearchIPSettings count=\"1\" ipSets=\"127.0.0.1\"/>");
        try {
            assertFalse(ZaldenorSession.endSession(config, c));
        } finally {
            ConfigAndLogTest.restore(saved);
        }
        assertEquals(c, lookUp(c).getSessionId());
    }

    @Test
    public void debugLogKeepsTheSessionKeysOut() throws Exception
    {
        File log = new File("target/session_debug.log");
        log.delete();
        // The log goes to target/session_debug.log at level 4 while the lookup runs.
        Object[] saved = ConfigAndLogTest.load(ConfigAndLogTest.GENERAL.replace("zaldenor_\" logLevel=\"2\"", "session_debug.log\" logLevel=\"4\""));
        try {
            assertNotNull(lookUp(newSession()).getSessionId());
        } finally {
            ConfigAndLogTest.restore(saved);
        }
        String text = new String(Files.readAllBytes(log.toPath()));
        // The log names the keys it received, but none of the key values may appear in it.
        assertTrue(text.contains("response [SERVER_KEY]"));
        for (String key : new String[] { "SERVER_MAC_KEY", "SERVER_KEY", "SERVER_IV", "CLIENT_MAC_KEY", "CLIENT_KEY", "CLIENT_IV" })
            assertFalse(key, text.contains(keys.get(key)));
    }

    @Test
    public void attachIsStoredAtOffsetsAndReset() throws Exception
    {
        ZaldenorSessionCtl ctl = new ZaldenorSessionCtl(lookUp(newSession()));
        assertTrue(ctl.setAttach("hello world".getBytes()));
        // Writing at offset 6 overwrites "world" in the 11-byte attachment with "there!".
        assertTrue(ctl.setAttach(6, "there!".getBytes()));
        assertEquals("hello there!", new String(ctl.getAttach()));
        assertEquals("there!", new String(ctl.getAttach(6)));
        // Four bytes from offset 3 of "hello there!" are "lo t".
        assertEquals("lo t", new String(ctl.getAttach(3, 4)));
        assertTrue(ctl.resetAttach());
        assertEquals(0, ctl.getAttach().length);
    }

    @Test
    public void timeOutIsKeptAndASessionPastItIsGone() throws Exception
    {
        String sid = newSession();
        // Built from a bare SID string, not from a looked-up session.
        ZaldenorSessionCtl ctl = new ZaldenorSessionCtl(sid);
        assertEquals(XGate.DEFAULT_TIMEOUT, ctl.getTimeOut());
        assertTrue(ctl.setTimeOut(1));
        assertEquals(1, ctl.getTimeOut());
        // The 1200 ms sleep has to outlast the timeout of 1 for the session to be gone.
        Thread.sleep(1200);
        assertNull(lookUp(sid).getSessionId());
    }

    @Test
    public void deleteSessionAndUnknownSidGiveTheXGateError() throws Exception
    {
        String sid = newSession();
        ZaldenorSessionCtl ctl = new ZaldenorSessionCtl(sid);
        assertTrue(ctl.deleteSession());
        assertNull(lookUp(sid).getSessionId());
        // Once the session is deleted, every ctl call fails: the message starts with "XGATE: ",
        // getAttach gives null, getTimeOut gives -1 and setAttach gives false.
        assertFalse(ctl.deleteSession());
        assertTrue(ctl.getLastErrMsg().startsWith("XGATE: "));
        assertNull(ctl.getAttach());
        assertEquals(-1, ctl.getTimeOut());
        assertFalse(ctl.setAttach("x".getBytes()));
    }
}
