/*
 * Signs files, adds time stamps from a time stamp server named in config, and adds signatures to
 * files that may already be signed, all through one native library object. Each operation checks
 * its path arguments and passes them to the library as default-charset bytes. It then copies the
 * library's result code and message into errno and errMsg, and logs a warning when the code is
 * nonzero. getLastError and getLastErrorMsg describe the most recent call. The signer accessors
 * read arrays filled by the latest signFileAdd or signFileAdd_CMS call, so those accessors are
 * meaningful only after one of them has run.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class FileSigner {
	
	/**
	 * Returns results both by value and through its public fields (errMsg, signFileMsg, nSigner,
	 * szSubject, certPem), so each result is read from it right after the call that set it.
	 */
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	/**
	 * Result of the latest operation: 0 on success, -1 when a path argument was null, otherwise
	 * the code returned by the library.
	 */
	private int errno;
	/**
	 * Replaced only when a null check fails or the library supplies a message, so it can still
	 * hold the text of an earlier call.
	 */
	private String errMsg;
	/**
	 * Copied from the library by signFileAdd or signFileAdd_CMS; it stays 0 until one of them
	 * runs.
	 */
	private int nSigner;
	/**
	 * Reallocated with 10 slots on each multi-sign call; only the first min(nSigner, 10) slots are
	 * filled.
	 */
	private String[] szSubject;
	private String[] certPem;
	
	
	/**
	 * Each instance builds its own library object from the same config that is used for logging
	 * and for the time stamp server settings.
	 */
	public FileSigner(ZaldenorConfig config) {
		this.config = config;
		xecurelib = new ZaldenorLib(config);
	}
	
	public int getLastError() {
		return errno;
	}
	
	public String getLastErrorMsg() {
		// Null means no message has been recorded yet; the empty string is returned instead so
		// callers need no null check.
		if(errMsg == null)
			return "";
		else
			return errMsg;
	}
	
	public int getNumberOfSigners()
	{
		return nSigner;
	}
	
	/**
	 * Any exception while building the Certificate, including one from an index outside the array,
	 * is swallowed and gives null.
	 */
	public Certificate getSignerCertificate(int index)
	{
		if (nSigner == 0)
			return null;
		else {
			Certificate rval = null;
	
			try {
				rval = new Certificate(config, certPem[index]);
			}
			catch(Exception e) {
			}
			
			return rval;
		}
	}

	/**
	 * Unlike getSignerCertificate, an index outside the 10 slots throws, and an unfilled slot at
	 * or above nSigner returns null.
	 */
	public String getSignerSubject(int index)
	{
		if (nSigner == 0)
			return null;
		else {
			return szSubject[index];
		}
	}

	/**
	 * Writes a signature of fileIn to fileOut; the trailing 0, 0, 0 selects this mode, and
	 * signFile_CMS differs only by passing 1 as the first of them.
	 */
	public int signFile(String fileIn, String fileOut) {
		if (fileIn == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFile: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileIn is null");
			return errno;
		}
		else if (fileOut == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFile: fileOut is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileOut is null");
			return errno;
		}
		
		errno = xecurelib.signFile(fileIn.getBytes(), fileOut.getBytes(), 
									0, 0, 0);

		// The library's message is copied even when the call returned 0.
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);
		
		if (errno != 0) 
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFile: error while signFile.");
		
		return errno;
	}

	/**
	 * Passes an empty output path with the second flag set to 1 and returns the library's
	 * signFileMsg as a string; "" signals failure, and getLastError then holds the reason.
	 */
	public String signFile(String fileIn, int option) {
		if (fileIn == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFile: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileIn is null");
			return "";
		}
		
		errno = xecurelib.signFile(fileIn.getBytes(), "".getBytes(), 
									0, 1, option);

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);
		
		if (errno != 0) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFile: error while signFile.");
			return "";
		}
		else {
			return new String(xecurelib.signFileMsg);
		}
	}
	
	/**
	 * Passes a timeout of 30 through to the library.
	 */
	public int addTimeStampMessage(String fileIn, String fileOut) {
		return addTimeStampMessage(fileIn, fileOut, 30);
	}
	
	public int addTimeStampMessage_CMS(String fileIn, String fileOut) {
		return addTimeStampMessage_CMS(fileIn, fileOut, 30);
	}
	
	/**
	 * Reads the server address and port from config on every call; the last library argument is 0
	 * here and 1 in addTimeStampMessage_CMS.
	 */
	public int addTimeStampMessage(String fileIn, String fileOut, int timeout)
	{
		if (fileIn == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.addTimeStampMessage: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileIn is null");
			return errno;
		}
		else if (fileOut == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.addTimeStampMessage: fileOut is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileOut is null");
			return errno;
		}
		
		// config.getTSAIp() must be non-null here, since getBytes is called on it directly.
		errno = xecurelib.addFileTimeStampMsg(fileIn.getBytes(), 
			fileOut.getBytes(),
			config.getTSAIp().getBytes(),
			config.getTSAPort(),
			timeout, 0);

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);
		
		if (errno != 0) 
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.addTimeStampMessage: add_timestamp_msg data is null. error while addTimeStampMessage.");

		return errno;
	}

	public int addTimeStampMessage_CMS(String fileIn, String fileOut, int timeout)
	{
		if (fileIn == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.addTimeStampMessage: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileIn is null");
			return errno;
		}
		else if (fileOut == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.addTimeStampMessage: fileOut is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile: fileOut is null");
			return errno;
		}
		
		errno = xecurelib.addFileTimeStampMsg(fileIn.getBytes(), 
									fileOut.getBytes(), 
									config.getTSAIp().getBytes(), 
									config.getTSAPort(), timeout, 1);

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);
		
		if (errno != 0) 
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.addTimeStampMessage_CMS: add_timestamp_msg data is null. error while addTimeStampMessage.");

		return errno;
	}

	public int signFile_CMS(String fileIn, String fileOut) {
		if (fileIn == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFile_CMS: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile_CMS: fileIn is null");
			return errno;
		}
		else if (fileOut == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFile_CMS: fileOut is null");
			errno = -1;
			errMsg = new String("FileSigner.signFile_CMS: fileOut is null");
			return errno;
		}
		
		errno = xecurelib.signFile(fileIn.getBytes(), fileOut.getBytes(), 
									1, 0, 0);

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);
		
		if (errno != 0) 
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFile_CMS: error while signFile.");
		
		return errno;
	}
	
	/**
	 * The library arrays are replaced with 10 empty slots so the call can fill them, and the local
	 * arrays are replaced too, which drops the signers of any previous call.
	 */
	public int signFileAdd(String fileIn, String fileOut) {
		if (fileIn == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFileAdd: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAdd: fileIn is null");
			return errno;
		}
		else if (fileOut == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFileAdd: fileOut is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAdd: fileOut is null");
			return errno;
		}
		
		xecurelib.szSubject = new byte[10][];
		xecurelib.certPem = new byte[10][];

		szSubject = new String[10];
		certPem = new String[10];
		
		errno = xecurelib.signFileMulti(fileIn.getBytes(), fileOut.getBytes(), 0);

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		// The count is copied even on failure, and at most 10 entries are converted: with nSigner
		// 12, slots 0 to 9 are filled while getNumberOfSigners still reports 12.
		nSigner = xecurelib.nSigner;
		for(int i = 0; i < nSigner && i < 10; i++) {
			szSubject[i] = new String(xecurelib.szSubject[i]);
			certPem[i] = new String(xecurelib.certPem[i]);
		}

		if (errno != 0) 
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFileAdd: error while signFileAdd.");
		
		return errno;
	}
	
	/**
	 * Same steps as signFileAdd, with 1 instead of 0 as the mode passed to signFileMulti.
	 */
	public int signFileAdd_CMS(String fileIn, String fileOut) {
		if (fileIn == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFileAdd_CMS: fileIn is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAdd_CMS: fileIn is null");
			return errno;
		}
		else if (fileOut == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFileAdd_CMS: fileOut is null");
			errno = -1;
			errMsg = new String("FileSigner.signFileAdd_CMS: fileOut is null");
			return errno;
		}
		
		xecurelib.szSubject = new byte[10][];
		xecurelib.certPem = new byte[10][];

		szSubject = new String[10];
		certPem = new String[10];
		
		errno = xecurelib.signFileMulti(fileIn.getBytes(), fileOut.getBytes(), 1);

		nSigner = xecurelib.nSigner;
		for(int i = 0; i < nSigner && i < 10; i++) {
			szSubject[i] = new String(xecurelib.szSubject[i]);
			certPem[i] = new String(xecurelib.certPem[i]);
		}

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (errno != 0) 
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileSigner.signFileAdd_CMS: error while signFileAdd.");
		
		return errno;
	}

}
