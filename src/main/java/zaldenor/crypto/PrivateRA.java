/*
 * Sends certificate issue, reissue, renewal, info update, revocation and lookup requests to a
 * private CA's registration authority through a native library handle, and records why the last
 * call failed. Each request method first validates its own arguments, then checks four connection
 * settings from ZaldenorConfig in a fixed order, then makes one library call and turns the
 * returned bytes into a Certificate or String. Failures return null and leave a code and message
 * in per-instance fields, which getLastError and getLastErrorMsg read back. Successful calls do
 * not clear those fields, so callers should test the return value before reading the error.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * private기관 CA의 인증서 비즈니스를 위한 클래스
 * <p>
 * ZaldenorConfig를 이용해 설정된 환경 설정 값으로 생성된다.<br>
 * 기관 CA가 성공 또는 실패로 응답한 결과를 수신하고 에러코드 및 메시지를 저장한다. 
 */
public class PrivateRA {
    /**
     * Library handle owned by this instance; besides making each RA call, it holds the errno and
     * errMsg of its own last call, which the methods below copy out after a failed call.
     */
    private ZaldenorLib   xecurelib;
    /**
     * Source of the RA address, port, socket timeout and the three file names passed on every
     * call; it is read again on each request, except for the timeout.
     */
    private ZaldenorConfig config;
    /**
     * Last failure code: -3000 for a missing required argument, -3010 for a missing connection
     * setting, otherwise the library's own code. Only failure paths write it, and it starts at 0.
     */
    private int         errno;
    /**
     * Last failure message; it may be null, for example when the library reported no message,
     * which getLastErrorMsg turns into an empty string.
     */
    private String      errMsg;

    /**
     * 기관 CA와 연동하기 위한 연동 라이브러리 핸들러 생성자
     * @param conf ZaldenorConfig
     */
    public PrivateRA(ZaldenorConfig conf) {
        this.config = conf;
        xecurelib = new ZaldenorLib(config);

        
        // The socket timeout is read from the config once, here, and pushed into the library,
        // rather than being set on each request.
        xecurelib.setSocketTimeOut_SFPRA(config.getPrivateRaSocketTimeOut());
    }

    /**
     * 기관 CA로 인증서 발급 요청 <br>
     * 
     * @param userId 가입자 ID
     * @param pass 가입자 비밀번호
     * @param csr 가입자 CSR
     * @param profile 인증서 프로파일
     * @param extensions 확장(Extensions)필드
     * @param subjectAlt 인증서에 포함될 가입자의 식별자 대체이름
     * @param subjectAltExtra 인증서에 포함될 가입자의 추가 식별자 대체이름
     * @param revocation 인증서의 폐지 정보
     * @return 발급된 인증서
     */
    public Certificate requestCertificate(String userId, String pass, String csr, String profile, String extensions,
            String subjectAlt, String subjectAltExtra, String revocation) {
        // cert stays null unless the returned bytes parse, so any early return yields null.
        Certificate cert = null;
        byte[] _cert;

        byte[] userID;
        byte[] password;
        byte[] csrBytes;
        byte[] extData = null;
        byte[] subjectAltData = null;
        byte[] subjectAltExtraData = null;
        byte[] profileData = null;
        byte[] revocationData = null;

        // Any of the four required arguments being null or empty stops the call before any
        // conversion, logging or network traffic; for example pass="" sets errno -3000 and returns
        // null.
        if (userId == null || pass == null || csr == null || profile == null || userId.length() == 0
                || pass.length() == 0 || csr.length() == 0|| profile.length() == 0) {
            errno = -3000; 
            // This fixed message is what getLastErrorMsg returns for the -3000 case.
            errMsg = "\u00c0\u00ce\u00c1\u00f5\u0152\u00ad \u00b9\u00df\u00b1\u00de\u00bf\u00a1 \u00c7\u00ca\u00bf\u00e4\u00c7\u00d1 \u00c1\u20ac\u00ba\u017e\u00b5\u00e9\u00c0\u00cc \u00c0\u00fc\u017d\u00de\u00b5\u00c7\u00c1\u00f6 \u0178\u00ca\u0178\u00d2\u0153\u00c0\u017d\u00cf\u017d\u00d9.";            
            return null;
        }
        
        

        // String.getBytes() with no charset uses the platform default encoding, so the bytes sent
        // to the RA depend on the JVM's default charset.
        userID = userId.getBytes();
        password = pass.getBytes();
        csrBytes = csr.getBytes();
        profileData = profile.getBytes();

        // Optional fields that are null or empty both stay as null arrays, so the library receives
        // no value rather than a zero-length one; for example subjectAlt="" leaves subjectAltData
        // null.
        if (subjectAlt != null && subjectAlt.length() > 0) {
            subjectAltData = subjectAlt.getBytes();
        }
        if (subjectAltExtra != null && subjectAltExtra.length() > 0) {
            subjectAltExtraData = subjectAltExtra.getBytes();
        }
        if (extensions != null && extensions.length() > 0) {
            extData = extensions.getBytes();
        }
        if (revocation != null && revocation.length() > 0) {
            revocationData = revocation.getBytes();
        }

        // The four connection settings are checked in the order address, server certificate file,
        // server key file, RA certificate file; the first null one is logged as fatal, sets -3010
        // and returns null, so with both the address and key missing only the address is reported.
        if (config.getPrivateRaAddr() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
            
            errno = -3010;
            errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
            return null;
        }
        if (config.getPrivateSrvCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");

            
            errno = -3010;
            errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        
        if (config.getPrivateSrvKeyFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");

            
            errno = -3010;
            errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        if (config.getPrivateRaCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
            
            
            errno = -3010;
            errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        

        // Arguments are positional and must keep the order the library method expects: host, port,
        // server cert file, server key file, RA cert file, then the user fields. Only null checks
        // were made on the settings, so an empty address or file name is still sent.
        _cert = xecurelib.requestCertificate_SFPRA(config.getPrivateRaAddr().getBytes(),
                config.getPrivateRaPort(), config.getPrivateSrvCertFN().getBytes(), 
                config.getPrivateSrvKeyFN().getBytes(),
                config.getPrivateRaCertFN().getBytes(), 
                userID, password, csrBytes,
                profileData, extData, subjectAltData, subjectAltExtraData, revocationData);
       

       
        // The returned bytes are not checked directly; parsing them into a Certificate is how
        // success is judged, and a parse failure means the library's own errno and errMsg describe
        // the failure.
        try {           
            cert = new Certificate(config, _cert);
            // The trace log runs only after parsing succeeded, so it records only certificates
            // that were actually returned.
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PrivateRA : '" + cert.getSubject() + "' certificate is issued. serial[" + cert.getSerial() + "]");
        } catch (InvalidCertificateFormatException e) {
            // The library's message bytes are decoded with the default charset; a null library
            // message sets errMsg to null instead of keeping an older message.
            errno = xecurelib.errno;
            if (null != xecurelib.errMsg) errMsg = new String(xecurelib.errMsg);
            else errMsg = null;
            return null;
        }catch (NullPointerException e) {
            errno = xecurelib.errno;
            if (null != xecurelib.errMsg) errMsg = new String(xecurelib.errMsg);
            else errMsg = null;
            return null;
        }

        return cert;
    }

    /**
     * 인증서 재발급 요청 <br>
     * 
     * @param userId 가입자 ID
     * @param pass 가입자 비밀번호
     * @param csr 가입자 CSR
     * @param profile 인증서 프로파일
     * @param extensions 확장(Extensions)필드
     * @param subjectAlt 인증서에 포함될 가입자의 식별자 대체이름
     * @param subjectAltExtra 인증서에 포함될 가입자의 추가 식별자 대체이름
     * @param revocation 인증서의 폐지 정보
     * @return 발급된 인증서
     */
    public Certificate replaceCertificate(String userId, String pass, String csr, String profile, String extensions,
            String subjectAlt, String subjectAltExtra, String revocation) {
        // Same flow as requestCertificate, but the library is asked to reissue; the required
        // arguments, -3000 and -3010 codes and null-on-failure contract are identical.
        Certificate cert = null;
        byte[] _cert;

        byte[] userID;
        byte[] password;
        byte[] csrBytes;
        byte[] profileBytes;
        byte[] extData = null;
        byte[] subjectAltData = null;
        byte[] subjectAltExtraData = null;
        byte[] revocationData = null;
  
        
        // The same four arguments are required, profile included; a null or empty one gives -3000
        // before anything is sent.
        if (userId == null || pass == null || csr == null || profile == null || userId.length() == 0
                || pass.length() == 0 || csr.length() == 0 || profile.length() == 0) {
            errno = -3000; 
            errMsg = "\u00c0\u00ce\u00c1\u00f5\u0152\u00ad \u00b9\u00df\u00b1\u00de\u00bf\u00a1 \u00c7\u00ca\u00bf\u00e4\u00c7\u00d1 \u00c1\u20ac\u00ba\u017e\u00b5\u00e9\u00c0\u00cc \u00c0\u00fc\u017d\u00de\u00b5\u00c7\u00c1\u00f6 \u0178\u00ca\u0178\u00d2\u0153\u00c0\u017d\u00cf\u017d\u00d9.";            
            return null;
        }
        
        

        userID = userId.getBytes();
        password = pass.getBytes();
        csrBytes = csr.getBytes();
        profileBytes = profile.getBytes();
        
        // As in requestCertificate, null and empty optional fields both become null arrays.
        if (subjectAlt != null && subjectAlt.length() > 0) {
            subjectAltData = subjectAlt.getBytes();
        }
        if (subjectAltExtra != null && subjectAltExtra.length() > 0) {
            subjectAltExtraData = subjectAltExtra.getBytes();
        }

        if (extensions != null && extensions.length() > 0) {
            extData = extensions.getBytes();
        }

        if (revocation != null && revocation.length() > 0) {
            revocationData = revocation.getBytes();
        }

        // The same ordered -3010 checks; the log text names requestCertificate, so the log line
        // alone does not tell which operation failed.
        if (config.getPrivateRaAddr() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
            
            errno = -3010;
            errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
            return null;
        }
        if (config.getPrivateSrvCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");

            
            errno = -3010;
            errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        
        if (config.getPrivateSrvKeyFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
            
            
            errno = -3010;
            errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
            return null;
        }

        if (config.getPrivateRaCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
            
            
            errno = -3010;
            errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        

        // The argument layout matches requestCertificate_SFPRA, with profileBytes in the profile
        // position.
        _cert = xecurelib.replaceCertificate_SFPRA(config.getPrivateRaAddr().getBytes(), config
                .getPrivateRaPort(), config.getPrivateSrvCertFN().getBytes(), config.getPrivateSrvKeyFN().getBytes(), config
                .getPrivateRaCertFN().getBytes(), userID, password, csrBytes, profileBytes, extData, subjectAltData,
                subjectAltExtraData, revocationData);
        // Parse success is the success test here too; on failure the code and message come from
        // the library.
        try {           
            cert = new Certificate(config, _cert);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PrivateRA : '" + cert.getSubject() + "' certificate is issued. serial[" + cert.getSerial() + "]");
        } catch (InvalidCertificateFormatException e) {
            errno = xecurelib.errno;
            if (null != xecurelib.errMsg) errMsg = new String(xecurelib.errMsg);
            else errMsg = null;
            return null;
        }catch (NullPointerException e) {
            errno = xecurelib.errno;
            if (null != xecurelib.errMsg) errMsg = new String(xecurelib.errMsg);
            else errMsg = null;
            return null;
        }
        return cert;
    }

    /**
     * 인증서 갱신 요청 <br>
     * 
     * @param userId 가입자 ID
     * @param pass 가입자 비밀번호
     * @param csr 가입자 CSR
     * @param profile 인증서 프로파일
     * @param extensions 확장(Extensions)필드
     * @param subjectAlt 인증서에 포함될 가입자의 식별자 대체이름
     * @param subjectAltExtra 인증서에 포함될 가입자의 추가 식별자 대체이름
     * @param revocation 인증서의 폐지 정보
     * @return 발급된 인증서
     */
    public Certificate renewCertificate(String userId, String pass, String csr, String profile, String extensions,
            String subjectAlt, String subjectAltExtra, String revocation) {
        // Renewal follows the same sequence: validate four required arguments, convert, check
        // config, call the library, parse the reply.
        Certificate cert = null;
        byte[] _cert;

        byte[] userID;
        byte[] password;
        byte[] csrBytes;
        byte[] profileBytes;
        byte[] extData = null;
        byte[] subjectAltData = null;
        byte[] subjectAltExtraData = null;
        byte[] revocationData = null;
  
        
        // A null or empty userId, pass, csr or profile returns null with -3000 and sends nothing.
        if (userId == null || pass == null || csr == null || profile == null || userId.length() == 0
                || pass.length() == 0 || csr.length() == 0 || profile.length() == 0) {
            errno = -3000; 
            errMsg = "\u00c0\u00ce\u00c1\u00f5\u0152\u00ad \u00b9\u00df\u00b1\u00de\u00bf\u00a1 \u00c7\u00ca\u00bf\u00e4\u00c7\u00d1 \u00c1\u20ac\u00ba\u017e\u00b5\u00e9\u00c0\u00cc \u00c0\u00fc\u017d\u00de\u00b5\u00c7\u00c1\u00f6 \u0178\u00ca\u0178\u00d2\u0153\u00c0\u017d\u00cf\u017d\u00d9.";            
            return null;
        }
        
        

        userID = userId.getBytes();
        password = pass.getBytes();
        csrBytes = csr.getBytes();
        profileBytes = profile.getBytes();
        
        // Empty and null optional values are not told apart; both reach the library as null.
        if (subjectAlt != null && subjectAlt.length() > 0) {
            subjectAltData = subjectAlt.getBytes();
        }
        if (subjectAltExtra != null && subjectAltExtra.length() > 0) {
            subjectAltExtraData = subjectAltExtra.getBytes();
        }

        if (extensions != null && extensions.length() > 0) {
            extData = extensions.getBytes();
        }

        if (revocation != null && revocation.length() > 0) {
            revocationData = revocation.getBytes();
        }

        // The first missing connection setting, in the fixed order, decides which -3010 message is
        // stored.
        if (config.getPrivateRaAddr() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
            
            errno = -3010;
            errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
            return null;
        }
        if (config.getPrivateSrvCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");
            
            
            errno = -3010;
            errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        
        if (config.getPrivateSrvKeyFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");
            
            
            errno = -3010;
            errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
            return null;
        }

        if (config.getPrivateRaCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
            
            
            errno = -3010;
            errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        

        // The reply bytes from the renewal call go straight to parsing without a separate null
        // check.
        _cert = xecurelib.renewCertificate_SFPRA(config.getPrivateRaAddr().getBytes(), config
                .getPrivateRaPort(), config.getPrivateSrvCertFN().getBytes(), config.getPrivateSrvKeyFN().getBytes(), config
                .getPrivateRaCertFN().getBytes(), userID, password, csrBytes, profileBytes, extData, subjectAltData,
                subjectAltExtraData, revocationData);
        // A reply that does not parse as a certificate makes the method return null with the
        // library's errno and message.
        try {           
            cert = new Certificate(config, _cert);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PrivateRA : '" + cert.getSubject() + "' certificate is issued. serial[" + cert.getSerial() + "]");
        } catch (InvalidCertificateFormatException e) {
            errno = xecurelib.errno;
            if (null != xecurelib.errMsg) errMsg = new String(xecurelib.errMsg);
            else errMsg = null;
            return null;
        }catch (NullPointerException e) {
            errno = xecurelib.errno;
            if (null != xecurelib.errMsg) errMsg = new String(xecurelib.errMsg);
            else errMsg = null;
            return null;
        }
        return cert;
    }
    /**
     * 인증서 정보갱신 요청 <br>
     * @param userId 가입자 ID
     * @param pass 가입자 비밀번호
     * @param   csr 가입자 CSR
     * @param extensions 확장(Extensions)필드
     * @param subjectAlt 인증서에 포함될 가입자의 식별자 대체이름
     * @param subjectAltExtra 인증서에 포함될 가입자의 추가 식별자 대체이름
     * @param revocation 인증서의 폐지 정보
     * @return 발급된 인증서
     */
    public Certificate updateCertificate(String userId, String pass, String csr, String extensions, String subjectAlt,
            String subjectAltExtra, String revocation) {
        // Unlike the three methods above, the info update takes no profile, and none is sent to
        // the library.
        Certificate cert = null;
        byte[] _cert;

        byte[] userID;
        byte[] password;
        byte[] csrBytes;
        byte[] extData = null;
        byte[] subjectAltData = null;
        byte[] subjectAltExtraData = null;
        byte[] revocationData = null;

        // Only userId, pass and csr are required; for example, a null extensions value is accepted
        // and simply sent as null.
        if (userId == null || pass == null || csr == null || userId.length() == 0 || pass.length() == 0 || csr.length() == 0) {
            errno = -3000; 
            errMsg = "\u00c0\u00ce\u00c1\u00f5\u0152\u00ad \u00b9\u00df\u00b1\u00de\u00bf\u00a1 \u00c7\u00ca\u00bf\u00e4\u00c7\u00d1 \u00c1\u20ac\u00ba\u017e\u00b5\u00e9\u00c0\u00cc \u00c0\u00fc\u017d\u00de\u00b5\u00c7\u00c1\u00f6 \u0178\u00ca\u0178\u00d2\u0153\u00c0\u017d\u00cf\u017d\u00d9.";            
            return null;
        }
        
        

        userID = userId.getBytes();
        password = pass.getBytes();
        csrBytes = csr.getBytes();

        // Optional fields that are null or empty are passed as null arrays.
        if (subjectAlt != null && subjectAlt.length() > 0) {
            subjectAltData = subjectAlt.getBytes();
        }
        if (subjectAltExtra != null && subjectAltExtra.length() > 0) {
            subjectAltExtraData = subjectAltExtra.getBytes();
        }

        if (extensions != null && extensions.length() > 0) {
            extData = extensions.getBytes();
        }

        if (revocation != null && revocation.length() > 0) {
            revocationData = revocation.getBytes();
        }

        // These checks run after the argument conversion, so a -3010 failure still happens only
        // once the required arguments have passed.
        if (config.getPrivateRaAddr() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
            
            errno = -3010;
            errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
            return null;
        }
        
        if (config.getPrivateSrvCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");
            
            errno = -3010;
            errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        
        if (config.getPrivateSrvKeyFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");

            
            errno = -3010;
            errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        
        if (config.getPrivateRaCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
            
            errno = -3010;
            errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }


        // There is no profile argument, so extData directly follows csrBytes in this call.
        _cert = xecurelib.updateCertificate_SFPRA(config.getPrivateRaAddr().getBytes(), config
                .getPrivateRaPort(), config.getPrivateSrvCertFN().getBytes(), config.getPrivateSrvKeyFN().getBytes(), 
                config.getPrivateRaCertFN().getBytes(), userID, password, csrBytes, extData, subjectAltData,
                subjectAltExtraData, revocationData);

      

        // As elsewhere, parsing decides success and the trace log follows only a parsed
        // certificate.
        try {
            cert = new Certificate(config, _cert);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PrivateRA : '" + cert.getSubject() + "' certificate is issued. serial[" + cert.getSerial() + "]");
        } catch (InvalidCertificateFormatException e) {
            errno = xecurelib.errno;
            if (null != xecurelib.errMsg) errMsg = new String(xecurelib.errMsg);
            else errMsg = null;
            return null;
        }catch (NullPointerException e) {
            errno = xecurelib.errno;
            if (null != xecurelib.errMsg) errMsg = new String(xecurelib.errMsg);
            else errMsg = null;
            return null;
        }
        return cert;
    }
    /**
     * 인증서 폐지 요청 <br>
     * 
     * @param certificateId 폐지할 인증서 식별자
     * @return 폐지 요청 결과
     */
    public String revokeCertificate(String certificateId) { 
        // certificateId is converted before any check, so it must not be null; an empty string is
        // not rejected and is sent as a zero-length array.
        byte[] _certId = certificateId.getBytes();
        byte[] result = null;
       
        // The same ordered connection-setting checks as the other requests, each giving -3010 and
        // null.
        if (config.getPrivateRaAddr() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
            
            errno = -3010;
            errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
            return null;
        }      
        
        if (config.getPrivateSrvCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");

            
            errno = -3010;
            errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        
        if (config.getPrivateSrvKeyFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");

            
            errno = -3010;
            errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
            return null;
        }

        if (config.getPrivateRaCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
            
            errno = -3010;
            errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        
        // Only the identifier is sent besides the connection settings; no user credentials are
        // part of a revocation.
        result = xecurelib.revokeCertificate_SFPRA(config.getPrivateRaAddr().getBytes(), config.getPrivateRaPort(), 
                config.getPrivateSrvCertFN().getBytes(), config.getPrivateSrvKeyFN().getBytes(), 
                config.getPrivateRaCertFN().getBytes(), _certId);
        
        // Unlike the certificate-returning methods, success here is judged by a non-null reply,
        // not by parsing.
        if (result == null) {
            errno = xecurelib.errno;
            
            if (null != xecurelib.errMsg) errMsg = new String(xecurelib.errMsg);
            else errMsg = null;
            return null;
        }
        else
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PrivateRA : '" + certificateId + "' certificate is revoked.");
        
        // The RA's reply is decoded with the platform default charset and returned unchanged.
        return new String(result);
    }
    /** 
     * 가입자의 인증서 정보를 얻기위한 API<br>
     * @param userId 가입자 ID
     * @return 조회된 인증서
     */
    public Certificate getCertificate(String userId) {
        // cert stays null unless the lookup reply parses.
        Certificate cert = null;
        byte[] _cert;
        // userId is converted before the settings are checked, so it must not be null; an empty id
        // is passed through.
        byte[] userIdBytes = userId.getBytes();
     
        // The first null connection setting, in the order address, server certificate, server key,
        // RA certificate, ends the call with -3010.
        if (config.getPrivateRaAddr() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaHost value is null. Check zaldenor_servlet.conf");
            
            errno = -3010;
            errMsg = "privateRaHost value is null. Check zaldenor_servlet.conf";
            return null;
        }

        if (config.getPrivateSrvCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvCertFN value is null. Check zaldenor_servlet.conf");
            
            errno = -3010;
            errMsg = "privateSrvCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        
        if (config.getPrivateSrvKeyFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateSrvKeyFN value is null. Check zaldenor_servlet.conf");

            
            errno = -3010;
            errMsg = "privateSrvKeyFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
        
        if (config.getPrivateRaCertFN() == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PrivateRA.requestCertificate : privateRaCertFN value is null. Check zaldenor_servlet.conf");
            
            errno = -3010;
            errMsg = "privateRaCertFN value is null. Check zaldenor_servlet.conf";
            return null;
        }
       // The lookup sends only the connection settings and the user id bytes.
       _cert = xecurelib.getCertificate_SFPRA(config.getPrivateRaAddr().getBytes(), config
                .getPrivateRaPort(), config.getPrivateSrvCertFN().getBytes(), config.getPrivateSrvKeyFN().getBytes(), 
                config.getPrivateRaCertFN().getBytes(), userIdBytes);
        // A reply that cannot be parsed, or that raises a NullPointerException, returns null with
        // the library's error state copied in.
        try {
            cert = new Certificate(config, _cert);
            
            // The trace text says retrieved, not issued, so lookups and issuances can be told
            // apart in the log.
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PrivateRA : '" + cert.getSubject() + "' certificate is retrieved. serial[" + cert.getSerial() + "]");
        } catch (InvalidCertificateFormatException e) {
            errno = xecurelib.errno;
            if (null != xecurelib.errMsg) errMsg = new String(xecurelib.errMsg);
            else errMsg = null;
            return null;
        }catch (NullPointerException e) {
            errno = xecurelib.errno;
            if (null != xecurelib.errMsg) errMsg = new String(xecurelib.errMsg);
            else errMsg = null;
            return null;
        }
        return cert;
    }
 
    /**
     * @return 마지막으로 오류가 발생했을때 그 번호를 리턴
     */
    public int getLastError() {
        // The value stays at 0 only until the first failure; a later success does not reset it.
        return errno;
    }

    /**
     * @return 마지막으로 오류 발생했을때 원인 메세지를 리턴(없으면 빈 문자열)
     */
    public String getLastErrorMsg() {
        // A null message, such as after a library failure with no message, is returned as an empty
        // string, so callers never get null here.
        if (errMsg == null) return "";
        return errMsg;
    }
}
