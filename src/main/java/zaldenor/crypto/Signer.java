package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/** Signer is class for Electronic Signature Process.
    Supports PKCS#1 or (ASN.1/DER) BASE64 encoded data format
 */
public class Signer
{
    /** Constant of Certificate Key Usage for Electronic Signature */
    public static final int CERTKEY_TYPEID_SIGN  = 3;

    // Constructors ===========================
    /** A Constructor. <br>
        @param config   ZaldenorConfig
     */
	public Signer(ZaldenorConfig config) {
		super();

        this.config = config;
        // Each Signer owns its own native wrapper, so the error code, signer list and plain data
        // read back below belong to this instance alone.
        xecurelib = new ZaldenorLib(config);
	}

    /** Another Constructor to support a given charset. <br>
        @param config   ZaldenorConfig
        @param charset  name of the charset used to encode and decode messages
     */
	public Signer(ZaldenorConfig config, String charset)  throws UnsupportedEncodingException {
		this(config);
		// Only this constructor sets a charset. With the one-argument constructor it stays null,
		// and every method then uses the platform default encoding.
		if (charset == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Signer.constructor : charset is null.");
			throw new java.lang.NullPointerException("Signer.Signer(ZaldenorConfig config, String charset) : charset is null.");
        }
        // Encoding an empty string only probes the charset name. An unknown name fails here, at
        // construction, and not later inside each sign call.
        try {
            "".getBytes(charset);
        } catch (java.io.UnsupportedEncodingException ue) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
                            "Signer.constructor : UnsupportedEncodingException ["+charset+"]");
            throw ue;
        }
        this.charset = charset;
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                        "Signer.constructor: charset ["+charset+"]");
    }

    public int getLastError() { return errno; }
    public String getLastErrorMsg() {
        if( errMsg == null ) return "";
        else                 return errMsg;
    }

    /** Set signer's Certificate and (Raw) Private Key <br>
        @param cert     signer's certificate in DER format
        @param key      signer's private key in raw-data
        @param password  if private key is encrypted, then this is password
     */
    public int setSignCertKey(byte cert[], byte key[], byte password[]) {
        // Key usage id 3 registers this certificate and key pair as the signing pair in the native
        // library.
        return xecurelib.setCertAndKey(CERTKEY_TYPEID_SIGN, cert, key, password);
    }

    /** Sign Plaintext. <br>
        @param msg  plaintext
     */
    public String signMessage(String msg) {
		byte bMsg[] = null;
		// The charset was already checked in the constructor, so the platform-default fallback in
		// the catch is reached only if that check passed and the encoding still fails now.
		if( charset != null ) {
			try {
				bMsg = msg.getBytes(charset);
			} catch (java.io.UnsupportedEncodingException ue) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
								"Signer.signMessage: UnsupportedEncodingException ["+charset+"]");
				bMsg = msg.getBytes();
			}
        } else bMsg = msg.getBytes();

        byte[] signed_msg = xecurelib.signMessage(bMsg);
        // The error code is copied after every call, success or failure, so getLastError always
        // reflects the most recent native call.
        errno = xecurelib.errno;
        // The message is replaced only when the library supplies one, so text from an earlier
        // failure can remain after a later call.
        if( xecurelib.errMsg != null ) errMsg = new String(xecurelib.errMsg);
        // Failure gives an empty string, never null, so callers must check getLastError. The
        // signed bytes are decoded with the platform default charset, not the configured one.
        if( signed_msg == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
							"Signer.signMessage: signed_msg data is null. error while signMessage.");
			return new String("");
		} else return new String(signed_msg);
    }

    /** Sign Plaintext and encode by BASE64. <br>
        @param msg  plaintext
     */
    public String signMessageBase64(String msg) {
		byte bMsg[] = null;
		if( charset != null ) {
			try {
				bMsg = msg.getBytes(charset);
			} catch (java.io.UnsupportedEncodingException ue) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
								"Signer.signMessageBase64: UnsupportedEncodingException ["+charset+"]");
				bMsg = msg.getBytes();
			}
        } else bMsg = msg.getBytes();

        byte[] signed_msg = xecurelib.signMessageBase64(bMsg);
        errno = xecurelib.errno;
        if( xecurelib.errMsg != null ) errMsg = new String(xecurelib.errMsg);
        if( signed_msg == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
							"Signer.signMessageBase64: signed_msg data is null. error while signMessage.");
			return new String("");
		} else return new String(signed_msg);
    }

    /** Sign Plaintext within PKCS#7 format and encode by BASE64. <br>
        @param msg      plaintext
        @param detached if a message is Detached Signature, then true
     */
    public String signMessageBase64_PKCS7(String msg, boolean detached) {
		byte bMsg[] = null;
		if( charset != null ) {
			try {
				bMsg = msg.getBytes(charset);
			} catch (java.io.UnsupportedEncodingException ue) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
								"Signer.signMessageBase64_PKCS7: UnsupportedEncodingException ["+charset+"]");
				bMsg = msg.getBytes();
			}
        } else bMsg = msg.getBytes();

        byte[] signed_msg = xecurelib.signMessageBase64_PKCS7(bMsg, detached);
        errno = xecurelib.errno;
        if( xecurelib.errMsg != null ) errMsg = new String(xecurelib.errMsg);
        if( signed_msg == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
							"Signer.signMessageBase64_PKCS7: signed_msg data is null. error while signMessage.");
			return new String("");
		} else return new String(signed_msg);
    }

    /** Sign Plaintext. <br>
        @param msg      plaintext
        @param includeSignerCert    SignData includes own certificate
        @param PEM_DER  Certificate encoding type. It is effective when includeSignerCert is true
                        PEM_DER == 0 : PEM Format
                        PEM_DER != 0 : DER Format
     */
    public String signMessage(String msg, int includeSignerCert, int PEM_DER) {
		byte bMsg[] = null;
		if( charset != null ) {
			try {
				bMsg = msg.getBytes(charset);
			} catch (java.io.UnsupportedEncodingException ue) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
								"Signer.signMessage: UnsupportedEncodingException ["+charset+"]");
				bMsg = msg.getBytes();
			}
        } else bMsg = msg.getBytes();

        byte[] signed_msg = xecurelib.signMessageExt(bMsg, includeSignerCert, PEM_DER);
        errno = xecurelib.errno;
        if( xecurelib.errMsg != null ) errMsg = new String(xecurelib.errMsg);
        if( signed_msg == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
							"Signer.signMessage: signed_msg data is null. error while signMessage.");
			return new String("");
		} else return new String(signed_msg);
    }

    /** Add TimestampToken to your Signed Data with the default timeout of 30. <br>
     */
    public String addTimeStampMessage(String msg) {
        // Delegates with a timeout of 30. The unit is whatever the native call expects.
        return addTimeStampMessage(msg, 30);
    }

    /** Add TimestampToken to your Signed Data within PKCS#7 format with the default timeout of 30. <br>
     */
    public String addTimeStampMessage_CMS(String msg) {
        return addTimeStampMessage_CMS(msg, 30);
    }

    /** Add TimestampToken to your Signed Data. <br>
        @param msg      a signed data
        @param timeout  connection timeout to Timestamp Authority
     */
    public String addTimeStampMessage(String msg, int timeout) {
        // The signed data is encoded with the platform default charset and the configured charset
        // is not used. The TSA host and port come from config. The last argument is 0 here and 1
        // in addTimeStampMessage_CMS, which is the only difference between the two methods.
        byte[] add_timestamp_msg = xecurelib.addTimeStampMsg(msg.getBytes(),
                                        config.getTSAIp().getBytes(), config.getTSAPort(), timeout,
                                        0);
        errno = xecurelib.errno;
        if( xecurelib.errMsg != null ) errMsg = new String(xecurelib.errMsg);
        if( add_timestamp_msg == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
                        "Signer.addTimeStampMessage: add_timestamp_msg data is null. error while addTimeStampMessage.");
			return new String("");
		} else return new String(add_timestamp_msg);
    }

    /** Add TimestampToken to your Signed Data within PKCS#7 format. <br>
        @param msg      a signed data
        @param timeout  connection timeout to Timestamp Authority
     */
    public String addTimeStampMessage_CMS(String msg, int timeout) {
        byte[] add_timestamp_msg = xecurelib.addTimeStampMsg(msg.getBytes(),
                                        config.getTSAIp().getBytes(), config.getTSAPort(), timeout,
                                        1);
        errno = xecurelib.errno;
        if( xecurelib.errMsg != null ) errMsg = new String(xecurelib.errMsg);
        if( add_timestamp_msg == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
				"Signer.addTimeStampMessage_CMS: add_timestamp_msg data is null. error while addTimeStampMessage.");
			return new String("");
		} else return new String(add_timestamp_msg);
    }

    /** Sign Plaintext within PKCS#7 format. <br>
     */
    public String signMessage_CMS(String msg) {
		byte bMsg[] = null;
		if( charset != null ) {
			try {
				bMsg = msg.getBytes(charset);
			} catch (java.io.UnsupportedEncodingException ue) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
								"Signer.signMessage_CMS: UnsupportedEncodingException ["+charset+"]");
				bMsg = msg.getBytes();
			}
        } else bMsg = msg.getBytes();

        byte[] signed_msg = xecurelib.signMessageCMS(bMsg);
        errno = xecurelib.errno;
        if( xecurelib.errMsg != null ) errMsg = new String(xecurelib.errMsg);
        if( signed_msg == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"Signer.signMessage_CMS: signed_msg data is null. error while signMessage.");
			return new String("");
		} else return new String(signed_msg);
    }

    /** Sign Plaintext within PKCS#1 or (ASN.1/DER) BASE64 Binary format. <br>
        You can LATER add additional signers to your signed data.
            @see #MultiSignMessage_CMS MultiSignMessage_CMS
    **/
    public String MultiSignMessage(String msg) {
        // These arrays are allocated before the call for the library to fill, sized for 10
        // signers. The copy loop below indexes them by nSigner.
        xecurelib.szSubject = new byte[10][];
		xecurelib.certPem = new byte[10][];
		szSubject = new String[10];
		certPem = new String[10];

        // The error code is cleared first so a stale code from an earlier call cannot be read back
        // after this one.
        xecurelib.errno = 0;
        // The message is encoded with the platform default charset, even when a charset was
        // configured.
        byte multi_signed_msg[] = xecurelib.MultiSignMessage(msg.getBytes());
        errno = xecurelib.errno;
        if( xecurelib.errMsg != null ) errMsg = new String(xecurelib.errMsg);
        if( multi_signed_msg != null ) {
            PlainDataLen = xecurelib.PlainDataLen;
            nSigner = xecurelib.nSigner;
            // A zero length leaves PlainData null, and getPlainData_Text then returns "".
            if( PlainDataLen == 0 )     PlainData = null;
            else {
				PlainData = new byte[PlainDataLen];
				// The plain data is copied into a new array, so later library calls cannot change
				// what getPlainData returns.
				for( int i=0; i<PlainDataLen; i++ ) PlainData[i] = xecurelib.PlainData[i];
			}
			for( int i=0; i<nSigner; i++ ) {
				szSubject[i] = new String(xecurelib.szSubject[i]);
				certPem[i] = new String(xecurelib.certPem[i]);
			}
			return new String(multi_signed_msg);
        } else  {
            // Only PlainData is cleared here. nSigner keeps its previous value, while szSubject
            // and certPem were just replaced with arrays of nulls.
            PlainData = null;
            return new String("");
        }
    }

    /** Sign Plaintext within PKCS#7 format. <br>
        You can LATER add additional signers to your signed data.
            @see #MultiSignMessage MultiSignMessage
    **/
    public String MultiSignMessage_CMS(String msg) {
        xecurelib.szSubject = new byte[10][];
		xecurelib.certPem = new byte[10][];
		szSubject = new String[10];
		certPem = new String[10];

        xecurelib.errno = 0;
        byte multi_signed_msg[] = xecurelib.MultiSignMessageCMS(msg.getBytes());
        errno = xecurelib.errno;
        if( xecurelib.errMsg != null ) errMsg = new String(xecurelib.errMsg);
        if( multi_signed_msg != null )  {
            PlainDataLen = xecurelib.PlainDataLen;
            nSigner = xecurelib.nSigner;
            if( PlainDataLen == 0 )     {
                PlainData = null;
            } else {
				PlainData = new byte[PlainDataLen];
				for( int i=0; i<PlainDataLen; i++ ) PlainData[i] = xecurelib.PlainData[i];
			}
			for( int i=0; i<nSigner; i++ )
			{
				szSubject[i] = new String(xecurelib.szSubject[i]);
				certPem[i] = new String(xecurelib.certPem[i]);
			}
			return new String(multi_signed_msg);
        } else  {
			PlainData = null;
            return new String("");
        }
    }

    public int getNumberOfSigners()  { return nSigner; }
    /**
     * Any exception, including an index out of range or a null PEM entry, yields null. The last
     * result is also kept in signer_cert.
     */
    public Certificate getSignerCertificate(int i) {
		try {
            signer_cert = new Certificate(config, certPem[i]);
        } catch( Exception e ) { signer_cert = null; }
        return signer_cert;
    }
    /**
     * Valid only after a multi-sign call. Before any such call szSubject is null, and an index at
     * or above 10 throws.
     */
    public String getSignerSubject(int i) {
        return szSubject[i];
    }

    public byte[] getPlainData() {
		return PlainData;
    }

    Certificate signer_cert;
    private ZaldenorLib xecurelib;
    private ZaldenorConfig config;
    private int errno;
	private String errMsg;
    private byte[] PlainData;
    private int PlainDataLen;
    private int nSigner;

	private String szSubject[];
	private String certPem[];
	private String charset = null;

	/**
	 * PlainData comes from the native library. The configured charset is used when set, and the
	 * platform default when it is not.
	 */
	public String getPlainData_Text() {
		if (PlainData == null) {
            return new String("");
        } else {
			if( charset != null ) {
				try {
					return new String(PlainData, charset);
				} catch (java.io.UnsupportedEncodingException ue) {
					ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
								"Signer.getPlainData_Text: UnsupportedEncodingException ["+charset+"]");
					return new String(PlainData);
				}
			} else return new String(PlainData);
		}
    }
}
