/*
 * Tests the values that ZaldenorConfig reads and the lines ZaldenorLog writes. It also provides
 * load and restore, which the other test classes use to run under other settings. ZaldenorConfig
 * keeps its parsed data in static fields, and the tests rely on a later construction with the
 * shipped path reading whatever was loaded last. load saves the listed statics by reflection,
 * clears them, writes a small XML file and constructs a config from it. restore sets the saved
 * values back, and callers do this in finally so later tests see the shipped file again.
 */
package zaldenor.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

public class ConfigAndLogTest
{
    @Test
    public void configGivesTheShippedFileValues() throws Exception
    {
        ZaldenorConfig config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
        // These are the values in conf/zaldenor_servlet.conf; editing that file breaks this test.
        assertEquals("target", config.getLogDir());
        assertEquals("zaldenor_", config.getLogFile());
        assertEquals(2, config.getLogLevel());
        assertEquals("/error.html", config.getErrorPageURL());
        assertEquals("target/pki/keydb", config.getKeydbDir());
        assertEquals("cn=zaldenor-server,ou=web,o=zaldenor,c=kr", config.getServerCertDN());
        assertEquals("serverpw", config.getKeyPwd());
        assertFalse(config.isTransferModebyAddr("127.0.0.1"));
    }

    @Test
    public void logAppendsToTheDatedFileAndDropsHigherLevels() throws Exception
    {
        ZaldenorConfig config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
        // The file name is logDir + logFile + local date + ".log", which is where write puts lines
        // at the shipped settings.
        File log = new File("target/zaldenor_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        // The nanoTime suffix keeps these lines unique, since the same dated file is appended to
        // by every run and test.
        String kept = "kept " + System.nanoTime(), dropped = "dropped " + System.nanoTime();
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, kept);
        // The shipped logLevel is 2: the INFO line must be written and the TRACE line must be
        // dropped.
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, dropped);
        String text = new String(Files.readAllBytes(log.toPath()));
        // Each kept line is "yyyy/MM/dd HH:mm:ss : text" followed by \n; (?s) lets .* cross the
        // other lines already in the file.
        assertTrue(text.matches("(?s).*\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d : " + kept + "\n.*"));
        assertFalse(text.contains(dropped));
    }

    /**
     * This is the smallest General and PdaSettings pair every loaded config starts from. Other
     * tests edit it with String.replace, so its exact attribute text matters to them.
     */
    static final String GENERAL = "<General logDir=\"target\" logFile=\"zaldenor_\" logLevel=\"2\" errorPageURL=\"/error.html\"/>"
        + "<PdaSettings transferMode=\"none\"/>";
    /**
     * These are the private statics of ZaldenorConfig that a load changes; one left off this list
     * would carry a test config into later tests.
     */
    static final String[] STATICS = { "data", "isConfigSet", "isLoaded", "Conf_Name", "license_file", "log_path" };

    static Field field(String name) throws Exception
    {
        Field f = ZaldenorConfig.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Loads a config of these elements in place of the shipped one (the config is process-wide); gives what restore puts back. */
    static Object[] load(String elements) throws Exception
    {
        // Saved before anything is cleared, so restore can bring back the shipped state.
        Object[] saved = new Object[STATICS.length];
        for (int i = 0; i < STATICS.length; i++)
            saved[i] = field(STATICS[i]).get(null);
        // With fresh data, both flags false and log_path null, the constructor parses the new file
        // and works out the log path again.
        field("data").set(null, new ZaldenorConfigData());
        field("isConfigSet").set(null, false);
        field("isLoaded").set(null, false);
        field("log_path").set(null, null);
        File f = new File("target/test_servlet.conf");
        Files.write(f.toPath(), ("<ZaldenorServlet version=\"7.0\">" + elements + "</ZaldenorServlet>").getBytes("UTF-8"));
        try {
            new ZaldenorConfig(f.getPath());
        } catch (RuntimeException e) {
            restore(saved);
            throw e;
        }
        return saved;
    }

    static void restore(Object[] saved) throws Exception
    {
        for (int i = 0; i < STATICS.length; i++)
            field(STATICS[i]).set(null, saved[i]);
    }

    @Test
    public void missingProtocolsAndRaTypeKeepTheirDefaultsAndIPSetsNeedNoCount() throws Exception
    {
        // SFRA and XECURERA have no protocol, RELAYRA has no attributes, and ipSets comes without
        // a count.
        Object[] saved = load(GENERAL + "<SFRA addr=\"127.0.0.1\" addrPort=\"19101\"/><RELAYRA/>"
            + "<XECURERA addr=\"127.0.0.1\" addrPort=\"19104\"/><InValidSearchIPSettings ipSets=\"10.0.0.1,10.0.0.2\"/>");
        try {
            ZaldenorConfig config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
            assertEquals(0, config.getRaProtocol());
            assertEquals(0, config.getRelayRaProtocol());
            assertEquals(0, config.getZaldenorRAType());
            // The count of 2 comes from the two comma-separated addresses.
            assertEquals(2, config.getInValidIPSetsCount());
            assertArrayEquals(new String[] { "10.0.0.1", "10.0.0.2" }, config.getInValidIPSets());
        } finally {
            restore(saved);
        }
        // The reverse case, a count with no ipSets, must load without throwing; it is restored at
        // once.
        restore(load(GENERAL + "<InValidSearchIPSettings count=\"1\"/>"));
    }

    @Test
    public void aTransferAddressCountsForItsOwnRequestOnly() throws Exception
    {
        // The self-closed PdaSettings becomes a selective one with a single Transfer child for
        // gw.example.
        Object[] saved = load(GENERAL.replace("\"none\"/>", "\"selective\"><Transfer addr=\"gw.example\"/></PdaSettings>"));
        try {
            ZaldenorConfig config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
            assertTrue(config.isTransferModebyAddr("gw.example"));
            assertTrue(config.isTransferMode());
            assertFalse(config.isTransferModebyAddr("www.example"));
            assertFalse(config.isTransferMode());
        } finally {
            restore(saved);
        }
    }

    @Test
    public void seekerFromANestedNodeStartsAtTheDocumentRoot() throws Exception
    {
        // The shipped file is parsed directly, and the seeker starts on PdaSettings, a node below
        // the root.
        Node pda = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("conf/zaldenor_servlet.conf"))
            .getElementsByTagName("PdaSettings").item(0);
        XMLConfigSeeker seeker = new XMLConfigSeeker(pda);
        // From the root, SFRA is found as a first child, with the addrPort that the shipped file
        // gives it.
        assertTrue(seeker.setToRoot());
        assertTrue(seeker.moveToFirstChild("SFRA"));
        assertEquals("19101", seeker.getAttribute("addrPort"));
    }
}
