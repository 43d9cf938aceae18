package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

/** SplitSign is class for using Split Electronic Signature of Data. <br>
    Supports PKCS#7 or (ASN.1/DER) BASE64 encoded data format
 */
public class SplitSign {

	/** Constructor. <br>
		@param config ZaldenorConfig
	 */
	public SplitSign(ZaldenorConfig config) {
		zaldenorLib = new ZaldenorLib(config);
	}

	/** This defines to not add any certificate. */
	public static final int CERT_OPT_NONE = 0;
	/** This defines to add certificates within PEM format. */
	public static final int CERT_OPT_PEM = 1;
	/** This defines to add certificates within DER format. */
	public static final int CERT_OPT_DER = 2;

	// Split Signed Data ===================================

	/** Split Signed Message. <br>
		It returns the splited electronic signature. This data must be merged to ASCII
		target data.
		@param sgnMsg       signed data
		@param detachedMsg  if signed data is Detached Format or not
		@param certOption option for returned certificate part.<br>
		<b> 0 : </b> CERT_OPT_NONE <br>
		<b> 1 : </b> CERT_OPT_PEM <br>
		<b> 2 : </b> CERT_OPT_DER <br>
    */
    public String split(String sgnMsg, boolean detachedMsg, int certOption) {
		// Certificates and content are reset, but nCert is not. With CERT_OPT_NONE it keeps the
		// count from the previous split.
		certDer = null;
		certPem = null;
		content = null;
		// The signed message is encoded with the platform default charset.
		byte[] splitedSign = zaldenorLib.splitSignedMsg(sgnMsg.getBytes(), detachedMsg, certOption);
		if( splitedSign != null ) {
			switch(certOption) {
			case CERT_OPT_PEM :
				nCert = zaldenorLib.splitedCerts.length;
				if( nCert > 0 ) {
					certPem = new String[nCert];
					for( int i=0; i<nCert; i++ ) certPem[i] = new String(zaldenorLib.splitedCerts[i]);
				}
				break;
			case CERT_OPT_DER :
				nCert = zaldenorLib.splitedCerts.length;
				// In DER mode the library's array is handed out directly, not copied.
				certDer = zaldenorLib.splitedCerts;
				break;
			default :
				break;
			}

			// content stays null unless the library returns one.
			if( zaldenorLib.content != null ) content = zaldenorLib.content;

			return new String(splitedSign);
		} else {
			// The error fields are set only on failure. A successful call leaves the previous
			// error in place.
			errCode = zaldenorLib.errno;
			errMsg  = (zaldenorLib.errMsg != null) ? new String(zaldenorLib.errMsg) : null;
			return null;
		}
    }

	// Merge Splited Signed Data ===================================

	/** Merge previous spited electronic signature to Original Content. <br>
		It returns the merged electronic signature.
		@param splitedSign  splited electronic signature data from split processing
		@param content      original content if signature data is Detached, or null
	 */
	public String merge(String splitedSign, byte[] content) {
		// The cast picks the DER overload, and no certificates are passed.
		return merge(splitedSign, content, (byte[][])null);
	}

	/** Merge previous spited electronic signature to file. <br>
		It returns the merged electronic signature.
		@param splitedSign  splited electronic signature data from split processing
		@param certDer      <b>DER</b> format certificate for verification in merge processing
	 */
	public String merge(String splitedSign, byte[][] certDer) {
		// No content is passed here, only certificates.
		return merge(splitedSign, null, certDer);
	}

	/** Merge previous spited electronic signature to file. <br>
		It returns the merged electronic signature.
		@param splitedSign  splited electronic signature data from split processing
		@param certPem      <b>PEM</b> format certificate for verification in merge processing
	 */
	public String merge(String splitedSign, String[] certPem) {
		return merge(splitedSign, null, certPem);
	}

	/** Merge previous spited electronic signature to file. <br>
		It returns the merged electronic signature.
		@param splitedSign  splited electronic signature data from split processing
		@param content      original content if signature data is Detached, or null
		@param certDer      <b>DER</b> format certificate for verification in merge processing
	 */
	public String merge(String splitedSign, byte[] content, byte[][] certDer) {
		// DER certificates go in the fourth argument and PEM certificates in the third. The result
		// is decoded with the platform default charset.
		byte[] mergedSign = zaldenorLib.mergeSignedMsg(splitedSign.getBytes(), content, null, certDer);
		if( mergedSign != null ) return new String(mergedSign);
		else {
			errCode = zaldenorLib.errno;
			errMsg  = (zaldenorLib.errMsg != null) ? new String(zaldenorLib.errMsg) : null;
			return null;
		}
	}

	/** Merge previous spited electronic signature to file. <br>
		It returns the merged electronic signature.
		@param splitedSign  splited electronic signature data from split processing
		@param content      original content if signature data is Detached, or null
		@param certPem      <b>PEM</b> format certificate for verification in merge processing
	 */
	public String merge(String splitedSign, byte[] content, String[] certPem) {
		byte certs[][] = null;
		// A null or empty array sends null to the library and not an empty array.
		if( certPem != null && certPem.length > 0 ) {
			certs = new byte[certPem.length][];
			for( int i=0; i<certPem.length; i++ ) {
				certs[i] = certPem[i].getBytes();
			}
		}
		byte[] mergedSign = zaldenorLib.mergeSignedMsg(splitedSign.getBytes(), content, certs, null);
		if( mergedSign != null ) return new String(mergedSign);
		else {
			errCode = zaldenorLib.errno;
			errMsg  = (zaldenorLib.errMsg != null) ? new String(zaldenorLib.errMsg) : null;
			return null;
		}
	}

	// Split / Merge Attributes ===================================

	/** Return number of certificates in split processing */
	public int getNumberOfCertificates() { return nCert; }

	/** Return certificates within <b>PEM</b> format. */
	public String[] getPemCertificates() { return certPem; }

	/** Return certificates within <b>DER</b> format. */
	public byte[][] getDerCertificates() { return certDer; }

	/** Return Original Content of Data. */
	public byte[] getContent() { return content; }

	/** Return last error code. */
	public int getLastError() { return errCode; }

	/** Return last error message. */
	public String getLastErrorMsg() {
		if( errMsg == null ) return "";
		else                 return errMsg;
	}

	private ZaldenorLib zaldenorLib;
	private String signedMsg;
	private String splitSignedMsg;

	private byte[][] certDer = null;
	private String[] certPem = null;
	private int nCert = 0;
	private byte[] content;

	private int errCode = 0;
	private String errMsg = null;

}
