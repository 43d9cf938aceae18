/*
 * Validates registration, certificate-set, status-change and certificate-listing requests,
 * converts their strings to byte arrays and passes them to a matching method on a ZaldenorLib
 * instance together with the CA host, port, type and transport type. Each of those four settings
 * comes from this object when it was set at construction, and from the configuration when it is
 * still at its null or -1 default. After a call succeeds, its results are read from public fields
 * of the library object and copied into this object's fields, where the getResponseFrom... methods
 * look them up by key string. Failures return a nonzero code and leave the code and message in
 * errno and errMsg, for getLastError and getLastErrorMsg. All of this is per-instance state, so a
 * lookup returns what the latest call of that kind stored, not necessarily the call the caller has
 * in mind.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class ZaldenorCA
{
/**
 * CA host override; null means every request uses the configuration's host, and a non-null value
 * wins over it even when the configuration also has one.
 */
private String caHost = null;
/**
 * Port override; the sentinel -1 selects the configured port, so port -1 itself can never be
 * forced through this field.
 */
private int caPort = -1;
/**
 * CA type override, with the same -1 meaning "take it from the configuration" as the port.
 */
private int caType = -1;
/**
 * Transport type override; -1 selects the configured value in every request method.
 */
private int caRmpType = -1;

/**
 * Candidate values for the type argument of the five-argument constructor; the code here only
 * compares caType against -1 and passes any other value through unchanged.
 */
public static final int CA_TYPE_OLD_YESSIGN = 0;
public static final int CA_TYPE_YESSIGN = 1;
public static final int CA_TYPE_ZALDENOR = 2;

/**
 * Candidate values for the rmpType argument; like the CA types they are forwarded as given, and
 * this class never checks them.
 */
public static final int CARMP_TYPE_OLD_YESSIGN = 0;
public static final int CARMP_TYPE_YESSIGN = 1;
public static final int CARMP_TYPE_ZALDENOR = 2;
public static final int CARMP_TYPE_TCP = 3;
public static final int CARMP_TYPE_CA_TCP = 4;

/**
 * Leaves all four overrides at their defaults, so every request takes host, port and both types
 * from conf; the library object is built here and shared by all later calls.
 */
public ZaldenorCA( ZaldenorConfig conf )
{
	config = conf;
	xecurelib = new ZaldenorLib( config );
}

/**
 * Sets only host and port; type and transport type stay -1, so for example (conf, "h", 4000)
 * connects to h:4000 with the configured CA type and transport type.
 */
public ZaldenorCA( ZaldenorConfig conf, String host, int port )
{
	this( conf, host, port, -1, -1 );
}

/**
 * Chains to the config-only constructor first so the library object exists before the overrides
 * are stored.
 */
public ZaldenorCA( ZaldenorConfig conf, String host, int port, int type, int rmpType )
{
	this( conf );
	caHost = host;
	caPort = port;
	caType = type;
	caRmpType = rmpType;
}


/**
 * Twenty-six-field registration that forwards all five extra fields and sets the line-feed flag to
 * 1.
 */
public int registerNewUser(String operator, String type, String name, String dn, String id, String ssn, String phone, String addr, String city, String state, String postcode, String country, String tel, String mobile, String fax, String email, String certType, String certClass, String corpCode, String orgCode, String orgIdCode, String extra1, String extra2, String extra3, String extra4, String extra5)
{
	ZaldenorLog.write( config, ZaldenorLog.LOG_TRACE, "ZaldenorCAClient.registerNewUser : start" );

	// Null orgCode and orgIdCode are turned into empty strings here because the core method calls
	// getBytes on both without checking for null.
	return ( registerNewUserCore( operator, type, name, dn, id, ssn, phone, addr, city, state, postcode, country, tel, mobile, fax, email, certType, certClass, corpCode, orgCode == null ? "" :orgCode, orgIdCode == null ? "" : orgIdCode, extra1, extra2, extra3, extra4, extra5, 1 ) );
}

/**
 * Same as the 26-argument form except that the fifth extra field is always sent as an empty
 * string.
 */
public int registerNewUser(String operator, String type, String name, String dn, String id, String ssn, String phone, String addr, String city, String state, String postcode, String country, String tel, String mobile, String fax, String email, String certType, String certClass, String corpCode, String orgCode, String orgIdCode, String extra1, String extra2, String extra3, String extra4)
{
	ZaldenorLog.write( config, ZaldenorLog.LOG_TRACE, "ZaldenorCAClient.registerNewUser : start" );

	return ( registerNewUserCore( operator, type, name, dn, id, ssn, phone, addr, city, state, postcode, country, tel, mobile, fax, email, certType, certClass, corpCode, orgCode == null ? "" :orgCode, orgIdCode == null ? "" : orgIdCode, extra1, extra2, extra3, extra4, "", 1 ) );
}


/**
 * Registration without organisation codes: both are sent as empty strings and the line-feed flag
 * is 0, unlike the overloads that take org codes and send 1.
 */
public int registerNewUser(String operator, String type, String name, String dn, String id, String ssn, String phone, String addr, String city, String state, String postcode, String country, String tel, String mobile, String fax, String email, String certType, String certClass, String corpCode, String extra1, String extra2, String extra3, String extra4)
{
	ZaldenorLog.write( config, ZaldenorLog.LOG_TRACE, "ZaldenorCAClient.registerNewUser : start" );

	return ( registerNewUserCore( operator, type, name, dn, id, ssn, phone, addr, city, state, postcode, country, tel, mobile, fax, email, certType, certClass, corpCode, "", "", extra1, extra2, extra3, extra4, "", 0 ) );
}


/**
 * Shortest registration form; it goes through the 22-argument core, which adds five empty extras,
 * with empty org codes and flag 0.
 */
public int registerNewUser(String operator, String type, String name, String dn, String id, String ssn, String phone, String addr, String city, String state, String postcode, String country, String tel, String mobile, String fax, String email, String certType, String certClass, String corpCode)
{
	ZaldenorLog.write( config, ZaldenorLog.LOG_TRACE, "ZaldenorCAClient.registerNewUser : start" );

	return ( registerNewUserCore( operator, type, name, dn, id, ssn, phone, addr, city, state, postcode, country, tel, mobile, fax, email, certType, certClass, corpCode, "", "", 0 ) );
}


/**
 * Variant that makes the organisation codes mandatory before registering with line-feed flag 1.
 */
public int registerNewUserM(String operator, String type, String name, String dn, String id, String ssn, String phone, String addr, String city, String state, String postcode, String country, String tel, String mobile, String fax, String email, String certType, String certClass, String corpCode, String orgCode, String orgIdCode)
{
	ZaldenorLog.write( config, ZaldenorLog.LOG_TRACE, "ZaldenorCAClient.registerNewUserM : start" );

	// The code -1101 is the same one the core uses for missing fields, so callers cannot tell from
	// errno alone which check failed, only from errMsg.
	if( orgCode == null || orgCode.length() < 1 ||
	    orgIdCode == null || orgIdCode.length() < 1 )
	{
		errno = -1101;
		errMsg = "missing org_code, orgid_code";
		return errno;
	}
	
	return ( registerNewUserCore( operator, type, name, dn, id, ssn, phone, addr, city, state, postcode, country, tel, mobile, fax, email, certType, certClass, corpCode, orgCode, orgIdCode, 1 ) );
}




/**
 * Convenience core that fills the five extra fields with empty strings; like the full core it
 * needs non-null orgCode and orgIdCode.
 */
public int registerNewUserCore(String operator, String type, String name, String dn, String id, String ssn, String phone, String addr, String city, String state, String postcode, String country, String tel, String mobile, String fax, String email, String certType, String certClass, String corpCode, String orgCode, String orgIdCode, int linefeedFlag)
{
	return ( registerNewUserCore( operator, type, name, dn, id, ssn, phone, addr, city, state, postcode, country, tel, mobile, fax, email, certType, certClass, corpCode, orgCode, orgIdCode, "", "", "", "", "" , linefeedFlag) );
}

/**
 * Full registration path: it checks the required fields, encodes the optional ones, sends the
 * request, and on success copies the reply fields into the reguser_ fields. It returns 0 on
 * success, a -11xx code for bad input, -3010 when no host is known, and otherwise the library's
 * own return value.
 */
public int registerNewUserCore(String operator, String type, String name, String dn, String id, String ssn, String phone, String addr, String city, String state, String postcode, String country, String tel, String mobile, String fax, String email, String certType, String certClass, String corpCode, String orgCode, String orgIdCode, String extra1, String extra2, String extra3, String extra4, String extra5, int linefeedFlag)
{
	int ret = -1;
	byte[] nameB = null;
	byte[] dnB = null;
	byte[] addrB = null;
	byte[] cityB = null;
	byte[] stateB = null;
	byte[] postcodeB = null;
	byte[] countryB = null;
	byte[] telB = null;
	byte[] mobileB = null;
	byte[] faxB = null;
	byte[] emailB = null;

	// Each listed field must be non-null and at least one character long; any one failing gives
	// -1101 before anything is sent.
	if( operator == null || operator.length() < 1 ||
		type == null || type.length() < 1 ||
		id == null || id.length() < 1 ||
		ssn == null || ssn.length() < 1 ||
		certType == null || certType.length() < 1 ||
		certClass == null || certClass.length() < 1 ||
		corpCode == null || corpCode.length() < 1 )	
	{
		errno = -1101;
		errMsg = "missing operatorId, user_type, user_id, ssn, cert type, cert class, corp_code";
		return errno;
	}

	// Only the exact strings "1" and "2" pass; for example " 1" or "01" gets -1102.
	if( type.equals("1") == false && type.equals("2") == false )
	{
		errno = -1102;
		errMsg = "Invalid user type";
		return errno;
	}

	// The optional text fields stay null when absent and are sent as null; getBytes uses the
	// platform default charset, so the bytes sent depend on the JVM's encoding.
	if( name != null )
	{
		nameB = name.getBytes();
	}

	if( dn != null )
	{
		dnB = dn.getBytes();
	}

	if( addr != null )
	{
		addrB = addr.getBytes();
	}

	if( city != null )
	{
		cityB = city.getBytes();
	}
	if( state != null )
	{
		stateB = state.getBytes();
	}
	if( postcode != null )
	{
		postcodeB = postcode.getBytes();
	}
	if( country != null )
	{
		countryB = country.getBytes();
	}
	if( tel != null )
	{
		telB = tel.getBytes();
	}
	if( mobile != null )
	{
		mobileB = mobile.getBytes();
	}
	if( fax != null )
	{
		faxB = fax.getBytes();
	}
	if( email != null )
	{
		emailB = email.getBytes();
	}

	// A host is needed from at least one source; when caHost is set the configured host is
	// ignored, and otherwise config.getZaldenorCaHost() is used and is non-null by this check.
	if( config.getZaldenorCaHost() != null || caHost != null )
	{
		// Argument order matters to the library call: connection settings first, then identity,
		// contact and certificate fields, then the five extras (null ones become empty arrays) and
		// the flag.
		ret = xecurelib.registerNewUser_XCA( 
			caHost == null ? config.getZaldenorCaHost().getBytes() : caHost.getBytes(),
			caPort == -1 ? config.getZaldenorCaPort() : caPort,
			caType == -1 ? config.getZaldenorCAType() : caType,
			caRmpType == -1 ? config.getZaldenorCARmpType() : caRmpType,
			operator.getBytes(),
			type.getBytes(),
			nameB, 
			dnB,
			id.getBytes(),
			ssn.getBytes(),
			phone != null ? phone.getBytes() : null,
			addrB, cityB, stateB, postcodeB, countryB, telB, mobileB, faxB, emailB, certType.getBytes(), certClass.getBytes(), corpCode.getBytes(), orgCode.getBytes(), orgIdCode.getBytes(), 
			extra1 != null ? extra1.getBytes() : "".getBytes(),
			extra2 != null ? extra2.getBytes() : "".getBytes(),
			extra3 != null ? extra3.getBytes() : "".getBytes(),
			extra4 != null ? extra4.getBytes() : "".getBytes(),
			extra5 != null ? extra5.getBytes() : "".getBytes(),
			linefeedFlag
		);
	}
	else
	{
		ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, "ZaldenorCA.registerNewUserCore : ZaldenorCAHost value is null. Check configuration" );
		errno = -3010;
		errMsg = "ZaldenorCAHost value is null. Check configuration";
		return errno;
	}

	// Any nonzero return counts as failure here; the reply fields below are not touched, so
	// earlier results stay readable.
	if( ret != 0 )
	{
		errno = xecurelib.errno;
		// When the library has no message, errMsg keeps whatever the previous failing call left in
		// it.
		if( xecurelib.errMsg != null )
		{
			errMsg = new String( xecurelib.errMsg );
		}
		return ret;
	}

	// Each reply field is copied only when the library returned a value, so a field the reply
	// leaves null keeps its value from an earlier successful registration.
	if( xecurelib.reguser_Message_XCA != null )
	{
		reguser_Message = new String( xecurelib.reguser_Message_XCA );
	}
	if( xecurelib.reguser_Code_XCA != null )
	{
		reguser_Code = new String( xecurelib.reguser_Code_XCA );
	}
	if( xecurelib.reguser_RegDate_XCA != null )
	{
		reguser_RegDate = new String( xecurelib.reguser_RegDate_XCA );
	}
	if( xecurelib.reguser_RegSerial_XCA != null )
	{
		reguser_RegSerial = new String( xecurelib.reguser_RegSerial_XCA );
	}
	if( xecurelib.reguser_Company_XCA != null )
	{
		reguser_Company = new String( xecurelib.reguser_Company_XCA );
	}
	if( xecurelib.reguser_UserName_XCA != null )
	{
		reguser_UserName = new String( xecurelib.reguser_UserName_XCA );
	}
	if( xecurelib.reguser_UserId_XCA != null )
	{
		reguser_UserId = new String( xecurelib.reguser_UserId_XCA );
	}
	if( xecurelib.reguser_Ssn_XCA != null )
	{
		reguser_Ssn = new String( xecurelib.reguser_Ssn_XCA );
	}
	if( xecurelib.reguser_RefCode_XCA != null )
	{
		reguser_RefCode = new String( xecurelib.reguser_RefCode_XCA );
	}
	if( xecurelib.reguser_AuthCode_XCA != null )
	{
		reguser_AuthCode = new String( xecurelib.reguser_AuthCode_XCA );
	}
	if( xecurelib.reguser_CertType_XCA != null )
	{
		reguser_CertType = new String( xecurelib.reguser_CertType_XCA );
	}
	if( xecurelib.reguser_CorpCode_XCA != null )
	{
		reguser_CorpCode = new String( xecurelib.reguser_CorpCode_XCA );
	}

	// CERTCLASS lookups always give "0000" after a successful registration, whatever certClass the
	// caller sent.
	reguser_CertClass = new String( "0000" );

	ZaldenorLog.write( config, ZaldenorLog.LOG_TRACE, "ZaldenorCAClient.registerNewUserCore : done" );

	return 0;
}


/**
 * Renewal counterpart of registerNewUserCore with the same checks, return codes and reply
 * handling; unlike that method it accepts null orgCode and orgIdCode and sends them as empty
 * arrays.
 */
public int registerReNewUser(String operator, String type, String name, String dn, String id, String ssn, String phone, String addr, String city, String state, String postcode, String country, String tel, String mobile, String fax, String email, String certType, String certClass, String corpCode, String orgCode, String orgIdCode, String extra1, String extra2, String extra3, String extra4, String extra5, int linefeedFlag)
{
	int ret = -1;
	byte[] nameB = null;
	byte[] dnB = null;
	byte[] addrB = null;
	byte[] cityB = null;
	byte[] stateB = null;
	byte[] postcodeB = null;
	byte[] countryB = null;
	byte[] telB = null;
	byte[] mobileB = null;
	byte[] faxB = null;
	byte[] emailB = null;

	// Same required-field rule and -1101 code as new registration.
	if( operator == null || operator.length() < 1 ||
		type == null || type.length() < 1 ||
		id == null || id.length() < 1 ||
		ssn == null || ssn.length() < 1 ||
		certType == null || certType.length() < 1 ||
		certClass == null || certClass.length() < 1 ||
		corpCode == null || corpCode.length() < 1 )	
	{
		errno = -1101;
		errMsg = "missing operatorId, user_type, user_id, ssn, cert type, cert class, corp_code";
		return errno;
	}

	if( type.equals("1") == false && type.equals("2") == false )
	{
		errno = -1102;
		errMsg = "Invalid user type";
		return errno;
	}

	if( name != null )
	{
		nameB = name.getBytes();
	}

	if( dn != null )
	{
		dnB = dn.getBytes();
	}

	if( addr != null )
	{
		addrB = addr.getBytes();
	}

	if( city != null )
	{
		cityB = city.getBytes();
	}
	if( state != null )
	{
		stateB = state.getBytes();
	}
	if( postcode != null )
	{
		postcodeB = postcode.getBytes();
	}
	if( country != null )
	{
		countryB = country.getBytes();
	}
	if( tel != null )
	{
		telB = tel.getBytes();
	}
	if( mobile != null )
	{
		mobileB = mobile.getBytes();
	}
	if( fax != null )
	{
		faxB = fax.getBytes();
	}
	if( email != null )
	{
		emailB = email.getBytes();
	}

	// Same host choice as registration: the override first, then the configuration, and -3010 when
	// neither is set.
	if( config.getZaldenorCaHost() != null || caHost != null )
	{
		ret = xecurelib.registerReNewUser_XCA( 
			caHost == null ? config.getZaldenorCaHost().getBytes() : caHost.getBytes(),
			caPort == -1 ? config.getZaldenorCaPort() : caPort,
			caType == -1 ? config.getZaldenorCAType() : caType,
			caRmpType == -1 ? config.getZaldenorCARmpType() : caRmpType,
			operator.getBytes(), 
			type.getBytes(),
			nameB, 
			dnB,
			id.getBytes(),
			ssn.getBytes(),
			phone != null ? phone.getBytes() : null,
			addrB, cityB, stateB, postcodeB, countryB, telB, mobileB, faxB, emailB, certType.getBytes(), certClass.getBytes(), corpCode.getBytes(), orgCode == null ? "".getBytes() : orgCode.getBytes(), orgIdCode == null ? "".getBytes() : orgIdCode.getBytes(), 
			extra1 != null ? extra1.getBytes() : "".getBytes(),
			extra2 != null ? extra2.getBytes() : "".getBytes(),
			extra3 != null ? extra3.getBytes() : "".getBytes(),
			extra4 != null ? extra4.getBytes() : "".getBytes(),
			extra5 != null ? extra5.getBytes() : "".getBytes(),
			linefeedFlag
		);
	}
	else
	{
		ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, "ZaldenorCA.registerReNewUser : ZaldenorCAHost value is null. Check configuration" );
		errno = -3010;
		errMsg = "ZaldenorCAHost value is null. Check configuration";
		return errno;
	}
	
	// On failure the renewal also leaves the reguser_ reply fields unchanged.
	if( ret != 0 )
	{
		errno = xecurelib.errno;
		if( xecurelib.errMsg != null )
		{
			errMsg = new String( xecurelib.errMsg );
		}
		return ret;
	}

	// Renewal replies fill the same fields as new registration, so getResponseFromRegUser serves
	// both operations.
	if( xecurelib.reguser_Message_XCA != null )
	{
		reguser_Message = new String( xecurelib.reguser_Message_XCA );
	}
	if( xecurelib.reguser_Code_XCA != null )
	{
		reguser_Code = new String( xecurelib.reguser_Code_XCA );
	}
	if( xecurelib.reguser_RegDate_XCA != null )
	{
		reguser_RegDate = new String( xecurelib.reguser_RegDate_XCA );
	}
	if( xecurelib.reguser_RegSerial_XCA != null )
	{
		reguser_RegSerial = new String( xecurelib.reguser_RegSerial_XCA );
	}
	if( xecurelib.reguser_Company_XCA != null )
	{
		reguser_Company = new String( xecurelib.reguser_Company_XCA );
	}
	if( xecurelib.reguser_UserName_XCA != null )
	{
		reguser_UserName = new String( xecurelib.reguser_UserName_XCA );
	}
	if( xecurelib.reguser_UserId_XCA != null )
	{
		reguser_UserId = new String( xecurelib.reguser_UserId_XCA );
	}
	if( xecurelib.reguser_Ssn_XCA != null )
	{
		reguser_Ssn = new String( xecurelib.reguser_Ssn_XCA );
	}
	if( xecurelib.reguser_RefCode_XCA != null )
	{
		reguser_RefCode = new String( xecurelib.reguser_RefCode_XCA );
	}
	if( xecurelib.reguser_AuthCode_XCA != null )
	{
		reguser_AuthCode = new String( xecurelib.reguser_AuthCode_XCA );
	}
	if( xecurelib.reguser_CertType_XCA != null )
	{
		reguser_CertType = new String( xecurelib.reguser_CertType_XCA );
	}
	if( xecurelib.reguser_CorpCode_XCA != null )
	{
		reguser_CorpCode = new String( xecurelib.reguser_CorpCode_XCA );
	}
	
	// As with new registration, CERTCLASS is forced to "0000".
	reguser_CertClass = new String( "0000" );

	ZaldenorLog.write( config, ZaldenorLog.LOG_TRACE, "ZaldenorCAClient.registerNewUser : done" );

	return 0;
}


/**
 * Looks up a field stored by the latest successful registerNewUserCore or registerReNewUser call;
 * keys are matched exactly and case-sensitively, and before any success each value is the empty
 * string it was initialised with.
 */
public String getResponseFromRegUser(String key)
{
	if( key.equals("MESSAGE") )
	{
		return reguser_Message;
	}
	else if( key.equals("REGDATE") )
	{
		return reguser_RegDate;
	}
	else if( key.equals("CODE") )
	{
		return reguser_Code;
	}
	else if( key.equals("REGSERIAL") )
	{
		return reguser_RegSerial;
	}
	else if( key.equals("COMPANY") )
	{
		return reguser_Company;
	}
	else if( key.equals("USERNAME") )
	{
		return reguser_UserName;
	}
	else if( key.equals("USERID") )
	{
		return reguser_UserId;
	}
	else if( key.equals("SSN") )
	{
		return reguser_Ssn;
	}
	else if( key.equals("REFCODE") )
	{
		return reguser_RefCode;
	}
	else if( key.equals("AUTHCODE") )
	{
		return reguser_AuthCode;
	}
	else if( key.equals("CERTTYPE") )
	{
		return reguser_CertType;
	}
	else if( key.equals("CERTCLASS") )
	{
		return reguser_CertClass;
	}
	else if( key.equals("CORPCODE") )
	{
		return reguser_CorpCode;
	}
	// An unrecognised key gives null here, unlike the certificate-view lookup, which gives an
	// empty string.
	return null;
}


/**
 * Pre-registration with all five extra fields empty.
 */
public int registerPreNewUser(String operator, String type, String name, String dn, String id, String ssn, String phone, String addr, String city, String state, String postcode, String country, String tel, String mobile, String fax, String email, String certType, String certClass, String corpCode, String orgCode, String orgIdCode)
{
	return ( registerPreNewUser( operator, type, name, dn, id, ssn, phone, addr, city, state, postcode, country, tel, mobile, fax, email, certType, certClass, corpCode, orgCode, orgIdCode, "", "", "", "", "") );
}

/**
 * Pre-registration with only the first extra field; the other four are sent empty.
 */
public int registerPreNewUser(String operator, String type, String name, String dn, String id, String ssn, String phone, String addr, String city, String state, String postcode, String country, String tel, String mobile, String fax, String email, String certType, String certClass, String corpCode, String orgCode, String orgIdCode, String extra1)
{
	return ( registerPreNewUser( operator, type, name, dn, id, ssn, phone, addr, city, state, postcode, country, tel, mobile, fax, email, certType, certClass, corpCode, orgCode, orgIdCode, extra1, "", "", "", "") );
}


/**
 * Sends a pre-registration request with the same checks and host choice as registration but no
 * line-feed flag. On success only one reply field, the message, is kept. It returns 0 on success.
 */
public int registerPreNewUser(String operator, String type, String name, String dn, String id, String ssn, String phone, String addr, String city, String state, String postcode, String country, String tel, String mobile, String fax, String email, String certType, String certClass, String corpCode, String orgCode, String orgIdCode, String extra1, String extra2, String extra3, String extra4, String extra5 )
{
	int ret = -1;
	byte[] nameB = null;
	byte[] dnB = null;
	byte[] addrB = null;
	byte[] cityB = null;
	byte[] stateB = null;
	byte[] postcodeB = null;
	byte[] countryB = null;
	byte[] telB = null;
	byte[] mobileB = null;
	byte[] faxB = null;
	byte[] emailB = null;

	if( operator == null || operator.length() < 1 ||
		type == null || type.length() < 1 ||
		id == null || id.length() < 1 ||
		ssn == null || ssn.length() < 1 ||
		certType == null || certType.length() < 1 ||
		certClass == null || certClass.length() < 1 ||
		corpCode == null || corpCode.length() < 1 )	
	{
		errno = -1101;
		errMsg = "missing operatorId, user_type, user_id, ssn, cert type, cert class, corp_code";
		return errno;
	}

	if( type.equals("1") == false && type.equals("2") == false )
	{
		errno = -1102;
		errMsg = "Invalid user type";
		return errno;
	}

	if( name != null )
	{
		nameB = name.getBytes();
	}

	if( dn != null )
	{
		dnB = dn.getBytes();
	}

	if( addr != null )
	{
		addrB = addr.getBytes();
	}

	if( city != null )
	{
		cityB = city.getBytes();
	}
	if( state != null )
	{
		stateB = state.getBytes();
	}
	if( postcode != null )
	{
		postcodeB = postcode.getBytes();
	}
	if( country != null )
	{
		countryB = country.getBytes();
	}
	if( tel != null )
	{
		telB = tel.getBytes();
	}
	if( mobile != null )
	{
		mobileB = mobile.getBytes();
	}
	if( fax != null )
	{
		faxB = fax.getBytes();
	}
	if( email != null )
	{
		emailB = email.getBytes();
	}
	
	if( config.getZaldenorCaHost() != null || caHost != null )
	{
		// Null org codes and extras are sent as empty arrays, while null contact fields stay null.
		ret = xecurelib.registerPreNewUser_XCA( 
			caHost == null ? config.getZaldenorCaHost().getBytes() : caHost.getBytes(),
			caPort == -1 ? config.getZaldenorCaPort() : caPort,
			caType == -1 ? config.getZaldenorCAType() : caType,
			caRmpType == -1 ? config.getZaldenorCARmpType() : caRmpType,
			operator.getBytes(), 
			type.getBytes(),
			nameB, 
			dnB,
			id.getBytes(),
			ssn.getBytes(),
			phone != null ? phone.getBytes() : null,
			addrB, cityB, stateB, postcodeB, countryB, telB, mobileB, faxB, emailB, certType.getBytes(), certClass.getBytes(), corpCode.getBytes(),
			orgCode == null ? "".getBytes() : orgCode.getBytes(), orgIdCode == null ? "".getBytes() : orgIdCode.getBytes(),
			extra1 == null ? "".getBytes(): extra1.getBytes(),
			extra2 == null ? "".getBytes(): extra2.getBytes(),
			extra3 == null ? "".getBytes(): extra3.getBytes(),
			extra4 == null ? "".getBytes(): extra4.getBytes(),
			extra5 == null ? "".getBytes(): extra5.getBytes()
		);
	}
	else
	{
		ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, "ZaldenorCA.registerPreNewUser : ZaldenorCAHost value is null. Check configuration" );
		errno = -3010;
		errMsg = "ZaldenorCAHost value is null. Check configuration";
		return errno;
	}

	if( ret != 0 )
	{
		errno = xecurelib.errno;
		if( xecurelib.errMsg != null )
		{
			errMsg = new String( xecurelib.errMsg );
		}
		return ret;
	}

	// Only the message is read back; other reply fields of the library object are not used for
	// this operation.
	if( xecurelib.pre_reguser_Message_XCA != null )
	{
		pre_reguser_Message = new String( xecurelib.pre_reguser_Message_XCA );
	}

	ZaldenorLog.write( config, ZaldenorLog.LOG_TRACE, "ZaldenorCAClient.registerPreNewUser : done" );

	return 0;
}


/**
 * Only "MESSAGE" is recognised, giving the last successful pre-registration message; any other key
 * gives null.
 */
public String getResponseFromPreRegUser(String key)
{
	if( key.equals("MESSAGE") )
	{
		return pre_reguser_Message;
	}
	return null;
}


/**
 * Requests the certificate set for an earlier registration, using its reference and authorisation
 * codes, and stores the returned certificate, key and random values. The two extra passwords are
 * optional and sent as null when absent. It returns 0 on success.
 */
public int requestCertSet(String refCode, String authCode, String keyPasswd, String acPasswd, String akmPasswd)
{
	int ret = -1;
	byte[] acPasswdB = null;
	byte[] akmPasswdB = null;

	// Each of the three required values has its own check and message, but all share code -1101.
	if( refCode == null || refCode.length() < 1 )
	{
		errno = -1101;
		errMsg = "missing ref_code";
		return errno;
	}
	
	if( authCode == null || authCode.length() < 1 )
	{
		errno = -1101;
		errMsg = "missing auth_code";
		return errno;
	}
	
	if( keyPasswd == null || keyPasswd.length() < 1 )
	{
		errno = -1101;
		errMsg = "missing key_pwd";
		return errno;
	}
	
	// The optional passwords remain null byte arrays when absent rather than becoming empty
	// arrays.
	if( acPasswd != null )
	{
		acPasswdB = acPasswd.getBytes();
	}
	if( akmPasswd != null )
	{
		akmPasswdB = akmPasswd.getBytes();
	}

	// The two trace lines around the call record its return value, which helps tell a library
	// failure from a missing-host failure (-3010).
	if( config.getZaldenorCaHost() != null || caHost != null )
	{
		ZaldenorLog.write( config, ZaldenorLog.LOG_TRACE, "ZaldenorCAClient.requestSecretDownload : before" );
		ret = xecurelib.requestSecretDownload(
				caHost == null ? config.getZaldenorCaHost().getBytes() : caHost.getBytes(),
				caPort == -1 ? config.getZaldenorCaPort() : caPort,
				caType == -1 ? config.getZaldenorCAType() : caType,
				caRmpType == -1 ? config.getZaldenorCARmpType() : caRmpType,
				refCode.getBytes(), 
				authCode.getBytes(),
				keyPasswd.getBytes(),
				acPasswdB, 
				akmPasswdB
				);
		ZaldenorLog.write( config, ZaldenorLog.LOG_TRACE, "ZaldenorCAClient.requestSecretDownload : after [" + ret + "]" );
	}
	else
	{
		ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, "ZaldenorCAClient.requestCertSet : ZaldenorCAHost value is null. Check configuration" );
		errno = -3010;
		errMsg = "ZaldenorCAHost value is null. Check configuration";
		return errno;
	}

	// On failure the reqsec_ fields keep the values of the last successful request.
	if( ret != 0 )
	{
		errno = xecurelib.errno;
		if( xecurelib.errMsg != null )
		{
			errMsg = new String( xecurelib.errMsg );
		}
		return ret;
	}

	// The nine reply values are each copied only when present; getBytes-style decoding with new
	// String uses the default charset, matching how the request was encoded.
	if( xecurelib.reqsec_Code_XCA != null )
	{
		reqsec_Code = new String( xecurelib.reqsec_Code_XCA );
	}
	if( xecurelib.reqsec_Message_XCA != null )
	{
		reqsec_Message = new String( xecurelib.reqsec_Message_XCA );
	}
	if( xecurelib.reqsec_CorpCode_XCA != null )
	{
		reqsec_CorpCode = new String( xecurelib.reqsec_CorpCode_XCA );
	}
	if( xecurelib.reqsec_SignCert_XCA != null )
	{
		reqsec_SignCert = new String( xecurelib.reqsec_SignCert_XCA );
	}
	if( xecurelib.reqsec_SignKey_XCA != null )
	{
		reqsec_SignKey = new String( xecurelib.reqsec_SignKey_XCA );
	}
	if( xecurelib.reqsec_SignRandom_XCA != null )
	{
		reqsec_SignRandom = new String( xecurelib.reqsec_SignRandom_XCA );
	}
	if( xecurelib.reqsec_KmCert_XCA != null )
	{
		reqsec_KmCert = new String( xecurelib.reqsec_KmCert_XCA );
	}
	if( xecurelib.reqsec_KmKey_XCA != null )
	{
		reqsec_KmKey = new String( xecurelib.reqsec_KmKey_XCA );
	}
	if( xecurelib.reqsec_KmRandom_XCA != null )
	{
		reqsec_KmRandom = new String( xecurelib.reqsec_KmRandom_XCA );
	}

	// ret is 0 at this point, so this returns the same success value as the other request methods.
	return ret;
}


/**
 * Key lookup for the latest successful requestCertSet; exact, case-sensitive keys, and null for
 * any other key.
 */
public String getResponseFromReqCertSet(String key)
{
	if( key.equals("CODE") )
	{
		return reqsec_Code;
	}
	else if( key.equals("MESSAGE") )
	{
		return reqsec_Message;
	}
	else if( key.equals("CORPCODE") )
	{
		return reqsec_CorpCode;
	}
	else if( key.equals("SIGNCERT") )
	{
		return reqsec_SignCert;
	}
	else if( key.equals("SIGNKEY") )
	{
		return reqsec_SignKey;
	}
	else if( key.equals("SIGNRANDOM") )
	{
		return reqsec_SignRandom;
	}
	else if( key.equals("KMCERT") )
	{
		return reqsec_KmCert;
	}
	else if( key.equals("KMKEY") )
	{
		return reqsec_KmKey;
	}
	else if( key.equals("KMRANDOM") )
	{
		return reqsec_KmRandom;
	}
	return null;
}


/**
 * Changes a certificate's status by serial number; it returns the library's result directly, with
 * errno and errMsg set only when that result is nonzero.
 */
public int modifyCertStatus(String operator, String certSerial, String serviceKey)
{
	int ret = -1;	
	if( operator == null || operator.length() < 1 )
	{
		errno = -1101;
		errMsg = "missing operatorId";
		return errno;
	}
	
	if( certSerial == null || certSerial.length() < 1 )
	{
		errno = -1101;
		errMsg = "missing cert_serial";
		return errno;
	}
		
	// A null serviceKey is allowed and sent as null; a non-null one must be exactly "30", "40" or
	// "41", otherwise -1103.
	if( serviceKey != null && serviceKey.equals("30") == false && serviceKey.equals("40") == false && serviceKey.equals("41") == false)
	{
		errno = -1103;
		errMsg = "Invalid service code for modification of cert status";
		return errno;
	}

	if( config.getZaldenorCaHost() != null || caHost != null )
	{
		ret = xecurelib.modifyCertStatus_XCA( 
			caHost == null ? config.getZaldenorCaHost().getBytes() : caHost.getBytes(),
			caPort == -1 ? config.getZaldenorCaPort() : caPort,
			caType == -1 ? config.getZaldenorCAType() : caType,
			caRmpType == -1 ? config.getZaldenorCARmpType() : caRmpType,
			operator.getBytes(),
			certSerial.getBytes(),
			serviceKey != null ? serviceKey.getBytes() : null
		);
	}
	else
	{
		ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, "ZaldenorCAClient.modifyCertStatus : ZaldenorCAHost value is null. Check configuration" );
		errno = -3010;
		errMsg = "ZaldenorCAHost value is null. Check configuration";
		return errno;
	}

	// Unlike the other request methods there are no reply fields to copy, so success and failure
	// share the single return below.
	if( ret != 0 )
	{
		errno = xecurelib.errno;
		if( xecurelib.errMsg != null )
		{
			errMsg = new String( xecurelib.errMsg );
		}
	}

	return ret;
}


/**
 * Listing without a user id; the id is sent as an empty string, which passes the non-null check in
 * the full form.
 */
public int viewCertificate(String operator, String serviceKey, String corpCode, int reqRecPos, int reqRecNum)
{
	return viewCertificate( operator, serviceKey, corpCode, "", reqRecPos, reqRecNum );
}

/**
 * Lists up to reqRecNum certificates for a company, starting at reqRecPos, into result arrays on
 * the library object. Success is a return of 1, not 0, and on success errno is also set to 1.
 * Results are read afterwards with getResponseFromCertView.
 */
public int viewCertificate(String operator, String serviceKey, String corpCode, String id, int reqRecPos, int reqRecNum)
{
	int ret = -1;

	// id may be empty but not null; serviceKey is not required here despite the message wording.
	if( operator == null || operator.length() < 1 ||
		corpCode == null || corpCode.length() < 1 ||
		id == null )
	{
		errno = -1101;
		errMsg = "missing operatorId, service_key, corp_code";
		return errno;
	}
		
	if( serviceKey != null && serviceKey.equals("1") == false && serviceKey.equals("2") == false && serviceKey.equals("3") == false )
	{
		errno = -1103;
		errMsg = "Invalid service code for cert view";
		return errno;
	}

	// Caps the page at 20 records; for example 21 gives -1123 before any array is allocated.
	if( reqRecNum > 20 )
	{
		errno = -1123;
		errMsg = "Request Record number cannot exceed 20.";
		return errno;
	}

	// Kept so getResponseFromCertView can reject positions past the requested count.
	this.viewcert_rec_req_num = reqRecNum;

	// Fresh arrays sized to the requested count replace any results from an earlier listing before
	// the call fills them; with reqRecNum 5 each array has slots 0 to 4.
	xecurelib.viewcert_Serial_XCA = new byte[ viewcert_rec_req_num ][];
	xecurelib.viewcert_UserId_XCA = new byte[ viewcert_rec_req_num ][];
	xecurelib.viewcert_UserDN_XCA = new byte[ viewcert_rec_req_num ][];
	xecurelib.viewcert_Ssn_XCA = new byte[ viewcert_rec_req_num ][];
	xecurelib.viewcert_Validfrom_XCA = new byte[ viewcert_rec_req_num ][];
	xecurelib.viewcert_Validto_XCA = new byte[ viewcert_rec_req_num ][];
	xecurelib.viewcert_Status_XCA = new byte[ viewcert_rec_req_num ][];
	xecurelib.viewcert_RecNum_XCA = new int[ viewcert_rec_req_num ];
	xecurelib.viewcert_CertType_XCA = new byte[ viewcert_rec_req_num ][];
	xecurelib.viewcert_CertClass_XCA = new byte[ viewcert_rec_req_num ][];
	
	// The arrays are allocated before the host check, so a -3010 return still leaves the previous
	// listing's results discarded.
	if( config.getZaldenorCaHost() != null || caHost != null )
	{
		ret = xecurelib.viewCertificate_XCA( 
			caHost == null ? config.getZaldenorCaHost().getBytes() : caHost.getBytes(),
			caPort == -1 ? config.getZaldenorCaPort() : caPort,
			caType == -1 ? config.getZaldenorCAType() : caType,
			caRmpType == -1 ? config.getZaldenorCARmpType() : caRmpType,
			operator.getBytes(), 
			serviceKey != null ? serviceKey.getBytes() : null,
			corpCode.getBytes(),
			id.getBytes(),
			reqRecPos,
			reqRecNum
		);

		// the native view call reports success with 1
		if( ret != 1 )
		{
			errno = xecurelib.errno;
			if( xecurelib.errMsg != null )
			{
				errMsg = new String( xecurelib.errMsg );
			}
		}
		else
		{
			// errMsg is left as it was on success, so getLastErrorMsg may still show an older
			// message.
			errno = ret;
		}

		return ret;
	}
	else
	{
		ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, "ZaldenorCAClient.viewCertificate : ZaldenorCAHost value is null. Check configuration" );
		errno = -3010;
		errMsg = "ZaldenorCAHost value is null. Check configuration";
		return errno;
	}	
}


/**
 * Reads one field of the last listing; pos is 1-based, so pos 3 reads index 2. Text fields come
 * back as String and counts as Integer, and an unknown key gives an empty string.
 */
public Object getResponseFromCertView(String key, int pos)
{
	// The total count ignores pos and is answered before the range check, so it can be read with
	// any position.
	if( key.equals("TOTALRECNUM") )
	{
		if( xecurelib.viewcert_TotalRecNum_XCA == 0 )
		{
			return new Integer( 0 );
		}
		else
		{
			return new Integer( xecurelib.viewcert_TotalRecNum_XCA );
		}
	}
	else if( pos > viewcert_rec_req_num )
	{
		// Positions beyond the count last requested give an empty string; for example after a
		// request for 5 records, pos 6 gives "".
		return new String( "" );
	}
	else if( key.equals("SERIAL") )
	{
		// A slot the library left null, such as one past the records actually returned, reads as
		// an empty string.
		if( xecurelib.viewcert_Serial_XCA[ pos - 1 ] == null )
		{
			return new String( "" );
		}
		else
		{
			return new String( xecurelib.viewcert_Serial_XCA[ pos - 1 ] );
		}
	}
	else if( key.equals("USERID") )
	{
		if( xecurelib.viewcert_UserId_XCA[ pos - 1 ] == null )
		{
			return new String( "" );
		}
		else
		{
			return new String( xecurelib.viewcert_UserId_XCA[ pos - 1 ] );
		}
	}
	else if( key.equals("USERDN") )
	{
		if( xecurelib.viewcert_UserDN_XCA[ pos - 1 ] == null )
		{
			return new String( "" );
		}
		else
		{
			return new String( xecurelib.viewcert_UserDN_XCA[ pos - 1  ] );
		}
	}
	else if( key.equals("SSN") )
	{
		if( xecurelib.viewcert_Ssn_XCA[ pos - 1 ] == null )
		{
			return new String( "" );
		}
		else
		{
			return new String( xecurelib.viewcert_Ssn_XCA[ pos - 1 ] );
		}
	}
	else if( key.equals("VALIDFROM") )
	{
		if( xecurelib.viewcert_Validfrom_XCA[ pos - 1 ] == null )
		{
			return new String( "" );
		}
		else
		{
			return new String( xecurelib.viewcert_Validfrom_XCA[ pos - 1 ] );
		}
	}
	else if( key.equals("VALIDTO") )
	{
		if( xecurelib.viewcert_Validto_XCA[ pos - 1 ] == null )
		{
			return new String( "" );
		}
		else
		{
			return new String( xecurelib.viewcert_Validto_XCA[ pos - 1 ] );
		}
	}
	else if( key.equals("STATUS") )
	{
		if( xecurelib.viewcert_Status_XCA[ pos - 1 ] == null )
		{
			return new String( "" );
		}
		else
		{
			return new String( xecurelib.viewcert_Status_XCA[ pos - 1 ] );
		}
	}
	else if( key.equals("RECNUM") )
	{
		// RECNUM is an int array, so it yields an Integer; an unfilled slot reads as 0.
		if( xecurelib.viewcert_RecNum_XCA[ pos - 1 ] == 0 )
		{
			return new Integer( 0 );
		}
		else
		{
			return new Integer( xecurelib.viewcert_RecNum_XCA[ pos - 1 ] );
		}
	}
	else if( key.equals("CERTTYPE") )
	{
		if( xecurelib.viewcert_CertType_XCA[ pos - 1 ] == null )
		{
			return new String( "" );
		}
		else
		{
			return new String( xecurelib.viewcert_CertType_XCA[ pos - 1 ] );
		}
	}
	else if( key.equals("CERTCLASS") )
	{
		if( xecurelib.viewcert_CertClass_XCA[ pos - 1 ] == null )
		{
			return new String( "" );
		}
		else
		{
			return new String( xecurelib.viewcert_CertClass_XCA[ pos - 1 ] );
		}
	}
	
	// Reached for any key not matched above.
	return new String( "" );
}

/**
 * Code from the most recent failing check or library call; after a successful certificate listing
 * it is 1.
 */
public int getLastError()
{
	return errno;
}

/**
 * Never returns null, so callers can print it directly.
 */
public String getLastErrorMsg()
{
	if( errMsg == null ) 
	{
		return "";
	}
	else
	{
		return errMsg;
	}
}

/**
 * Shared by every call; its public result fields are written by each library call and read back
 * right after it.
 */
private ZaldenorLib xecurelib = null;
private ZaldenorConfig config = null;

/**
 * Starts at 0 and is overwritten only on failure, except that a successful listing sets it to 1.
 */
private int errno = 0;
private String errMsg = "";

/**
 * Reply fields shared by new registration and renewal, each starting as an empty string until a
 * successful call fills it.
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
private String reguser_CorpCode = "";

/**
 * Filled only by a successful pre-registration.
 */
private String pre_reguser_Message = "";

/**
 * Filled by a successful requestCertSet; the certificate, key and random values are kept as
 * strings decoded with the default charset.
 */
private String reqsec_Code = "";
private String reqsec_Message = "";
private String reqsec_CorpCode = "";
private String reqsec_SignCert = "";
private String reqsec_SignKey = "";
private String reqsec_SignRandom = "";
private String reqsec_KmCert = "";
private String reqsec_KmKey = "";
private String reqsec_KmRandom = "";

/**
 * Record count of the last viewCertificate call that passed the 20-record check; 0 until then, so
 * every positive pos reads as "" before any listing.
 */
private int viewcert_rec_req_num = 0;
}
