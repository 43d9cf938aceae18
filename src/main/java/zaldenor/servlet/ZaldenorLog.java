/*
 * Appends timestamped log lines to a daily or fixed file, filtering by the level set in
 * ZaldenorConfig. With no config, or with config level 10, messages go to standard output instead.
 */
package zaldenor.servlet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZaldenorLog {
	public static final int LOG_DEFAULT = -1;
    public static final int LOG_FATAL   = 0;	
    public static final int LOG_WARNING = 1;
    public static final int LOG_INFO    = 2;
    public static final int LOG_JNI_TRACE    = 3;
    public static final int LOG_TRACE   = 4;        	
    
    public static void write(ZaldenorConfig config, String logmsg) {
    	write(config, LOG_TRACE,logmsg);
    }
    
	public static void write(ZaldenorConfig config, int log_level, String logmsg) {
		String logFile = "";

		if (config == null) {
			System.out.println(logmsg);
			return;
		}

		if (config.getLogLevel() == 10) {
			System.out.println(logmsg);
			return;
		}


		// Lower numbers are more severe. With config level 2 (LOG_INFO), a LOG_WARNING message (1)
		// is written and a LOG_TRACE message (4) is dropped.
		if (log_level > config.getLogLevel())
			return;

		logFile = config.getLogPath();

		try {
			Date cdate = new Date();
			// A path without a .log suffix is treated as a prefix: a yyyyMMdd stamp plus .log is
			// appended, giving one file per day.
			if (logFile.endsWith(".log") == false) {
				SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
				logFile = logFile + f.format(cdate) + ".log";
			}
			// The file is opened in append mode and closed after each message. A path that cannot
			// be opened raises an IOException that is only printed.
			PrintWriter writer = new PrintWriter(new FileOutputStream(logFile,true));

			SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			writer.write(f.format(cdate) + " : " +logmsg + "\n" );
			writer.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void dbgwrite(ZaldenorConfig config, int level , String message)
	{
		ZaldenorLog.write(config, level, message);
	}

}
