/*
 * Verifies a file signed by several signers and keeps per-signer results in parallel arrays.
 * Verification either reads the signed container file through ZaldenorLib or first merges detached
 * signature data with supplied signer certificates through SplitFileSign. Each constructor runs
 * verification at once, so results and errors are ready when it returns. Failures are reported
 * through getLastError and getLastErrorMsg rather than as exceptions, apart from a null split
 * buffer. A second group of methods re-opens the file, parses its header (a skipped signature
 * block, a UTF-8 file name, a UTCTime and a content length), then streams the signed content or
 * saves it to disk.
 */
package zaldenor.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class FileMultiSignVerifier {

  /**
   * Shared mutable state: the verify methods write its output arrays and errno before each native
   * call and read its result fields afterwards.
   */
  private ZaldenorLib xecurelib; // JNI call
  private ZaldenorConfig config = null;
  /**
   * Signed bytes, either extracted from the file (option 0) or produced by merging split data,
   * then passed to the native verifier.
   */
  private byte[] signed_msg = null;
  private String fileName = null;
  private Certificate signer_cert = null;
  private byte[] verified_msg;
  /**
   * Zero means success; otherwise it holds the code from the library or from the merge step.
   */
  private int errno;
  private String errMsg;

  // 회원 DN값 저장
  String[] Subject;

  // 서명인증서값 저장
  String[] CertPem;

  // 서명시간 저장
  String[] signedAttr_signTime;

  // 회원 수 저장
  int nSigner;

  //  분할 서명문
  int   verifyOption     = 0 ; // 0: 일반 쌍 1: 분할(Pem) 2: 분할(Der)
  String[] certPemIn     = null;  // Certificate Pem
  byte [][] certDerIn      = null ; // Certificate Der
  /**
   * Also the source that resetRead parses the header from in the split modes.
   */
  byte[] splitedSignData = null ; // 데이터/서명

  // 생성자
  public FileMultiSignVerifier(ZaldenorConfig config, byte[] splitedSignData, String fileName,  byte[][] certDerIn) {
	  
    this.config = config;
    this.fileName = fileName;
    this.certDerIn = certDerIn;
    this.splitedSignData = splitedSignData ;
    // Option 2 makes verifyFileMultiS pass the DER certificates to mergeSign, and makes resetRead
    // parse the header from splitedSignData and take the content length from the file itself.
    this.verifyOption = 2 ;

    xecurelib = new ZaldenorLib(config);
	// A null splitedSignData throws NullPointerException out of the constructor.
	verifyFileMultiS();
	
  }
  // 생성자
  public FileMultiSignVerifier(ZaldenorConfig config, byte[] splitedSignData , String fileName,  String[] certPemIn) {

    this.config = config;
    this.fileName = fileName;
    this.certPemIn = certPemIn;
    this.splitedSignData = splitedSignData ;
    // Option 1 selects the PEM overload of mergeSign.
    this.verifyOption = 1 ;

    xecurelib = new ZaldenorLib(config);
	verifyFileMultiS();
	
  }
  
  public FileMultiSignVerifier(ZaldenorConfig config, String fileName) {
	  
    this.config = config;
    this.fileName = fileName;

    xecurelib = new ZaldenorLib(config);
	// verifyOption stays 0, so the whole signed container is read from fileName.
	verifyFileMulti();
	
  }

  //오류 코드를 반환한다.
  public int getLastError() {
    return errno;
  }

  //오류 메시지를 반환한다.
  public String getLastErrorMsg() {
    if(errMsg == null)
      return "";
    else
      return errMsg;
  }

  // 회원의 서명 인증서를 반환한다.
  public Certificate getSignerCertificate(int n) {
    // Builds a new Certificate from the stored PEM on every call; any exception yields null. Slots
    // at or beyond the signer count hold null.
    try { signer_cert = new Certificate(config, CertPem[n]); }
    catch(Exception e) { signer_cert = null; }
    return signer_cert;
  }

  // 회원의 서명인증서의 PEM 값응 반환한다. 
  public String getSignerCertificateS(int n) {
    return CertPem[n];
  }

  // 회원의 DN을 반환한다. 
  public String getSignerSubject(int n) {
    return Subject[n];
  }

  // 서명자의 서명시간을 반환한다.
  public String getSignTimeMsg(int signerIdx) {
    // Null-safe: a missing array or a missing entry gives an empty string.
    if (signedAttr_signTime == null || signedAttr_signTime[signerIdx] == null)
      return "";
    else
      return signedAttr_signTime[signerIdx];
  }

  // 서명자의 수를 반환한다.
  public int getNumberOfSigner() {
    // Stays 0 when verification fails, because it is assigned only after a successful native call.
    return nSigner;
  }

  /** 검증된 메시지를 반환한다. */
  public byte[] getVerifiedMsg() {
    return verified_msg;
  }

  /** 검증된 메시지를 문자열로 반환한다. */
  public String getVerifiedMsg_Text() {
    if (verified_msg == null) return null;
    return new String(verified_msg);
  }

  private void verifyFileMulti() {

    // Clears the library error so a stale value from an earlier call is not read as a failure
    // here.
    xecurelib.errno = 0;

    // Ten-slot buffers; the loop below reads entries 0 to nSigner-1 back after the native call.
    xecurelib.szVerifySubject = new byte[10][];
    xecurelib.VerfiyCertPem = new byte[10][];
    xecurelib.signedAttr_signTime = new byte[10][];
       
    // Fresh arrays on each run, so results from an earlier verification never linger.
    Subject = new String[10] ;
    CertPem = new String[10] ;
    signedAttr_signTime = new String[10];

    // The first step extracts the signed data from the file; its error is checked before the
    // second call uses signed_msg.
    signed_msg = xecurelib.getSignedDataFromFile(fileName.getBytes());

    errno = xecurelib.errno;

    if(errno != 0) {
      errMsg = new String(xecurelib.errMsg);
      return;
    }

    // The file name and the extracted signed data both go to the verifier; its return value
    // becomes this object's error code.
    errno = xecurelib.verifyFileMulti(fileName.getBytes(), signed_msg);

    if(errno != 0) {
      errMsg = new String(xecurelib.errMsg);
      ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileMultiSignVerifier.verifyFileMulti: error while verifyFileMulti.");
      return;
    }

    nSigner = xecurelib.VerifynSigner;

    // [1] 서명 인증서의 PEM 값
    for (int i =0; i < nSigner; i++) {
      Subject[i] = new String(xecurelib.szVerifySubject[i]);
      CertPem[i] = new String(xecurelib.VerfiyCertPem[i]);
      // The signing time is optional per signer; a missing entry stays null, which getSignTimeMsg
      // turns into an empty string.
      if(xecurelib.signedAttr_signTime != null) {
          if(xecurelib.signedAttr_signTime[i] != null) {
              signedAttr_signTime[i] = new String(xecurelib.signedAttr_signTime[i]);
          }
      }
    }
  }

  /**
   * 분할 서명문을 병합한 뒤 검증한다.
   */
  private void verifyFileMultiS() {

    // Unlike the other failures, a null split buffer is logged and thrown rather than stored in
    // errno.
    if(splitedSignData == null) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileMultiSignVerifier.verifyFileMultiS: splitedSignData value is null.");
      throw new NullPointerException("splitedSignData value is null.");
    }

    xecurelib.errno = 0;

    xecurelib.szVerifySubject = new byte[10][];
    xecurelib.VerfiyCertPem = new byte[10][];
    xecurelib.signedAttr_signTime = new byte[10][];

    Subject = new String[10] ;
    CertPem = new String[10] ;
    signedAttr_signTime = new String[10];

    // [0] 분할서명을 완성한다.
    SplitFileSign sign = new SplitFileSign(config) ;
    // Option 1 passes PEM strings; any other value (2 from the DER constructor) passes DER bytes.
    if (verifyOption == 1) signed_msg = sign.mergeSign(splitedSignData, this.certPemIn) ;
    else                   signed_msg = sign.mergeSign(splitedSignData, this.certDerIn) ;

    errno = sign.getLastError();
    // A null merge result counts as failure even when the error code is zero; errMsg then comes
    // from the merge helper.
    if(errno != 0 || signed_msg == null) {
      errMsg = sign.getLastErrorMsg();
      ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileMultiSignVerifier.verifyFileMultiS: error while mergeSign. [" + errno + ":" + errMsg + "]");
      return;
    }

    // Merged split signatures use a separate native entry point from the whole-file path.
    errno = xecurelib.verifyFileMultiS(fileName.getBytes(), signed_msg);

    if(errno != 0) {
      errMsg = new String(xecurelib.errMsg);
      ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "FileMultiSignVerifier.verifyFileMultiS: error while verifyFileMultiS.");
      return;
    }

	// [2] 서명 회원수
    nSigner = xecurelib.VerifynSigner;
    
    // [3] 서명 회원의 인증서의 PEM 값
    for (int i =0; i < nSigner; i++) {
      Subject[i] = new String(xecurelib.szVerifySubject[i]);
      CertPem[i] = new String(xecurelib.VerfiyCertPem[i]);
      if(xecurelib.signedAttr_signTime != null) {
          if(xecurelib.signedAttr_signTime[i] != null) {
              signedAttr_signTime[i] = new String(xecurelib.signedAttr_signTime[i]);
          }
      }
    }
  }

  // *************************************************************************
  // *** 이 곳에서부터 실제 서명된 파일부분만을 읽기위한 메소드들입니다.
  // *************************************************************************

  private FileInputStream in = null;
  private String orgFileName = null;
  /**
   * Stays -1 until resetRead parses a header.
   */
  private long orgFileLen = -1L;
  private Date orgFileDate = null;

  /** 서명된 파일의 이름을 가져온다.  */
  public String getOrgFileName() throws IOException {
    // The header is parsed lazily on first access; later calls reuse the fields while the stream
    // stays open.
    if(in == null)
      resetRead();
    return orgFileName;
  }

  /** 서명된 파일의 길이를 가져온다. */
  public long getOrgFileLength() throws IOException {
    if(in == null)
      resetRead();
    return orgFileLen;
  }

  /** 서명된 파일의 시간을 가져온다. */
  public Date getOrgFileDate() throws IOException {
    if(in == null)
      resetRead();
    return orgFileDate;
  }

  /** 서명된 파일의 내용을 읽는다. */
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /** 서명된 파일의 내용을 읽는다. */
  public int read(byte[] b, int off, int len) throws IOException {
    if(in == null)
      resetRead();
    // In option 0 the stream sits just past the header, so this returns signed content. In the
    // split modes the stream was opened but not advanced, so it returns the file's bytes from the
    // start. Returns -1 at end.
    return in.read(b, off, len);
  }

  /** 서명 파일을 파일로 저장한다. */
  public boolean saveFile(boolean overWrite) throws IOException {
    if(in == null)
      resetRead();
    // Only the last path element of the recorded name is kept, so the copy is created relative to
    // the working directory.
    return saveFile(new File(orgFileName).getName(), overWrite);
  }

  /** 서명된 파일을 파일로 저장한다. */
  public boolean saveFile(String filePath, boolean overWrite) throws IOException {
    // Reset so copying starts at the beginning of the content even after earlier read calls.
    resetRead();
    File orgFile = new File(filePath);
    if(orgFile.exists()) {
      if(orgFile.isDirectory())
        throw new IOException("Can't create file. [" + filePath + "] is directory.");
      if(overWrite) {
        // The delete result is ignored; if the file cannot be recreated, createNewFile fails and
        // this throws.
        orgFile.delete();
        if(!orgFile.createNewFile())
          throw new IOException("Can't create file[" + filePath + "].");
      } else {
        throw new IOException("[" + filePath + "] already exists.");
      }
    } else {
      if(!orgFile.createNewFile())
        throw new IOException("Can't create file[" + filePath + "].");
    }
    FileOutputStream out = new FileOutputStream(orgFile);
    int re;
    byte[] b = new byte[4096];
    long fileSize = 0L;
    try {
      // Stops when read returns -1 at end, or 0.
      while((re = read(b)) > 0) {
        fileSize += re;
        out.write(b, 0, re);
      }
    } finally {
      out.close();
    }
    // The copy is stamped with the header's UTCTime; getOrgFileDate does not re-parse because the
    // stream is open.
    orgFile.setLastModified(getOrgFileDate().getTime());
    // Returns false when the byte count differs from the expected length (header value, or file
    // length in split modes); the written file is kept either way.
    if(fileSize != orgFileLen)
      return false;
    return true;
  }

  /**
   * 서명된 파일의 서명을 제외한 각종 정보를 가져오는 메소드입니다.
   */
  public void resetRead() throws IOException {
    // Closes the previous stream so repeated resets do not leak handles.
    if(in != null)
      in.close();
    try {
      in = new FileInputStream(fileName);
    } catch(FileNotFoundException e) {
      throw new IOException("File not found : [" + fileName + "]");
    }
        
    InputStream readContent = null ;
    // Option 0 parses the header from the file itself. The split modes parse from the in-memory
    // buffer, leaving in at the file start for content.
    if (verifyOption == 0) readContent = in ;
    else           readContent = new ByteArrayInputStream(splitedSignData);

    // 서명데이터 길이를 가져온다.
    getASNType(readContent);
    // The first element is the signature block: its tag is read but not checked, and its length is
    // used to skip it.
    long len = getASNValueSize(readContent);

    // A short skip means the header is truncated.
    if(readContent.skip(len) != len) {
      throw new IOException("Illegel File Sign Format : [sign data length]");
    }

    // 서명된 원본 파일의 파일이름 tag(0x0C)
    if(getASNType(readContent) != 12) { // VisibleString(UTF-8 화일명)
      throw new IOException("Illegel File Sign Format : [file name tag]");
    }
    len = getASNValueSize(readContent);
    // The name length is cast to int to size the buffer.
    byte[] fileNameBytes = new byte[(int)len];
    // A single read returning fewer bytes is treated as a malformed header.
    if(readContent.read(fileNameBytes) != len)
      throw new IOException("Illegel File Sign Format : [file name length]");
        
    orgFileName = new String(fileNameBytes, "UTF-8");

    // 날자 tag가 일치하는지 검사한다.
    if(getASNType(readContent) != 23)
      throw new IOException("Illegel File Sign Format : [UTC Time tag]");
    // The date's length is only consumed; getUTCTime always takes 13 bytes.
    getASNValueSize(readContent);
    orgFileDate = getUTCTime(readContent);

    // In option 0 an octet string follows, and its length is the content length. The content is
    // left unread for read().
    if (verifyOption == 0) {
      if(getASNType(readContent) != 4)
        throw new IOException("Illegel File Sign Format : [file tag]");
      orgFileLen = getASNValueSize(readContent);
    }
    else {
            // 분할 서명의 경우 원본 파일의 길이를 사용한다.
            orgFileLen = new File(fileName).length() ;
    }
  }

  /** Type을 ISO규격상태로 읽어들인다. */
  private int getASNType(InputStream in) throws IOException {
    // A -1 at end of stream becomes an IOException.
    int type = in.read();
    if(type < 0)
      throw new IOException("Illegel File Sign Format : [" + fileName + "]");
    return type;
  }

  /** Type Len을 ISO규격상태로 읽어들인다. */
  private long getASNValueSize(InputStream in) throws IOException {
    long size = 0;
    int sizeLen;
    int re = in.read();
    if(re < 0)
      throw new IOException("Illegel File Sign Format : [" + fileName + "]");
    // Long form: the low seven bits give how many length bytes follow, read big-endian. For
    // example, 0x82 0x01 0x2C gives sizeLen 2, so 0x01 shifted by 8 (256) plus 0x2C (44) equals
    // 300. In short form, a byte below 0x80 is the length itself, so 0x0C means 12.
    if(re >= 0x80) {
      sizeLen = re - 0x80;
      // Zero (indefinite length) is rejected, and so is a count above seven, which keeps every
      // shift within a long.
      if(sizeLen > 7 || sizeLen == 0) {
        throw new IOException("Illegel File Sign Format : [" + fileName + "]");
      }
      while(sizeLen-- > 0) {
        if((re = in.read()) < 0)
          throw new IOException("Illegel File Sign Format : [" + fileName + "]");
        // sizeLen was already decremented by the loop test, so the first byte gets the largest
        // shift.
        size += (long) re << (8 * sizeLen);
      }
    } else {
      size = re;
    }
    return size;
  }

  /** 파일의 UTCTime정보를 가져온다. */
  private Date getUTCTime(InputStream in) throws IOException {
    int token;
    byte[] b = new byte[13];
    // The 13 bytes are six two-digit fields (year, month, day, hour, minute, second) followed by
    // one more byte that is read but not parsed.
    if(in.read(b) != 13)
      throw new IOException("Illegel File Sign Format : [" + fileName + "]");
    
    token = Integer.parseInt(new String(b, 0, 2));
    // Two-digit years below 50 fall in the 2000s; all others fall in the 1900s.
    if (token < 50) token += 2000 ; // 두 자리 연도 처리
    else            token += 1900 ;

    int nYear = token;
    int nMonth = Integer.parseInt(new String(b, 2, 2));
    int nDay = Integer.parseInt(new String(b, 4, 2));
    int nHour = Integer.parseInt(new String(b, 6, 2));
    int nMin = Integer.parseInt(new String(b, 8, 2));
    int nSec = Integer.parseInt(new String(b, 10, 2));
    // Fields are interpreted in GMT, and the month is reduced by one because Calendar months are
    // zero-based. Milliseconds are cleared so the Date is exact to the second.
    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    date.set(nYear, nMonth - 1, nDay, nHour, nMin, nSec);
    date.set(Calendar.MILLISECOND, 0);
    return date.getTime();
  }

}
