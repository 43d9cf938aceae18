/*
 * Signs and verifies messages through the native library and keeps the last error code and
 * message. An optional charset, validated at construction, controls how GenSignature encodes the
 * message; without one, the platform default is used. Both operations copy errno and errMsg from
 * the library straight after the call, so getLastError reflects only the latest operation.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class ZaldenorCrypto
{

	private ZaldenorLib 	xecurelib;
	private ZaldenorConfig config;
	private int 	errno;
	private String 	errMsg;

	public ZaldenorCrypto(ZaldenorConfig config) 
	{
		this.config = config;
		xecurelib = new ZaldenorLib(config);
	}

	public ZaldenorCrypto(ZaldenorConfig config, String charset) throws UnsupportedEncodingException
	{
		this.config = config;
		xecurelib = new ZaldenorLib(config);

		if (charset == null) {
			
			// A null charset is logged and rejected with NullPointerException; the one-argument
			// constructor uses the platform default instead.
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorCrypto.constructor : charset is null.");
			throw new NullPointerException(
					"ZaldenorCrypto.constructor : charset is null.");
		}

		// probes that the charset is supported
		try {
			"".getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			// Logs and rethrows, so no instance is created with an unusable charset.
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, new StringBuffer().append(
					"ZaldenorCrypto.constructor : UnsupportedEncodingException [")
					.append(charset).append("]").toString());
			throw e;
		}

		this.charset = charset;
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, new StringBuffer()
				.append("ZaldenorCrypto.constructor: charset [").append(charset)
				.append("]").toString());
	}
	
	private String charset = null;

	public String GenSignature(String msg, int option) 
	{


		byte signed_msg_bytes[] = null;
		byte msg_bytes[] = null;

		if (charset != null) 
		{
			try 
			{
				msg_bytes = msg.getBytes(this.charset);
			} 
			catch (UnsupportedEncodingException e) 
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						new StringBuffer().append(
								"Signer.GenSignature: UnsupportedEncodingException ").append("[").append(
								charset).append("]").toString());
				msg_bytes = msg.getBytes();
			}
		} 
		else 
		{
			msg_bytes = msg.getBytes();
		}
		signed_msg_bytes = xecurelib.genSignature(msg_bytes, option);

		errno = xecurelib.errno;

		// Reset to null when the library gives no message, so a stale message never survives a
		// later call.
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);
		else
			errMsg = null;

		// A failed signature returns an empty string rather than null, so callers must check
		// getLastError to detect failure.
		if (signed_msg_bytes == null) {
			ZaldenorLog
					.write(config, ZaldenorLog.LOG_WARNING,
							"Signer.GenSignature: signed_msg data is null. error while GenSignature.");
			return new String("");
		}
		// The signed bytes are decoded with the platform charset, not with this.charset.
		return new String(signed_msg_bytes);
	}

	/**
	 * Returns the library's result code unchanged, and no argument is checked here.
	 */
	public int verifySignature(byte msg[], byte sig[], int type, byte CA_Certs[]) 
	{
		int nRet = xecurelib.verifySignature(msg, sig, type, CA_Certs);
		errno = xecurelib.errno;

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);
		else
			errMsg = null;

		return nRet;
	}

	public int getLastError() {
		return errno;
	}

	public String getLastErrorMsg() {
		if (errMsg == null)
			return "";
		else
			return errMsg;
	}
}
