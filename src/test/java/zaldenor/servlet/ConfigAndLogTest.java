package zaldenor.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class ConfigAndLogTest
{
    @Test
    public void configGivesTheShippedFileValues() throws Exception
    {
        ZaldenorConfig config = new ZaldenorConfig("conf/zaldenor_servlet.conf");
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
        File log = new File("target/zaldenor_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        String kept = "kept " + System.nanoTime(), dropped = "dropped " + System.nanoTime();
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, kept);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, dropped);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.matches("(?s).*\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d : " + kept + "\n.*"));
        assertFalse(text.contains(dropped));
    }
}
