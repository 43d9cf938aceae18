package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;

/**
 * OCSP 인증서 등록 및 응답 조회를 위한 클래스  
 *
 */
public class PublicOCSP {

    private ZaldenorLib xecurelib;
    private ZaldenorConfig config;
    private int errno;
    private String errMsg;
 
    /**
     * Zaldenor Servlet Configuration를 이용해 환경 설정된 값으로 PublicOCSP를 생성한다. 
     * 
     * @param conf Zaldenor Servlet Configuration
     */
    public PublicOCSP(ZaldenorConfig conf) {
        this.config = conf;
        xecurelib = new ZaldenorLib(config);
    }
    
    /**
     * 사용자 인증서(pem)를 OCSP용으로 등록함 
     * keyDB 디렉토리와 certPolicy 설정을 사용하며, profile 값으로 "internet"을 사용한다.
     * @param userId userid
     * @param pem 등록할 사용자의 pem 
     * @return 성공 시 0, 실패 시 에러코드 
    */
    public int registerCertificate(String userId, String pem) {
        int result = 0; 
        byte[] userIdBytes = null;
        // The profile is fixed here. Use the three-argument overload to send another value.
        byte[] profileBytes = "internet".getBytes();
        byte[] pemBytes = null;
        // Only null is rejected; an empty userId or pem is passed to the library. Both missing
        // cases return -1101.
        if (userId == null) {
            errno = -1101;
            errMsg = "missing userid";
            return -1101;
        }
        if (pem == null) {
            errno = -1101;
            errMsg = "missing pem";
            return -1101;
        }

        userIdBytes = userId.getBytes();
        pemBytes = pem.getBytes();

        // The keyDB directory and cert policy are read from the config on each call. This class
        // sets no socket timeout.
        result = xecurelib.registerOCSPCertificate(config.getKeydbDir().getBytes(), config.getCertPolicy().getBytes(),
        		 userIdBytes, pemBytes, profileBytes);
		
        // errno is set from the result on every call, so it is 0 after success. errMsg, however,
        // keeps the text of the last failure.
        errno = result;
        if (result != 0) {
		    errMsg = new String(xecurelib.errMsg);
            return result;
		}
		
        return 0; 
    }
    
    /**
     * 사용자 인증서(pem)를 OCSP용으로 등록함 
     * keyDB 디렉토리와 certPolicy 설정을 사용하며, 주어진 profile 값을 사용한다.
     * @param userId userid
     * @param pem 등록할 사용자의 pem 
     * @param profile 등록 시 사용할 profile 값 
     * @return 성공 시 0, 실패 시 에러코드 
    */
    public int registerCertificate(String userId, String pem, String profile) {
        int result = 0; 
        byte[] userIdBytes = null;
        byte[] profileBytes = null;       
        byte[] pemBytes = null;

        if (userId == null) {
            errno = -1101;
            errMsg = "missing userid";
            return -1101;
        }

        if (pem == null) {
            errno = -1101;
            errMsg = "missing pem";
            return -1101;
        }

        // A null profile also gives -1101, but an empty one is passed through.
        if (profile == null) {
            errno = -1101;
            errMsg = "missing profile";
            return -1101;
        }

        userIdBytes = userId.getBytes();
        pemBytes = pem.getBytes();
        profileBytes = profile.getBytes();

        result = xecurelib.registerOCSPCertificate(config.getKeydbDir().getBytes(), config.getCertPolicy().getBytes(),
       		 userIdBytes, pemBytes, profileBytes);
		
        errno = result;
        if (result != 0) {
		    errMsg = new String(xecurelib.errMsg);
            return result;
		}

        return 0;
    }
    
    /**
     * 
     * @param type 조회할 OCSP 응답 항목 이름(CODE, MESSAGE, PRODUCEAT, ISSUERDN, CERTSERIAL, CERTSTATUS, REVOKETIME, REVOKEREASON)
     * @return 해당 항목의 값, 알 수 없는 항목이면 null
     */
    public String getResponseFromOCSP(String type) {        
        // type must not be null, since equals is called on it. It must match one of the eight
        // upper-case names exactly; any other name returns null. Each value is the library's field
        // as it stands at call time.
        if (type.equals("CODE")) {
            return new String(xecurelib.ocsp_code);
        } else if (type.equals("MESSAGE")) {
            return new String(xecurelib.ocsp_message);
        } else if (type.equals("PRODUCEAT")) {
            return new String(xecurelib.ocsp_produceat);
        } else if (type.equals("ISSUERDN")) {
            return new String(xecurelib.ocsp_issuer_dn);
        } else if (type.equals("CERTSERIAL")) {
            return new String(xecurelib.ocsp_cert_serial);
        } else if (type.equals("CERTSTATUS")) {
            return new String(xecurelib.ocsp_cert_status);
        } else if (type.equals("REVOKETIME")) {
            return new String(xecurelib.ocsp_revoked_time);
        } else if (type.equals("REVOKEREASON")) {
            return new String(xecurelib.ocsp_revoked_reason);
        }
        return null;
    }

    /**
     * @return 마지막으로 발생한 에러코드
     */
    public int getLastError() {
        return errno;
    }

    /**
     * @return 마지막으로 발생한 에러메시지
     */
    public String getLastErrorMsg() {
        // Returns an empty string when no failure message has been set.
        if (errMsg == null) return "";
        return errMsg;
    }
}
