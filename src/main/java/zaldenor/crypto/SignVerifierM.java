package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

/**
 * <code>SignVerifierM</code> 클래스는 전자서명 검증 클래스입니다.
 *
 * SignVerifierM.java
 */

public class SignVerifierM extends Object
{
    /*
     * SignVerifierM 생성자
     */
    public SignVerifierM( ZaldenorConfig zaldenorConfig, String signed_msg )
    {
    	// Unlike SignVerifier, the signed message is passed as given. Verification runs before the
    	// constructor returns.
    	this.config 	= zaldenorConfig;
    	this.signed_msg = signed_msg;
    	xecurelib 		= new ZaldenorLib( this.config );

        verifyMessage(  );
    }

    public SignVerifierM( ZaldenorConfig zaldenorConfig, String signed_msg, String charset ) throws UnsupportedEncodingException
    {
    	this.config 	= zaldenorConfig;
    	this.signed_msg = signed_msg;	

        if ( charset == null )
        {
            ZaldenorLog.write( zaldenorConfig, ZaldenorLog.LOG_WARNING,
                "SignVerifierM.constructor : charset is null." );
            throw new NullPointerException(
                "SignVerifierM.SignVerifierM(ZaldenorConfig config, String signed_msg, String charset) : charset is null." );
        }

        // Tests charset support, so an unsupported name is logged and rethrown before any
        // verification.
        try
        {
            "".getBytes( charset );
        }
        catch ( UnsupportedEncodingException e )
        {
            ZaldenorLog.write( zaldenorConfig, ZaldenorLog.LOG_WARNING,
                "SignVerifierM.constructor : UnsupportedEncodingException [" + charset + "]" );

            throw e;
        }

        this.charset = charset;
        ZaldenorLog.write( this.config, ZaldenorLog.LOG_TRACE, "SignVerifierM.constructor: charset [" + charset + "]" );
    	xecurelib = new ZaldenorLib( this.config );

        verifyMessage(  );
    }

    /**
     * Runs the native multi-signer verification once. Only the first signer's subject, certificate
     * and signing time are kept.
     */
    private void verifyMessage( )
    {
    	xecurelib.errno = 0;
    	// Ten-slot output arrays for the native call to fill. Only slot 0 of each is read.
    	xecurelib.szVerifySubject = new byte[10][];
    	xecurelib.VerfiyCertPem = new byte[10][];
    	xecurelib.signedAttr_signTime = new byte[10][];
		// No configuration values are passed, only fixed single-space and 1 arguments.
		verified_msg = xecurelib.verifyMultiSignMessage(signed_msg.getBytes(), " ".getBytes(), " ".getBytes(), 1, " ".getBytes(), " ".getBytes(), 1, " ".getBytes());

    	errno = xecurelib.errno;
        if ( xecurelib.errMsg != null )
            errMsg = new String( xecurelib.errMsg );
        
        // On error nothing else is read: nSigner stays 0, and Subject, CertPem and signer_cert
        // stay null.
        if ( errno != 0 )
        {
    		ZaldenorLog.write( this.config, ZaldenorLog.LOG_WARNING,
    	            "SignVerifierM.verifyMessage: error while VerifyMessage." );
    		return;        	
        }

        nSigner = xecurelib.VerifynSigner; /* number of signers */
        // With several signers, only the first is kept, while getNumberOfSigner still reports the
        // full count.
        if (nSigner > 0)
        {
        	Subject = new String(xecurelib.szVerifySubject[0]); /* Subject DN */
        	CertPem = new String(xecurelib.VerfiyCertPem[0]); /* Public Certificate */
            try {
                // A rejected PEM leaves signer_cert null while Subject and CertPem remain set.
                signer_cert = new Certificate( this.config, CertPem ); /* Signer's Certificate */
            }
            catch ( Exception e ) { /* Do nothing */ }
        }

        if ( xecurelib.signedAttr_signTime != null && xecurelib.signedAttr_signTime[0] != null )
            signedAttr_signTime = new String( xecurelib.signedAttr_signTime[0] ); /* Signing Time */
    }

    /*
     * Verifies the signer's certificate.
     */
    public int verifyCertificate()
    {
    	// With no certificate, a nonzero verification error is returned unchanged; otherwise -1 is
    	// returned.
    	if ( signer_cert == null )   /* verification failed, or no signer certificate */
    	{
    		if ( errno == 0 )
    			errno = -1;
    		return errno;
    	}
    	// Overwrites errno, so getLastError afterwards reports this check, not the message
    	// verification.
    	errno = signer_cert.VerifyCertificate(  );

    	if ( errno == 0 )
    		errMsg = null;
    	else
            errMsg = signer_cert.getLastErrorMsg( );

        return errno;
    }

    /**
     * Returns the last error number.
     * @return error number
     */
    public int getLastError()
    {
        return errno;
    }

    /**
     * Returns the last error message.
     * @return error message
     */
    public String getLastErrorMsg()
    {
        if ( errMsg == null ) return "";

        return errMsg;
    }

    /**
     * Returns the signer's certificate.
     * @return signer's Certificate
     */
    public Certificate getSignerCertificate()
    {

        return signer_cert;
    }

    /**
     * Returns the signer's certificate in PEM form.
     * @return signer's certificate PEM string
     */
    public String getSignerCertificateS()
    {

        // Null when verification failed or found no signer.
        return CertPem;
    }

    /**
     * Returns the signer's certificate subject.
     * @return signer's certificate subject
     */
    public String getSignerSubject()
    {

        return Subject;
    }

    /**
     * Returns the Signing Time.
     * @return Signing Time
     */
    public String getSignTimeMsg( )
    {
        if ( signedAttr_signTime == null ) return "";

        return signedAttr_signTime;
    }

    /**
     * Returns the number of signers.
     * @return number of signers
     */
    public int getNumberOfSigner()
    {

        return nSigner;
    }

    /**
     * Returns original message.
     * @return origin message.
     */
    public byte[] getVerifiedMsg()
    {

        return verified_msg;
    }

    public String getVerifiedMsg_Text()
    {
        if ( verified_msg == null ) return null;

        if (charset != null) {
            try {
                return new String( verified_msg, charset );                
            } catch (UnsupportedEncodingException e) {
                ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING,
                                "SignVerifierM.getVerifiedMsg_Text : UnsupportedEncodingException [" + charset + "]");
        		}
        }
        // Falls back to the platform default when no charset was given or decoding fails.
        return new String(verified_msg);
    }

    private String signed_msg;  // Signed Message
    private Certificate signer_cert;  //Signer's Certificate
    private byte[] verified_msg;   /* Verified Original Message */
    private int nSigner;                /* Number of Signers */    
    private int errno;                /* Last Error Number */
    private String errMsg;        /* Last Error Message */
    private String Subject;       /* Signer's Subject DN */
    private String CertPem;
    private String signedAttr_signTime; /* Signing Time */
        
    private ZaldenorLib xecurelib;     	/* C-Library Wrapper */
    private ZaldenorConfig config; 	    /* ZaldenorConfig Instance */
    private String charset = null;

}
