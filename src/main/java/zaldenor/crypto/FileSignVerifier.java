/*
 * Verifies a file carrying a single signature through ZaldenorLib, passing it server settings from
 * ZaldenorConfig, and keeps the outcome in fields read by the getters. Each constructor sets the
 * operator id (default "internet") and the CA DN list (default empty), then runs verifyFile.
 * verifyFile either extracts the signed data from the file or uses a message the caller supplied.
 * After the native call, the signer certificate, user id, timestamp values and signing time are
 * copied from the library's output fields even when verification returned an error. The second
 * half re-opens the file, parses its header (skipped signature block, UTF-8 file name, UTCTime,
 * content length) and streams or saves the signed content.
 */
package zaldenor.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class FileSignVerifier {
	
	/**
	 * Native verifier; verifyFile clears its errno and sets its signing-time array before each
	 * call and reads its result fields afterwards.
	 */
	private ZaldenorLib verifylib = null ;  // JNI call
	private ZaldenorConfig config = null ;
	private String fileName = null ;
	private byte[] signed_msg = null ;	
	private Certificate signer_cert = null ;
	private int    errno ;
	private String errMsg = null ;
	/**
	 * Defaults to 1 for the constructors that do not set it, and is passed unchanged to the native
	 * verifyFile.
	 */
	private int verifyOption = 1 ;

    private String userid;
    private String operaterId ;
    private String cadn_list ;
    private String timestamp_time;	            		// Timestamp 시간이 왔다면 보여준다.
    private String timestamp_accuracy;              	// Timestamp 시간 정확도
    private String signedAttr_signTime;					// 서명시간정보 
	
    public FileSignVerifier(ZaldenorConfig config, String fileName) {

      this.config = config ;
      this.fileName = fileName ;
      this.operaterId = "internet" ;
      this.cadn_list = "" ;
      verifylib = new ZaldenorLib(config) ;

      // Zero makes verifyFile extract the signed data from the file itself.
      verifyFile(0 /*not B64*/);
    }
			
      public FileSignVerifier(ZaldenorConfig config, String fileName, String  signedMsg ,int bBase64, int verifyOption) {

        this.config = config ;
        this.operaterId = "internet" ;
        this.cadn_list = "" ;
        this.fileName = fileName ;
        // A null or empty message is treated as absent: bBase64 is forced to 0 so the data is read
        // from the file. Because verifyFile replaces signed_msg whenever bBase64 is 0, a supplied
        // message is only used when bBase64 is nonzero.
        if(signedMsg == null || signedMsg.equals(""))
        {
          this.signed_msg = null;
          bBase64 = 0;
        }
        else
          this.signed_msg = signedMsg.getBytes() ;
        this.verifyOption = verifyOption ;
        verifylib = new ZaldenorLib(config) ;
        verifyFile(bBase64);
      }
			
    public FileSignVerifier(ZaldenorConfig config, String fileName, String cadn_list, String operatorID)
      { 

        this.config = config ;
        this.fileName = fileName ;
        // A null or empty list becomes "" and a null or empty operator id becomes "internet", so
        // getBytes() in verifyFile never sees null.
        if(cadn_list == null || cadn_list.equals("")) this.cadn_list = "" ;
        else this.cadn_list = cadn_list ;
        if(operatorID == null || operatorID.equals("")) this.operaterId = "internet";
        else this.operaterId = operatorID;
        verifylib = new ZaldenorLib(config) ;

        verifyFile(0/*not B64*/);
      }
	
	//오류 코드를 반환한다.
	public int getLastError() {
		return errno ;
	}
	//오류 메시지를 반환한다.
	public String getLastErrorMsg() {
		if(errMsg == null)
			return "" ;
		else
			return errMsg ;
	}
	// 서명 인증서를 반환한다.
	public Certificate getSignerCertificate() {
		// Null when the library gave no signer PEM or the Certificate could not be built.
		return signer_cert;
	}
	
	public String getUserID()
	{
      if(userid == null)
        return "";
      else
        return userid;
	}
	// 서명시 기록된 Timestamp정보 반환한다.
	public String getTimeStampMsg() {
      if(timestamp_time == null)
        return "";
      else
        return timestamp_time;
	}

	// Timestamp 시간 정확도를 반환한다.
	public String getTimeStampAccuracy() {
      if(timestamp_accuracy == null)
        return "";
      else
        return timestamp_accuracy;
	}

	// 서명시간 정보를 반환한다.
	public String getSignTimeMsg() {
      if(signedAttr_signTime == null)
        return "";
      else
        return signedAttr_signTime;
	}
  private void verifyFile(int bBase64) {

    // A missing keydbDir or certPolicy stops before any native call, with error -3010 and a
    // message naming the config file.
    String keydbDir = config.getKeydbDir();
    verifylib.errno = 0 ;

    if(keydbDir == null) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.verifyMessage : keydbDir value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg = "keydbDir value is null. Check zaldenor_servlet.conf";
      return;
    }
    if(config.getCertPolicy() == null) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "SignVerifier.verifyMessage : certPolicy value is null. Check zaldenor_servlet.conf");
      errno = -3010;
      errMsg = "certPolicy value is null. Check zaldenor_servlet.conf";
      return;
    }

    String raHostValue;
    // Each optional setting that is null is replaced by a one-space string so its bytes are never
    // empty, and a trace entry records the substitution.
    if(config.getRaHost() == null) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : raHost value is null.");
      raHostValue = new String(" ");
    } else {
      raHostValue = config.getRaHost();
    }
    String privateRaAddrValue;
    if(config.getPrivateRaAddr() == null) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateRaAddr value is null.");
      privateRaAddrValue = new String(" ");
    } else {
      privateRaAddrValue = config.getPrivateRaAddr();
    }
    String privateSrvCertFNValue;
    if(config.getPrivateSrvCertFN() == null) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateSrvCertFN value is null.");
      privateSrvCertFNValue = new String(" ");
    } else {
      privateSrvCertFNValue = config.getPrivateSrvCertFN();
    }
    String privateSrvKeyFNValue;
    if(config.getPrivateSrvKeyFN() == null) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateSrvKeyFN value is null.");
      privateSrvKeyFNValue = new String(" ");
    } else {
      privateSrvKeyFNValue = config.getPrivateSrvKeyFN();
    }
    String privateRaCertFNValue;
    if(config.getPrivateRaCertFN() == null) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "SignVerifier.verifyMessage : privateRaCertFN value is null.");
      privateRaCertFNValue = new String(" ");
    } else {
      privateRaCertFNValue = config.getPrivateRaCertFN();
    }

    // Only in non-base64 mode is the signed data taken from the file; otherwise the constructor's
    // signed_msg is sent as given.
    if(bBase64 == 0) {
      signed_msg = verifylib.getSignedDataFromFile(fileName.getBytes());
      errno = verifylib.errno;
      if(errno != 0) {
        errMsg = new String(verifylib.errMsg);
        return;
      }
    }

    // add 'new byte[1][]' before JNI call
    verifylib.signedAttr_signTime = new byte[1][];
    
    errno = verifylib.verifyFile(fileName.getBytes(), signed_msg,
                keydbDir.getBytes(), 
                raHostValue.getBytes(), 
                config.getRaPort(), 
                config.getCertPolicy().getBytes(), 
                privateRaAddrValue.getBytes(), 
                config.getPrivateRaPort(), 
                privateSrvCertFNValue.getBytes(), 
                privateSrvKeyFNValue.getBytes(), 
                privateRaCertFNValue.getBytes(), 
				operaterId.getBytes(),
				cadn_list.getBytes(),
                bBase64, 
				verifyOption) ;

    // errMsg is set only on failure, but the fields below are copied either way, so a failed
    // verification may still expose a certificate, user id or timestamp.
    if(errno != 0)
    	errMsg = new String(verifylib.errMsg);
	if(verifylib.signer_pem != null) {
      // If the Certificate cannot be built, signer_cert silently stays null.
      try { signer_cert = new Certificate(config, verifylib.signer_pem); }
      catch(Exception e) {}
    }
	 if(verifylib.userid != null)
 	   userid = new String(verifylib.userid);
    if(verifylib.timestamp_time != null)
      timestamp_time = new String(verifylib.timestamp_time);
	if(verifylib.timestamp_accuracy != null) 
      timestamp_accuracy = new String(verifylib.timestamp_accuracy);
    if(verifylib.signedAttr_signTime != null) {
        if(verifylib.signedAttr_signTime[0] != null) {
          signedAttr_signTime = new String(verifylib.signedAttr_signTime[0]);
        }
    }
  }
	
	// *************************************************************************
	// *** 이 곳에서부터 실제 서명된 파일부분만을 읽기위한 메소드들입니다.
	// *************************************************************************
	
	private FileInputStream in = null ;
	private String orgFileName = null ;
	/**
	 * Stays -1 until resetRead parses a header.
	 */
	private long orgFileLen = -1L ;
	private Date orgFileDate = null ;

	/**
	 * 서명된 파일의 이름을 가져온다.
	 */
	public String getOrgFileName() throws IOException {
		// The header is parsed lazily; later calls reuse the fields while the stream stays open.
		if (in == null)
			resetRead() ;
		return orgFileName ;
	}
	/**
	 * 서명된 파일의 길이를 가져온다.
	 */
	public long getOrgFileLength() throws IOException {
		if (in == null)
			resetRead() ;
		return orgFileLen ;
	}
	/**
	 * 서명된 파일의 시간을 가져온다.
	 */
	public Date getOrgFileDate() throws IOException {
		if (in == null)
			resetRead() ;
		return orgFileDate ;
	}
	/**
	 * 서명된 파일의 내용을 읽는다.
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length) ;
	}
	/**
	 * 서명된 파일의 내용을 읽는다.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (in == null)
			resetRead() ;
		// The stream sits just past the header, so reads return the signed content; -1 marks the
		// end.
		return in.read(b, off, len) ;
	}
	
	/**
	 * 서명 파일을 파일로 저장한다.
	 */
	public boolean saveFile(boolean overWrite) throws IOException {
		if (in == null)
			resetRead() ;
		// Only the last path element of the recorded name is kept, so the copy is created relative
		// to the working directory.
		return saveFile(new File(orgFileName).getName(), overWrite) ;
	}
	/**
	 * 서명된 파일을 파일로 저장한다.
	 */
	public boolean saveFile(String filePath, boolean overWrite) throws IOException {
		// Reset so copying starts at the beginning of the content even after earlier read calls.
		resetRead() ;
		File orgFile = new File(filePath);
		if (orgFile.exists()) {
			if (orgFile.isDirectory())
				throw new IOException("Can't create file. [" + filePath + "] is directory.") ;
			if (overWrite) {
				// The delete result is ignored; if the file cannot be recreated, createNewFile
				// fails and this throws.
				orgFile.delete() ;
				if (!orgFile.createNewFile())
					throw new IOException("Can't create file[" + filePath + "].") ;
			} else {
				throw new IOException("[" + filePath + "] already exists.") ;
			}
		} else {
			if (!orgFile.createNewFile())
				throw new IOException("Can't create file[" + filePath + "].") ;
		}
		FileOutputStream out = new FileOutputStream(orgFile) ;
		int re ;
		byte[] b = new byte[4096] ;
		long fileSize = 0L ;
		try {
			// Stops when read returns -1 at end, or 0.
			while ((re=read(b)) > 0) {
				fileSize += re ;
				out.write(b, 0, re) ;
			}
		} finally {
			out.close() ;
		}
		// The copy is stamped with the header's UTCTime; no re-parse happens because the stream is
		// open.
		orgFile.setLastModified(getOrgFileDate().getTime()) ;
		// Returns false when the copied byte count differs from the header's content length; the
		// written file is kept either way.
		if (fileSize != orgFileLen)
			return false ;
		return true ;
	}
	
	/**
	 * 서명된 파일의 서명을 제외한 각종 정보를 가져오는 메소드입니다.
	 */
	public void resetRead() throws IOException {
		// Closes the previous stream so repeated resets do not leak handles.
		if (in != null)
			in.close() ;
		try {
			in = new FileInputStream(fileName) ;
		} catch (FileNotFoundException e) {
			throw new IOException("File not found : [" + fileName + "]") ;
		}
		
		// 서명데이터 길이를 가져온다.
		getASNType(in) ;
		// The first element is the signature block: its tag is read but not checked, and its
		// length is used to skip it.
		long len = getASNValueSize(in) ;
		// A short skip means the header is truncated.
		if (in.skip(len) != len) {
			throw new IOException("Illegel File Sign Format : [" + fileName + "]") ;
		}
		
		// 서명된 원본 파일의 파일이름 tag(0x0C)
		if (getASNType(in) != 0x0C) { // VisibleString(UTF-8 화일명)
			throw new IOException("Illegel File Sign Format : [" + fileName + "]") ;
		}
		len = getASNValueSize(in) ;
		// The name length is cast to int to size the buffer.
		byte[] fileNameBytes = new byte[(int)len] ;
		// A single read returning fewer bytes is treated as a malformed header.
		if (in.read(fileNameBytes) != len)
			throw new IOException("Illegel File Sign Format : [" + fileName + "]") ;
		
		orgFileName = new String(fileNameBytes, "UTF-8") ;
		
		// 날자 tag가 일치하는지 검사한다.
		if (getASNType(in) != 0x17)
			throw new IOException("Illegel File Sign Format : [" + fileName + "]") ;
		// The date's length is only consumed; getUTCTime always takes 13 bytes.
		getASNValueSize(in) ;
		orgFileDate = getUTCTime(in) ;
		
		// 서명된 원본 파일의 파일tag(0x04) 가져오기
		if (getASNType(in) != 0x04)
			throw new IOException("Illegel File Sign Format : [" + fileName + "]") ;
		// The octet string's length is the content length; the stream is left at the start of the
		// content for read().
		orgFileLen = getASNValueSize(in) ;
	}
	
	/**
	 * Type을 ISO규격상태로 읽어들인다.
	 */
	private int getASNType(FileInputStream in) throws IOException {
		// A -1 at end of stream becomes an IOException.
		int type = in.read() ;
		if (type < 0)
			throw new IOException("Illegel File Sign Format : [" + fileName + "]") ;
		return type ;
	}
	
	/**
	 * Type Len을 ISO규격상태로 읽어들인다.
	 */
	private long getASNValueSize(FileInputStream in) throws IOException {
		long size = 0 ;
		int sizeLen, re ;
		re = in.read() ;
		if (re < 0)
			throw new IOException("Illegel File Sign Format : [" + fileName + "]") ;
		// Long form: the low seven bits give how many length bytes follow, read big-endian. For
		// example, 0x81 0xC8 gives sizeLen 1 and a length of 200. A byte below 0x80, such as 0x17,
		// is the length itself (23).
		if (re >= 0x80) {
			sizeLen = re - 0x80 ;
			// Zero (indefinite length) is rejected, and so is a count above seven, which keeps
			// every shift within a long.
			if (sizeLen > 7 || sizeLen == 0) {
				throw new IOException("Illegel File Sign Format : [" + fileName + "]") ;
			}
			while (sizeLen-- > 0) {
				re = in.read() ;
				if (re < 0)
					throw new IOException("Illegel File Sign Format : [" + fileName + "]") ;
				// sizeLen was already decremented by the loop test, so the first byte gets the
				// largest shift.
				size += (long) re << (8 * sizeLen) ;
			}
		} else {
			size = re ;
		}
		return size ;
	}
	
	/**
	 * 파일의 UTCTime정보를 가져온다.
	 */
	private Date getUTCTime(FileInputStream in) throws IOException {
		int token ;
		byte[] b = new byte[13] ;
		// The 13 bytes are six two-digit fields (year, month, day, hour, minute, second) followed
		// by one more byte that is read but not parsed.
		if (in.read(b) != 13)
			throw new IOException("Illegel File Sign Format : [" + fileName + "]") ;
		token = Integer.parseInt(new String(b, 0, 2)) ;
		// Two-digit years below 50 fall in the 2000s; all others fall in the 1900s.
		if (token < 50) token+=2000 ;
		else 			token+=1900 ;
		int nYear = token ;
		int nMonth = Integer.parseInt(new String(b, 2, 2)) ;
		int nDay = Integer.parseInt(new String(b, 4, 2)) ;
		int nHour = Integer.parseInt(new String(b, 6, 2)) ;
		int nMin = Integer.parseInt(new String(b, 8, 2)) ;
		int nSec = Integer.parseInt(new String(b, 10, 2)) ;
		// Fields are interpreted in GMT, and the month is reduced by one because Calendar months
		// are zero-based. Milliseconds are cleared so the Date is exact to the second.
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT")) ;
		date.set(nYear, nMonth-1, nDay, nHour, nMin, nSec) ;
		date.set(Calendar.MILLISECOND, 0) ;
		return date.getTime() ;
	}

}
