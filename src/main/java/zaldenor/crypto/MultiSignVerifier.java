/*
 * Verifies a message that carries several signatures as soon as it is constructed, then keeps the
 * outcome for later reads. Both constructors store the config and the message, create the native
 * library object and call verifyMultiSignMessage. That method checks the required config values,
 * passes the message and settings to the library, and copies the verified content, the error code
 * and the per-signer subject, certificate and signing-time strings into fields. The getters only
 * read those fields, so nothing is verified again. The three-argument constructor also records a
 * charset that getVerifiedMsg_Text uses for decoding.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class MultiSignVerifier {
	
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	private String	signed_msg;
	private Certificate signer_cert;
	private byte[] verified_msg;
	private int errno;
	private String errMsg;
	/**
	 * Allocated with 10 slots just before the library call; only the first nSigner slots are
	 * filled, and the arrays stay null when a config check stops verification.
	 */
	String[] Subject;
	String[] CertPem;
	String[] signedAttr_signTime;
	/**
	 * Set only after the error check, so it stays 0 unless verification succeeded.
	 */
	int nSigner;
	
	public MultiSignVerifier(ZaldenorConfig config,
		String signed_msg)
	{
		
		this.config = config;
		this.signed_msg = signed_msg;
		
		xecurelib = new ZaldenorLib(config);
		verifyMultiSignMessage();
	}

	public MultiSignVerifier(ZaldenorConfig config,
		String signed_msg, String charset)
		throws UnsupportedEncodingException
	{

		// A trial encode checks the charset before anything else, so an unknown name fails
		// construction, the exception is rethrown and no verification runs.
		if (charset == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
				"MultiSignVerifier.constructor : charset is null.");
			throw new NullPointerException("MultiSignVerifier.MultiSignVerifier(ZaldenorConfig config, String signed_msg, String charset) : charset is null.");
		}
		
		try {
			"".getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
				"MultiSignVerifier.constructor : UnsupportedEncodingException ["
				+ charset + "]");
			
			throw e;
		}
		
		this.charset = charset;

		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
			"MultiSignVerifier.constructor: charset [" + charset + "]");

		this.config = config;
		this.signed_msg = signed_msg;
		
		xecurelib = new ZaldenorLib(config);
		verifyMultiSignMessage();
	}

	public int getLastError() {
		return errno;
	}
	
	public String getLastErrorMsg() {
		if(errMsg == null)
			return "";
		else
			return errMsg;
	}
	
	/**
	 * Builds a new Certificate on each call and also keeps it in signer_cert; any exception while
	 * building, such as one from an index outside the array, yields null.
	 */
	public Certificate getSignerCertificate(int index) {
			try {
				signer_cert = new Certificate(config, CertPem[index]);
			} catch(Exception e) {
				signer_cert = null;
			}
		return signer_cert;
	}

	public String getSignerCertificateS(int index)
	{
		return CertPem[index];
	}
	
	public String getSignerSubject(int index)
	{
		
		return Subject[index];
	}

	/**
	 * Returns "" when the library gave no signing time for that signer or the array was never
	 * allocated.
	 */
	public String getSignTimeMsg(int index)
	{
		if (signedAttr_signTime == null ||
			signedAttr_signTime[index] == null)
			return "";
		else
			return signedAttr_signTime[index];
	}
	
	public int getNumberOfSigner()
	{
		return nSigner;
	}

	public byte[] getVerifiedMsg() {
		return verified_msg;
	}
	
	/**
	 * Returns null when verification produced no content, and otherwise decodes with the
	 * constructor's charset or, without one, the platform default.
	 */
	public String getVerifiedMsg_Text() {
		if (verified_msg == null)
			return null;
		
		if (charset != null) {
			try {
				return new String(verified_msg, charset);
			} catch (UnsupportedEncodingException e) {
				// NOTE: 예외를 발생시키지 않고 로그를 남긴 뒤
				//       default character set을 이용하여 값을 
				//       돌려 준다.
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"MultiSignVerifier.getVerifiedMsg_Text : UnsupportedEncodingException ["
					+ charset + "]");
				
				return new String(verified_msg);
			}
		} else {
			return new String(verified_msg);
		}
	}
	
	private void verifyMultiSignMessage() {
		String keydbDir = config.getKeydbDir();
		String raHost = null;
		String privateRaAddr = null;
		String privateRaCertFile = null;
		
		// Clears the library's error code first, so the value read back afterwards comes from this
		// verification alone.
		xecurelib.errno = 0;
		
		if (keydbDir == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
				"MultiSignVerifier.verifyMultiSignMessage : keydbDir value is null. "
				+ "Check zaldenor_servlet.conf");
			
			// Returning here skips the library call, so verified_msg, the signer arrays and
			// nSigner keep their initial values.
			errno = -3010;
			errMsg = "keydbDir value is null. Check zaldenor_servlet.conf";
			return;
		}
		
		if (config.getCertPolicy() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
				"MultiSignVerifier.verifyMultiSignMessage : certPolicy value is null. "
				+ "Check zaldenor_servlet.conf");
			
			errno = -3010;
			errMsg = "certPolicy value is null. Check zaldenor_servlet.conf";
			return;
		}
				
		if (config.getRaHost() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				"MultiSignVerifier.verifyMultiSignMessage : raHost value is null.");
			
			// Unset optional values are sent as a single space rather than null, because getBytes
			// is called on each of them below.
			raHost = new String(" ");
		} else {
			raHost = config.getRaHost();
		}
		
		if (config.getPrivateRaAddr() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				"MultiSignVerifier.verifyMultiSignMessage : privateRaAddr value is null.");
			
			privateRaAddr = new String(" ");
		} else {
			privateRaAddr = config.getPrivateRaAddr();
		}
		
		if (config.getPrivateRaCertFN() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				"MultiSignVerifier.verifyMultiSignMessage : privateRaCertFN value is null.");
			
			privateRaCertFile = new String(" ");
		} else {
			privateRaCertFile = config.getPrivateRaCertFN();
		}

		xecurelib.szVerifySubject = new byte[10][];
		xecurelib.VerfiyCertPem = new byte[10][];
		xecurelib.signedAttr_signTime = new byte[10][]; 

		Subject = new String[10];
		CertPem = new String[10];
		signedAttr_signTime = new String[10];
		
		verified_msg = xecurelib.verifyMultiSignMessage(signed_msg.getBytes(), 
						keydbDir.getBytes(), 
						raHost.getBytes(), 
						config.getRaPort(), 
						config.getCertPolicy().getBytes(), 
						privateRaAddr.getBytes(),
						config.getPrivateRaPort(),
						privateRaCertFile.getBytes());
				
		// The library reports its status through its own errno field, while the return value is
		// the verified content.
		errno     = xecurelib.errno;

		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);
		
		if (errno != 0) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "MultiSignVerifier.verifyMultiSignMessage: error while VerifyMultiSignMessage.");
			return;
		}
		
		nSigner = xecurelib.VerifynSigner;
		
		// Subject and certificate are converted for every signer, but a signing time only when the
		// library returned one for that index.
		for(int i = 0; i < nSigner; i++) {
			Subject[i] = new String(xecurelib.szVerifySubject[i]);
			CertPem[i] = new String(xecurelib.VerfiyCertPem[i]);
			if (xecurelib.signedAttr_signTime != null &&
				xecurelib.signedAttr_signTime[i] != null)
				signedAttr_signTime[i] = new String(xecurelib.signedAttr_signTime[i]);
		}
	}
	
	/**
	 * The initializer runs before any constructor body, so the value assigned in the
	 * three-argument constructor is kept, while the two-argument constructor leaves it null.
	 */
	private String charset = null;
}
