package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * Wraps the RA calls of ZaldenorLib. Results and error state live in instance fields and in the
 * library's fields, and each call overwrites them, so read the response getters before the next
 * request.
 */
public class ZaldenorRA {

	public ZaldenorRA(ZaldenorConfig config) {
		this.config = config;

		xecurelib = new ZaldenorLib(config);
	}

	/**
	 * Registers a new user.
	 * 
	 * @param operatorId
	 *            Operator ID of LRA operator.
	 * @param userType
	 *            User type. 1 (Company) | 2 (Personal)
	 * @param company
	 *            Company of the User.
	 * @param userName
	 *            User name.
	 * @param userId
	 *            User ID.
	 * @param ssn
	 *            The Social security number.
	 * @param refCode
	 *            Reference code issued by LRA.
	 * @param email
	 *            Email address of the User.
	 * @param phone
	 *            Phone number.
	 * @param address1
	 *            Address 1.
	 * @param address2
	 *            Address 2.
	 * @param city
	 *            City.
	 * @param state
	 *            State.
	 * @param zip
	 *            Zip.
	 * @param country
	 *            Country.
	 * @param passport
	 *            Passport number.
	 * @param certType
	 *            Certificate type.
	 * @param certClass
	 *            Certificate Class.
	 * 
	 * @return Result. 0 if success, otherwise an error code.
	 */
	public int registerNewUser(String operatorId, String userType,
			String company, String userName, String userId, String ssn,
			String refCode, String email, String phone, String address1,
			String address2, String city, String state, String zip,
			String country, String passport, String certType, String certClass) {
		int result = -1;
		byte[] companyBytes = null;
		byte[] userNameBytes = null;
		byte[] emailBytes = null;
		byte[] phoneBytes = null;
		byte[] address1Bytes = null;
		byte[] address2Bytes = null;
		byte[] cityBytes = null;
		byte[] stateBytes = null;
		byte[] zipBytes = null;
		byte[] countryBytes = null;
		byte[] passportBytes = null;

		// check required field
		if (operatorId == null || operatorId.length() < 1 || userType == null
				|| userType.length() < 1 || userName == null
				|| userName.length() < 1 || userId == null
				|| userId.length() < 1 || ssn == null || ssn.length() < 1
				|| certType == null || certType.length() < 1 || certClass == null
				|| certClass.length() < 1) {
			errno = -1101;
			errMsg = "missing required field (operatorId, user_type, user_name, user_id, ssn, cert_type, cert_class)";
			return -1101;
		}

		// userType must be exactly "1" or "2". Surrounding spaces are not trimmed.
		if (userType.equals("1") == false && userType.equals("2") == false) {
			errno = -1102;
			errMsg = "Invalid user type";
			return -1102;
		}

		// for null byte array value
		if (company != null)
			companyBytes = company.getBytes();

		if (userName != null)
			userNameBytes = userName.getBytes();

		if (email != null)
			emailBytes = email.getBytes();

		if (phone != null)
			phoneBytes = phone.getBytes();

		if (address1 != null)
			address1Bytes = address1.getBytes();

		if (address2 != null)
			address2Bytes = address2.getBytes();

		if (city != null)
			cityBytes = city.getBytes();

		if (state != null)
			stateBytes = state.getBytes();

		if (zip != null)
			zipBytes = zip.getBytes();

		if (country != null)
			countryBytes = country.getBytes();

		if (passport != null)
			passportBytes = passport.getBytes();

		// call native function
		if (config.getZaldenorRaHost() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
					"ZaldenorRA.registerNewUser : zaldenorRaHost value is null. Check configuration");
			errno = -3010;
			errMsg = "zaldenorRaHost value is null. Check configuration";
			return -3010;
		}

		// The no-argument getBytes() encodes with the platform default charset. Korean names and
		// addresses therefore depend on that charset matching what the RA expects. Optional fields
		// left null are passed as null arrays.
		result = xecurelib.registerNewUser_XRA(config.getZaldenorRaHost()
				.getBytes(), config.getZaldenorRaPort(), config.getZaldenorRAType(),
				config.getZaldenorRARmpType(), operatorId.getBytes(), userType
						.getBytes(), companyBytes, userNameBytes,
				userId.getBytes(), ssn.getBytes(), refCode != null ? refCode.getBytes() : null,
				emailBytes, phoneBytes, address1Bytes, address2Bytes,
				cityBytes, stateBytes, zipBytes, countryBytes, passportBytes,
				certType.getBytes(), certClass.getBytes());

		// errMsg keeps the previous message when the library supplies none. The reguser fields
		// keep the values from the last successful registration.
		if (result != 0) {
			errno = xecurelib.errno;
			if (xecurelib.errMsg != null)
				errMsg = new String(xecurelib.errMsg);
			return result;
		}

		// get the results
		if (xecurelib.reguser_Message_XRA != null)
			reguser_Message = new String(xecurelib.reguser_Message_XRA);

		if (xecurelib.reguser_RegDate_XRA != null)
			reguser_RegDate = new String(xecurelib.reguser_RegDate_XRA);

		if (xecurelib.reguser_RegSerial_XRA != null)
			reguser_RegSerial = new String(xecurelib.reguser_RegSerial_XRA);

		if (xecurelib.reguser_Company_XRA != null)
			reguser_Company = new String(xecurelib.reguser_Company_XRA);

		if (xecurelib.reguser_UserName_XRA != null)
			reguser_UserName = new String(xecurelib.reguser_UserName_XRA);

		if (xecurelib.reguser_UserId_XRA != null)
			reguser_UserId = new String(xecurelib.reguser_UserId_XRA);

		if (xecurelib.reguser_Ssn_XRA != null)
			reguser_Ssn = new String(xecurelib.reguser_Ssn_XRA);

		if (xecurelib.reguser_RefCode_XRA != null)
			reguser_RefCode = new String(xecurelib.reguser_RefCode_XRA);

		if (xecurelib.reguser_AuthCode_XRA != null)
			reguser_AuthCode = new String(xecurelib.reguser_AuthCode_XRA);

		if (xecurelib.reguser_CertType_XRA != null)
			reguser_CertType = new String(xecurelib.reguser_CertType_XRA);

		if (xecurelib.reguser_CertClass_XRA != null)
			reguser_CertClass = new String(xecurelib.reguser_CertClass_XRA);

		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
				"ZaldenorRAClient.registerNewUser : done");

		return 0;
	}

	/**
	 * Unknown keys return null, unlike the other response getters, which return "". A null key
	 * throws NullPointerException.
	 */
	public String getResponseFromRegUser(String key) {
		if (key.equals("MESSAGE"))
			return reguser_Message;
		else if (key.equals("REGDATE"))
			return reguser_RegDate;
		else if (key.equals("CODE"))
			return reguser_Code;
		else if (key.equals("REGSERIAL"))
			return reguser_RegSerial;
		else if (key.equals("COMPANY"))
			return reguser_Company;
		else if (key.equals("USERNAME"))
			return reguser_UserName;
		else if (key.equals("USERID"))
			return reguser_UserId;
		else if (key.equals("SSN"))
			return reguser_Ssn;
		else if (key.equals("REFCODE"))
			return reguser_RefCode;
		else if (key.equals("AUTHCODE"))
			return reguser_AuthCode;
		else if (key.equals("CERTTYPE"))
			return reguser_CertType;
		else if (key.equals("CERTCLASS"))
			return reguser_CertClass;
		return null;
	}

	/**
	 * modify certificate
	 * 
	 * @param operatorId
	 *            Operator ID of LRA operator.
	 * @param certSerial
	 *            certificate serial.
	 * @param serviceCode
	 *            30, 40, 41
	 * @param reasonCode
	 *            "0000" or reason code
	 * 
	 * @return Result. 0 if success, otherwise an error code.
	 */
	public int modifyCertStatus(String operatorId, String certSerial,
			String serviceCode, String reasonCode) {
		int result = -1;

		// A null serviceCode passes this check and is sent to the RA as null.
		if (serviceCode != null && serviceCode.equals("30") == false
				&& serviceCode.equals("40") == false
				&& serviceCode.equals("41") == false) {
			errno = -1103; // Invalid Service Code for modify cert status
			errMsg = "Invalid service code for modification of cert status";
			return -1103;
		}

		// call native function
		if (config.getZaldenorRaHost() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
					"ZaldenorRAClient.modifyCertStatus : zaldenorRaHost value is null. Check configuration");
			errno = -3010;
			errMsg = "zaldenorRaHost value is null. Check configuration";
			return -3010;
		}

		// operatorId, certSerial and reasonCode are dereferenced without a null check, so a null
		// value throws NullPointerException here.
		result = xecurelib.modifyCertStatus_XRA(config.getZaldenorRaHost()
				.getBytes(), config.getZaldenorRaPort(), config
				.getZaldenorRAType(), config.getZaldenorRARmpType(), operatorId
				.getBytes(), certSerial.getBytes(), serviceCode != null ? serviceCode.getBytes() : null,
				reasonCode.getBytes());

		// The native result is returned unchanged. errno is left as it was when the call succeeds.
		if (result != 0) {
			errno = xecurelib.errno;
			if (xecurelib.errMsg != null)
				errMsg = new String(xecurelib.errMsg);
		}

		return result;
	}
	
	/**
	 * Modify Certificate Status with reason code "0000".
	 * @param operatorId Operator ID of LRA operator.
	 * @param certSerial certificate serial.
	 * @param serviceCode 30, 40, 41
	 * @return Result. 0 if success, otherwise an error code.
	 */
	public int modifyCertStatus(String operatorId, String certSerial,
			String serviceCode) {
		// Supplies "0000" as the reason code.
		return modifyCertStatus(operatorId, certSerial, serviceCode, "0000");
	}

	/**
	 * View Certificate Status
	 * 
	 * @param operatorId
	 *            Operator ID of LRA operator.
	 * @param serviceCode
	 *            1, 2, or 3
	 * @param userId
	 *            request certificate records of this user ID.
	 * @param userSsn
	 *            request certificate records of this user SSN.
	 * @param startRecord
	 *            record start at
	 * @param viewcert_rec_req_num
	 *            record count to get. (max 20)
	 * 
	 * @return Result. 1 if success, otherwise an error code.
	 */
	public int viewCertificate(String operatorId, String serviceCode,
			String userId, String userSsn, int startRecord,
			int viewcert_rec_req_num) {
		int result = -1;

		// As in modifyCertStatus, a null serviceCode is accepted and passed on as null.
		if (serviceCode != null && serviceCode.equals("1") == false
				&& serviceCode.equals("2") == false
				&& serviceCode.equals("3") == false) {
			errno = -1103; // Invalid Service Code for view cert
			errMsg = "Invalid service code for cert view";
			return -1103;
		}

		// Only the upper limit is checked. A negative count reaches the array allocation below and
		// throws NegativeArraySizeException.
		if (viewcert_rec_req_num > 20) {
			errno = -1123; // Request record number too large.
			errMsg = "Request Record number cannot exceed 20.";
			return -1123;
		}

		// The result arrays are sized to the requested count before the native call, which fills
		// them in place. This happens before the host check, so earlier view results are dropped
		// even when the call is refused.
		this.viewcert_rec_req_num = viewcert_rec_req_num;
		xecurelib.viewcert_Serial_XRA = new byte[viewcert_rec_req_num][];
		xecurelib.viewcert_UserId_XRA = new byte[viewcert_rec_req_num][];
		xecurelib.viewcert_UserDN_XRA = new byte[viewcert_rec_req_num][];
		xecurelib.viewcert_Ssn_XRA = new byte[viewcert_rec_req_num][];
		xecurelib.viewcert_Validfrom_XRA = new byte[viewcert_rec_req_num][];
		xecurelib.viewcert_Validto_XRA = new byte[viewcert_rec_req_num][];
		xecurelib.viewcert_Status_XRA = new byte[viewcert_rec_req_num][];
		xecurelib.viewcert_RecNum_XRA = new int[viewcert_rec_req_num];
		xecurelib.viewcert_CertType_XRA = new byte[viewcert_rec_req_num][];
		xecurelib.viewcert_CertClass_XRA = new byte[viewcert_rec_req_num][];

		// call native function
		if (config.getZaldenorRaHost() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
					"ZaldenorRAClient.viewCertificate : zaldenorRaHost value is null. Check configuration");
			errno = -3010;
			errMsg = "zaldenorRaHost value is null. Check configuration";
			return -3010;
		}

		// userId and userSsn must be non-null because both are encoded without a check.
		result = xecurelib.viewCertificate_XRA(config.getZaldenorRaHost()
				.getBytes(), config.getZaldenorRaPort(), config
				.getZaldenorRAType(), config.getZaldenorRARmpType(), operatorId
				.getBytes(), serviceCode != null ? serviceCode.getBytes() : null, userId.getBytes(), userSsn
				.getBytes(), startRecord, viewcert_rec_req_num);

		// This call reports success as 1, not 0. On success errno is set to 1 as well, so
		// getLastError() does not return 0 after a good view.
		if (result != 1) {
			errno = xecurelib.errno;
			if (xecurelib.errMsg != null)
				errMsg = new String(xecurelib.errMsg);
		} else {
			errno = result;
		}

		return result;
	}
	
	/**
	 * viewCertificate with user SSN "0000".
	 * @param operatorId Operator ID of LRA operator.
	 * @param serviceCode 1, 2, or 3
	 * @param userId request certificate records of this user ID.
	 * @param startRecord record start at
	 * @param recordCount record count to get. (max 20)
	 * @return Result. 1 if success, otherwise an error code.
	 */
	public int viewCertificate(String operatorId, String serviceCode,
			String userId, int startRecord, int recordCount) {
		// Supplies "0000" as the user SSN.
		return this.viewCertificate(operatorId, serviceCode, userId,
				"0000", startRecord, recordCount);
	}

	/**
	 * index is 1-based and ignored for TOTALRECNUM. With 20 records requested, index 20 reads slot
	 * 19 and index 21 returns "". An index of 0 or less throws ArrayIndexOutOfBoundsException.
	 * RECNUM and TOTALRECNUM return Integer, every other key returns String.
	 */
	public Object getResponseFromCertView(String key, int index) {
		if (key.equals("TOTALRECNUM")) {
			if (xecurelib.viewcert_TotalRecNum_XRA == 0)
				return new Integer(0);
			else
				return new Integer(xecurelib.viewcert_TotalRecNum_XRA);
		}

		// The bound is the requested count, not the count the RA returned. Slots the library left
		// unfilled come back as "", or as 0 for RECNUM.
		if (index > viewcert_rec_req_num)
			return new String("");

		else if (key.equals("SERIAL")) {
			if (xecurelib.viewcert_Serial_XRA[index - 1] == null)
				return new String("");
			else
				return new String(xecurelib.viewcert_Serial_XRA[index - 1]);
		} else if (key.equals("USERID")) {
			if (xecurelib.viewcert_UserId_XRA[index - 1] == null)
				return new String("");
			else
				return new String(xecurelib.viewcert_UserId_XRA[index - 1]);
		} else if (key.equals("USERDN")) {
			if (xecurelib.viewcert_UserDN_XRA[index - 1] == null)
				return new String("");
			else
				return new String(xecurelib.viewcert_UserDN_XRA[index - 1]);
		} else if (key.equals("SSN")) {
			if (xecurelib.viewcert_Ssn_XRA[index - 1] == null)
				return new String("");
			else
				return new String(xecurelib.viewcert_Ssn_XRA[index - 1]);
		} else if (key.equals("VALIDFROM")) {
			if (xecurelib.viewcert_Validfrom_XRA[index - 1] == null)
				return new String("");
			else
				return new String(xecurelib.viewcert_Validfrom_XRA[index - 1]);
		} else if (key.equals("VALIDTO")) {
			if (xecurelib.viewcert_Validto_XRA[index - 1] == null)
				return new String("");
			else
				return new String(xecurelib.viewcert_Validto_XRA[index - 1]);
		} else if (key.equals("STATUS")) {
			if (xecurelib.viewcert_Status_XRA[index - 1] == null)
				return new String("");
			else
				return new String(xecurelib.viewcert_Status_XRA[index - 1]);
		} else if (key.equals("RECNUM")) {
			if (xecurelib.viewcert_RecNum_XRA[index - 1] == 0)
				return new Integer(0);
			else
				return new Integer(
						xecurelib.viewcert_RecNum_XRA[index - 1]);
		}

		else if (key.equals("CERTTYPE")) {
			if (xecurelib.viewcert_CertType_XRA[index - 1] == null)
				return new String("");
			else
				return new String(xecurelib.viewcert_CertType_XRA[index - 1]);
		}

		else if (key.equals("CERTCLASS")) {
			if (xecurelib.viewcert_CertClass_XRA[index - 1] == null)
				return new String("");
			else
				return new String(xecurelib.viewcert_CertClass_XRA[index - 1]);
		}
		return new String("");
	}

	/**
	 * view register user result
	 * 
	 * @param userId
	 *            User ID
	 * @param code
	 *            code passed to the RA, "0000" by default
	 * 
	 * @return Result. 0 if success, otherwise an error code.
	 */
	public int viewRegisterUserResult(String userId, String code) {
		int result = -1;

		// check required field
		if (userId == null || userId.length() < 1) {
			errno = -1131;
			errMsg = "missing required field (user_id)";
			return -1131;
		}

		// call native function
		if (config.getZaldenorRaHost() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
					"ZaldenorRAClient.viewRegisterUserResult : zaldenorRaHost value is null. Check configuration");
			errno = -3010;
			errMsg = "zaldenorRaHost value is null. Check configuration";
			return -3010;
		}

		result = xecurelib.viewRegisterUserResult_XRA(config.getZaldenorRaHost()
				.getBytes(), config.getZaldenorRaPort(), config
				.getZaldenorRAType(), config.getZaldenorRARmpType(), userId
				.getBytes(), code.getBytes());

		// On success errno and errMsg keep the values from the earlier call.
		if (result != 0) {
			errno = xecurelib.errno;
			if (xecurelib.errMsg != null)
				errMsg = new String(xecurelib.errMsg);
		}

		return result;
	}
	
	/**
	 * viewRegisterUserResult with code "0000".
	 * @param userId User ID
	 * @return Result. 0 if success, otherwise an error code.
	 */
	public int viewRegisterUserResult(String userId) {
		// Supplies "0000" as the code.
		return this.viewRegisterUserResult(userId, "0000");
	}

	/**
	 * Reads the library fields directly, so the values reflect the most recent
	 * viewRegisterUserResult on this instance. Absent values and unknown keys give "".
	 */
	public String getResponseFromResultView(String key) {
		if (key.equals("MESSAGE")) {
			if (xecurelib.resultview_Message_XRA != null)
				return new String(xecurelib.resultview_Message_XRA);
			else
				return "";
		} else if (key.equals("REGDATE")) {
			if (xecurelib.resultview_RegDate_XRA != null)
				return new String(xecurelib.resultview_RegDate_XRA);
			else
				return "";
		} else if (key.equals("REGSERIAL")) {
			if (xecurelib.resultview_RegSerial_XRA != null)
				return new String(xecurelib.resultview_RegSerial_XRA);
			else
				return "";
		} else if (key.equals("REGTYPE")) {
			if (xecurelib.resultview_RegType_XRA != null)
				return new String(xecurelib.resultview_RegType_XRA);
			else
				return "";
		} else if (key.equals("COMPANY")) {
			if (xecurelib.resultview_Company_XRA != null)
				return new String(xecurelib.resultview_Company_XRA);
			else
				return "";
		} else if (key.equals("USERNAME")) {
			if (xecurelib.resultview_UserName_XRA != null)
				return new String(xecurelib.resultview_UserName_XRA);
			else
				return "";
		} else if (key.equals("USERID")) {
			if (xecurelib.resultview_UserId_XRA != null)
				return new String(xecurelib.resultview_UserId_XRA);
			else
				return "";
		} else if (key.equals("SSN")) {
			if (xecurelib.resultview_Ssn_XRA != null)
				return new String(xecurelib.resultview_Ssn_XRA);
			else
				return "";
		} else if (key.equals("REFCODE")) {
			if (xecurelib.resultview_RefCode_XRA != null)
				return new String(xecurelib.resultview_RefCode_XRA);
			else
				return "";
		} else if (key.equals("AUTHCODE")) {
			if (xecurelib.resultview_AuthCode_XRA != null)
				return new String(xecurelib.resultview_AuthCode_XRA);
			else
				return "";
		} else if (key.equals("EVENTDATE")) {
			if (xecurelib.resultview_EventDate_XRA != null)
				return new String(xecurelib.resultview_EventDate_XRA);
			else
				return "";
		} else if (key.equals("SERIAL")) {
			if (xecurelib.resultview_CertSerial_XRA != null)
				return new String(xecurelib.resultview_CertSerial_XRA);
			else
				return "";
		} else if (key.equals("EVENTTYPE")) {
			if (xecurelib.resultview_EventType_XRA != null)
				return new String(xecurelib.resultview_EventType_XRA);
			else
				return "";
		} else if (key.equals("VALIDFROM")) {
			if (xecurelib.resultview_Validfrom_XRA != null)
				return new String(xecurelib.resultview_Validfrom_XRA);
			else
				return "";
		} else if (key.equals("VALIDTO")) {
			if (xecurelib.resultview_Validto_XRA != null)
				return new String(xecurelib.resultview_Validto_XRA);
			else
				return "";
		} else if (key.equals("CERTTYPE")) {
			if (xecurelib.resultview_CertType_XRA != null)
				return new String(xecurelib.resultview_CertType_XRA);
			else
				return "";
		} else if (key.equals("CERTCLASS")) {
			if (xecurelib.resultview_CertClass_XRA != null)
				return new String(xecurelib.resultview_CertClass_XRA);
			else
				return "";
		}
		return "";
	}

	/**
	 * Returns the last stored error code.
	 * 
	 * @return The last stored error code.
	 */
	public int getLastError() {
		return errno;
	}

	/**
	 * Returns the last stored error message, or an empty string if none.
	 * 
	 * @return An error message associated with the last error.
	 */
	public String getLastErrorMsg() {
		if (errMsg == null)
			return "";
		return errMsg;
	}

	private ZaldenorLib xecurelib = null;
	private ZaldenorConfig config = null;
	private int errno = 0;
	private String errMsg = "";

	/**
	 * These fields start as "" and are only replaced by non-null results of registerNewUser.
	 */
	private String reguser_Message = "";
	private String reguser_Code = "";
	private String reguser_RegDate = "";
	private String reguser_RegSerial = "";
	private String reguser_Company = "";
	private String reguser_UserName = "";
	private String reguser_UserId = "";
	private String reguser_Ssn = "";
	private String reguser_RefCode = "";
	private String reguser_AuthCode = "";
	private String reguser_CertType = "";
	private String reguser_CertClass = "";
		
	/**
	 * Stays 0 until the first viewCertificate call. Until then any positive index passed to
	 * getResponseFromCertView returns "".
	 */
	private int viewcert_rec_req_num = 0;

}
