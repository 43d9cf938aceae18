package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/** Public Corporate 서비스를 지원하는 클래스
 */
public class PublicRA
{
    /**
     * Each call overwrites fields on this instance and on xecurelib, so one instance should serve
     * one sequence of calls. Results read back through the getResponseFrom* methods belong to the
     * last call that wrote them.
     */
    private ZaldenorLib xecurelib;
    private ZaldenorConfig config;

    /**
     * errno is set by every operation that gets past its first checks, and is 0 or the
     * non-negative library result on success. errMsg is written only on failure, so after a later
     * success it can still hold an older message.
     */
    private int errno;
    private String errMsg;

    /**
     * The reguser_* values are replaced only when a register call succeeds. A failed call leaves
     * the previous values readable through getResponseFromRegUser.
     */
    private String reguser_Message;
    private String reguser_Code;

    private String reguser_RegDate;
    private String reguser_RegSerial;
    private String reguser_Company;
    private String reguser_UserName;
    private String reguser_UserId;
    private String reguser_Ssn;

    private String reguser_RefCode;
    private String reguser_AuthCode;

    private String reguser_PolicyType;
    private String reguser_RootHash;

    private String change_uid_Code;
    private String change_uid_Message;

    /**
     * This is the row count asked for in the last viewCertificate call. getResponseFromCertView
     * uses it as the upper bound for rec_num.
     */
    private int viewcert_rec_req_num;


    /** PublicRA 객체 초기화 */
    public PublicRA(ZaldenorConfig config)
    {
        this.config = config;
        // The library is built from the same config whose RA host, port and protocol are passed on
        // every request.
        xecurelib = new ZaldenorLib(config);
    }

    /**
     * Only "1", "2" and "3" are accepted. The argument must be non-null; the register methods
     * check that before calling here.
     */
    private boolean checkUserType(String user_type)
    {
        if (user_type.equals("1") ||
                user_type.equals("2") ||
                user_type.equals("3"))
        {
        }
        else
        {
            errno = -1104;
            errMsg = "Invalid user type";
            return false;
        }

        return true;
    }

    /**
     * These are the only accepted policy codes, matched as exact strings. For example, "1" is
     * rejected where "01" is accepted.
     */
    private boolean checkPolicyType(String policy_type)
    {
        if (policy_type.equals("01") ||
                policy_type.equals("02") ||
                policy_type.equals("03") ||
                policy_type.equals("04") ||
                policy_type.equals("05") ||
                policy_type.equals("61") ||
                policy_type.equals("62") ||
                policy_type.equals("68") ||
                policy_type.equals("69"))
        {
        }
        else
        {
            errno = -1105;
            errMsg = "Invalid policy type";
            return false;
        }
        return true;
    }

    /**
     * Type "1" and type "2" each allow a subset of the codes in checkPolicyType, and "69" is in
     * both subsets. Type "3" is not constrained here, so any code that passed checkPolicyType is
     * allowed.
     */
    private boolean checkUserAndPolicyType(String user_type, String policy_type)
    {
        if (user_type.equals("1"))
        {
            if (!(policy_type.equals("01") ||
                    policy_type.equals("04") ||
                    policy_type.equals("62") ||
                    policy_type.equals("69")))
            {
                errno = -1106;
                errMsg = "People Cert requires policy type '01, 04, 62, 69'";
                return false;
            }
        }
        else if (user_type.equals("2"))
        {
            if (!(policy_type.equals("02") ||
                    policy_type.equals("05") ||
                    policy_type.equals("61") ||
                    policy_type.equals("68") ||
                    policy_type.equals("69")))
            {
                errno = -1107;
                errMsg = "Company Cert requires policy type '02, 05, 61, 68, 69'";
                return false;
            }
        }

        return true;
    }

    /** 인증서 신규발급 요청
     * @param user_name      : 사용자명
     * @param user_type      : 사용자 구분
     * 지원되는 user_type은 아래와 같다.
     * <UL>
     * 	<LI> "1" : 개인인증서.
     *  <LI> "2" : 기업인증서.
     *  <LI> "3" : 은행인증서(은행에서 고객을 식별하기 위해 Identify용 인증서)
     * </UL>
     * @param company_name : 소속 상호명
     * @param user_id      : 신청자 아이디
     * @param userdn       : 인증서 차별화목적으로 사용하는 사용자 고유 식별값
     * @param ssn          : 신청자 주민등록번호
     * @param usercode     : 신청자 식별정보
     * @param policy_type  : 인증서정책 코드정보
     * @param email        : 신청자의 email 주소
     * @param mobile_tel   : 신청자의 휴대폰 번호
     * @param fax_tel      : 신청자의 팩스 번호
     * @param zipcode      : 신청자의 우편번호
     * @param address      : 신청자의 주소
     * @param phone        : 신청자의 전화번호
     * @param company_zipcode      : 법인신청자의 우편번호 (법인인증서일 경우에만 필수)
     * @param company_address      : 법인신청자의 주소 (법인인증서일 경우에만 필수)
     * @param company_phone        : 법인신청자의 전화번호 (법인인증서일 경우에만 필수)
     * @return errno                  : 오류번호
     */
    public int registerNewUser(
            String user_name, String user_type, String company_name, String user_id,
            String userdn, String ssn, String usercode, String policy_type,
            String email, String mobile_tel, String fax_tel,
            String zipcode, String address, String phone,
            String company_zipcode, String company_address, String company_phone
    )
    {
        byte[] company_name_bytes = null;
        byte[] userdn_bytes = null;
        byte[] email_bytes = null;
        byte[] mobile_tel_bytes = null;
        byte[] fax_tel_bytes = null;
        byte[] zipcode_bytes = null;
        byte[] address_bytes = null;
        byte[] phone_bytes = null;
        byte[] company_zipcode_bytes = null;
        byte[] company_address_bytes = null;
        byte[] company_phone_bytes = null;

        int ret;

        // These six fields must be non-null and non-empty. usercode is checked as well, although
        // the message does not name it.
        if (user_name == null || user_name.length() < 1 ||
                user_type == null || user_type.length() < 1 ||
                user_id == null || user_id.length() < 1 ||
                ssn == null || ssn.length() < 1 ||
                usercode == null || usercode.length() < 1 ||
                policy_type == null || policy_type.length() < 1
        )
        {
            errno = -1101; // missing essential parameter
            errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
            return errno;
        }

        // The address or company fields are required only for type "1" or "2". Type "3", and any
        // invalid type, skip this block, and an invalid type is rejected later with -1104.
        if (user_type.equals("1"))
        {
            if (zipcode == null || zipcode.length() < 1 ||
                    address == null || address.length() < 1 ||
                    phone == null || phone.length() < 1)
            {
                errno = -1102; // people cert requires zipcode, address, phone field
                errMsg = "People Cert requires zipcode, address, phone field.";
                return errno;
            }
        }
        else if (user_type.equals("2"))
        {
            if (company_name == null || company_name.length() < 1 ||
                    company_zipcode == null || company_zipcode.length() < 1 ||
                    company_address == null || company_address.length() < 1 ||
                    company_phone == null || company_phone.length() < 1)
            {
                errno = -1103; // company cert requires company_name, company zipcode, company address, company phone field
                errMsg = "Company Cert requires company_name, company zipcode, company address, company phone field.";
                return errno;
            }
        }

        // Type and policy are validated only after the presence checks. Input with both a missing
        // field and a bad type therefore reports -1101, -1102 or -1103, not -1104.
        if (false == checkUserType(user_type)) return errno;
        if (false == checkPolicyType(policy_type)) return errno;
        if (false == checkUserAndPolicyType(user_type, policy_type)) return errno;

        // byte array formatting
        if (company_name != null) company_name_bytes = company_name.getBytes();
        // A null optional field reaches the library as a null array, while an empty string becomes
        // a zero-length array. getBytes() uses the platform default charset, so non-ASCII names
        // and addresses are encoded with it.
        if (userdn != null) userdn_bytes = userdn.getBytes();
        if (email != null) email_bytes = email.getBytes();
        if (mobile_tel != null) mobile_tel_bytes = mobile_tel.getBytes();
        if (fax_tel != null) fax_tel_bytes = fax_tel.getBytes();
        if (zipcode != null) zipcode_bytes = zipcode.getBytes();
        if (address != null) address_bytes = address.getBytes();
        if (phone != null) phone_bytes = phone.getBytes();
        if (company_zipcode != null) company_zipcode_bytes = company_zipcode.getBytes();
        if (company_address != null) company_address_bytes = company_address.getBytes();
        if (company_phone != null) company_phone_bytes = company_phone.getBytes();

        // This check must come before the call, because getRaHost().getBytes() would throw
        // NullPointerException on a null host.
        if (config.getRaHost() == null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicRA.registerNewUser : raHost value is null. Check zaldenor_servlet.conf");
            errno = -3010; // invalid RA configuration
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";
            return errno;
        }

        ret = xecurelib.registerNewUser(
                config.getRaHost().getBytes(), config.getRaPort(), config.getRaProtocol(),
                user_name.getBytes(), user_type.getBytes(), company_name_bytes,
                user_id.getBytes(), userdn_bytes, ssn.getBytes(),
                usercode.getBytes(), policy_type.getBytes(),
                email_bytes, mobile_tel_bytes, fax_tel_bytes,
                zipcode_bytes, address_bytes, phone_bytes,
                company_zipcode_bytes, company_address_bytes, company_phone_bytes
        );
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerNewUser : registerNewUser ret " + ret);

        // errno is set before the branch, so a successful call leaves getLastError() at 0.
        errno = ret;
        if (ret != 0)
        {
            errMsg = new String(xecurelib.errMsg);
            return ret;
        }

        // Results are copied into this instance, so they survive until the next successful
        // register call. Each field is built with new String(byte[]), which throws if the library
        // left that field null.
        reguser_Message = new String(xecurelib.reguser_Message);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerNewUser : reguser_Message " + reguser_Message);
        reguser_RegDate = new String(xecurelib.reguser_RegDate);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerNewUser : reguser_RegDate " + reguser_RegDate);
        reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerNewUser : reguser_RegSerial 1" + reguser_RegSerial);

        // When the library returns no company, the earlier reguser_Company value is kept, not
        // cleared.
        if (xecurelib.reguser_Company != null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerNewUser : reguser_RegSerial ");
            reguser_Company = new String(xecurelib.reguser_Company);
        }

        reguser_UserName = new String(xecurelib.reguser_UserName);
        reguser_UserId = new String(xecurelib.reguser_UserId);
        reguser_Ssn = new String(xecurelib.reguser_Ssn);

        reguser_RefCode = new String(xecurelib.reguser_RefCode);
        reguser_AuthCode = new String(xecurelib.reguser_AuthCode);
        reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
        reguser_RootHash = new String(xecurelib.reguser_RootHash);

        return 0;
    }

    /** 인증서 재발급 요청
     * 관련한 내용은 {@link PublicRA#registerNewUser(String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String)}의 내용과 동일
     * registerNewUser 의 내용과 parameter내용 동일
     */
    public int registerRenewUser(
            String user_name, String user_type, String company_name, String user_id,
            String userdn, String ssn, String usercode, String policy_type,
            String email, String mobile_tel, String fax_tel,
            String zipcode, String address, String phone,
            String company_zipcode, String company_address, String company_phone
    )
    {
        byte[] company_name_bytes = null;
        byte[] userdn_bytes = null;
        byte[] email_bytes = null;
        byte[] mobile_tel_bytes = null;
        byte[] fax_tel_bytes = null;
        byte[] zipcode_bytes = null;
        byte[] address_bytes = null;
        byte[] phone_bytes = null;
        byte[] company_zipcode_bytes = null;
        byte[] company_address_bytes = null;
        byte[] company_phone_bytes = null;

        int ret;

        // The validation order and error codes are the same as in registerNewUser.
        if (user_name == null || user_name.length() < 1 ||
                user_type == null || user_type.length() < 1 ||
                user_id == null || user_id.length() < 1 ||
                ssn == null || ssn.length() < 1 ||
                usercode == null || usercode.length() < 1 ||
                policy_type == null || policy_type.length() < 1
        )
        {
            errno = -1101; // missing essential parameter
            errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
            return errno;
        }

        if (user_type.equals("1"))
        {
            if (zipcode == null || zipcode.length() < 1 ||
                    address == null || address.length() < 1 ||
                    phone == null || phone.length() < 1)
            {
                errno = -1102; // people cert requires zipcode, address, phone field
                errMsg = "People Cert requires zipcode, address, phone field.";
                return errno;
            }
        }
        else if (user_type.equals("2"))
        {
            if (company_name == null || company_name.length() < 1 ||
                    company_zipcode == null || company_zipcode.length() < 1 ||
                    company_address == null || company_address.length() < 1 ||
                    company_phone == null || company_phone.length() < 1)
            {
                errno = -1103; // company cert requires company_name, company zipcode, company address, company phone field
                errMsg = "Company Cert requires company_name, company zipcode, company address, company phone field.";
                return errno;
            }
        }

        if (false == this.checkUserType(user_type)) return errno;
        if (false == this.checkPolicyType(policy_type)) return errno;
        if (false == this.checkUserAndPolicyType(user_type, policy_type)) return errno;

        // byte array formatting
        if (company_name != null) company_name_bytes = company_name.getBytes();
        if (userdn != null) userdn_bytes = userdn.getBytes();
        if (email != null) email_bytes = email.getBytes();
        if (mobile_tel != null) mobile_tel_bytes = mobile_tel.getBytes();
        if (fax_tel != null) fax_tel_bytes = fax_tel.getBytes();
        if (zipcode != null) zipcode_bytes = zipcode.getBytes();
        if (address != null) address_bytes = address.getBytes();
        if (phone != null) phone_bytes = phone.getBytes();
        if (company_zipcode != null) company_zipcode_bytes = company_zipcode.getBytes();
        if (company_address != null) company_address_bytes = company_address.getBytes();
        if (company_phone != null) company_phone_bytes = company_phone.getBytes();

        if (config.getRaHost() == null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicRA.registerRenewUser : raHost value is null. Check zaldenor_servlet.conf");
            errno = -3010; // invalid RA configuration
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";
            return errno;
        }

        // This takes the same argument list as registerNewUser but calls the renewal entry point.
        ret = xecurelib.registerRenewUser(
                config.getRaHost().getBytes(), config.getRaPort(), config.getRaProtocol(),
                user_name.getBytes(), user_type.getBytes(), company_name_bytes,
                user_id.getBytes(), userdn_bytes, ssn.getBytes(),
                usercode.getBytes(), policy_type.getBytes(),
                email_bytes, mobile_tel_bytes, fax_tel_bytes,
                zipcode_bytes, address_bytes, phone_bytes,
                company_zipcode_bytes, company_address_bytes, company_phone_bytes
        );
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerRenewUser : registerNewUser ret " + ret);

        errno = ret;
        if (ret != 0)
        {
            errMsg = new String(xecurelib.errMsg);
            return ret;
        }

        // The same fields as in registerNewUser are copied, including RefCode and AuthCode.
        reguser_Message = new String(xecurelib.reguser_Message);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerRenewUser : reguser_Message " + reguser_Message);
        reguser_RegDate = new String(xecurelib.reguser_RegDate);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerRenewUser : reguser_RegDate " + reguser_RegDate);
        reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerRenewUser : reguser_RegSerial " + reguser_RegSerial);

        if (xecurelib.reguser_Company != null)
            reguser_Company = new String(xecurelib.reguser_Company);

        reguser_UserName = new String(xecurelib.reguser_UserName);
        reguser_UserId = new String(xecurelib.reguser_UserId);
        reguser_Ssn = new String(xecurelib.reguser_Ssn);

        reguser_RefCode = new String(xecurelib.reguser_RefCode);
        reguser_AuthCode = new String(xecurelib.reguser_AuthCode);
        reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
        reguser_RootHash = new String(xecurelib.reguser_RootHash);

        return 0;
    }

    /** 인증서 수정 요청
     * 관련한 내용은 {@link PublicRA#registerNewUser(String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String)}의 내용과 동일
     * registerNewUser 의 내용과 parameter내용 동일
     */
    public int registerUpdateUser(
            String user_name, String user_type, String company_name, String user_id,
            String userdn, String ssn, String usercode, String policy_type,
            String email, String mobile_tel, String fax_tel,
            String zipcode, String address, String phone,
            String company_zipcode, String company_address, String company_phone
    )
    {
        byte[] company_name_bytes = null;
        byte[] userdn_bytes = null;
        byte[] email_bytes = null;
        byte[] mobile_tel_bytes = null;
        byte[] fax_tel_bytes = null;
        byte[] zipcode_bytes = null;
        byte[] address_bytes = null;
        byte[] phone_bytes = null;
        byte[] company_zipcode_bytes = null;
        byte[] company_address_bytes = null;
        byte[] company_phone_bytes = null;

        int ret;

        // The validation order and error codes are the same as in registerNewUser.
        if (user_name == null || user_name.length() < 1 ||
                user_type == null || user_type.length() < 1 ||
                user_id == null || user_id.length() < 1 ||
                ssn == null || ssn.length() < 1 ||
                usercode == null || usercode.length() < 1 ||
                policy_type == null || policy_type.length() < 1
        )
        {
            errno = -1101; // missing essential parameter
            errMsg = "missing user_type, user_name, user_id, ssn, policy_type";
            return errno;
        }

        if (user_type.equals("1"))
        {
            if (zipcode == null || zipcode.length() < 1 ||
                    address == null || address.length() < 1 ||
                    phone == null || phone.length() < 1)
            {
                errno = -1102; // people cert requires zipcode, address, phone field
                errMsg = "People Cert requires zipcode, address, phone field.";
                return errno;
            }
        }
        else if (user_type.equals("2"))
        {
            if (company_name == null || company_name.length() < 1 ||
                    company_zipcode == null || company_zipcode.length() < 1 ||
                    company_address == null || company_address.length() < 1 ||
                    company_phone == null || company_phone.length() < 1)
            {
                errno = -1103; // company cert requires company_name, company zipcode, company address, company phone field
                errMsg = "Company Cert requires company_name, company zipcode, company address, company phone field.";
                return errno;
            }
        }

        if (false == this.checkUserType(user_type)) return errno;
        if (false == this.checkPolicyType(policy_type)) return errno;
        if (false == this.checkUserAndPolicyType(user_type, policy_type)) return errno;

        // byte array formatting
        if (company_name != null) company_name_bytes = company_name.getBytes();
        if (userdn != null) userdn_bytes = userdn.getBytes();
        if (email != null) email_bytes = email.getBytes();
        if (mobile_tel != null) mobile_tel_bytes = mobile_tel.getBytes();
        if (fax_tel != null) fax_tel_bytes = fax_tel.getBytes();
        if (zipcode != null) zipcode_bytes = zipcode.getBytes();
        if (address != null) address_bytes = address.getBytes();
        if (phone != null) phone_bytes = phone.getBytes();
        if (company_zipcode != null) company_zipcode_bytes = company_zipcode.getBytes();
        if (company_address != null) company_address_bytes = company_address.getBytes();
        if (company_phone != null) company_phone_bytes = company_phone.getBytes();

        if (config.getRaHost() == null)
        {
            // The log text names registerRenewUser, but this path is reached from
            // registerUpdateUser.
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicRA.registerRenewUser : raHost value is null. Check zaldenor_servlet.conf");
            errno = -3010; // invalid RA configuration
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";
            return errno;
        }

        ret = xecurelib.registerUpdateUser(
                config.getRaHost().getBytes(), config.getRaPort(), config.getRaProtocol(),
                user_name.getBytes(), user_type.getBytes(), company_name_bytes,
                user_id.getBytes(), userdn_bytes, ssn.getBytes(),
                usercode.getBytes(), policy_type.getBytes(),
                email_bytes, mobile_tel_bytes, fax_tel_bytes,
                zipcode_bytes, address_bytes, phone_bytes,
                company_zipcode_bytes, company_address_bytes, company_phone_bytes
        );
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerUpdateUser : registerNewUser ret " + ret);

        errno = ret;
        if (ret != 0)
        {
            errMsg = new String(xecurelib.errMsg);
            return ret;
        }

        reguser_Message = new String(xecurelib.reguser_Message);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerUpdateUser : reguser_Message " + reguser_Message);
        reguser_RegDate = new String(xecurelib.reguser_RegDate);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerUpdateUser : reguser_RegDate " + reguser_RegDate);
        reguser_RegSerial = new String(xecurelib.reguser_RegSerial);
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "PublicRA.registerUpdateUser : reguser_RegSerial " + reguser_RegSerial);

        if (xecurelib.reguser_Company != null)
            reguser_Company = new String(xecurelib.reguser_Company);

        reguser_UserName = new String(xecurelib.reguser_UserName);
        reguser_UserId = new String(xecurelib.reguser_UserId);
        reguser_Ssn = new String(xecurelib.reguser_Ssn);

        // RefCode and AuthCode are not copied on update. REFCODE and AUTHCODE keep whatever an
        // earlier call stored.
        reguser_PolicyType = new String(xecurelib.reguser_PolicyType);
        reguser_RootHash = new String(xecurelib.reguser_RootHash);

        return 0;
    }

    /** 비대면 신규사용자 등록 요청
     *
     * @param user_id    : 신청자 아이디
     * @param cert_serial: 사용자 인증서 시리얼 번호
     * @param userdn     : 인증서 차별화목적으로 사용하는 사용자 고유 식별값
     * @param email      : 신청자의 email 주소
     * @param phone      : 신청자의 전화번호
     * @return errno        : 오류번호
     */
    public int registerNlNewUser(String user_id,
                                 String cert_serial,
                                 String userdn,
                                 String email,
                                 String phone
    )
    {
        byte[] userdn_bytes = null;
        byte[] email_bytes = null;
        byte[] phone_bytes = null;

        int ret;

        // Only user_id and cert_serial are required. userdn, email and phone go to the library as
        // null arrays when null.
        if (user_id == null || user_id.length() < 1 ||
                cert_serial == null || cert_serial.length() < 1
        )
        {
            errno = -1101; // missing essential parameter
            errMsg = "missing UserId, certSerial";
            return errno;
        }

        if (userdn != null) userdn_bytes = userdn.getBytes();
        if (email != null) email_bytes = email.getBytes();
        if (phone != null) phone_bytes = phone.getBytes();

        if (config.getRaHost() == null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicRA.registerNlNewUser : raHost value is null. Check zaldenor_servlet.conf");
            errno = -3010; // invalid RA configuration
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";
            return errno;
        }

        ret = xecurelib.registerNlNewUser(
                config.getRaHost().getBytes(), config.getRaPort(), config.getRaProtocol(),
                user_id.getBytes(), cert_serial.getBytes(), userdn_bytes, email_bytes, phone_bytes
        );

        errno = ret;
        if (ret != 0)
        {
            errMsg = new String(xecurelib.errMsg);
            return ret;
        }

        // Only MESSAGE and CODE are refreshed here. reguser_Code is written by no other method,
        // and the other reguser_* fields keep earlier values.
        reguser_Message = new String(xecurelib.reguser_Message);
        reguser_Code = new String(xecurelib.reguser_Code);

        return 0;
    }

    /**
     * 등록요청이 성공한 경우 해당 요청에 대한 등록결과 응답값을 조회
     * 각 거래 요청시 해당 값이 저장되며 다른 거래가 진행되기 전까지만 값 유지
     * @param name - 요청한 항목명 지원되는 항목은 다음과같다.
     * PublicRA 컴퍼넌트를 기준으로 하는 응답 결과값에 대한 의미는 다음의 항목을 참조한다.
     * 공급되는 응답값은 대문자로 지정되어야 한다.
     * <UL>
     * 	<LI> MESSAGE   - 응답 메세지</LI>
     * 	<LI> REGDATE  - 등록 처리 일자</LI>
     * 	<LI> CODE  - 응답코드</LI>
     * 	<LI> REGSERIAL - 등록번호</LI>
     * 	<LI> COMPANY - 단체명</LI>
     * 	<LI> USERNAME   - 사용자명</LI>
     * 	<LI> USERID  - 사용자 아이디 </LI>
     * 	<LI> SSN - 주민등록번호 </LI>
     * 	<LI> REFCODE - 참조코드</LI>
     * 	<LI> AUTHCODE - 인증코드</LI>
     * 	<LI> POLICYTYPE - 인증서 정책 정보</LI>
     * 	<LI> ROOTHASH - RootCA 해쉬값</LI>
     * </UL>
     * @return String name에 지정된 내용에 해단하는 결과값을 String으로 반환한다.
     */
    public String getResponseFromRegUser(String name)
    {
        // Names are matched exactly and are case-sensitive. An unknown name returns null, and a
        // null name throws NullPointerException.
        if (name.equals("MESSAGE"))
            return reguser_Message;
        if (name.equals("REGDATE"))
            return reguser_RegDate;
        if (name.equals("CODE"))
            return reguser_Code;
        if (name.equals("REGSERIAL"))
            return reguser_RegSerial;
        if (name.equals("COMPANY"))
            return reguser_Company;
        if (name.equals("USERNAME"))
            return reguser_UserName;
        if (name.equals("USERID"))
            return reguser_UserId;
        if (name.equals("SSN"))
            return reguser_Ssn;
        if (name.equals("REFCODE"))
            return reguser_RefCode;
        if (name.equals("AUTHCODE"))
            return reguser_AuthCode;
        if (name.equals("POLICYTYPE"))
            return reguser_PolicyType;
        if (name.equals("ROOTHASH"))
            return reguser_RootHash;

        return null;
    }

    /** 인증서 상태변경 요청
     * @param user_id      : 사용자 아이디
     * @param ssn          : 사용자 주민등록번호
     * @param cert_serial  : 인증서 시리얼번호
     * @param service_code : 상태변경 작업에 따른 구분값
     * 지원되는 상태값은 아래와 같다
     * <UL>
     * 	<LI> "30" : 해당 인증서를 폐지 상태로 변경</LI>
     *  <LI> "40" : 해당 인증서를 효력정지 상태로 변경</LI>
     *  <LI> "41" : 해당 인증서를 효력정지 해제 상태로 변경</LI>
     * </UL>
     * @return errno : 오류코드값을 반환한다.
     */	
    public int modifyCertStatus(
            String user_id,
            String ssn,
            String cert_serial,
            String service_code
    )
    {
        int ret = 0;

        // service_code must be non-null and one of "30", "40" or "41". Anything else returns -1121
        // without contacting the RA.
        if (
                !service_code.equals("30") &&
                        !service_code.equals("40") &&
                        !service_code.equals("41")
        )
        {
            errno = -1121;
            errMsg = "Invalid service code for modification of cert status";
            return errno;
        }

        // This overload always passes 1 as the per-call RMP flag. The configured flag from config
        // is passed alongside it.
        ret = xecurelib.modifyCertStatus(
                config.getRaHost().getBytes(),
                config.getRaPort(),
                config.getRaProtocol(),
                user_id.getBytes(),
                ssn.getBytes(),
                cert_serial.getBytes(),
                service_code.getBytes(), 1, config.getUseRmpAgent()
        );

        errno = ret;

        if (ret != 0)
            errMsg = new String(xecurelib.errMsg);
        return ret;
    }

    /** 인증서 상태변경 요청 (RMPAgent 사용여부를 선택 가능하도록 이 함수를 사용)
     * @param user_id      : 사용자 아이디
     * @param ssn          : 사용자 주민등록번호
     * @param cert_serial  : 인증서 시리얼번호
     * @param service_code : 상태변경 작업에 따른 구분값
     * 지원되는 상태값은 아래와 같다
     * <UL>
     * 	<LI> "30" : 해당 인증서를 폐지 상태로 변경</LI>
     *  <LI> "40" : 해당 인증서를 효력정지 상태로 변경</LI>
     *  <LI> "41" : 해당 인증서를 효력정지 해제 상태로 변경</LI>
     * </UL>
     * @param useRmpAgent - 인증서 상태변경 결과의 RMP 전송 여부 설정값
     * @return errno : 오류코드값을 반환한다.
     */	
    public int modifyCertStatus(
            String user_id,
            String ssn,
            String cert_serial,
            String service_code,
            int		useRmpAgent
    )
    {
        int ret = 0;

        if (
                !service_code.equals("30") &&
                        !service_code.equals("40") &&
                        !service_code.equals("41")
        )
        {
            errno = -1121;
            errMsg = "Invalid service code for modification of cert status";
            return errno;
        }

        // The caller's useRmpAgent replaces the fixed 1 used by the four-argument overload.
        // config.getUseRmpAgent() is still passed as well.
        ret = xecurelib.modifyCertStatus(
                config.getRaHost().getBytes(),
                config.getRaPort(),
                config.getRaProtocol(),
                user_id.getBytes(),
                ssn.getBytes(),
                cert_serial.getBytes(),
                service_code.getBytes(), useRmpAgent, config.getUseRmpAgent()
        );

        errno = ret;

        if (ret != 0)
            errMsg = new String(xecurelib.errMsg);
        return ret;
    }

    /** 인증서 상태변경 정보 조회 (RMPAgent 사용여부를 선택 가능하도록 이 함수를 사용)
     * @param user_id : 대상 사용자 아이디 (이값의 사용은 service_code에 따라서 결정적임)
     * @param ssn : 사용자 주민등록번호 (이값의 사용은 service_code에 따라서 결정적임)
     * @param service_code : 조회작업에 따른 구분값
     * 지원되는 상태값은 아래와 같다.
     * <UL>
     *  	<LI> "1" : user_id를 기준으로 사용자를 조회</LI>
     * 	<LI> "2" : user_id, ssn 를 기준으로 사용자를 조회</LI>
     *	    <LI> "3" : cert_serial 단독값으로 사용자 정보를 조회</LI>
     * </UL>
     * @param cert_serial   : 대상 인증서의 시리얼값
     * @param rec_start_num :출력하고자 하는 조회 결과중 시작 레코드 위치 조회결과중 해당 위치 이후의 값만 출력됨
     * @param rec_req_num       : 한번 요청시 최대 출력할 레코드 수 (최대 20)
     * @param useRmpAgent - RMP 전송 여부 설정값
     * @return errno    : 거래 결과값<br>
     *  결과값이 0보다 작은 경우는 에러정보를 반환하므로 getLastError함수를 통하여 확인 가능<br>
     */
    public int viewCertificate(
            String user_id, String ssn,
            String service_code,
            String cert_serial,
            int rec_start_num,
            int rec_req_num,
            int useRmpAgent
    )
    {
        // service_code must be non-null and one of "1", "2" or "3". user_id, ssn and cert_serial
        // are all converted with getBytes() below, so all three must be non-null whichever mode is
        // chosen.
        if (
                !service_code.equals("1") &&
                        !service_code.equals("2") &&
                        !service_code.equals("3")
        )
        {
            errno = -1122;
            errMsg = "Invalid service code for cert view ";
            return errno;
        }
        // Only the upper bound of 20 is checked. A negative count makes the array allocations
        // below throw NegativeArraySizeException, and 0 is accepted.
        if (rec_req_num > 20)
        {
            errno = -1123;
            errMsg = "Request Record number cannot exceed 20.";
            return errno;
        }
        // This count is stored before the call, so it matches the array lengths even when the call
        // fails.
        this.viewcert_rec_req_num = rec_req_num;

        // The result arrays are sized here, before the call, and the library fills them. They are
        // replaced on every view, so rows from an earlier view are discarded.
        xecurelib.viewcert_Serial = new byte[rec_req_num][];
        xecurelib.viewcert_UserId = new byte[rec_req_num][];
        xecurelib.viewcert_UserDN = new byte[rec_req_num][];
        xecurelib.viewcert_Ssn = new byte[rec_req_num][];
        xecurelib.viewcert_Validfrom = new byte[rec_req_num][];
        xecurelib.viewcert_Validto = new byte[rec_req_num][];
        xecurelib.viewcert_Status = new byte[rec_req_num][];
        xecurelib.viewcert_RecNum = new int[rec_req_num];
        xecurelib.viewcert_PolicyType = new byte[rec_req_num][];

        int ret = xecurelib.viewCertificate(
                config.getRaHost().getBytes(),
                config.getRaPort(),
                config.getRaProtocol(),
                user_id.getBytes(),
                ssn.getBytes(),
                service_code.getBytes(),
                cert_serial.getBytes(),
                rec_start_num,
                rec_req_num, useRmpAgent, config.getUseRmpAgent());

        // A negative ret is an error. Zero or above is the library's result, and it is also stored
        // in errno.
        if (ret < 0)
        {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);
        }
        else
        {
            errno = ret;
            return ret;
        }
        return ret;
    }

    /** 인증서 상태변경 정보 조회
     * @param user_id  : 대상 사용자 아이디 (이값의 사용은 service_code에 따라서 결정적임)
     * @param ssn      : 사용자 주민등록번호 (이값의 사용은 service_code에 따라서 결정적임)
     * @param service_code  : 조회작업에 따른 구분값
     * 지원되는 상태값은 아래와 같다.
     * <UL>
     *  	<LI> "1" : user_id를 기준으로 사용자를 조회</LI>
     * 	<LI> "2" : user_id, ssn 를 기준으로 사용자를 조회</LI>
     *	    <LI> "3" : cert_serial 단독값으로 사용자 정보를 조회</LI>
     * </UL>
     * @param cert_serial   : 대상 인증서의 시리얼값
     * @param rec_start_num : 출력하고자 하는 조회 결과중 시작 레코드 위치 조회결과중 해당 위치 이후의 값만 출력됨
     * @param rec_req_num   : 한번 요청시 최대 출력할 레코드 수 (최대 20)
     * @return errno        : 거래 결과값<br>
     *  결과값이 0보다 작은 경우는 에러정보를 반환하므로 getLastError함수를 통하여 확인 가능<br>
     */
    public int viewCertificate(
            String user_id,
            String ssn,
            String service_code,
            String cert_serial,
            int rec_start_num,
            int rec_req_num
    )
    {
        // This has the same checks and allocation as the seven-argument overload, with the RMP
        // flag fixed at 1.
        int ret;
        if (
                !service_code.equals("1") &&
                        !service_code.equals("2") &&
                        !service_code.equals("3")
        )
        {
            errno = -1122;
            errMsg = "Invalid service code for cert view ";
            return errno;
        }
        if (rec_req_num > 20)
        {
            errno = -1123;
            errMsg = "Request Record number cannot exceed 20.";
            return errno;
        }
        this.viewcert_rec_req_num = rec_req_num;

        xecurelib.viewcert_Serial = new byte[rec_req_num][];
        xecurelib.viewcert_UserId = new byte[rec_req_num][];
        xecurelib.viewcert_UserDN = new byte[rec_req_num][];
        xecurelib.viewcert_Ssn = new byte[rec_req_num][];
        xecurelib.viewcert_Validfrom = new byte[rec_req_num][];
        xecurelib.viewcert_Validto = new byte[rec_req_num][];
        xecurelib.viewcert_Status = new byte[rec_req_num][];
        xecurelib.viewcert_RecNum = new int[rec_req_num];
        xecurelib.viewcert_PolicyType = new byte[rec_req_num][];

        ret = xecurelib.viewCertificate(
                config.getRaHost().getBytes(),
                config.getRaPort(),
                config.getRaProtocol(),
                user_id.getBytes(),
                ssn.getBytes(),
                service_code.getBytes(),
                cert_serial.getBytes(),
                rec_start_num,
                rec_req_num, 1, config.getUseRmpAgent()
        );
        if (ret < 0)
        {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);
        }
        else
        {
            errno = ret;
        }
        return ret;
    }

    /**
     * viewCertificate 함수가 성공한 경우 해당 요청에 대한 조회결과를 확인하는 함수
     * 각 거래 요청시 해당 값이 저장되며 다른 거래가 진행되기 전까지만 값 유지
     * @param name    : 요청한 항목명
     * @param rec_num : 조회할 레코드 위치 (1부터 시작)
     * PublicRA 컴퍼넌트를 기준으로 하는 응답 결과값에 대한 의미는 다음의 항목을 참조한다.
     * 공급되는 응답값은 대문자로 지정되어야 한다.
     * <UL>
     * 	<LI> TOTALRECNUM   - 처리대상 레코드 수 </LI>
     * 	<LI> SERIAL  - 각 row별 시리얼 값</LI>
     * 	<LI> USERID - 해당 row의 사용자 Identifier 값 </LI>
     * 	<LI> USERDN   - 해당 row의 사용자의 DN값</LI>
     * 	<LI> SSN  - 해당 row의 사용자의 주민번호 </LI>
     * 	<LI> VALIDFROM - 해당 row의 사용자 인증서 시작일 값</LI>
     * 	<LI> VALIDTO - 해당 row의 사용자 인증서 만료일 값</LI>
     * 	<LI> STATUS - 해당 row의 사용자 인증서 현 상태 값</LI>
     * 	<LI> RECNUM - 해당 row의 사용자의 레코드 순서 </LI>
     * 	<LI> POLICYTYPE - 해당 row의 사용자의 정책 타입</LI>
     * </UL>
     * @return name에 지정된 내용에 해당하는 결과값 (TOTALRECNUM, RECNUM은 Integer, 그 외는 String)
     */
    public Object getResponseFromCertView(String name, int rec_num)
    {
        // TOTALRECNUM ignores rec_num and is answered even when rec_num is out of range.
        if (name.equals("TOTALRECNUM"))
        {
            if (xecurelib.viewcert_TotalRecNum == 0)
                return new Integer(0);
            else
                return new Integer(xecurelib.viewcert_TotalRecNum);
        }
        else if (rec_num > this.viewcert_rec_req_num)
            return null;

        // rec_num counts from 1 and maps to index rec_num - 1. With a request count of 20, rec_num
        // 20 reads index 19 and rec_num 21 returns null. A rec_num of 0 or below throws
        // ArrayIndexOutOfBoundsException.
        if (name.equals("SERIAL"))
        {
            if (xecurelib.viewcert_Serial[rec_num - 1] == null)
                return null;
            else
                return new String(xecurelib.viewcert_Serial[rec_num - 1]);
        }
        if (name.equals("USERID"))
        {
            if (xecurelib.viewcert_UserId[rec_num - 1] == null)
                return null;
            else
                return new String(xecurelib.viewcert_UserId[rec_num - 1]);
        }
        if (name.equals("USERDN"))
        {
            if (xecurelib.viewcert_UserDN[rec_num - 1] == null)
                return null;
            else
                return new String(xecurelib.viewcert_UserDN[rec_num - 1]);
        }
        if (name.equals("SSN"))
        {
            if (xecurelib.viewcert_Ssn[rec_num - 1] == null)
                return null;
            else
                return new String(xecurelib.viewcert_Ssn[rec_num - 1]);
        }
        if (name.equals("VALIDFROM"))
        {
            if (xecurelib.viewcert_Validfrom[rec_num - 1] == null)
                return null;
            else
                return new String(xecurelib.viewcert_Validfrom[rec_num - 1]);
        }

        if (name.equals("VALIDTO"))
        {
            if (xecurelib.viewcert_Validto[rec_num - 1] == null)
                return null;
            else
                return new String(xecurelib.viewcert_Validto[rec_num - 1]);
        }

        if (name.equals("STATUS"))
        {
            if (xecurelib.viewcert_Status[rec_num - 1] == null)
                return null;
            else
                return new String(xecurelib.viewcert_Status[rec_num - 1]);
        }

        // RECNUM returns an Integer, never null. An unfilled slot reads as 0.
        if (name.equals("RECNUM"))
        {
            if (xecurelib.viewcert_RecNum[rec_num - 1] == 0)
                return new Integer(0);
            else
                return new Integer(xecurelib.viewcert_RecNum[rec_num - 1]);
        }

        if (name.equals("POLICYTYPE"))
        {
            if (xecurelib.viewcert_PolicyType[rec_num - 1] == null)
                return null;
            else
                return new String(xecurelib.viewcert_PolicyType[rec_num - 1]);
        }

        return null;
    }

    /** 인증서 신청 결과 정보 조회
     * @param user_id - 사용자 Identifer
     * @param ssn: 사용자 주민번호
     * @param refCode: 참조코드값
     * @param authCode 인증코드값
     * @return errno : 거래 결과값<br>
     *  결과값이 0보다 작은 경우는 에러정보를 반환하므로 getLastError함수를 통하여 확인 가능<br>
     */
    public int viewRegisterUserResult(
            String user_id, String ssn, String refCode, String authCode
    )
    {
        int ret;

        // Only user_id and ssn are checked for presence. refCode and authCode are converted with
        // getBytes() below, so they must be non-null.
        if (user_id == null || ssn == null ||
                user_id.length() < 1 || ssn.length() < 1)
        {
            errno = -1131; // missing user_id or ssn
            errMsg = "\u00b5\u00ee\u00b7\u00cf\u00c0\u00cf\u0153\u00c3\u00bf\u00cd \u00c1\u00a2\u0152\u00f6\u00c0\u00cf\u00b7\u00c3\u00b9\u00f8\u00c8\u00a3\u00b0\u00a1 \u00c0\u00d4\u00b7\u00c2\u00c0\u00cc \u00b5\u00c7\u00c1\u00f6 \u0178\u00ca\u0178\u00d2\u0153\u00c0\u017d\u00cf\u017d\u00d9.";
            return errno;
        }

        ret = xecurelib.viewRegisterUserResult(
                config.getRaHost().getBytes(),
                config.getRaPort(),
                config.getRaProtocol(),
                user_id.getBytes(),
                ssn.getBytes(),
                refCode.getBytes(),
                authCode.getBytes()
        );

        // A negative ret is an error. Zero or above is stored in errno unchanged.
        if (ret < 0)
        {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);
        }
        else
        {
            errno = ret;
        }

        return ret;
    }

    /**
     * viewRegisterUserResult 함수가 성공한 경우 해당 요청에 대한 조회 결과값을 출력하는 함수
     * 각 거래 요청시 해당 값이 저장되며 다른 거래가 진행되기 전까지만 값 유지
     * @param entry    : 요청한 항목명
     * PublicRA 컴퍼넌트를 기준으로 하는 응답 결과값에 대한 의미는 다음의 항목을 참조한다.
     * 공급되는 응답값은 대문자로 지정되어야 한다.
     * <UL>
     * 	<LI> MESSAGE   - 응답 메세지 </LI>
     * 	<LI> REGDATE  - 등록 처리 일자</LI>
     * 	<LI> REGSERIAL - 등록번호 </LI>
     * 	<LI> REGTYPE - 등록 구분</LI>
     * 	<LI> COMPANY - 단체명</LI>
     * 	<LI> USERNAME   - 사용자명</LI>
     * 	<LI> USERID  - 사용자 아이디</LI>
     * 	<LI> SSN - 주민등록번호</LI>
     * 	<LI> REFCODE - 참조코드</LI>
     * 	<LI> AUTHCODE - 인증코드</LI>
     * 	<LI> EVENTDATE - 거래처리 일자</LI>
     * 	<LI> SERIAL - 인증서 시리얼번호</LI>
     * 	<LI> EVENTTYPE - 거래 처리 항목</LI>
     * 	<LI> VALIDFROM - 인증서 시작일</LI>
     * 	<LI> VALIDTO - 인증서 만료일</LI>
     * 	<LI> DN - 사용자 DN</LI>
     * 	<LI> POLICYTYPE - 인증서 정책정보</LI>
     * 	<LI> ROOTHASH - RootCA 해쉬값</LI>
     * </UL>
     * @return String name에 지정된 내용에 해단하는 결과값을 String으로 반환한다.
     */
    public String getResponseFromResultView(String entry)
    {
        // Values are read straight from the library's fields, not from copies held by this class.
        // A later call that rewrites those fields changes what is returned here. A field the
        // library left null throws NullPointerException.
        if (entry.equals("MESSAGE"))
            return new String(xecurelib.resultview_Message);
        if (entry.equals("REGDATE"))
            return new String(xecurelib.resultview_RegDate);
        if (entry.equals("REGSERIAL"))
            return new String(xecurelib.resultview_RegSerial);
        if (entry.equals("REGTYPE"))
            return new String(xecurelib.resultview_RegType);
        if (entry.equals("COMPANY"))
            return new String(xecurelib.resultview_Company);
        if (entry.equals("USERNAME"))
            return new String(xecurelib.resultview_UserName);
        if (entry.equals("USERID"))
            return new String(xecurelib.resultview_UserId);
        if (entry.equals("SSN"))
            return new String(xecurelib.resultview_Ssn);
        if (entry.equals("REFCODE"))
            return new String(xecurelib.resultview_RefCode);
        if (entry.equals("AUTHCODE"))
            return new String(xecurelib.resultview_AuthCode);
        if (entry.equals("EVENTDATE"))
            return new String(xecurelib.resultview_EventDate);
        if (entry.equals("SERIAL"))
            return new String(xecurelib.resultview_CertSerial);
        if (entry.equals("EVENTTYPE"))
            return new String(xecurelib.resultview_EventType);
        if (entry.equals("VALIDFROM"))
            return new String(xecurelib.resultview_Validfrom);
        if (entry.equals("VALIDTO"))
            return new String(xecurelib.resultview_Validto);
        if (entry.equals("DN"))
            return new String(xecurelib.resultview_Dn);
        if (entry.equals("POLICYTYPE"))
            return new String(xecurelib.resultview_PolicyType);
        if (entry.equals("ROOTHASH"))
            return new String(xecurelib.resultview_RootHash);

        return null;
    }

    /** 사용자 ID 변경
     * @param oldUserId : 변경대상 사용자 ID (기존값)
     * @param newUserId : 새로 변경해야 하는 사용자 ID (새로운값)
     * @return errno : 오류번호
     *
     */
    public int changeUserID(
            String oldUserId,
            String newUserId
    )
    {
        // Both IDs must be non-null and non-empty. The two are not compared, so equal IDs are
        // still sent.
        if (oldUserId == null || oldUserId.length() < 1 ||
                newUserId == null || newUserId.length() < 1)
        {
            errno = -1101; // missing essential parameter
            errMsg = "missing old_user_id, new_user_id ";
            return errno;
        }

        if (config.getRaHost() == null)
        {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "PublicRA.changeUserID : raHost value is null. Check zaldenor_servlet.conf");
            errno = -3010; // invalid RA configuration
            errMsg = "raHost value is null. Check zaldenor_servlet.conf";
            return errno;
        }

        int ret;

        ret = xecurelib.changeUserID(
                config.getRaHost().getBytes(), config.getRaPort(), config.getRaProtocol(),
                oldUserId.getBytes(), newUserId.getBytes()
        );

        errno = ret;
        if (ret != 0)
        {
            errMsg = new String(xecurelib.errMsg);
            return ret;
        }

        // CODE and MESSAGE are replaced only on success. After a failure, the previous change's
        // values are still returned.
        change_uid_Code = new String(xecurelib.change_uid_Code);
        change_uid_Message = new String(xecurelib.change_uid_Message);

        return 0;
    }

    /**
     * changeUserID 함수가 성공한 경우 해당 요청에 대한 조회 결과값을 출력하는 함수
     * 각 거래 요청시 해당 값이 저장되며 다른 거래가 진행되기 전까지만 값 유지
     * @param entry    : 요청한 항목명
     * <UL>
     * 	<LI> CODE   - 응답코드 </LI>
     * 	<LI> MESSAGE  - 응답메세지</LI>
     *  </UL>
     * @return String name에 지정된 내용에 해단하는 결과값을 String으로 반환한다.
     */
    public String getResponseFromChangeUserID(String entry)
    {
        if (entry.equals("MESSAGE"))
            return change_uid_Message;
        if (entry.equals("CODE"))
            return change_uid_Code;
        return null;
    }

    /** 인증서를 즉시 폐지(해지)합니다.
     * @param policyType : 인증서 정책단위
     * @param ssn : 사용자의 사업자번호/주민번호
     * @param userId : 사용자의 ID
     * @param revokeReason : 폐지(해지)사유 코드
     * @return errno : 함수결과값을 리턴
     */
    public int forceRevokeCertificate(String policyType, String ssn, String userId, int revokeReason)
    {
        // revokeReason is passed through without a range check.
        if (policyType == null || policyType.length() < 1 ||
                ssn == null || ssn.length() < 1 ||
                userId == null || userId.length() < 1)
        {
            errno = -1101; // missing essential parameter
            errMsg = "missing policy_type, ssn, user_id";
            return errno;
        }

        int ret = 0;


        // This call goes to the RA admin host and port from config and passes no protocol, unlike
        // the other requests. There is no null check on the admin host before getBytes().
        ret = xecurelib.forceRevokeCertificate(
                config.getRaAdminHost().getBytes(),
                config.getRaAdminPort(),
                policyType.getBytes(),
                ssn.getBytes(),
                userId.getBytes(),
                revokeReason
        );

        // A negative ret is an error. Zero or above is stored in errno unchanged.
        if (ret < 0)
        {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);
        }
        else
        {
            errno = ret;
        }
        return ret;
    }

    /**
     * forceRevokeCertificate 함수가 성공한 경우 해당 요청에 대한 처리 결과값을 출력하는 함수<br>
     * 각 거래 요청시 해당 값이 저장되며 다른 거래가 진행되기 전까지만 값 유지
     * @param entry    : 요청한 항목명
     * 	<LI> CODE      - 응답코드</LI>
     * 	<LI> MESSAGE   - 응답메세지</LI>
     * 	<LI> CORPCODE  - 회사코드</LI>
     * 	<LI> POLICYTYPE - 인증서 정책단위</LI>
     *  <LI> SSN - 회원의 사업자번호/주민번호</LI>
     * 	<LI> USERID - 사용자 사용ＩＤ</LI>
     *
     * @return String name에 지정된 내용에 해단하는 결과값을 String으로 반환한다.
     */
    public String getResponseFromForceRevoke(String entry)
    {
        // These values are read straight from the library. Apart from CORPCODE, a null field
        // throws NullPointerException.
        if (entry.equals("CODE"))
            return new String(xecurelib.forceRevoke_code);
        if (entry.equals("MESSAGE"))
            return new String(xecurelib.forceRevoke_message);
        if (entry.equals("CORPCODE"))
        {
            // A missing corporate code is returned as an empty string, not as null.
            if (xecurelib.forceRevoke_corpcode == null)
                return new String("");
            return new String(xecurelib.forceRevoke_corpcode);
        }
        if (entry.equals("POLICYTYPE"))
            return new String(xecurelib.forceRevoke_policytype);
        if (entry.equals("SSN"))
            return new String(xecurelib.forceRevoke_ssn);
        if (entry.equals("USERID"))
            return new String(xecurelib.forceRevoke_userid);

        return null;
    }

    /**
     * 사용자 ID 및 사용자 식별번호(사업자번호,주민등록번호) 의 유효성을 검사하는 함수
     * @param ssn - 사업자번호 또는 주민등록번호 (값이 null 인경우에는 빈 값으로 전송)
     * @param userid - 사용자아이디 (값이 null 인경우에는 빈 값으로 전송)
     * @return errno : 함수결과값을 리턴
     */
    public int authDataView(String ssn, String userid)
    {
        byte[] ssn_bytes;
        byte[] userid_bytes;
        int ret;

        // Examples of how ssn is adjusted. "00123456" has six digits after the zeros, so both
        // zeros are dropped, giving "123456". "0012345" would leave five digits, so one zero is
        // kept, giving "012345". "1234567" gives -1 here, so a zero is prepended, giving
        // "01234567". The result length is always even.
        int lead_0_num = 0;
        if (ssn != null)
        {
            // strip leading zeros, keeping an even number of remaining digits
            for (int i = 0; i < ssn.length() && ssn.charAt(i) == '0'; i++)
                lead_0_num++;
            // An odd remainder needs one more leading character kept. When there were no leading
            // zeros, this makes the count -1.
            if ((ssn.length() - lead_0_num) % 2 != 0)
                lead_0_num--;
            // A count of -1 means a zero is added in front. An all-zero ssn, such as "000",
            // becomes the empty string.
            if (lead_0_num > 0)
                ssn = ssn.substring(lead_0_num);
            else if (lead_0_num < 0)
                ssn = "0" + ssn;
            ssn_bytes = ssn.getBytes();
        }
        else
        {
            // A null ssn or userid is sent as a zero-length array, not as null.
            ssn_bytes = "".getBytes();
        }

        if (userid != null)
            userid_bytes = userid.getBytes();
        else
            userid_bytes = "".getBytes();

        ret = xecurelib.authDataView(
                config.getRaHost().getBytes(),
                config.getRaPort(),
                config.getRaProtocol(),
                ssn_bytes,
                userid_bytes
        );
        if (ret != 0)
        {
            errno = ret;
            errMsg = new String(xecurelib.errMsg);
        }
        else
        {
            // Success replaces both codes. If the library holds a null field, the stored code
            // becomes null, not an earlier value.
            errno = 0;
            if (xecurelib.reguser_RefCode != null)
                reguser_RefCode = new String(xecurelib.reguser_RefCode);
            else
                reguser_RefCode = null;
            if (xecurelib.reguser_AuthCode != null)
                reguser_AuthCode = new String(xecurelib.reguser_AuthCode);
            else
                reguser_AuthCode = null;
        }
        return ret;
    }

    /**
     * authDataView 함수가 성공한 경우 해당 요청에 대한 처리 결과값을 출력하는 함수<br>
     * 각 거래 요청시 해당 값이 저장되며 다른 거래가 진행되기 전까지만 값 유지
     * @param entry - 출력을 요청할 변수명 : REFCODE, AUTHCODE의 값만 공급되어야 한다.
     * @return String name에 지정된 내용에 해단하는 결과값을 String으로 반환한다.
     */
    public String getResponseFromAuthDataView(String entry)
    {
        // Unlike the other getResponseFrom* methods, an unknown entry throws
        // IllegalArgumentException instead of returning null.
        if (entry.equals("REFCODE"))
            return reguser_RefCode;
        else if (entry.equals("AUTHCODE"))
            return reguser_AuthCode;
        else
            throw new IllegalArgumentException("entry value should be 'REFCODE' or 'AUTHCODE'");
    }

    /**
     * 인증서발급 확인 처리함수
     * @param policyType  - 인증서 정책 타입 (필수)
     * @param ssn - 참조용 식별정보 (사업자번호) (필수)
     * @return errno : 함수결과값을 리턴
     */
    public int certIssueConfirm(String policyType, String ssn)
    {
        int ret;

        // Both values must be non-null and non-empty. This method stores no result fields; only
        // errno and, on failure, errMsg change.
        if (policyType == null || policyType.length() < 1 ||
                ssn == null || ssn.length() < 1)
        {
            errno = -1101; // missing essential parameter
            errMsg = "missing policy_type, ssn ";
            return errno;
        }

        ret = xecurelib.certIssueConfirm(
                config.getRaHost().getBytes(),
                config.getRaPort(),
                config.getRaProtocol(),
                policyType.getBytes(),
                ssn.getBytes()
        );

        errno = ret;
        if (ret != 0)
        {
            errMsg = new String(xecurelib.errMsg);
            return ret;
        }
        return 0;
    }

    /**
     * 클래스의 거래관련하여 가장 최근에 발생한 오류의 에러번호를 반환
     * @return 에러번호
     */
    public int getLastError()
    {
        return this.errno;
    }

    /** 클래스의 거래관련하여 가장 최근에 발생한 오류의 에러메세지를 반환
     * @return 에러메세지 (없으면 빈 문자열)
     */
    public String getLastErrorMsg()
    {
        // This returns "" only until the first failure sets a message. The message is not cleared
        // by later successes.
        if (this.errMsg == null)
            return "";
        else
            return errMsg;
    }
}
