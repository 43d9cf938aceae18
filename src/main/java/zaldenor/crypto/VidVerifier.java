/*
 * Wraps a native library object to verify a virtual ID and to build script text that carries the
 * server certificate. Each verify method checks its string arguments, clears the library's errno,
 * calls the matching library routine, and copies its errno and message into this object. On
 * success it copies the identity results into fields that the getters read: real name and IDN,
 * plus the certificate PEM or env_vid depending on the method. The getters therefore report the
 * most recent successful verify. The script builders fetch the server certificate PEM from the
 * library on each call and split it into single-quoted literals, one per line.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class VidVerifier
{

	/**
	 * Native library handle created per instance. Every verify and certificate fetch goes through
	 * it, and its public errno, errMsg and vid_* fields are read back right after each call.
	 */
	private ZaldenorLib 	xecurelib;
	private ZaldenorConfig config;
	/**
	 * Last error code. The argument checks here set it to -7001 or -7002; otherwise it is copied
	 * from the library after each verify call.
	 */
	private int 	errno;
	/**
	 * Last error message. It is replaced only when the library reports one, so a message from an
	 * earlier call can remain after a later call that reports none.
	 */
	private String 	errMsg;

	public VidVerifier(ZaldenorConfig config) 
	{
		this.config = config;
		xecurelib = new ZaldenorLib(config);
	}

	public int getLastError() 
	{
		return errno;
	}
	
	/**
	 * Returns "" instead of null, so callers can print the message without a null check.
	 */
	public String getLastErrorMsg() 
	{
		if (errMsg == null)
			return "";
		else
			return errMsg;
	}

	// getCertificate
	public Certificate getCertificate() 
	{
		// CertPem is set only by the two virtualIDVerify overloads, so this reflects the last of
		// those that succeeded; before any success it returns null.
		if(CertPem!=null)
		{
			try
			{
				// Any exception while parsing the PEM is swallowed and yields null, and the cert
				// field is overwritten with that result.
				cert = new Certificate(config, CertPem);
			}catch(Exception e){ cert = null; }

			return cert;
		}
	
		return null;
	}

	// getRealName
	public String getRealName() 
	{
		return realName;
	}

	// getIDN
	public String getIdn() 
	{
		return Idn;
	}

	// getvid
	public String getVid() 
	{
		// Set only by the Ex variants, so it stays null until one of them succeeds.
		return env_vid;
	}

	// virtualIdVerify
	public int virtualIDVerify(String VirtualID) 
	{
		// Returns 0 on success and -1 on any failure; the reason is then available from
		// getLastError and getLastErrorMsg.
		if(VirtualID==null)
		{
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifier: data is null");
			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifier: data is null");
			return -1;
		}

        // Cleared before the call so that the errno read afterwards comes only from this call, not
        // from a leftover code.
        xecurelib.errno = 0;

		// Uses the configured timeout and an empty certificate argument; getBytes encodes with the
		// platform default charset.
		int ret = xecurelib.virtualIDVerify(VirtualID.getBytes() ,  config.getVirtualIDTimeOut(),"".getBytes());

		errno = xecurelib.errno;

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if(ret!=0)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifier: error while virtualIDVerify.");
			return -1;
		}

		// The results are copied only after ret is 0, so a failed call leaves the previous
		// identity fields in place.
		this.realName = new String(xecurelib.vid_RealName);
		this.Idn = new String(xecurelib.vid_Idn);
		this.CertPem = new String(xecurelib.vid_CertPem);

		return 0;
	}

	// virtualIdVerify
	public int virtualIDVerify(String VirtualID, String CertPem) 
	{
		if(VirtualID==null)
		{
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifier: data is null");
			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifier: data is null");
			return -1;
		}
	
        xecurelib.errno = 0;

		// CertPem is dereferenced here with getBytes, so it must be non-null even though only
		// VirtualID is checked above.
		int ret = xecurelib.virtualIDVerify(VirtualID.getBytes() ,  config.getVirtualIDTimeOut(),CertPem.getBytes());

		errno = xecurelib.errno;

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

        if(ret!=0)
        {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifier: error while virtualIDVerify.");
			return -1;
		}

		this.realName = new String(xecurelib.vid_RealName);
		this.Idn = new String(xecurelib.vid_Idn);
		this.CertPem = new String(xecurelib.vid_CertPem);	

		return 0;
	}


	/**
	 * Verifies with a caller-supplied timeout string instead of the configured one. On success it
	 * updates Idn and realName but leaves CertPem and env_vid as they were.
	 */
	public int virtualIDVerifyS(String VirtualID, String timeout) 
	{
		if(VirtualID==null)
		{
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyS: data is null");
			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifyS: data is null");
			return -1;
		}
		// Both checks report the same code, -7001, so errno alone does not tell which argument was
		// null.
		if(timeout==null)
		{
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyS: certPem is null");
			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifyS: certPem is null");
			return -1;
		}
	
        xecurelib.errno = 0;
		int nRet = xecurelib.virtualIDVerifyS(VirtualID.getBytes(),timeout.getBytes(),"".getBytes());
		errno = xecurelib.errno;

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (nRet != 0) 
        {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifierS: error while virtualIDVerifyS.");
			return -1;
		}

		this.Idn = new String(xecurelib.vid_Idn);
		this.realName = new String(xecurelib.vid_RealName);

		return 0;
	}
	
	/**
	 * Same as the two-argument form but forwards CA_Certs to the library; CA_Certs must be
	 * non-null because it is converted with getBytes.
	 */
	public int virtualIDVerifyS(String VirtualID, String timeout, String CA_Certs) 
	{
		if(VirtualID==null)
		{
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyS: data is null");
			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifyS: data is null");
			return -1;
		}
		if(timeout==null)
		{
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyS: certPem is null");
			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifyS: certPem is null");
			return -1;
		}
	
        xecurelib.errno = 0;

		int nRet = xecurelib.virtualIDVerifyS(VirtualID.getBytes(),timeout.getBytes(),CA_Certs.getBytes());
		errno = xecurelib.errno;

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (nRet != 0) 
        {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifierS: error while virtualIDVerifyS.");
			return -1;
		}

		this.Idn = new String(xecurelib.vid_Idn);

		this.realName = new String(xecurelib.vid_RealName);

		return 0;
	}
	
	/**
	 * Passes the caller's byte array and length through unchanged; the length is not checked
	 * against the array here.
	 */
	public int virtualIDVerifyEx(String VirtualID, String timeout, String CA_Certs, byte[] env_vid, int env_vid_len) 
	{
		return VidVerifyEx(VirtualID, timeout, CA_Certs, env_vid, env_vid_len);
	}

	public int virtualIDVerifyEx(String VirtualID, String timeout, String CA_Certs, String env_vid) 
	{
		// Encodes env_vid twice with the platform charset, once for the data and once for its
		// length, so the two match; a null env_vid throws NullPointerException.
		return VidVerifyEx(VirtualID, timeout, CA_Certs, env_vid.getBytes(), env_vid.getBytes().length);
	}
	
	/**
	 * Shared body of both Ex overloads. Unlike the other verify methods, a null timeout gives
	 * -7002 here, so -7001 means VirtualID was null.
	 */
	private int VidVerifyEx(String VirtualID, String timeout, String CA_Certs, byte[] env_vid, int env_vid_len) 
	{
		if(VirtualID==null)
		{
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyEx: data is null");
			errno = -7001;
			errMsg = new String("VidVerifier.virtualIDVerifyEx: data is null");
			return -1;
		}
		if(timeout==null)
		{
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifyEx: certPem is null");
			errno = -7002;
			errMsg = new String("VidVerifier.virtualIDVerifyEx: certPem is null");
			return -1;
		}
	
        xecurelib.errno = 0;

		int nRet = xecurelib.virtualIDVerifyEx(VirtualID.getBytes(),timeout.getBytes(),CA_Certs.getBytes(),env_vid,env_vid_len);
		errno = xecurelib.errno;

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (nRet != 0) 
        {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.virtualIDVerifierEx: error while virtualIDVerifyEx.");
			return -1;
		}

		this.Idn = new String(xecurelib.vid_Idn);

		this.realName = new String(xecurelib.vid_RealName);

		// This is the only path that fills env_vid, which getVid returns.
		this.env_vid = new String(xecurelib.env_vid);

		return 0;
	}

	private long getTimeInMillis() 
	{
		// The time comes from the native library rather than the JVM clock; VerifyVidScript embeds
		// it in the script as a quoted string.
		return xecurelib.UTCTime();
	}

	/**
	 * Fetches the PEM fresh on each call and caches it in srvcert_pem. Returns -1 when the library
	 * gives null, so the script builders can return null.
	 */
	private int getServerCertPem() 
	{
		byte[] data = xecurelib.getServerCertPem();
		if (data == null) 
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "VidVerifier.getServerCertPem: srv_cert_pem data is null. error while getServerCertPem.");
			return -1;
		}

		this.srvcert_pem = new String(data);

		return 0;
	}


	/**
	 * Builds script that defines s as the server certificate PEM and sets vmsg to the result of
	 * calling VerifyVirtualID with the escaped idn, the library time and s. Returns null if the
	 * certificate cannot be fetched.
	 */
	public String VerifyVidScript(String idn) 
	{
		long currentTime = getTimeInMillis();

		if (getServerCertPem() != 0)
			return null;

		StringBuffer script = new StringBuffer(6 * 1024);

		String oneChar = "";

		script.append("var vmsg = '';\n");
		script.append("var s = '';\n");
		script.append("s += '");
		// Each newline closes the current literal with an escaped \n and opens a new s += line,
		// and carriage returns are dropped, so no literal spans lines. For example, AB\r\nCD
		// becomes s += 'AB\n'; followed by s += 'CD';.
		for (int idx = 0; idx < srvcert_pem.length(); idx++) 
		{
			oneChar = srvcert_pem.substring(idx, idx + 1);
			if (oneChar.equals("\n")) 
			{
				script.append("\\n';\n");
				script.append("s += '");
			} 
			else if (!oneChar.equals("\r")) 
				script.append(oneChar);
		}
		script.append("';\n");
		if(idn!=null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, new StringBuffer().append("IDN != NULL[")
					.append(idn)
					.append("]").toString());

			// escaped so the value stays inside the single-quoted script literal
			String escapedID = idn.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\r", "\\r").replace("\n", "\\n");
	
			// escapedID has its backslashes doubled first, so the backslashes added later before
			// quotes and line breaks are not doubled again; for example, a'b becomes a\'b inside
			// the literal.
			script.append("vmsg = VerifyVirtualID('").append(escapedID).append("'").append(",")
					.append("'").append(currentTime).append("'").append(",s);\n");
		}

		else
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "IDN == NULL");
			// With no idn, the first argument is an empty literal; the time and s are passed the
			// same way as in the other branch.
			script.append("vmsg = VerifyVirtualID('','").append(currentTime).append("'").append(",s);\n");
		}
		return script.toString();
	}
	
	/**
	 * Emits only the s variable holding the PEM, using the same line splitting as VerifyVidScript.
	 */
	public String ServerCertWriteScript() 
	{
		if (getServerCertPem() != 0)
			return null;

		StringBuffer script = new StringBuffer( 6 * 1024 );
		String oneChar = "";

		script.append( "var s = '';\n" );
		script.append("s += '");
		
		for (int idx = 0; idx < srvcert_pem.length(); idx++) 
		{
			oneChar = srvcert_pem.substring(idx, idx + 1);
			if (oneChar.equals("\n")) 
			{
				script.append("\\n';\n");
				script.append("s += '");
			} 
			else if (!oneChar.equals("\r")) 
			{
				script.append(oneChar);
			}
		}
		
		script.append("';\n");

		return script.toString();
	}

	/**
	 * Like the no-argument form, but the variable is named paramName, which is inserted verbatim
	 * as script text and so must be a valid script identifier.
	 */
	public String ServerCertWriteScript(String paramName) 
	{
		if (getServerCertPem() != 0)
			return null;

		StringBuffer script = new StringBuffer( 6 * 1024 );
		String oneChar = "";

		script.append("var ").append(paramName).append(" = '';\n");
		script.append(paramName).append(" += '");
		
		for (int idx = 0; idx < srvcert_pem.length(); idx++) 
		{
			oneChar = srvcert_pem.substring(idx, idx + 1);
			if (oneChar.equals("\n")) 
			{
				script.append("\\n';\n");
				script.append(paramName).append(" += '");
				
			} 
			else if (!oneChar.equals("\r")) 
				script.append(oneChar);
		}
		
		script.append("';\n");
		return script.toString();
	}

	/**
	 * Returns the raw PEM without script wrapping; the substring covers the whole string, so the
	 * result equals srvcert_pem.
	 */
	public String ServerCert() 
	{
		if (getServerCertPem() != 0)
			return null;
		StringBuffer script = new StringBuffer( 6 * 1024 );

		script.append(srvcert_pem.substring(0, srvcert_pem.length()));
		
		return script.toString();
	}

	/**
	 * Identity results copied from the library after a successful verify. They stay null until
	 * then and keep the last successful values after a failure.
	 */
	private String realName;
	private String Idn;
	private String CertPem;
	/**
	 * The last Certificate built by getCertificate; it is rebuilt on every call rather than
	 * reused.
	 */
	private Certificate cert;
	/**
	 * Server certificate PEM, refreshed through getServerCertPem by every script builder call.
	 */
	private String srvcert_pem;
	private String env_vid;
}
