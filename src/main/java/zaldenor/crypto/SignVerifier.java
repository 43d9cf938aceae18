package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * <code>SignVerifier</code> is a class for creating a signature verifier.
 *
 * <pre>
 *
 * Example)
 *  String signedMsg;
 *  String verifiedMsg;
 *  int errno;
 *  // signedMsg will be signed CMS message.
 *
 *  zaldenor.crypto.SignVerifier verifier = new zaldenor.crypto.SignVerifier(  zaldenorConfig, signedMsg );
 *  errno = verifier.getLastError();
 *  if ( errno != 0 )
 *  {
 *      System.out.println( "verify message failure : " + errno );
 *  }
 *  else
 *  {
 *      verifiedMsg = verifier.getVerifiedMsg_Text();
 *
 *      System.out.println( "origin message is " + verifiedMsg );
 *  }
 * </pre>
 */

public class SignVerifier extends Object
{
    /**
     * Constructor for SignVerifier
     *
     * @param zaldenorConfig  Configuration information class (zaldenor_servlet.conf cache)
     * @param signed_msg    Message to be verified
     */
    public SignVerifier( ZaldenorConfig zaldenorConfig, String signed_msg )
    {
        // Every constructor runs the whole verification before returning. A verification failure
        // is reported through getLastError and the getters, not by an exception.
        this.config     = zaldenorConfig;
        // Constructors without an option argument lower-case the signed message. Those that take
        // an option pass it unchanged.
        this.signed_msg = signed_msg.toLowerCase();
        // operaterId and cadn_list must not be null because verifyMessage calls getBytes on both.
        // "internet" and "" are the defaults.
        this.operaterId = "internet";
        this.cadn_list  = "";
        xecurelib = new ZaldenorLib( this.config );

        // Every constructor that takes no option verifies with option 0.
        verifyMessage( 0 );
    }

    /**
     * Constructor for SignVerifier
     *
     * @param zaldenorConfig Configuration information class (zaldenor_servlet.conf cache)
     * @param signed_msg   Message to be verified
     * @param option       verify option
     */
    public SignVerifier( ZaldenorConfig zaldenorConfig, String signed_msg, int option )
    {
        this.config     = zaldenorConfig;
        // Passed as given, not lower-cased, unlike the constructor without an option.
        this.signed_msg = signed_msg;
        this.operaterId = "internet";
        this.cadn_list  = "";
        xecurelib = new ZaldenorLib( this.config );

        verifyMessage( option );
    }

    /**
     * Constructor for SignVerifier
     *
     * @param zaldenorConfig  Configuration information class (zaldenor_servlet.conf cache)
     * @param signed_msg    Message to be verified
     * @param cadn_list     Certificate Authority List
     *      Ex) "CERT_DIR Certificate Authority,DC=CAMS,DC=CPPS Certificate Authority,DC=GCA,DC=CSS Certificate Auothority"
     *      "CERT_DIR" is MS-ADS directory
     *      If you want to use Public Cert only, "CERT_DIR" excluded from cadn_list
     *
     * @param oper_Id       operaterId string
     */
    public SignVerifier( ZaldenorConfig zaldenorConfig, String signed_msg, String cadn_list, String oper_Id )
    {
        this.config     = zaldenorConfig;
        this.signed_msg = signed_msg.toLowerCase();

        // Null and empty both become "", so verifyMessage can call getBytes on it.
        if ( cadn_list == null || cadn_list.equals( "" ) )
            this.cadn_list  = "";
        else
            this.cadn_list = cadn_list;

        // A null or empty operator ID falls back to "internet".
        if ( oper_Id == null || oper_Id.equals( "" ) )
            this.operaterId = "internet";
        else
            this.operaterId = oper_Id;

        xecurelib = new ZaldenorLib( this.config );

        verifyMessage( 0 );
    }

    /**
     * Constructor for SignVerifier.
     *
     * @param zaldenorConfig Configuration information class (zaldenor_servlet.conf cache)
     * @param signed_msg   Message to be verified
     * @param cadn_list    Certificate Authority List
     *      Ex) "CERT_DIR Certificate Authority,DC=CAMS,DC=CPPS Certificate Authority,DC=GCA,DC=CSS Certificate Auothority"
     *      "CERT_DIR" is MS-ADS directory
     *      If you want to use Public Cert only, "CERT_DIR" excluded from cadn_list
     * @param oper_Id       operaterId string
     * @param option        verify option
     */
    public SignVerifier( ZaldenorConfig zaldenorConfig, String signed_msg, String cadn_list, String oper_Id, int option )
    {
        this.config     = zaldenorConfig;
        this.signed_msg = signed_msg;

        if ( cadn_list == null || cadn_list.equals( "" ) )
            this.cadn_list  = "";
        else
            this.cadn_list = cadn_list;

        if ( oper_Id == null || oper_Id.equals( "" ) )
            this.operaterId = "internet";
        else
            this.operaterId = oper_Id;

        xecurelib = new ZaldenorLib( this.config );

        verifyMessage( option );
    }

    /**
     * Constructor for SignVerifier.
     * <pre>
     *
     * You can set character set
     *
     * </pre>
     *
     * @param zaldenorConfig Configuration informaion class (zaldenor_servlet.conf cache)
     * @param signed_msg   Message to be verified
     * @param charset      character set name
     *
     * @exception UnsupportedEncodingException The Character Encoding is not supported.
     * @exception NullPointerException The charset Parameter is null.
     */
    public SignVerifier( ZaldenorConfig zaldenorConfig, String signed_msg, String charset ) throws UnsupportedEncodingException
    {
        this.config     = zaldenorConfig;
        this.signed_msg = signed_msg.toLowerCase();
        this.operaterId = "internet";
        this.cadn_list  = "";

        // A null charset is logged as a warning before the NullPointerException is thrown. No
        // native library is created and no verification runs.
        if ( charset == null )
        {
            ZaldenorLog.write( zaldenorConfig, ZaldenorLog.LOG_WARNING,
                "SignVerifier.constructor : charset is null." );

            throw new NullPointerException(
                "SignVerifier.SignVerifier(ZaldenorConfig config, String signed_msg, String charset) : charset is null." );
        }

        // Encoding an empty string only tests whether the JVM supports the charset. An unsupported
        // name is logged and rethrown before verification, so a stored charset is always one the
        // JVM accepts.
        try
        {
            "".getBytes( charset );
        }
        catch ( UnsupportedEncodingException e )
        {
            ZaldenorLog.write( zaldenorConfig, ZaldenorLog.LOG_WARNING,
                "SignVerifier.constructor : UnsupportedEncodingException [" + charset + "]" );

            throw e;
        }

        // charset is used only to decode the verified message in getVerifiedMsg_Text. The signed
        // message is still encoded with the platform default.
        this.charset = charset;
        ZaldenorLog.write( this.config, ZaldenorLog.LOG_TRACE, "SignVerifier.constructor: charset [" + charset + "]" );
        xecurelib = new ZaldenorLib( this.config );

        verifyMessage( 0 );
    }

    /**
     * Constructor for SignVerifier.
     * <pre>
     *
     * You can set character set
     *
     * </pre>
     *
     * @param zaldenorConfig Configuration informaion class (zaldenor_servlet.conf cache)
     * @param signed_msg   Message to be verified
     * @param charset      character set name
     * @param option       verify option
     *
     * @exception UnsupportedEncodingException The Character Encoding is not supported.
     * @exception NullPointerException The charset Parameter is null.
     */
    public SignVerifier( ZaldenorConfig zaldenorConfig, String signed_msg, String charset, int option ) throws UnsupportedEncodingException
    {
        this.config     = zaldenorConfig;
        this.signed_msg = signed_msg;
        this.operaterId = "internet";
        this.cadn_list  = "";

        if ( charset == null )
        {
            ZaldenorLog.write( zaldenorConfig, ZaldenorLog.LOG_WARNING, "SignVerifier.constructor : charset is null." );
            throw new NullPointerException(
                "SignVerifier.SignVerifier(ZaldenorConfig config, String signed_msg, String charset) : charset is null." );
        }

        try
        {
            "".getBytes( charset );
        }
        catch ( UnsupportedEncodingException e )
        {
            ZaldenorLog.write( zaldenorConfig, ZaldenorLog.LOG_WARNING,
                "SignVerifier.constructor : UnsupportedEncodingException [" + charset + "]" );

            throw e;
        }

        this.charset = charset;
        ZaldenorLog.write( this.config, ZaldenorLog.LOG_TRACE, "SignVerifier.constructor: charset [" + charset + "]" );
        xecurelib = new ZaldenorLib( this.config );

        verifyMessage( option );
    }

    /**
     * Constructor for SignVerifier.
     * <pre>
     *
     * You can set character set
     *
     * </pre>
     *
     * @param zaldenorConfig Configuration informaion class (zaldenor_servlet.conf cache)
     * @param signed_msg   Message to be verified
     * @param cadn_list    Certificate Authority List
     *      Ex) "CERT_DIR Certificate Authority,DC=CAMS,DC=CPPS Certificate Authority,DC=GCA,DC=CSS Certificate Auothority"
     *      "CERT_DIR" is MS-ADS directory
     *      If you want to use Public Cert only, "CERT_DIR" excluded from cadn_list
     * @param oper_Id       operaterId string
     * @param charset       character set name
     *
     * @exception UnsupportedEncodingException The Character Encoding is not supported.
     * @exception NullPointerException The charset Parameter is null.
     */
    public SignVerifier( ZaldenorConfig zaldenorConfig, String signed_msg, String cadn_list, String oper_Id, String charset ) throws UnsupportedEncodingException
    {
        this.config     = zaldenorConfig;
        this.signed_msg = signed_msg.toLowerCase();

        if ( cadn_list == null || cadn_list.equals( "" ) )
            this.cadn_list  = "";
        else
            this.cadn_list = cadn_list;

        if ( oper_Id == null || oper_Id.equals( "" ) )
            this.operaterId = "internet";
        else
            this.operaterId = oper_Id;

        if ( charset == null )
        {
            ZaldenorLog.write( zaldenorConfig, ZaldenorLog.LOG_WARNING, "SignVerifier.constructor : charset is null." );
            throw new NullPointerException(
                "SignVerifier.SignVerifier(config, signed_msg, cadn, operaterId, String charset) : charset is null." );
        }

        try
        {
            "".getBytes( charset );
        }
        catch ( UnsupportedEncodingException e )
        {
            ZaldenorLog.write( zaldenorConfig, ZaldenorLog.LOG_WARNING,
                "SignVerifier.SignVerifier : UnsupportedEncodingException [" + charset + "]" );

            throw e;
        }

        this.charset = charset;
        ZaldenorLog.write( this.config, ZaldenorLog.LOG_TRACE, "SignVerifier.constructor: charset [" + charset + "]" );
        xecurelib = new ZaldenorLib( this.config );

        verifyMessage( 0 );
    }

    /**
     * Constructor for SignVerifier.
     * <pre>
     *
     * You can set character set
     *
     * </pre>
     *
     * @param zaldenorConfig Configuration informaion class (zaldenor_servlet.conf cache)
     * @param signed_msg   Message to be verified
     * @param cadn_list    Certificate Authority List
     *      Ex) "CERT_DIR Certificate Authority,DC=CAMS,DC=CPPS Certificate Authority,DC=GCA,DC=CSS Certificate Auothority"
     *      "CERT_DIR" is MS-ADS directory
     *      If you want to use Public Cert only, "CERT_DIR" excluded from cadn_list
     * @param oper_Id       operaterId string
     * @param charset       character set name
     * @param option        verify option
     *
     * @exception UnsupportedEncodingException The Character Encoding is not supported.
     * @exception NullPointerException The charset Parameter is null.
     */
    public SignVerifier( ZaldenorConfig zaldenorConfig, String signed_msg, String cadn_list, String oper_Id, String charset, int option ) throws UnsupportedEncodingException
    {
        this.config = zaldenorConfig;
        this.signed_msg = signed_msg;

        if ( cadn_list == null || cadn_list.equals( "" ) )
            this.cadn_list  = "";
        else
            this.cadn_list  = cadn_list;

        if ( oper_Id == null || oper_Id.equals( "" ) )
            this.operaterId = "internet";
        else
            this.operaterId = oper_Id;

        if ( charset == null )
        {
            ZaldenorLog.write( zaldenorConfig, ZaldenorLog.LOG_WARNING, "SignVerifier.constructor : charset is null." );
            throw new NullPointerException(
                "SignVerifier.SignVerifier(config, signed_msg, cadn, operaterId, String charset) : charset is null." );
        }

        try
        {
            "".getBytes( charset );
        }
        catch ( UnsupportedEncodingException e )
        {
            ZaldenorLog.write( zaldenorConfig, ZaldenorLog.LOG_WARNING,
                "SignVerifier.SignVerifier : UnsupportedEncodingException [" + charset + "]" );

            throw e;
        }

        this.charset = charset;
        ZaldenorLog.write( this.config, ZaldenorLog.LOG_TRACE, "SignVerifier.constructor: charset [" + charset + "]" );
        xecurelib = new ZaldenorLib( this.config );

        verifyMessage( option );
    }

    /**
     * Constructor for SignVerifier.
     *
     * @param zaldenorConfig Configuration informaion class (zaldenor_servlet.conf cache)
     * @param signed_msg   Message to be verified
     * @param org_msg      Original message
     * @param cadn_list    Certificate Authority List for certificate validation
     *      Ex) "CERT_DIR Certificate Authority,DC=CAMS,DC=CPPS Certificate Authority,DC=GCA,DC=CSS Certificate Auothority"
     *                    "CERT_DIR" is MS-ADS directory
     *                 If you want to use Public Cert only, "CERT_DIR" excluded from cadn_list
     * @param option       verify option
     * @param verify_opt   signature integrity and signer cert information options
     */
    public SignVerifier( ZaldenorConfig zaldenorConfig, String signed_msg, byte[] org_msg, String cadn_list,
                         int option, int verify_opt ) throws UnsupportedEncodingException
    {
        this.config     = zaldenorConfig;
        this.signed_msg = signed_msg.toLowerCase();
        // This is the only constructor that sets verifyOption. All others send the default of 1.
        this.verifyOption = verify_opt;

        if ( cadn_list == null || cadn_list.equals( "" ) )
            this.cadn_list  = "";
        else
            this.cadn_list  = cadn_list;

        // operaterId has no initializer and is not set earlier in this constructor. It is
        // therefore null at this test and always becomes "internet".
        if ( this.operaterId == null || this.operaterId.equals( "" ) )
            this.operaterId = "internet";
        else
            this.operaterId = operaterId;

        // Without an original message, option is forced to 0, so the native call receives 1.
        if ( org_msg == null )
        {
            this.org_msg = null;
            option  = 0;            // without an original message the option is reset
        }
        else
            this.org_msg = org_msg;


        xecurelib = new ZaldenorLib( this.config );
        // Only this constructor adds 1 to the option. With org_msg null the native call gets 1;
        // with org_msg present and option 2 it gets 3.
        verifyMessage( option + 1 );
    }

    /**
     * Returns Error Number
     *
     * @return error number
     */
    public int getLastError( )
    {
        return errno;
    }

    /**
     * Returns error message
     *
     * @return error message
     */
    public String getLastErrorMsg( )
    {
        // Returns "" rather than null when no message was set.
        if ( errMsg == null ) return "";

        return errMsg;
    }

    /**
     * Returns certificate of the message signer.
     *
     * @return certificate of the message signer
     */
    public Certificate getSignerCertificate( )
    {

        // May be null even when getLastError is 0, because a failure to build the Certificate is
        // ignored.
        return signer_cert;
    }

    /**
     * Returns verified original message.
     *
     * @return verified origin message.
     */
    public byte[] getVerifiedMsg( )
    {

        // Null when verification stopped on a configuration check before the native call.
        return verified_msg;
    }

    /**
     * Returns verified user id.
     *
     * @return string of the user id
     */
    public String getUserID( )
    {
        if ( userid == null ) return "";

        return userid;
    }

    /**
     * Returns verified original message(Text)
     *
     * @return verified original message
     */
    public String getVerifiedMsg_Text( )
    {
        // Returns null rather than "", so callers can tell a missing message from an empty one.
        if ( verified_msg == null ) return null;

        // The platform default charset is used when no charset was given or decoding with it
        // fails.
        if (charset != null) {
            try {
                return new String( verified_msg, charset );
            } catch (UnsupportedEncodingException e) {
                ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING,
                                "SignVerifier.getVerifiedMsg_Text : UnsupportedEncodingException [" + charset + "]");
            }
        }
        return new String(verified_msg);
    }

    /**
     * Returns verified timestamp message(Text)
     *
     * @return verified timestamp message
     */
    public String getTimeStampMsg( )
    {
        if ( timestamp_time == null ) return "";

        return timestamp_time;
    }

    /**
     * Returns verified timestamp accuracy(Text)
     *
     * @return verified timestamp accuracy
     */
    public String getTimeStampAccuracy( )
    {
        if ( timestamp_accuracy == null ) return "";

        return timestamp_accuracy;
    }

    /**
     * Returns verified signing-time(Text)
     *
     * @return verified signing time
     */
    public String getSignTimeMsg( )
    {
        if ( signedAttr_signTime == null ) return "";

        return signedAttr_signTime;
    }

    /**
     * Reads the configuration, calls the native verifier once, then copies its outputs into this
     * object's fields. Called only from the constructors.
     */
    private void verifyMessage( int option )
    {
        /* ZaldenorConfig Data */
        String keydbDir         = this.config.getKeydbDir( );
        String raHost           = null;
        String privateRaAddr    = null;
        String privateSrvCertFN = null;
        String privateSrvKeyFN  = null;
        String privateRaCertFN  = null;

        // Cleared so that the errno read after the native call reflects only this call.
        xecurelib.errno = 0;

        // keydbDir and certPolicy are required. If either is missing, errno is set to -3010 and
        // the method returns before the native call, leaving verified_msg, signer_cert and userid
        // null.
        if (keydbDir == null)
        {
            ZaldenorLog.write( this.config, ZaldenorLog.LOG_WARNING,
                "SignVerifier.verifyMessage : keydbDir value is null. Check zaldenor_servlet.conf" );
            errno   = -3010;
            errMsg  = "keydbDir value is null. Check zaldenor_servlet.conf";

            return;
        }

        if ( this.config.getCertPolicy( ) == null )
        {
            ZaldenorLog.write( this.config, ZaldenorLog.LOG_WARNING,
                "SignVerifier.verifyMessage : certPolicy value is null. Check zaldenor_servlet.conf" );
            errno   = -3010;
            errMsg  = "certPolicy value is null. Check zaldenor_servlet.conf";

            return;
        }

        // Optional values are replaced by a single space, not left null, so every argument to the
        // native call is a non-null byte array.
        if ( this.config.getRaHost( ) == null )
        {
            ZaldenorLog.write( this.config, ZaldenorLog.LOG_TRACE,
                "SignVerifier.verifyMessage : raHost value is null." );
            raHost = new String( " " );
        }
        else
        {
            raHost  = this.config.getRaHost( );
        }


        if ( this.config.getPrivateRaAddr( ) == null )
        {
            ZaldenorLog.write( this.config, ZaldenorLog.LOG_TRACE,
                "SignVerifier.verifyMessage : privateRaAddr value is null." );
            privateRaAddr = new String( " " );
        }
        else
        {
            privateRaAddr = this.config.getPrivateRaAddr( );
        }


        if ( this.config.getPrivateSrvCertFN( ) == null )
        {
            ZaldenorLog.write( this.config, ZaldenorLog.LOG_TRACE,
                "SignVerifier.verifyMessage : privateSrvCertFN value is null." );
            privateSrvCertFN = new String( " " );
        }
        else
        {
            privateSrvCertFN = this.config.getPrivateSrvCertFN( );
        }


        if ( this.config.getPrivateSrvKeyFN( ) == null )
        {
            ZaldenorLog.write( this.config, ZaldenorLog.LOG_TRACE,
                "SignVerifier.verifyMessage : privateSrvKeyFN value is null." );
            privateSrvKeyFN = new String( " " );
        }
        else
        {
            privateSrvKeyFN = this.config.getPrivateSrvKeyFN( );
        }


        if ( this.config.getPrivateRaCertFN( ) == null )
        {
            ZaldenorLog.write( this.config, ZaldenorLog.LOG_TRACE,
                "SignVerifier.verifyMessage : privateRaCertFN value is null." );
            privateRaCertFN = new String( " " );
        }
        else
        {
            privateRaCertFN = this.config.getPrivateRaCertFN( );
        }

        // One-slot array for the native call to fill with the signing time. Slot 0 is read below.
        xecurelib.signedAttr_signTime = new byte[1][];
        // All strings here are encoded with the platform default charset, regardless of charset.
        verified_msg = xecurelib.verifyMessage( signed_msg.getBytes( ), org_msg,
                                                keydbDir.getBytes( ),
                                                raHost.getBytes( ), this.config.getRaPort( ),
                                                this.config.getCertPolicy( ).getBytes( ),
                                                privateRaAddr.getBytes( ), this.config.getPrivateRaPort( ),
                                                privateSrvCertFN.getBytes( ),
                                                privateSrvKeyFN.getBytes( ),
                                                privateRaCertFN.getBytes( ),
                                                this.operaterId.getBytes( ),
                                                this.cadn_list.getBytes( ),
                                                option, this.verifyOption );

        // errMsg keeps its previous value when the native call reports none.
        errno = xecurelib.errno;
        if ( xecurelib.errMsg != null )
            errMsg = new String( xecurelib.errMsg );

        // A PEM that Certificate rejects is ignored. signer_cert stays null and errno is not
        // changed.
        if ( xecurelib.signer_pem != null )
        {
            try
            {
                signer_cert = new Certificate( this.config, xecurelib.signer_pem );
            }
            catch ( Exception e )
            {
                /* Do nothing */
            }
        }

        if ( xecurelib.userid != null )
            userid = new String( xecurelib.userid );

        if ( xecurelib.timestamp_time != null )
            timestamp_time = new String( xecurelib.timestamp_time );

        if ( xecurelib.timestamp_accuracy != null )
            timestamp_accuracy = new String( xecurelib.timestamp_accuracy );

        // Left null when no signing time came back; getSignTimeMsg then returns "".
        if ( xecurelib.signedAttr_signTime != null && xecurelib.signedAttr_signTime[0] != null )
            signedAttr_signTime = new String( xecurelib.signedAttr_signTime[0] );
    }

    /**
     * Verifies another signed message with szSubject, reusing this object's native wrapper.
     * Returns the text, or null on any failure.
     */
    public String verifyMessageM( String signed_msg, String szSubject )
    {
        xecurelib.errno = 0;
        errMsg = null;

        // A null argument returns null before the native call and leaves errno at its previous
        // value.
        if ( signed_msg == null )
        {
            ZaldenorLog.write( this.config, ZaldenorLog.LOG_WARNING,
                "SignVerifier.verifyMessageM : signed_msg value is null." );
            return null;
        }

        if ( szSubject == null )
        {
            ZaldenorLog.write( this.config, ZaldenorLog.LOG_WARNING,
                "SignVerifier.verifyMessageM : subject value is null." );
            return null;
        }

        // Lower-cased like in the constructors without an option. Both strings are encoded with
        // the platform default charset.
        byte [] v_msg = xecurelib.verifyMessageM(signed_msg.toLowerCase().getBytes(), szSubject.getBytes());

        errno = xecurelib.errno;

        // Any native error message makes the result null, even if a message came back.
        if (xecurelib.errMsg != null)
        {
            errMsg = new String( xecurelib.errMsg );
            return null;
        }

        if (v_msg == null) return null;

        // Decoded with the platform default charset; charset is not applied here.
        return new String(v_msg);
    }

    /**
     * Stays null unless the constructor taking org_msg supplies one.
     */
    private byte[]      org_msg = null;                 /* original message */

    private Certificate signer_cert;                    /* Signer's Certificate */
    private byte[]      verified_msg;                   /* Verified Original Message */
    private int         errno;                          /* Last Error Number */
    private String      errMsg;                         /* Last Error Message */

    /**
     * The default 1 is sent to the native call by every constructor except the one taking
     * verify_opt.
     */
    private int         verifyOption = 1;               /* verify option */
    private String      userid;                         /* User ID */
    private String      operaterId;                     /* Operator ID */
    private String      cadn_list;                      /* Certificate Authority List */
    private String      timestamp_time;                 /* Time Stamp Time */
    private String      timestamp_accuracy;             /* Time Stamp Accuracy */
    private String      signedAttr_signTime;            /* Signer's SigningTime */

    private String      charset = null;

    private ZaldenorLib   xecurelib;                      /* C-Library Wrapper */
    private ZaldenorConfig config;                        /* ZaldenorConfig Instance */

    private String      signed_msg;                     /* Signed Message */
}
