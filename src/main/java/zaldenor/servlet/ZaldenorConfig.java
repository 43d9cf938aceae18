/*
 * Loads the servlet's XML configuration file once into static state and exposes its values through
 * getters. Either constructor locates the file (from a system property or the home directory, or
 * from an explicit path), builds an XMLConfigReader and XMLConfigSeeker, and runs readContents,
 * which calls one load method per top-level element to fill the shared ZaldenorConfigData. The
 * reader and seeker are dropped right after loading, so every load step must run inside the
 * constructor. The license file path is derived after loading because it depends on the General
 * element. The constructor then logs the paths and a dump built by the matching test methods,
 * which mask passwords and PINs.
 */
package zaldenor.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

public class ZaldenorConfig
{
	/**
	 * Parser and cursor exist only while a constructor is loading. Both are nulled afterwards, so
	 * any load or checkVersion call made later would throw NullPointerException.
	 */
	private static XMLConfigReader	xmlReader = null;
	private static XMLConfigSeeker	xmlSeeker = null;
	/**
	 * Exact text that the root element's version attribute must equal. A mismatch only produces a
	 * warning and never stops loading.
	 */
	private static String conf_ver = "7.0";
	
	/**
	 * Static fields are shared by every instance. Whichever constructor finishes first fixes these
	 * paths for the rest of the run.
	 */
	private static String	Conf_Name = null;	/* Configuration file name. */
	private static String  log_path = null;
	private static String	license_file = null;	/* license file name. */
	
	/**
	 * Holds every parsed setting, and the getters read from it. It also serves as the lock object
	 * for the one-time initialisation in both constructors.
	 */
	private static ZaldenorConfigData	data = new ZaldenorConfigData();
	
	/**
	 * Set only after loading and license-path derivation finish. The unsynchronised check at the
	 * start of each constructor relies on it so later instances skip all work.
	 */
	private static boolean	isConfigSet = false;
	/**
	 * Guards readContents so the XML is parsed into data at most once, even if it is reached
	 * again.
	 */
	private static boolean	isLoaded = false;

	/**
	 * Per-instance flags set by the two selective-mode lookups below. The no-argument
	 * isTransferMode reports whether either of the most recent lookups on this instance matched.
	 */
	private boolean flag_transferPdaByDir = false;
	private boolean	flag_transferPdaByAddr = false;

	/**
	 * Default constructor. It looks for zaldenor_servlet.conf in the directory named by the
	 * ZaldenorConfDir system property, or otherwise in a ZaldenorConf folder under user.home. If
	 * the class is already configured it returns at once, keeping the earlier file.
	 */
	public ZaldenorConfig() throws FileNotFoundException, IOException
	{
		if(isConfigSet)	return;

		synchronized(data) {
			// Checked again under the lock, so two threads racing past the first check do not both
			// parse the file.
			if(isConfigSet)	return;

			String user_home = System.getProperty("user.home");

			String zaldenor_dir = System.getProperty("ZaldenorConfDir");
			String buf;
			
			String file_separator = System.getProperty("file.separator");
			if(zaldenor_dir != null)
			{
				// A directory that already ends in '/' or '\' is used as is; otherwise the
				// platform separator is appended. For example, "/opt/zc" becomes "/opt/zc/". An
				// empty property value would make charAt(-1) throw
				// StringIndexOutOfBoundsException.
				if(zaldenor_dir.charAt(zaldenor_dir.length() - 1) == '/' ||
				   zaldenor_dir.charAt(zaldenor_dir.length() - 1) == '\\')
				{
					buf = zaldenor_dir;
				}
				else
				{
					buf = zaldenor_dir + file_separator;
				}
			}
			else
			{
				// Example on a Unix-like system: user.home "/home/u" gives
				// "/home/u/ZaldenorConf/", so the configuration file resolves to
				// "/home/u/ZaldenorConf/zaldenor_servlet.conf".
				if(user_home.charAt(user_home.length() - 1) == '/' ||
				   user_home.charAt(user_home.length() - 1) == '\\')
				{
					buf = user_home + "ZaldenorConf" + file_separator;
				}
				else
				{
					buf = user_home + file_separator + "ZaldenorConf" + file_separator;
				}
			}

			Conf_Name = buf + "zaldenor_servlet.conf";
			xmlReader = new XMLConfigReader(new File(Conf_Name), false);
			xmlSeeker = new XMLConfigSeeker(xmlReader);
			
			// Must run before the license path is built, because data.licenceFile is only filled
			// by loadGeneral.
			readContents();
			
			// A non-empty licenseFileLocation is treated as a directory and license_xw.exp is
			// appended. Null or empty falls back to the same directory as the configuration file
			// held in buf.
			if((data.licenceFile != null) && !(data.licenceFile.equals("")))
			{
				if(data.licenceFile.charAt(data.licenceFile.length() - 1) == '/' ||
				   data.licenceFile.charAt(data.licenceFile.length() - 1) == '\\')
				{
					license_file = data.licenceFile + "license_xw.exp";
				}
				else
				{
					license_file = data.licenceFile + file_separator + "license_xw.exp";
				}
			}
			else
			{
				license_file = buf + "license_xw.exp";
			}
			
			// Drops the parser references so the parsed document can be collected. System.gc() is
			// only a hint to the JVM.
			xmlReader = null;
			xmlSeeker = null;
			System.gc();
			
			// Set before logging, so a failure in ZaldenorLog or printContents still leaves the
			// class marked as configured.
			isConfigSet = true;
			
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig : configuration file path[" + Conf_Name + "]");
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig : license file path[" + license_file + "]");
			
			// printContents writes into an in-memory stream, so the whole settings dump becomes
			// one log entry. 10240 is only the starting capacity; the buffer grows as needed.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
			this.printContents(new PrintStream(baos));
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig settings : \n" + baos.toString());
		}
	}
	
	/**
	 * Explicit-path constructor. It behaves like the default one, except that when no license
	 * location is configured the license file is looked for in the directory of filePath itself.
	 * It is also a no-op once any constructor has completed.
	 */
	public ZaldenorConfig(String filePath) throws FileNotFoundException, IOException
	{
		if(isConfigSet)	return;

		synchronized(data) {
			if(isConfigSet)	return;

			// The path is used exactly as given; no separator or default file name is added.
			Conf_Name = filePath;
			xmlReader = new XMLConfigReader(new File(Conf_Name), false);
			xmlSeeker = new XMLConfigSeeker(xmlReader);
			
			readContents();
			xmlReader = null;
			xmlSeeker = null;
			System.gc();
	
			String file_separator = System.getProperty("file.separator");
	
			if((data.licenceFile != null) && !(data.licenceFile.equals("")))
			{
				if(data.licenceFile.charAt(data.licenceFile.length() - 1) == '/' ||
				   data.licenceFile.charAt(data.licenceFile.length() - 1) == '\\')
				{
					license_file = data.licenceFile + "license_xw.exp";
				}
				else
				{
					license_file = data.licenceFile + file_separator + "license_xw.exp";
				}
			}
			else
			{
				// license file sits next to the configuration file
				int MAX=-1;
				// Takes the later of the last '/' and the last '\', so both Unix and Windows
				// separators work. Example: "/etc/zc/a.conf" gives MAX 7 and
				// "/etc/zc/license_xw.exp"; "a.conf" has no separator, so the result is the bare
				// relative name "license_xw.exp".
				int index=filePath.lastIndexOf("/");
				if(index>MAX){
					MAX=index;
				}
				index=filePath.lastIndexOf("\\");
				if(index>MAX){
					MAX=index;
				}
				if(MAX<=-1){
					license_file = "license_xw.exp";
				}else{
					// A path that ends in a separator is treated as a directory. For example,
					// "C:\conf\" becomes "C:\conf\license_xw.exp".
					if(MAX+1==filePath.length()){
						license_file=filePath+"license_xw.exp";
					}else{
						license_file=filePath.substring(0,MAX+1)+"license_xw.exp";
					}
				}
			}
			
			isConfigSet = true;
			
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig : configuration file path[" + Conf_Name + "]");
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig : license file path[" + license_file + "]");
			ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
			this.printContents(new PrintStream(baos));
			ZaldenorLog.write(this, ZaldenorLog.LOG_DEFAULT, "ZaldenorConfig settings : \n" + baos.toString());
		}
	}
	
	/**
	 * Each load method resets the seeker to the root and moves to its own element, so a missing
	 * element only skips that section. Order still matters: loadSFRA must run before loadRelayRA,
	 * which falls back to SFRA's port and timeout, and loadKMB runs after loadSFRA, so its
	 * authorityCode and second address override SFRA's. Always returns true.
	 */
	private synchronized boolean readContents()
	{
		if(isLoaded)
			return true;
		loadGeneral();
		loadCertificate();
		loadRmpCert();
		loadZaldenorRA();
		loadZaldenorCA();
		loadPdaSettings();
		loadSFRA();
		loadRelayRA();
		loadPSFRA();
		loadKMB();
		loadAuthorizedCertificateSettings();
		loadTimeStamp();
		loadHashValue();
		loadInValidSearchIPSettings();
		loadE2E();

		// Checked after loading, so a wrong or missing version never blocks the settings. The
		// warning goes to stdout and, if possible, to the log; any logging failure is swallowed.
		if(!checkVersion(conf_ver))
		{
			System.out.println("ZaldenorConfig : warning! conf. file version is missed or wrong! \n" +
					"\t\t required version is " + conf_ver);
			try
			{
				ZaldenorLog.write(this, ZaldenorLog.LOG_INFO, "ZaldenorConfig : warning! conf. file version is missed or wrong! \n" +
						"\t\t required version is " + conf_ver);
			} catch(Exception e ) { }
		}

		isLoaded = true;
		return true;
	}
	
	public void printContents()
	{
		printContents(System.out);
	}
	
	/**
	 * Calls the test methods in a fixed order that differs from the load order. Each of them
	 * replaces a null stream with System.out.
	 */
	public void printContents(PrintStream ps)
	{
		testGeneral(ps);
		testCertificate(ps);
		testRmpCert(ps);
		testPdaSettings(ps);
		testSFRA(ps);
		testRelayRA(ps);
		testPSFRA(ps);
		testZaldenorRA(ps);
		testZaldenorCA(ps);
		testKMB(ps);
		testAuthorizedCertificateSettings(ps);
		testTimeStamp(ps);
		testHashValue(ps);
		testInValidSearchIPSettings(ps);
		testE2E(ps);
	}
	
	/**
	 * Returns 0 for null or non-numeric text and logs the bad text. Callers use it only when the
	 * attribute exists, so a malformed number replaces the default with 0 instead of keeping the
	 * default.
	 */
	private int parseIntWOException(String intExp)
	{
		if(intExp == null)
			return 0;
		try
		{
			return Integer.parseInt(intExp);
		} catch(NumberFormatException e) {
			ZaldenorLog.write(this, ZaldenorLog.LOG_INFO,
						"ZaldenorConfig: \"" + intExp + "\"" + " in config. file is not number.");
		}
		return 0;
	}
	
	public String getLicenseFile()
	{
		return license_file;
	}

	/**
	 * In selective mode this depends on flags left by earlier isTransferMode(String) or
	 * isTransferModebyAddr calls on this same instance. A fresh instance therefore answers false
	 * until one of them matches. Unknown mode strings also give false.
	 */
	public boolean isTransferMode()
	{
		if( data.transferMode.equals("none") )
			return false;
		else if( data.transferMode.equals("all") )
			return true;
		else if( data.transferMode.equals("selective") )
			return ( flag_transferPdaByDir || flag_transferPdaByAddr );
		else
			return false;
	}
	
	/**
	 * Selective mode needs an exact, case-sensitive match of requestPath against a configured
	 * Transfer dir. Resetting the flag first makes a miss clear any earlier match recorded for
	 * this instance.
	 */
	public boolean isTransferMode(String requestPath)
	{
		if (data.transferMode.equals("all"))
			return true;
		else if (data.transferMode.equals("none"))
			return false;
		else if (data.transferMode.equals("selective")) {
			flag_transferPdaByDir = false;   // set again for each request
			if (data.transferDir != null) {
				for (int i = 0; i < data.transferDir.length; i++) {
					if (requestPath.equals(data.transferDir[i])) {
						flag_transferPdaByDir = true;
						return true;
					}
				}
			}

		}
		return false;
	}

	/**
	 * Same matching as the path version, but against the Transfer addr entries, and it records the
	 * result in the address flag.
	 */
	public boolean isTransferModebyAddr(String pdaAddr)
	{
		if (data.transferMode.equals("all"))
			return true;
		else if (data.transferMode.equals("none"))
			return false;
		else if (data.transferMode.equals("selective")) {
			flag_transferPdaByAddr = false;   // set again for each request
			if (data.transferAddr != null) {
				for (int i = 0; i < data.transferAddr.length; i++) {
					if (pdaAddr.equals(data.transferAddr[i])) {
						flag_transferPdaByAddr = true;
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public String getConfPath()
	{
		return Conf_Name;
	}
	
	/**
	 * Built once and then cached in a static field. logDir and logFile are joined with '/', not
	 * the platform separator. Example: "/var/log" and "z.log" give "/var/log/z.log"; with only
	 * logFile set the result is just that file name; with neither set it is "".
	 */
	public String getLogPath(){
		if(log_path!=null){
			return log_path;
		}
		if(data.logDir!=null){
			log_path=data.logDir+"/";
		}else{
			log_path="";
		}
		if(data.logFile!=null){
			log_path+=data.logFile;
		}
		return log_path;
	}

	// please check version for config. file.
	private boolean checkVersion(String ver)
	{
		// Reads the version attribute on the root element and compares it exactly, so "7" or
		// "7.0.0" count as wrong versions.
		if(xmlSeeker.setToRoot() == false)	return false;

		String tmp = xmlSeeker.getAttribute("version");
		if(tmp == null)
			return false;

		if(tmp.equals(ver))	return true;
		else				return false;
	}

	private boolean loadGeneral()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("General") != true)	return false;
		
		// String settings become null when their attribute is absent. Numeric settings keep the
		// default from ZaldenorConfigData when absent.
		data.licenceFile = xmlSeeker.getAttribute("licenseFileLocation");
		data.logDir = xmlSeeker.getAttribute("logDir");
		data.logFile = xmlSeeker.getAttribute("logFile");
		
		String tmp = xmlSeeker.getAttribute("logLevel");
		data.logLevel = (tmp == null) ? data.logLevel : parseIntWOException(tmp);
		
		tmp = xmlSeeker.getAttribute("VIDTimeout");
		data.virtualIDTimeOut = (tmp == null) ? data.virtualIDTimeOut : parseIntWOException(tmp);
		
		data.useSIDCookie = xmlSeeker.getAttribute("useSIDCookie");
		data.cookieDomainName = xmlSeeker.getAttribute("cookieDomainName");
		data.useStartFunction = xmlSeeker.getAttribute("useStartSession");
		tmp = xmlSeeker.getAttribute("responseBufferSize");
		data.responseBufferSize = (tmp == null) ? data.responseBufferSize :  parseIntWOException(tmp);
		
		data.errorPageURL = xmlSeeker.getAttribute("errorPageURL");
		data.clientVersion = xmlSeeker.getAttribute("clientVersion");
		
		tmp = xmlSeeker.getAttribute("usePageCharset");
		// Only the exact text "true" enables this flag; absence or any other value leaves it
		// false.
		data.usePageCharset = (tmp == null) ? false : tmp.equals("true");

		tmp = xmlSeeker.getAttribute("decScriptLineLength");
		if(tmp != null)	data.decScriptLineLength = parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("xgateConnectTimeout");
		data.xgateConnectTimeout = (tmp == null) ? data.xgateConnectTimeout : parseIntWOException(tmp);
		
		return true;
	}

	private void testGeneral(PrintStream os)
	{
		if(os == null)	os = System.out;

		os.println("General-licenseFileLocation : " + data.licenceFile);
		os.println("General-logDir : " + data.logDir);
		os.println("General-logFile : " + data.logFile);
		os.println("General-logLevel : " + data.logLevel);
		os.println("General-VIDTimeout : " + data.virtualIDTimeOut);
		os.println("General-useSIDCookie : " + data.useSIDCookie);
		os.println("General-cookieDomainName : " + data.cookieDomainName);
		os.println("General-useStartSession : " + data.useStartFunction);
		os.println("General-responseBufferSize : " + data.responseBufferSize);
		os.println("General-errorPageURL : " + data.errorPageURL);
		os.println("General-clientVersion : " + data.clientVersion);
		os.println("General-usePageCharset : " + data.usePageCharset);
		os.println("General-decScriptLineLength : " + data.decScriptLineLength);
	}

	private boolean loadCertificate()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("Certificate") != true)	return false;
		
		data.certPolicy = xmlSeeker.getAttribute("certPolicy");
		data.keydbDir = xmlSeeker.getAttribute("rootStoreDir");
		data.serverCertDN = xmlSeeker.getAttribute("serverCertDN");
		data.serverKeyPwd = xmlSeeker.getAttribute("serverKeyPwd");

		String tmp = xmlSeeker.getAttribute("useHSM");
		data.serverCert_useHSM = (tmp == null) ? false : tmp.equals("true");

		tmp = xmlSeeker.getAttribute("slotID");
		data.serverCert_slotID = (tmp == null) ? data.serverCert_slotID : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("encPIN");
		// String.getBytes() encodes with the platform default charset. The resulting array is what
		// getServerEncPIN hands out.
		data.serverCert_encPIN = (tmp == null) ? null : tmp.getBytes();

		tmp = xmlSeeker.getAttribute("keyObjectID");
		data.serverCert_keyObjID = (tmp == null) ? data.serverCert_keyObjID : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("certObjectID");
		data.serverCert_certObjID = (tmp == null) ? data.serverCert_certObjID : parseIntWOException(tmp);
		
		return true;
	}
	
	private void testCertificate(PrintStream os)
	{
		if(os == null)	os = System.out;

		os.println("Certificate-certPolicy : " + data.certPolicy);
		os.println("Certificate-rootStoreDir : " + data.keydbDir);
		os.println("Certificate-serverCertDN : " + data.serverCertDN);
		// Secrets are masked as "****". Only whether they are null is printed.
		os.println("Certificate-serverKeyPwd : " + ((data.serverKeyPwd == null) ? "null" : "****"));
		
		os.println("Certificate-useHSM : " + data.serverCert_useHSM);
		os.println("Certificate-slotID : " + data.serverCert_slotID);
		os.println("Certificate-encPIN : " + ((data.serverCert_encPIN == null) ? "null" : "****"));
		os.println("Certificate-keyObjectID : " + data.serverCert_keyObjID);
		os.println("Certificate-certObjectID : " + data.serverCert_certObjID);
	}

	private boolean loadRmpCert()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("RmpCert") != true)	return false;
				
		// useRmp and useRmpAgent are read as integers, not as "true"/"false" strings like the
		// useHSM attributes.
		String tmp = xmlSeeker.getAttribute("useRmp");
		data.useRmp = (tmp == null) ? data.useRmp : parseIntWOException(tmp);

		data.rmpCertDN = xmlSeeker.getAttribute("DN");
		data.rmpKeyPwd = xmlSeeker.getAttribute("keyPwd");

		tmp = xmlSeeker.getAttribute("useHSM");
		data.rmpCert_useHSM = (tmp == null) ? false : tmp.equals("true");

		tmp = xmlSeeker.getAttribute("slotID");
		data.rmpCert_slotID = (tmp == null) ? data.rmpCert_slotID : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("encPIN");
		data.rmpCert_encPIN = (tmp == null) ? null : tmp.getBytes();

		tmp = xmlSeeker.getAttribute("keyObjectID");
		data.rmpCert_keyObjID = (tmp == null) ? data.rmpCert_keyObjID :  parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("certObjectID");
		data.rmpCert_certObjID = (tmp == null) ? data.rmpCert_certObjID : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("useRmpAgent");
		data.useRmpAgent = (tmp == null) ? data.useRmpAgent : parseIntWOException(tmp);

		return true;
	}
	
	private void testRmpCert(PrintStream os)
	{
		if(os == null)	os = System.out;
		
		os.println("RmpCert-useRmp : " + data.useRmp);
		os.println("RmpCert-DN : " + data.rmpCertDN);
		os.println("RmpCert-keyPwd : " + ((data.rmpKeyPwd == null) ? "null" : "****"));
		os.println("RmpCert-useHSM : " + data.rmpCert_useHSM);
		os.println("RmpCert-slotID : " + data.rmpCert_slotID);
		os.println("RmpCert-encPIN : " + ((data.rmpCert_encPIN == null) ? "null" : "****"));
		os.println("RmpCert-keyObjectID : " + data.rmpCert_keyObjID);
		os.println("RmpCert-certObjectID : " + data.rmpCert_certObjID);
		os.println("RmpCert-useRmpAgent : " + data.useRmpAgent);
	}

	private boolean loadPdaSettings()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("PdaSettings") != true)	return false;
		
		String tmp = xmlSeeker.getAttribute("transferMode");
		// A missing transferMode becomes "none". The Transfer children are read only in
		// "selective" mode, so in other modes transferDir and transferAddr keep their earlier
		// values.
		data.transferMode = (tmp == null) ? "none" : tmp;
		
		if(data.transferMode.equals("selective") != true)	return true;
		
		if(xmlSeeker.moveToFirstChild("Transfer") != true)	return true;
		
		// One Transfer element may carry a dir, an addr, both or neither. Each is counted
		// separately, so the two arrays can have different lengths.
		int dir_cnt = 0;
		int addr_cnt = 0;
		
		// first pass counts the entries, second pass walks back and fills the arrays
		do {
			dir_cnt += (xmlSeeker.getAttribute("dir") == null) ? 0 : 1;
			addr_cnt += (xmlSeeker.getAttribute("addr") == null) ? 0 : 1;
		} while(xmlSeeker.moveToNext("Transfer"));
		
		if(dir_cnt > 0)
			data.transferDir = new String[dir_cnt];
		if(addr_cnt > 0)
			data.transferAddr = new String[addr_cnt];
		
		// Walks backward with moveToPrev from where the counting loop stopped, filling each array
		// from its end with pre-decrement so entries end up in document order. Example: dir=a,
		// addr=x, dir=b gives transferDir {a, b} and transferAddr {x}.
		do {
			String buf;
			if((buf = xmlSeeker.getAttribute("dir")) != null)
				data.transferDir[--dir_cnt] = buf;
			if((buf = xmlSeeker.getAttribute("addr")) != null)
				data.transferAddr[--addr_cnt] = buf;
		} while(xmlSeeker.moveToPrev("Transfer"));

		return true;
	}
	
	private void testPdaSettings(PrintStream os)
	{
		if(os == null)	os = System.out;
		
		os.println("PdaSettings-transferMode : " + data.transferMode);
		if(data.transferAddr != null)
		{
			for(int i=0; i<data.transferAddr.length; i++)
			{
				os.println("PdaSettings-Transfer-addr : " + data.transferAddr[i]);
			}
		}
		if(data.transferDir != null)
		{
			for(int i=0; i<data.transferDir.length; i++)
			{
				os.println("PdaSettings-Transfer-dir : " + data.transferDir[i]);
			}
		}
	}

	private boolean loadSFRA()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("SFRA") != true)	return false;
		
		// The SFRA element's port and timeout also serve as defaults in loadRelayRA, and its
		// authority code and second address can be overridden by loadKMB.
		data.raHost = xmlSeeker.getAttribute("addr");
		
		String tmp = xmlSeeker.getAttribute("addrPort");
		data.raPort = (tmp == null) ? data.raPort : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("protocol");
		data.raProtocol = (tmp == null) ? data.raProtocol : parseIntWOException(tmp);

		data.raAdminHost = xmlSeeker.getAttribute("raAdminAddr");

		tmp = xmlSeeker.getAttribute("raAdminPort");
		data.raAdminPort = (tmp == null) ? data.raAdminPort : parseIntWOException(tmp);
		
		tmp = xmlSeeker.getAttribute("raSockTimeout");
		data.raSockTimeout = (tmp == null) ? data.raSockTimeout : parseIntWOException(tmp);
		
		data.authorityCode = xmlSeeker.getAttribute("authorityCode");
		
		data.raHost2 = xmlSeeker.getAttribute("sfraAddr2");
		
		tmp = xmlSeeker.getAttribute("sfraPort2");
		data.raPort2 = (tmp == null) ? data.raPort2 : parseIntWOException(tmp);

		return true;
	}
	
	private void testSFRA(PrintStream os)
	{
		if(os == null)	os = System.out;
		
		os.println("SFRA-addr : " + data.raHost);
		os.println("SFRA-addrPort : " + data.raPort);
		os.println("SFRA-sockTimeout : " + data.raSockTimeout);
		os.println("SFRA-authorityCode : " + data.authorityCode);
		os.println("SFRA-sfraAddr2 : " + data.raHost2);
		os.println("SFRA-sfraPort2 : " + data.raPort2);
		
	}

	private boolean loadRelayRA()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("RELAYRA") != true)	return false;
		
		data.signGateHost = xmlSeeker.getAttribute("signGateAddr");
		
		String tmp = xmlSeeker.getAttribute("signGateAddPort");
		// Each relay port falls back to the SFRA port (data.raPort) when absent, and the socket
		// timeout falls back to the SFRA timeout.
		data.signGatePort = (tmp == null) ? data.raPort : parseIntWOException(tmp);

		data.signKoreaHost = xmlSeeker.getAttribute("signKoreaAddr");
		
		tmp = xmlSeeker.getAttribute("signKoreaAddPort");
		data.signKoreaPort = (tmp == null) ? data.raPort : parseIntWOException(tmp);

		data.crossCertHost = xmlSeeker.getAttribute("crossCertAddr");
		
		tmp = xmlSeeker.getAttribute("crossCertAddPort");
		data.crossCertPort = (tmp == null) ? data.raPort : parseIntWOException(tmp);

		data.tradeSignHost = xmlSeeker.getAttribute("tradeSignAddr");
		
		tmp = xmlSeeker.getAttribute("tradeSignAddPort");
		data.tradeSignPort = (tmp == null) ? data.raPort : parseIntWOException(tmp);

		data.ncaSignHost = xmlSeeker.getAttribute("ncaSignAddr");
		
		tmp = xmlSeeker.getAttribute("ncaSignAddPort");
		data.ncaSignPort = (tmp == null) ? data.raPort : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("protocol");
		data.relayRaProtocol = (tmp == null) ? data.relayRaProtocol : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("raSockTimeout");
		data.relayRaSockTimeout = (tmp == null) ? data.raSockTimeout : parseIntWOException(tmp);

		return true;
	}

	/**
	 * The second group of lines prints SFRA values under SFRA labels, not anything read from the
	 * RELAYRA element.
	 */
	private void testRelayRA(PrintStream os)
	{
		if(os == null)  os = System.out;

		os.println("signGateAddr : " + data.signGateHost);
		os.println("signGateAddrPort : " + data.signGatePort);
		os.println("signKoreaAddr : " + data.signKoreaHost);
		os.println("signKoreaAddrPort : " + data.signKoreaPort);
		os.println("crossCertAddr : " + data.crossCertHost);
		os.println("crossCertAddrPort : " + data.crossCertPort);
		os.println("tradeSignAddr : " + data.tradeSignHost);
		os.println("tradeSignAddrPort : " + data.tradeSignPort);
		os.println("ncaSignAddr : " + data.ncaSignHost);
		os.println("ncaSignAddrPort : " + data.ncaSignPort);

		os.println("SFRA-sockTimeout : " + data.raSockTimeout);
		os.println("SFRA-authorityCode : " + data.authorityCode);
		os.println("SFRA-sfraAddr2 : " + data.raHost2);
		os.println("SFRA-sfraPort2 : " + data.raPort2);

	}

	private boolean loadPSFRA()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("PSFRA") != true)	return false;
		
		data.privateRaAddr = xmlSeeker.getAttribute("addr");
		
		String tmp = xmlSeeker.getAttribute("addrPort");
		data.privateRaPort = (tmp == null) ? data.privateRaPort : parseIntWOException(tmp);
		
		tmp = xmlSeeker.getAttribute("socketTimeOut");
		data.privateRaSocketTimeOut = (tmp == null) ? data.privateRaSocketTimeOut : parseIntWOException(tmp);
		
		data.privateSrvCertFN = xmlSeeker.getAttribute("serverCertFile");
		data.privateSrvKeyFN = xmlSeeker.getAttribute("serverKeyFile");
		data.privateRaCertFN = xmlSeeker.getAttribute("raCertFile");
		data.privateCaCertFN = xmlSeeker.getAttribute("caCertFile");
		
		return true;
	}
	
	private void testPSFRA(PrintStream os)
	{
		if(os == null)	os = System.out;
		
		os.println("PSFRA-addr : " + data.privateRaAddr);
		os.println("PSFRA-addrPort : " + data.privateRaPort);
		os.println("PSFRA-socketTimeOut : " + data.privateRaSocketTimeOut);
		os.println("PSFRA-serverCertFile : " + data.privateSrvCertFN);
		os.println("PSFRA-serverKeyFile : " + data.privateSrvKeyFN);
		os.println("PSFRA-raCertFile : " + data.privateRaCertFN);
		os.println("PSFRA-caCertFile : " + data.privateCaCertFN);
	}

	private boolean loadZaldenorRA()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		// Reads the element named XECURERA; the getters expose these values under Zaldenor RA
		// names.
		if(xmlSeeker.moveToFirstChild("XECURERA") != true)	return false;

		data.zaldenorRaCertDN = xmlSeeker.getAttribute("DN");
		data.zaldenorRaKeyPwd = xmlSeeker.getAttribute("keyPwd");
		data.zaldenorRaHost = xmlSeeker.getAttribute("addr");

		String tmp = xmlSeeker.getAttribute("addrPort");
		data.zaldenorRaPort = (tmp == null) ? data.zaldenorRaPort : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("raType");
		data.zaldenorRaType = (tmp == null) ? data.zaldenorRaType : parseIntWOException(tmp);
		
		tmp = xmlSeeker.getAttribute("rmpType");
		data.zaldenorRmpType = (tmp == null) ? data.zaldenorRmpType : parseIntWOException(tmp);
		
		return true;
	}

	private void testZaldenorRA(PrintStream os)
	{
		if(os == null)	os = System.out;

		os.println("XECURERA-DN : " + data.zaldenorRaCertDN);
		os.println("XECURERA-keyPwd : " + ((data.zaldenorRaKeyPwd == null) ? "null" : "****"));
		os.println("XECURERA-addr : " + data.zaldenorRaHost);
		os.println("XECURERA-addrPort : " + data.zaldenorRaPort);
		os.println("XECURERA-raType : " + data.zaldenorRaType);
		os.println("XECURERA-rmpType : " + data.zaldenorRmpType);
	}

	private boolean loadZaldenorCA()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		// Reads the element named XECURECA. It holds HSM settings in the same shape as the
		// Certificate and RmpCert elements, plus a host, port and type codes.
		if(xmlSeeker.moveToFirstChild("XECURECA") != true)	return false;

		data.zaldenorCaCertDN = xmlSeeker.getAttribute("DN");
		data.zaldenorCaKeyPwd = xmlSeeker.getAttribute("keyPwd");

		String tmp = xmlSeeker.getAttribute("useHSM");
		data.xcaCert_useHSM = (tmp == null) ? false : tmp.equals("true");

		tmp = xmlSeeker.getAttribute("slotID");
		data.xcaCert_slotID = (tmp == null) ? data.xcaCert_slotID : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("encPIN");
		data.xcaCert_encPIN = (tmp == null) ? null : tmp.getBytes();

		tmp = xmlSeeker.getAttribute("keyObjectID");
		data.xcaCert_keyObjID = (tmp == null) ? data.xcaCert_keyObjID : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("certObjectID");
		data.xcaCert_certObjID = (tmp == null) ? data.xcaCert_certObjID : parseIntWOException(tmp);

		data.zaldenorCaHost = xmlSeeker.getAttribute("addr");

		tmp = xmlSeeker.getAttribute("addrPort");
		data.zaldenorCaPort = (tmp == null) ? data.zaldenorCaPort : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("caType");
		data.zaldenorCaType = (tmp == null) ? data.zaldenorCaType : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("carmpType");
		data.zaldenorCaRmpType = (tmp == null) ? data.zaldenorCaRmpType : parseIntWOException(tmp);

		return true;
	}

	private void testZaldenorCA(PrintStream os)
	{
		if(os == null)	os = System.out;

		os.println("XECURECA-DN : " + data.zaldenorCaCertDN);
		os.println("XECURECA-keyPwd : " + ((data.zaldenorCaKeyPwd == null) ? "null" : "****"));

		os.println("XECURECA-useHSM : " + data.xcaCert_useHSM);
		os.println("XECURECA-slotID : " + data.xcaCert_slotID);
		os.println("XECURECA-encPIN : " + ((data.xcaCert_encPIN == null) ? "null" : "****"));
		os.println("XECURECA-keyObjectID : " + data.xcaCert_keyObjID);
		os.println("XECURECA-certObjectID : " + data.xcaCert_certObjID);

		os.println("XECURECA-addr : " + data.zaldenorCaHost);
		os.println("XECURECA-addrPort : " + data.zaldenorCaPort);
		os.println("XECURECA-caType : " + data.zaldenorCaType);
		os.println("XECURECA-carmpType : " + data.zaldenorCaRmpType);
	}

	/**
	 * Runs after loadSFRA, so when a KMB element exists its authorityCode and sfraAddr2 replace
	 * SFRA's, even with null if the attribute is missing. sfraPort2 is replaced only when present.
	 */
	private boolean loadKMB()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("KMB") != true)	return false;

		data.authorityCode = xmlSeeker.getAttribute("authorityCode");
		
		data.raHost2 = xmlSeeker.getAttribute("sfraAddr2");
		
		String tmp = xmlSeeker.getAttribute("sfraPort2");
		data.raPort2 = (tmp == null) ? data.raPort2 : parseIntWOException(tmp);

		return true;
	}
	
	private void testKMB(PrintStream os)
	{
		if(os == null)	os = System.out;
		
		os.println("SFRA-authorityCode : " + data.authorityCode);
		os.println("SFRA-sfraAddr2 : " + data.raHost2);
		os.println("SFRA-sfraPort2 : " + data.raPort2);
	}
	
	private boolean loadAuthorizedCertificateSettings()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("AuthorizedCertificateSettings") != true)	return false;

		// Joins every CADN value into one string, each prefixed with "//". Example: values A and B
		// give "//A//B". A CADN without a value adds the text "null". With no CADN children the
		// field keeps its earlier value.
		if(xmlSeeker.moveToFirstChild("CADN") == true)
		{
			data.acceptableDnList = "";
			do
			{
				data.acceptableDnList += "//" + xmlSeeker.getAttribute("value");
			} while( xmlSeeker.moveToNext("CADN") == true );
		}

		return true;
	}
	
	private void testAuthorizedCertificateSettings(PrintStream os)
	{
		if(os == null)	os = System.out;
		
		os.println("AuthorizedCertificateSettings : " + data.acceptableDnList);
	}
	
	private boolean loadTimeStamp()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("TimeStamp") != true) return false;

		data.TsaCert = xmlSeeker.getAttribute("tsaCert");
		data.TsaCertSerial = xmlSeeker.getAttribute("tsaCertSerial");
		data.TsaID = xmlSeeker.getAttribute("tsaID");
		data.TsaPwd = xmlSeeker.getAttribute("tsaPwd");
		data.TsaIP = xmlSeeker.getAttribute("tsaIP");

		String tmp = xmlSeeker.getAttribute("tsaPort");
		data.TsaPort = (tmp == null) ? data.TsaPort : parseIntWOException(tmp);
		
		return true;
	}
	
	private void testTimeStamp(PrintStream os)
	{
		if(os == null)	os = System.out;
		
		os.println("TSA-Cert : " + data.TsaCert);
		os.println("TSA-Cert-Serial : " + data.TsaCertSerial);
		os.println("TSA-ID : " + data.TsaID);
		os.println("TSA-Pwd : " + ((data.TsaPwd == null) ? "null" : "****"));
		os.println("TSA-IP : " + data.TsaIP);
		os.println("TSA-Port : " + data.TsaPort);
	}

	private boolean loadHashValue()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("HashValue") != true) return false;

		// The count attribute is parsed as an integer; the value attribute is kept as raw text.
		data.hash_value = xmlSeeker.getAttribute("value");
		String tmp = xmlSeeker.getAttribute("count");
		data.hash_count = (tmp == null) ? data.hash_count : parseIntWOException(tmp);

		return true;
	}

	private void testHashValue(PrintStream os)
	{
		if(os == null)	os = System.out;
		
		os.println("HashValue : " + data.hash_value);
		os.println("HashCount : " + data.hash_count);
	}

	private boolean loadInValidSearchIPSettings()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("InValidSearchIPSettings") != true) return false;

		int comma = -1;
		int begin = 0;
		int next = 0;

		// The array length is the larger of the count attribute and the number of comma-separated
		// items in ipSets. Example: count 5 with "a,b" gives five slots, of which three stay null.
		// With no count and an empty list, the length is the default ipsets_count.
		String tmp = xmlSeeker.getAttribute("count");
		data.ipsets_count = (tmp == null) ? data.ipsets_count : parseIntWOException(tmp);

		tmp = xmlSeeker.getAttribute("ipSets");
		if(tmp == null)	tmp = "";
		if(tmp.length() > 0)	data.ipsets_count = Math.max(data.ipsets_count, tmp.split(",", -1).length);
		data.ipsets =  new String[data.ipsets_count];

		int len = tmp.length();

		// split the comma separated list
		while((comma = tmp.indexOf(',', comma + 1)) != -1)
		{
			if(comma > len)
				break;

			data.ipsets[next++] = tmp.substring(begin,comma);
			ZaldenorLog.write(this, ZaldenorLog.LOG_INFO, "IPSETS : " + data.ipsets[next - 1]);
			begin = comma + 1;
		}

		// A trailing comma leaves begin equal to len, so no empty last item is stored and that
		// slot stays null. For example, "a,b," fills two of its three slots.
		if(begin < len)
		{
			data.ipsets[next] = tmp.substring(begin,len);
			ZaldenorLog.write(this, ZaldenorLog.LOG_INFO, "IPSETS : " + data.ipsets[next]);
		}

		return true;
	}

	private void testInValidSearchIPSettings(PrintStream os)
	{
		if(os == null)	os = System.out;
		
		os.println("IPCount : " + data.ipsets_count);
		// Iterates to ipsets_count, which matches the array length set in
		// loadInValidSearchIPSettings; unfilled slots print as null.
		for(int i = 0; i < data.ipsets_count; i++){
			os.println("IPSets : " + data.ipsets[i]);
		}
	}

	private boolean loadE2E()
	{
		if(xmlSeeker.setToRoot() == false)	return false;
		if(xmlSeeker.moveToFirstChild("E2E") != true)	return false;
		
		// 0: none, 1: all, 2: all2, 3: partial
		String tmp = xmlSeeker.getAttribute("e2eParam");
		// Unknown or missing e2eParam values map to 0, so every code other than 1 to 3 means none.
		if(tmp == null)
			data.e2eMethod = 0;
		else if(tmp.equals("all"))
			data.e2eMethod = 1;
		else if(tmp.equals("all2"))
			data.e2eMethod = 2;
		else if(tmp.equals("partial"))
			data.e2eMethod = 3;
		else
			data.e2eMethod = 0;
		
		// The prefix settings are read only in partial mode. An empty prefix is stored as null,
		// and in other modes the prefix fields keep their earlier values.
		if(data.e2eMethod == 3)
		{
			data.e2ePrefix = xmlSeeker.getAttribute("prefix");
			if(data.e2ePrefix != null && data.e2ePrefix.equals("")) data.e2ePrefix = null;
			
			data.e2ePrefixSwap = xmlSeeker.getAttribute("prefix2");
			if(data.e2ePrefixSwap != null && data.e2ePrefixSwap.equals("")) data.e2ePrefixSwap = null;
			
			tmp = xmlSeeker.getAttribute("cutPrefix");
			data.e2eCutPrefix = (tmp == null) ? false : tmp.equals("true");
		}

		return true;
	}
	
	private void testE2E(PrintStream os)
	{
		if(os == null)	os = System.out;
		
		os.print("E2E e2eParam : ");
		switch(data.e2eMethod)
		{
		case 1:
			os.println("all");
			break;
		case 2:
			os.println("all2");
			break;
		case 3:
			os.println("partial");
			break;
		default:
			os.println("none");
			break;
		}
		
		os.println("E2E prefix : " + data.e2ePrefix);
		os.println("E2E prefix2 : " + data.e2ePrefixSwap);
		os.println("E2E cutPrefix : " + data.e2eCutPrefix);
	}
	
	// ************************************
	//
	//   functions for other modules.
	//
	// ************************************
	
	public String getLogDir()
	{
		return data.logDir;
	}
	public String getLogFile()
	{
		return data.logFile;
	}
	public int getLogLevel()
	{
		return data.logLevel;
	}
	public String getKeydbDir()
	{
		return data.keydbDir;
	}
	
	public boolean useStartSession()
	{
		// Only the exact text "true" counts as enabled; absence or any other text gives false.
		if( data.useStartFunction != null )
			return data.useStartFunction.equals("true");
		return false;
	}

	public int getResponseBufferSize()
	{
		return data.responseBufferSize;
	}

	public boolean isUseSIDCookie()
	{
		if( data.useSIDCookie != null )
			return data.useSIDCookie.equals("true");
		return false;
	}
	
	public String getCookieDomainName()
	{
		return data.cookieDomainName;
	}
	
	public String getRaHost()
	{
		return data.raHost;
	}

	public int getRaPort()
	{
		return data.raPort;
	}

	public int getRaProtocol()
	{
		return data.raProtocol;
	}

	public int getRaSockTimeOut()
	{
		return data.raSockTimeout;
	}

	public String getZaldenorRaHost()
	{
		return data.zaldenorRaHost;
	}

	public int getZaldenorRaPort()
	{
		return data.zaldenorRaPort;
	}

	public String getZaldenorCaHost()
	{
		return data.zaldenorCaHost;
	}

	public int getZaldenorCaPort()
	{
		return data.zaldenorCaPort;
	}

	// 1: signGate, 2: signKorea, 3: crossCert, 4: tradeSign, 5: ncaSign
	public String getRelayRaHost(int index)
	{
		// Any index outside 1 to 5 gives null here and 0 in getRelayRaPort.
		if(index == 1) return data.signGateHost;
		else if(index == 2) return data.signKoreaHost;
		else if(index == 3) return data.crossCertHost;
		else if(index == 4) return data.tradeSignHost;
		else if(index == 5) return data.ncaSignHost;
		else return null;
	}

	public int getRelayRaPort(int index)
	{
		if(index == 1) return data.signGatePort;
		else if(index == 2) return data.signKoreaPort;
		else if(index == 3) return data.crossCertPort;
		else if(index == 4) return data.tradeSignPort;
		else if(index == 5) return data.ncaSignPort;
		else return 0;
	}

	public int getRelayRaProtocol()
	{
		return data.relayRaProtocol;
	}

	public int getRelayRaSockTimeout()
	{
		return data.relayRaSockTimeout;
	}

	public String getCertPolicy()
	{
		return data.certPolicy;
	}
	
	public String getPrivateSrvCertFN()
	{
		return data.privateSrvCertFN;
	}
	
	public String getPrivateSrvKeyFN()
	{
		return data.privateSrvKeyFN;
	}
	
	public String getPrivateRaCertFN()
	{
		return data.privateRaCertFN;
	}
	
	public String getPrivateCaCertFN()
	{
		return data.privateCaCertFN;
	}
	
	public String getPrivateRaAddr()
	{
		return data.privateRaAddr;
	}
	
	public int getPrivateRaPort()
	{
		return data.privateRaPort;
	}
	
	public int getPrivateRaSocketTimeOut()
	{
		return data.privateRaSocketTimeOut;
	}
	
	public String getServerCertDN()
	{
		return data.serverCertDN;
	}
	
	public String getKeyPwd()
	{
		return data.serverKeyPwd;
	}
	
	public String getRmpCertDN()
	{
		return data.rmpCertDN;
	}
	
	public String getRmpKeyPwd()
	{
		return data.rmpKeyPwd;
	}

	public int getUseRmp()
	{
		return data.useRmp;
	}
	
	public int getUseRmpAgent()
	{
		return data.useRmpAgent;
	}

	public String getZaldenorRACertDN()
	{
		return data.zaldenorRaCertDN;
	}

	public String getZaldenorRAKeyPwd()
	{
		return data.zaldenorRaKeyPwd;
	}

	public int getZaldenorRAType()
	{
		return data.zaldenorRaType;
	}

	public int getZaldenorRARmpType()
	{
		return data.zaldenorRmpType;
	}

	public String getZaldenorCACertDN()
	{
		return data.zaldenorCaCertDN;
	}

	public String getZaldenorCAKeyPwd()
	{
		return data.zaldenorCaKeyPwd;
	}

	public int getZaldenorCAType()
	{
		return data.zaldenorCaType;
	}

	public int getZaldenorCARmpType()
	{
		return data.zaldenorCaRmpType;
	}

	public int getVirtualIDTimeOut()
	{
		return data.virtualIDTimeOut;
	}
	
	/**
	 * Format is "//" before each CADN value, or null if no CADN element was loaded.
	 */
	public String getAcceptableDnList()
	{
		return data.acceptableDnList;
	}
	
	public String getErrorPageURL()
	{
		return data.errorPageURL;
	}
	
	public String getAuthorityCode()
	{
		return data.authorityCode;
	}
	
	public String getRaHost2()
	{
		return data.raHost2;
	}
	
	public int getRaPort2()
	{
		return data.raPort2;
	}
	
	public String getRaAdminHost()
    	{
    		return data.raAdminHost;
    	}
    
    	public int getRaAdminPort()
    	{
    		return data.raAdminPort;
    	}

	public String getClientVersion()
	{
		return data.clientVersion;
	}

	public boolean getServerUseHSM()
	{
		return data.serverCert_useHSM;
	}
	
	public int getServerSlotID()
	{
		return data.serverCert_slotID;
	}
	
	/**
	 * Returns the stored array itself, so a caller that changes it changes the shared
	 * configuration for every instance.
	 */
	public byte[] getServerEncPIN()
	{
		return data.serverCert_encPIN;
	}
	
	public int getServerKeyObjID()
	{
		return data.serverCert_keyObjID;
	}
	
	public int getServerCertObjID()
	{
		return data.serverCert_certObjID;
	}

	public boolean getRmpUseHSM()
	{
		return data.rmpCert_useHSM;
	}

	public int getRmpSlotID()
	{
		return data.rmpCert_slotID;
	}

	public byte[] getRmpEncPIN()
	{
		return data.rmpCert_encPIN;
	}

	public int getRmpKeyObjID()
	{
		return data.rmpCert_keyObjID;
	}

	public int getRmpCertObjID()
	{
		return data.rmpCert_certObjID;
	}

	public boolean getZaldenorCAUseHSM()
	{
		return data.xcaCert_useHSM;
	}

	public int getZaldenorCASlotID()
	{
		return data.xcaCert_slotID;
	}

	public byte[] getZaldenorCAEncPIN()
	{
		return data.xcaCert_encPIN;
	}

	public int getZaldenorCAKeyObjID()
	{
		return data.xcaCert_keyObjID;
	}

	public int getZaldenorCACertObjID()
	{
		return data.xcaCert_certObjID;
	}
	
	public String getTSACert()
	{
		return data.TsaCert;
	}
	
	public String getTSACertSerial()
	{
		return data.TsaCertSerial;
	}
	
	public String getTSAId()
	{
		return data.TsaID;
	}
	
	public String getTSAPwd()
	{
		return data.TsaPwd;
	}
	
	public String getTSAIp()
	{
		return data.TsaIP;
	}
	
	public int getTSAPort()
	{
		return data.TsaPort;
	}
	
	public String getHashValue()
	{
		return data.hash_value;
	}
	
	public int getHashCount()
	{
		return data.hash_count;
	}

	public int getInValidIPSetsCount()
	{
		return data.ipsets_count;
	}

	/**
	 * Slots beyond the parsed items are null, and the array length equals getInValidIPSetsCount.
	 */
	public String[] getInValidIPSets()
	{
		return data.ipsets;
	}

	public boolean getUsePageCharset()
	{
		return data.usePageCharset;
	}
	
	/**
	 * Codes are 0 none, 1 all, 2 all2 and 3 partial, as assigned in loadE2E.
	 */
	public int getE2EMethod()
	{
		return data.e2eMethod;
	}
	
	public String getE2EPrefix()
	{
		return data.e2ePrefix;
	}
	
	public String getE2EPrefixSwap()
	{
		return data.e2ePrefixSwap;
	}
	
	public boolean getCutE2EPrefix()
	{
		return data.e2eCutPrefix;
	}
	
	public int getDecScriptLen()
	{
		return data.decScriptLineLength;
	}

	public int getXgateConnectTimeout()
	{
		return data.xgateConnectTimeout;
	}

	//****************************
	// For testing.
	//****************************
	public static void main(String[] args)
	{
		ZaldenorConfig config = null;

		try
		{
			// An argument is taken as the configuration file path; without one the default lookup
			// by property or home directory is used.
			if(args.length > 0)
				config = new ZaldenorConfig(args[0]);
			else
				config = new ZaldenorConfig();
		} catch(IOException e) {
			e.printStackTrace();
			// Exits with status 1, so printContents is never reached with a null config.
			System.exit(1);
		}
			
		config.printContents();
	}

}
