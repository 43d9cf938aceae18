package zaldenor.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/** SplitFileSign is class for using Split Electronic Signature of File. <br>
    Supports PKCS#1 Binary format
 */
public class SplitFileSign {

	/** Constructor. <br>
		@param config ZaldenorConfig
	 */
	public SplitFileSign(ZaldenorConfig config) {
		zaldenorLib = new ZaldenorLib(config);
		this.config = config;
	}

	/** This defines to not add any certificate. */
	public static final int CERT_OPT_NONE = 0;
	/** This defines to add certificates within PEM format. */
	public static final int CERT_OPT_PEM = 1;
	/** This defines to add certificates within DER format. */
	public static final int CERT_OPT_DER = 2;

	// Split File Sign ===================================

	/** Split Signed File. <br>
		It returns the splited electronic signature. This data must be applied to File originial
		location.
		@param srcFile  input file name for splitting electronic signature
		@param certOption option for returned certificate part.<br>
		<b> 0 : </b> CERT_OPT_NONE <br>
		<b> 1 : </b> CERT_OPT_PEM <br>
		<b> 2 : </b> CERT_OPT_DER <br>
	 */
	public byte[] split(String srcFile, int certOption) {
		return split(srcFile, null, certOption);
	}

	/** Split Signed File. <br>
		It returns the splited electronic signature. This data must be applied to File originial
		location.
		@param srcFile  input file name for splitting electronic signature
		@param spResult output file name for splited electronic signature, or null
		@param certOption option for returned certificate part.<br>
		<b> 0 : </b> CERT_OPT_NONE <br>
		<b> 1 : </b> CERT_OPT_PEM <br>
		<b> 2 : </b> CERT_OPT_DER <br>
	 */
	public byte[] split(String srcFile, String spResult, int certOption) {
		// All certificate results are reset before each split, so the getters never return
		// certificates from an earlier call.
		certDer = null;
		certPem = null;
		nCert = 0;
		// File names are passed as bytes in the platform default encoding. A null spResult is
		// passed through as null.
		byte[] splitedFileSign = zaldenorLib.splitSignedFile(srcFile.getBytes(),
														(spResult != null) ? spResult.getBytes() : null, certOption);
		if( splitedFileSign != null ) {
			switch(certOption) {
			case CERT_OPT_PEM :
				// In PEM mode each certificate becomes a String. certPem stays null when there are
				// no certificates.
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
			// CERT_OPT_NONE or any unknown value leaves nCert at 0 and both certificate arrays
			// null.
			default :
				break;
			}

            // the output file gets the original file's time
            Date date   = getOrgTime(splitedFileSign);
            // getOrgTime returns null for data it cannot parse, and it also sets errCode and
            // errMsg even though the split itself succeeded. The result of setLastModified is not
            // checked.
            if( date != null && spResult != null ) {
				File file = new File(spResult);
				if( file.exists() ) file.setLastModified(date.getTime());
			}

			return splitedFileSign;
		} else {
			// The error fields are set only on failure. A successful call leaves the previous
			// error in place.
			errCode = zaldenorLib.errno;
			errMsg  = (zaldenorLib.errMsg != null) ? new String(zaldenorLib.errMsg) : null;
			return null;
		}
	}

	// Merge Splited Signed File ========================

	/** Merge previous spited electronic signature to file. <br>
		It returns the merged electronic signature.
		@param splitedFileSign  splited electronic signature data from split processing
		@param derCert  <b>DER</b> format certificate for verification in merge processing
	 */
	public byte[] mergeSign(byte[] splitedFileSign, byte[][] derCert) {
		// A null signature is rejected with an exception before the native call.
		if( splitedFileSign == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
							"SplitFileSign.mergeSign: splitedFileSign value is null.");
			throw new NullPointerException("splitedFileSign value is null.");
		}
		// DER certificates go in the third argument and PEM certificates in the second. The unused
		// one is always null.
		byte[] newSign = zaldenorLib.mergeSignedFileData(splitedFileSign, null, derCert);
		if( newSign == null ) {
			errCode = zaldenorLib.errno;
			errMsg  = (zaldenorLib.errMsg != null) ? new String(zaldenorLib.errMsg) : null;
			return null;
		} else return newSign;
	}

	/** Merge previous spited electronic signature to file. <br>
		It returns the merged electronic signature.
		@param splitedFileSign  splited electronic signature data from split processing
		@param pemCert  <b>PEM</b> format certificate for verification in merge processing
	 */
	public byte[] mergeSign(byte[] splitedFileSign, String[] pemCert) {
		if( splitedFileSign == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
							"SplitFileSign.mergeSign: splitedFileSign value is null.");
			throw new NullPointerException("splitedFileSign value is null.");
		}
		byte certs[][] = null;
		// A null or empty array sends null to the library and not an empty array.
		if( pemCert != null && pemCert.length > 0 ) {
			certs = new byte[pemCert.length][];
			for( int i=0; i<pemCert.length; i++ ) {
				certs[i] = pemCert[i].getBytes();
			}
		}
		byte[] newSign = zaldenorLib.mergeSignedFileData(splitedFileSign, certs, null);
		if( newSign == null ) {
			errCode = zaldenorLib.errno;
			errMsg  = (zaldenorLib.errMsg != null) ? new String(zaldenorLib.errMsg) : null;
			return null;
		} else return newSign;
	}

	/** Merge previous spited electronic signature to file. <br>
		It returns processing error code.
		@param srcFile  input file name for merging spited electronic signature
		@param spResult output file name for merged electronic signature
		@param splitedFileSign  splited electronic signature data from split processing
		@param derCert  <b>DER</b> format certificate for verification in merge processing
	 */
	public int merge(String srcFile, String spResult, byte[] splitedFileSign, byte[][] derCert) {
		if( splitedFileSign == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
							"SplitFileSign.merge: splitedFileSign value is null.");
			throw new NullPointerException("splitedFileSign value is null.");
		}

		// mergeSign already records its own error. Below, the library's errno is returned, not the
		// code that mergeSignedFile returned.
		byte[] newSign = mergeSign(splitedFileSign, derCert);
		if( newSign != null ) {
			int err = zaldenorLib.mergeSignedFile(srcFile.getBytes(), newSign, spResult.getBytes());
			if( err == 0 ) return 0;
		}
		errCode = zaldenorLib.errno;
		errMsg  = (zaldenorLib.errMsg != null) ? new String(zaldenorLib.errMsg) : null;
		return errCode;
	}

	/** Merge previous spited electronic signature to file. <br>
		It returns processing error code.
		@param srcFile  input file name for merging spited electronic signature
		@param spResult output file name for merged electronic signature
		@param splitedFileSign  splited electronic signature data from split processing
		@param pemCert  <b>PEM</b> format certificate for verification in merge processing
	 */
	public int merge(String srcFile, String spResult, byte[] splitedFileSign, String[] pemCert) {
		if( splitedFileSign == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
							"SplitFileSign.merge: splitedFileSign value is null.");
			throw new NullPointerException("splitedFileSign value is null.");
		}

		byte[] newSign = mergeSign(splitedFileSign, pemCert);
		if( newSign != null ) {
			int err = zaldenorLib.mergeSignedFile(srcFile.getBytes(), newSign, spResult.getBytes());
			if( err == 0 ) return 0;
		}
		errCode = zaldenorLib.errno;
		errMsg  = (zaldenorLib.errMsg != null) ? new String(zaldenorLib.errMsg) : null;
		return errCode;
	}

	// Split / Merge Attributes ===================================

	/** Return number of certificates in split processing */
	public int getNumberOfCertificates() { return nCert; }

	/** Return certificates within <b>PEM</b> format. */
	public String[] getPemCertificates() { return certPem; }

	/** Return certificates within <b>DER</b> format. */
	public byte[][] getDerCertificates() { return certDer; }

	/** Return last error code. */
	public int getLastError() { return errCode; }

	/** Return last error message. */
	public String getLastErrorMsg() {
		if( errMsg == null ) return "";
		else                 return errMsg;
	}

	// Split File Sign Attributes ===================================

	/** Return original (SOURCE) file name in split electronic signature data. <br>
		@param fileSign split electronic signature data
	 */
	public String getOrgFileName(byte[] fileSign) {
		// Layout read here: the first element is skipped whole, then an element with tag 12 (ASN.1
		// UTF8String) holds the file name.
		InputStream in = new ByteArrayInputStream(fileSign);
		String orgFileName;
		try {
			getASNType(in);
			long size = getASNValueSize(in);
			// A short skip means the data is truncated.
			if( in.skip(size) != size ) throw new IOException();
			if( getASNType(in) != 12 ) throw new IOException();
			size = getASNValueSize(in);
			byte[] name = new byte[(int)size];
			// A ByteArrayInputStream returns everything available in one read, so a shorter count
			// means truncated data. The size is cast to int.
			if( in.read(name) != size ) throw new IOException();
			orgFileName = new String(name,"UTF-8");
		} catch (IOException ie ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
				"SplitFileSign.getOrgFileName: Illegel File Sign Format");
			// Any parse failure reports 72200 with a fixed message and returns null.
			errCode = 72200;
			errMsg  = "Illegel File Sign Format";
			return null;
		}
		return orgFileName;
	}

	/** Return original (SOURCE) file creation time in split electronic signature data. <br>
		@param fileSign split electronic signature data
	 */
	public java.util.Date getOrgTime(byte[] fileSign) {
		InputStream in = new ByteArrayInputStream(fileSign);
		java.util.Date orgTime;
		try {
			getASNType(in);
			long size = getASNValueSize(in);
			if( in.skip(size) != size ) throw new IOException();
			if( getASNType(in) != 12 ) throw new IOException();
			size = getASNValueSize(in);
			if( in.skip(size) != size ) throw new IOException();
			// Tag 23 is ASN.1 UTCTime. Its length is read but then ignored, because getUTCTime
			// always consumes exactly 13 bytes.
			if( getASNType(in) != 23 ) throw new IOException();
			getASNValueSize(in);
			orgTime = getUTCTime(in);
		} catch (IOException ie ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
				"SplitFileSign.getOrgFileName: Illegel File Sign Format");
			errCode = 72200;
			errMsg  = "Illegel File Sign Format";
			return null;
		}
		return orgTime;
	}

	/**
	 * Reads a single identifier byte. End of data counts as a format error.
	 */
	private int getASNType(InputStream in) throws IOException {
		int type;
		type = in.read();
		if( type < 0 ) throw new IOException("Illegel File Sign Format");
		return type;
	}

	/**
	 * DER length. A first byte below 0x80 is the length itself. Otherwise its low bits give the
	 * number of length bytes that follow, from 1 to 7, in big-endian order. For example, 0x82 0x01
	 * 0x2C gives 0x012C = 300. 0x80 and counts above 7 are rejected, so the result always fits in
	 * a long.
	 */
	private long getASNValueSize(InputStream in) throws IOException {
		long size = 0;
		int b;
		b = in.read();
		if( b < 0 ) throw new IOException("Illegel File Sign Format");
		else if( b >= 0x80 ) {
			int s = b - 0x80;
			if( s > 7 || s == 0 ) throw new IOException("Illegel File Sign Format");
			for( ; s>0; s-- ) {
				b = in.read();
				if( b < 0 ) throw new IOException("Illegel File Sign Format");
				size += (long)b << (8*(s-1));
			}
		} else {
            size = b;
        }
        return size;
    }

	/**
	 * Expects YYMMDDhhmmss plus one trailing character, which is not checked. Non-digit fields
	 * throw NumberFormatException, which the IOException handlers do not catch.
	 */
	private java.util.Date getUTCTime(InputStream in) throws IOException {
		byte[] stime = new byte[13];
		if( in.read(stime) != 13 ) throw new IOException("Illegel File Sign Format");
		int yr = Integer.parseInt(new String(stime,0,2));
		// Two-digit years: 00 to 49 map to 2000 to 2049, and 50 to 99 map to 1950 to 1999. For
		// example, 49 becomes 2049 and 50 becomes 1950.
		yr = (yr<50) ? 2000 + yr : 1900 + yr;
		int mn = Integer.parseInt(new String(stime,2,2));
		int dy = Integer.parseInt(new String(stime,4,2));
		int hh = Integer.parseInt(new String(stime,6,2));
		int mi = Integer.parseInt(new String(stime,8,2));
		int ss = Integer.parseInt(new String(stime,10,2));

		// Fields are read as GMT. Calendar months are 0-based, hence mn-1.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.set(yr,mn-1,dy,hh,mi,ss);
		// Without this line, the milliseconds of the current time would remain in the result.
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private ZaldenorLib zaldenorLib;
	private ZaldenorConfig config;
	private String signedMsg;
	private String splitSignedMsg;

	private byte[][] certDer = null;
	private String[] certPem = null;
	private int nCert = 0;

	private int errCode = 0;
	private String errMsg = null;

}
