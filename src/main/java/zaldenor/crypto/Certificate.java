/*
 * Wraps one PEM certificate, whose text is handed to a native library object at construction. The
 * fields that library extracts are copied here, and the getters decode each one to a String on
 * demand. Name lookups split the issuer or subject distinguished name into key/value pairs, and
 * getCertType matches the whole issuer name against fixed strings to return a numeric code. Two
 * builders turn the PEM text into JavaScript source. Verification reads server settings from the
 * configuration, calls the same library instance, and records the outcome in errno and errMsg for
 * getLastError and getLastErrorMsg to report afterwards.
 */
package zaldenor.crypto;

import java.util.StringTokenizer;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class Certificate
{
    /**
     * Values for the installWhere argument of certInstallScript; that method writes whatever int
     * it gets into the script without checking it against these constants.
     */
    public static final int INSTALL_CA_CERT = 1;
    public static final int INSTALL_USER_CERT = 2;
    public static final int INSTALL_SERVER_CERT = 3;
    public static final int INSTALL_PEOPLE_CERT = 4;
    public static final int INSTALL_ENCRYPTED_USER_CERT = 5;

    /**
     * Read by VerifyCertificateEX for the key database directory, policy and RA settings, and
     * passed to every ZaldenorLog.write call.
     */
    private ZaldenorConfig config = null;
    /**
     * One library instance per certificate, created in the constructor. It supplies the parsed
     * fields and is reused by VerifyCertificateEX, which resets its errno and reads its errMsg.
     */
    private ZaldenorLib xecurelib = null;

    /**
     * The exact text that was parsed. It is also the default input for VerifyCertificate() and the
     * only input of both script builders.
     */
    private String cert_pem = null;


    /**
     * Each array below is assigned by reference from the library object after a successful parse,
     * so it is shared with that object rather than copied. A null means the library left that
     * field unset, and the matching getter then returns null.
     */
    private byte[] cert_Version = null;
    private byte[] cert_Serial = null;
    private byte[] cert_SignatureAlgId = null;
    private byte[] cert_Issuer = null;
    private byte[] cert_Subject = null;
    private byte[] cert_SubjectPublicKeyAlgId = null;     
    private byte[] cert_From = null;
    private byte[] cert_To = null;
    private byte[] cert_Signature = null;
    private byte[] cert_IssuerAltName = null;
    private byte[] cert_SubjectAltName = null;
    private byte[] cert_KeyUsage = null;
    private byte[] cert_ExtKeyUsage  = null;
    private byte[] cert_Policy = null;
    private byte[] cert_PolicyMapping = null;
    private byte[] cert_BasicConstraint = null;
    private byte[] cert_PolicyConstraint = null;
    private byte[] cert_DistributionPoints = null;
    private byte[] cert_AuthorityKeyId = null;
    private byte[] cert_SubjectKeyId = null;
    private byte[] cert_PublicKey = null;
    /**
     * Plain int copied from the library; it stays 0 unless the library set it.
     */
    private int    cert_PubKeyLen = 0;
    private byte[] cert_UserNotice = null;
    private byte[] cert_CPS = null;
    private byte[] cert_AIA = null; 
    private byte[] cert_MSFP = null; //Microsoft Fingerprint
    private byte[] cert_VID = null;
    private byte[] cert_VidHashAlg = null;
    private byte[] cert_IssuerSerial = null;
    
    private byte[] cert_RsaModulus = null;
    private byte[] cert_RsaExponent = null;
    private byte[] cert_KcdsaP = null;
    private byte[] cert_KcdsaQ = null;
    private byte[] cert_KcdsaG = null;
    private byte[] cert_KcdsaJ = null;
    private byte[] cert_KcdsaSEED = null;
    private byte[] cert_KcdsaCounter = null;

	private byte[] cert_RegisteredNumber = null; //특정기관용 필드 사업자번호
	private byte[] cert_RepresentativeName = null; //특정기관용 필드 대표자이름
	private byte[] cert_RepresentativeTitle = null; //특정기관용 필드 대표직책
	private byte[] cert_CorporationName = null; //특정기관용 필드 회사이름
	
    /**
     * Kept as an int and returned unchanged by isVirtualID.
     */
    private int is_vid = 0;
    /**
     * True when the subject name contains an "id" key; set once at the end of the constructor.
     */
    private boolean bIsSFCAcert = false;
    
    /**
     * Last message from the library or from a configuration check. It is overwritten only when a
     * new message exists, so an older message can outlive later calls.
     */
    private String errMsg = null;
    /**
     * Written only on a failed verification or a missing setting. A successful call leaves the
     * previous value in place.
     */
    private int errno = 0;



    public Certificate(ZaldenorConfig config, String cert_pem) throws InvalidCertificateFormatException, NullPointerException
    {
        // A null PEM string is rejected before any library object is created.
        if (cert_pem == null)
            throw new InvalidCertificateFormatException();

        this.config = config;

        this.cert_pem = cert_pem;

        this.xecurelib = new ZaldenorLib(config);
        // Because is_vid is cleared before parsing, it stays 0 unless extractCertInfo changes it.
        this.xecurelib.is_vid = 0;

        // The PEM text is converted with the platform default charset. Any nonzero status from the
        // parser aborts construction, so an existing Certificate always holds a parse that
        // succeeded.
        if(this.xecurelib.extractCertInfo(this.cert_pem.getBytes()) != 0)
        {
            throw new InvalidCertificateFormatException();
        }

        this.cert_Version = this.xecurelib.cert_Version;
        this.cert_Serial = this.xecurelib.cert_Serial;
        this.cert_SignatureAlgId = this.xecurelib.cert_SignatureAlgId;
        this.cert_Issuer = this.xecurelib.cert_Issuer;
        this.cert_Subject = this.xecurelib.cert_Subject;
        this.cert_SubjectPublicKeyAlgId = this.xecurelib.cert_SubjectPublicKeyAlgId;
        this.cert_From = this.xecurelib.cert_From;
        this.cert_To = this.xecurelib.cert_To;
        this.cert_Signature = this.xecurelib.cert_Signature;
		this.cert_IssuerAltName = this.xecurelib.cert_IssuerAltName;
		this.cert_SubjectAltName = this.xecurelib.cert_SubjectAltName;
        this.cert_KeyUsage = this.xecurelib.cert_KeyUsage;
        this.cert_ExtKeyUsage = this.xecurelib.cert_ExtKeyUsage;
        this.cert_Policy = this.xecurelib.cert_Policy;
        this.cert_PolicyMapping = this.xecurelib.cert_PolicyMapping;
        this.cert_BasicConstraint = this.xecurelib.cert_BasicConstraint;
        this.cert_PolicyConstraint = this.xecurelib.cert_PolicyConstraint;
        this.cert_DistributionPoints = this.xecurelib.cert_DistributionPoints;
        this.cert_AuthorityKeyId = this.xecurelib.cert_AuthorityKeyId;
        this.cert_SubjectKeyId = this.xecurelib.cert_SubjectKeyId;
        this.cert_PublicKey = this.xecurelib.cert_PublicKey;
        this.cert_PubKeyLen = this.xecurelib.cert_PubKeyLen;
        this.cert_UserNotice = this.xecurelib.cert_UserNotice;
        this.cert_CPS = this.xecurelib.cert_CPS;
		this.cert_AIA = this.xecurelib.cert_AIA;
        this.cert_MSFP = this.xecurelib.cert_MSFP;
        this.cert_VID = this.xecurelib.cert_VID;
        this.cert_VidHashAlg = this.xecurelib.cert_VidHashAlg;
        this.cert_IssuerSerial = this.xecurelib.cert_IssuerSerial;

        this.cert_RsaModulus = this.xecurelib.cert_RsaModulus;
        this.cert_RsaExponent = this.xecurelib.cert_RsaExponent;
        this.cert_KcdsaP = this.xecurelib.cert_KcdsaP;
        this.cert_KcdsaQ = this.xecurelib.cert_KcdsaQ;
        this.cert_KcdsaG = this.xecurelib.cert_KcdsaG;
        this.cert_KcdsaJ = this.xecurelib.cert_KcdsaJ;
        this.cert_KcdsaSEED = this.xecurelib.cert_KcdsaSEED;
        this.cert_KcdsaCounter = this.xecurelib.cert_KcdsaCounter;

        this.cert_RegisteredNumber = this.xecurelib.cert_RegisteredNumber;
        this.cert_RepresentativeName = this.xecurelib.cert_RepresentativeName;
        this.cert_RepresentativeTitle = this.xecurelib.cert_RepresentativeTitle;
        this.cert_CorporationName = this.xecurelib.cert_CorporationName;

		this.is_vid = this.xecurelib.is_vid;

        // Has to come after the field copies above, because getSubject reads cert_Subject.
        if(getSubject("id") != null)
            this.bIsSFCAcert = true;
        else
            bIsSFCAcert = false;
    }

    /**
     * The bytes are decoded with the platform default charset. A null array makes the String
     * constructor throw NullPointerException before the other constructor's null check runs.
     */
    public Certificate(ZaldenorConfig config, byte[] cert_pem) throws InvalidCertificateFormatException, NullPointerException
    {
        this(config, new String(cert_pem));
    }


    /**
     * Like every byte-field getter below, this decodes with the platform default charset and
     * returns a new String on each call.
     */
    public String   getVersion()
    {
        if(cert_Version == null) return null;
        return new String(this.cert_Version);
    }

    public String   getSerial()
    {
        if(cert_Serial == null) return null;
        return new String(this.cert_Serial);
    }

    public String   getSignatureAlgId()
    {
        if(this.cert_SignatureAlgId == null) return null;
        return new String(this.cert_SignatureAlgId);
    }

    public String   getIssuer()
    {
        if(this.cert_Issuer == null) return null;
        return new String(this.cert_Issuer);
    }

    /**
     * Returns the value of the first issuer key that equals part exactly, with case mattering. For
     * "cn=Foo,ou=Bar,c=KR" and part "ou" the pairs are (cn,Foo), (ou,Bar), (c,KR), so the result
     * is "Bar"; for part "OU" it is null.
     */
    public String   getIssuer(String part)
    {
		if(this.cert_Issuer == null) return null;
        String str = new String(this.cert_Issuer);

        // Both '=' and ',' act as separators, so tokens come out alternately as key and value, and
        // the loop pairs them in that order.
        StringTokenizer st = new StringTokenizer(str, "=,");
		String field = null;

        while(st.hasMoreTokens())
        {
            field = st.nextToken();
            // When a key token has no value after it, there is no pair left to check and the
            // search stops with null.
            if(st.hasMoreTokens())
            {
                String value = st.nextToken();
                if(field.equals(part))
                    return new String(value);
            }
            else 
                break;
        }

        return null;
    }

    /**
     * Returns the value of the idx-th key that equals part, counting from 1 and counting only
     * matching keys. For "ou=A,ou=B,c=KR", part "ou" and idx 2, the first match raises i from 1 to
     * 2 and the second match returns "B". An idx of 0 or below never matches.
     */
    public String   getIssuer(String part, int idx)
    {
		if(this.cert_Issuer == null) return null;
        String str = new String(this.cert_Issuer);

        StringTokenizer st = new StringTokenizer(str, "=,");
		String field = null;

        int i = 1;
        while(st.hasMoreTokens())
        {
            field = st.nextToken();
            if(st.hasMoreTokens())
            {
                String value = st.nextToken();
                if(field.equals(part))
                {
                    if(i == idx)
                            return new String(value);

                    i++;
                }
            }
            else 
                break;
        }

        return null;
    }

    public String   getSubject()
    {
        if(this.cert_Subject == null) return null;
        return new String(this.cert_Subject);
    }

    /**
     * Same pairing and exact-key search as getIssuer(String), applied to the subject name. The
     * constructor uses it with "id".
     */
    public String   getSubject(String part)
    {
		if(this.cert_Subject == null) return null;
        String str = new String(this.cert_Subject);

        StringTokenizer st = new StringTokenizer(str, "=,");
		String field = null;

        while(st.hasMoreTokens())
        {
            field = st.nextToken();
            if(st.hasMoreTokens())
            {
                String value = st.nextToken();
                if(field.equals(part))
                    return new String(value);
            }
            else 
                break;
        }

        return null;
    }
    
    /**
     * Same 1-based count of matching keys as getIssuer(String, int), applied to the subject name.
     */
    public String   getSubject(String part, int idx)
    {
		if(this.cert_Subject == null) return null;
        String str = new String(this.cert_Subject);

        StringTokenizer st = new StringTokenizer(str, "=,");
		String field = null;

        int i = 1;
        while(st.hasMoreTokens())
        {
            field = st.nextToken();
            if(st.hasMoreTokens())
            {
                String value = st.nextToken();
                if(field.equals(part))
                {
                    if(i == idx)                
                            return new String(value);

                    i++;
                }
            }
            else 
                break;
        }

        return null;
    }

    public String   getSubjectPublicKeyAlgId()
    {
        if(this.cert_SubjectPublicKeyAlgId == null) return null;
        return new String(this.cert_SubjectPublicKeyAlgId);
    }

    public String   getFrom()
    {
        if(this.cert_From == null) return null;
        return new String(this.cert_From);
    }

    public String   getTo()
    {
        if(this.cert_To == null) return null;
        return new String(this.cert_To);
    }

    public String   getSignature()
    {
        if(this.cert_Signature == null) return null;
        return new String(this.cert_Signature);
    }

    public String   getIssuerAltName()
    {
        if(this.cert_IssuerAltName == null) return null;
        return new String(this.cert_IssuerAltName);
    }

    public String   getSubjectAltName()
    {
        if(this.cert_SubjectAltName == null) return null;
        return new String(this.cert_SubjectAltName);
    }

    public String   getKeyUsage()
    {
        if(this.cert_KeyUsage == null) return null;
        return new String(this.cert_KeyUsage);
    }

    public String   getExtKeyUsage()
    {
        if(this.cert_ExtKeyUsage == null) return null;
        return new String(this.cert_ExtKeyUsage);
    }

    public String   getPolicy()
    {
        if(this.cert_Policy == null) return null;
        return new String(this.cert_Policy);
    }

    public String   getPolicyMapping()
    {
        if(this.cert_PolicyMapping == null) return null;
        return new String(this.cert_PolicyMapping);
    }

    public String   getBasicConstraint()
    {
        if(this.cert_BasicConstraint == null) return null;
        return new String(this.cert_BasicConstraint);
    }

    public String   getPolicyConstraint()
    {
        if(this.cert_PolicyConstraint == null) return null;
        return new String(this.cert_PolicyConstraint);
    }

    public String   getDistributionPoints()
    {
        if(this.cert_DistributionPoints == null) return null;
        return new String(this.cert_DistributionPoints);
    }

    public String   getAuthorityKeyId()
    {
        if(this.cert_AuthorityKeyId == null) return null;
        return new String(this.cert_AuthorityKeyId);
    }

    public String   getSubjectKeyId()
    {
        if(this.cert_SubjectKeyId == null) return null;
        return new String(this.cert_SubjectKeyId);
    }

    public String   getPublicKey()
    {
        if(this.cert_PublicKey == null) return null;
        return new String(this.cert_PublicKey);
    }

    /**
     * Returns the stored int directly, with no null case.
     */
    public int getPubKeyLen()
    {
        return this.cert_PubKeyLen;
    }

    public String   getUserNotice()
    {
        if(this.cert_UserNotice == null) return null;
        return new String(this.cert_UserNotice);
    }

    public String   getCPS()
    {
        if(this.cert_CPS == null) return null;
        return new String(this.cert_CPS);
    }

    public String   getAIA()
    {
        if(this.cert_AIA == null) return null;
        return new String(this.cert_AIA);
    }

    /**
     * Follows the same null check and decoding as the other getters.
     */
    public String getMSFP() 
    {
            if(this.cert_MSFP == null) return null;
            return new String(this.cert_MSFP);
    }

    public String   getVID()
    {
        if(this.cert_VID == null) return null;
        return new String(this.cert_VID);
    }

    public String getVIDHashAlg()
    {
        if(this.cert_VidHashAlg == null) return null;
        return new String(this.cert_VidHashAlg);
    }
    
    public String getIssuerSerial()
    {
        if(this.cert_IssuerSerial == null) return null;
        return new String(this.cert_IssuerSerial);
    }

    public String   getRsaModulus()
    {
        if(this.cert_RsaModulus == null) return null;
        return new String(this.cert_RsaModulus);
    }

    public String   getRsaExponent()
    {
        if(this.cert_RsaExponent == null) return null;
        return new String(this.cert_RsaExponent);
    }

    public String   getKcdsaP()
    {
        if(this.cert_KcdsaP == null) return null;
        return new String(this.cert_KcdsaP);
    }

    public String   getKcdsaQ()
    {
        if(this.cert_KcdsaQ == null) return null;
        return new String(this.cert_KcdsaQ);
    }

    public String   getKcdsaG()
    {
        if(this.cert_KcdsaG == null) return null;
        return new String(this.cert_KcdsaG);
    }

    public String   getKcdsaJ()
    {
        if(this.cert_KcdsaJ == null) return null;
        return new String(this.cert_KcdsaJ);
    }

    public String   getKcdsaSEED()
    {
        if(this.cert_KcdsaSEED == null) return null;
        return new String(this.cert_KcdsaSEED);
    }

    public String   getKcdsaCounter()
    {
        if(this.cert_KcdsaCounter == null) return null;
        return new String(this.cert_KcdsaCounter);
    }
	
	public String getRegisteredNumber()
    {
        if(this.cert_RegisteredNumber == null) return null;
        return new String(this.cert_RegisteredNumber);
    }
	
	public String getRepresentativeName()
	{
		if(this.cert_RepresentativeName == null) return null;
        return new String(this.cert_RepresentativeName);
	}
	
	public String getRepresentativeTitle()
	{
		if(this.cert_RepresentativeTitle == null) return null;
        return new String(this.cert_RepresentativeTitle);
	}
	
	public String getCorporationName()
	{
		if(this.cert_CorporationName == null) return null;
        return new String(this.cert_CorporationName);
	}

    /**
     * Returns the int copied from the library, not a boolean.
     */
    public int      isVirtualID()
    {
        return this.is_vid;
    }

    /**
     * Answers from the flag set in the constructor, without parsing again.
     */
    public boolean  isSFCAcert()
    {
        return this.bIsSFCAcert;
    }

    /**
     * Returns -1 when there is no issuer, a code from 1 to 6 when the full issuer name equals one
     * of the listed strings ignoring case, and 0 otherwise. Several listed names lead to the same
     * code. The whole string must match, so a difference in spacing or in the order of name parts
     * falls through to 0.
     */
    public int      getCertType()
    {
        if(this.cert_Issuer == null) return -1;
        String issuer = new String(this.cert_Issuer);

        if(    issuer.equalsIgnoreCase("cn=yessignCA Class 1,ou=AccreditedCA,o=yessign,c=kr") // SFC
            || issuer.equalsIgnoreCase("cn=yessignCA Class 0,ou=AccreditedCA,o=yessign,c=kr") // SFC
        )
            return 1;
        
        else if(issuer.equalsIgnoreCase("cn=signGATE CA4,ou=AccreditedCA,o=KICA,c=KR")) // KICA
            return 2;

        else if(issuer.equalsIgnoreCase("cn=SignKorea CA2,ou=AccreditedCA,o=SignKorea,c=KR"))
            return 3;

        // No CA2
        else if(issuer.equalsIgnoreCase("cn=CrossCertCA2,ou=AccreditedCA,o=CrossCert,c=KR")) // CrossCert
            return 5;
            
        else if(issuer.equalsIgnoreCase("cn=TradeSignCA2,ou=AccreditedCA,o=TradeSign,c=KR")) // TradeSign
            return 6;
            
        else if(issuer.equalsIgnoreCase("cn=yessignCA,ou=AccreditedCA,o=yessign,c=kr")) // SFC
            return 1;

        else if(issuer.equalsIgnoreCase("cn=signGATE CA2,ou=AccreditedCA,o=KICA,c=KR")) // KICA
            return 2;

        else if(issuer.equalsIgnoreCase("cn=SignKorea CA,ou=AccreditedCA,o=SignKorea,c=KR"))
            return 3;
            
        else if(issuer.equalsIgnoreCase("cn=NCASignCA,ou=AccreditedCA,o=NCASign,c=KR")) // NCA
            return 4;
            
        else if(issuer.equalsIgnoreCase("cn=CrossCert Certificate Authority,ou=AccreditedCA,o=CrossCert,c=KR")) // CrossCert
            return 5;

        else if(issuer.equalsIgnoreCase("cn=TradeSignCA,ou=AccreditedCA,o=TradeSign,c=KR")) // TradeSign
            return 6;


        else if(issuer.equalsIgnoreCase("cn=yessignCA,ou=LicensedCA,o=yessign,c=kr")) // SFC
            return 1;

        else if(issuer.equalsIgnoreCase("cn=signGATE CA,ou=licensedCA,o=KICA,c=KR")) // KICA
            return 2;

        else if(issuer.equalsIgnoreCase("cn=SignKorea CA,ou=LicensedCA,o=SignKorea,c=KR"))
            return 3;
            
        else if(issuer.equalsIgnoreCase("cn=NCASign CA,ou=LicensedCA,o=NCASign,c=kr")) // NCA
            return 4;


        else if(issuer.equalsIgnoreCase("cn=CrossCertCA,ou=licensedCA,o=CrossCert,c=KR")) // CrossCert
            return 5;
            
        else if(issuer.equalsIgnoreCase("ou=TradeSignCA,ou=LicensedCA,o=TradeSign,c=kr")) // TradeSign
            return 6;

        // Reached by any issuer that matches none of the strings above.
        return 0;
    }

    /**
     * Returns the text as given, carriage returns included, unlike the script builders.
     */
    public String	getCertPem()
    {
        return this.cert_pem;
    }

	/**
	 * Emits JavaScript that declares varName and rebuilds the PEM one line per += statement. For
	 * PEM "AB\r\nCD" and varName v the output is: var v = ''; then v += 'AB\n'; then v += 'CD';
	 * each on its own line. The initial capacity is only a sizing hint, and the buffer grows if
	 * the text is longer.
	 */
	public String	getCertPemScript(String varName)
	{
	    StringBuffer sb = new StringBuffer(6 * 1024);

        sb.append("var ");
        sb.append(varName);
        sb.append(" = ''");
        sb.append(";\n");

		sb.append(varName);
		sb.append(" += '");
		for(int i = 0; i < cert_pem.length(); i++)
		{
			// Reads one character at a time, so each one can be checked for a line break.
			String l = cert_pem.substring(i, i+1);
			// A newline closes the current literal with an escaped \n, which keeps the break in
			// the assembled value, and opens a new += statement. Carriage returns are dropped, so
			// CRLF and LF input give the same script.
			if(l.equals("\n")) { sb.append("\\n';\n");	sb.append(varName); sb.append(" += '");	}
			else if(l.equals("\r")) { }
			else sb.append(l);
		}

		// Closes the literal of the last line, even when the PEM ends with a newline and that
		// literal is empty.
		sb.append("';\n");

		return sb.toString();
	}

    /**
     * Builds the same line-by-line assembly as getCertPemScript but always into a variable named
     * s. It then appends a call that passes installWhere and s to InstallCertificate.
     */
    public String	certInstallScript(int installWhere)
    {
        StringBuffer sb = new StringBuffer(6 * 1024);

        sb.append("var s = '';\n");

        sb.append("s += '");
		for(int i = 0; i < cert_pem.length(); i++)
		{
			String l = cert_pem.substring(i, i+1);
			if(l.equals("\n")) { sb.append("\\n';\n");	sb.append("s += '");	}
			else if(l.equals("\r")) { }
			else sb.append(l);
		}

		sb.append("';\n");

        // installWhere is written as a decimal number exactly as received.
        sb.append("InstallCertificate(" + installWhere + ", s);\n");

		return sb.toString();
    }

    /**
     * The overloads fill in defaults: the stored PEM text, the path "internet" and an empty option
     * string. Any PEM string can be checked, and the result still lands in this object's errno and
     * errMsg.
     */
    public int      VerifyCertificate() { return VerifyCertificate(this.cert_pem) ; }
    public int      VerifyCertificate(String cert_pem) { return this.VerifyCertificateEX(cert_pem, "internet", ""); }
    public int      VerifyCertificate(String cert_pem, String path) { return this.VerifyCertificateEX(cert_pem, path, "") ; }
    public int      VerifyCertificate(String cert_pem, String path, String option) { return this.VerifyCertificateEX(cert_pem, path, option) ; }
    /**
     * Requires the key database directory and the certificate policy from the configuration, and
     * returns before calling the library when either one is missing. It then passes those, the RA
     * settings and the caller's path and option to the library as default-charset bytes.
     */
    private int     VerifyCertificateEX(String cert_pem, String path, String option)
    {
        String _keydbDir;

        _keydbDir = this.config.getKeydbDir();

        // Clears the library's own error code so a value left by an earlier call is not carried
        // over. This object's errno is not cleared here.
        this.xecurelib.errno = 0;

        // A missing directory is logged as fatal and returns -3010. For these configuration errors
        // the returned value and errno are the same negative number.
        if(_keydbDir == null)
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_FATAL, "Certificate.VerifyCertificate : keydbDir value is null. Check zaldenor_servlet.conf");
            errno = -3010;
            errMsg = new String("keydbDir value is null. Check zaldenor_servlet.conf");
            return this.errno;
        }

		String _certPolicy = this.config.getCertPolicy();
        
		// A missing policy is logged only at info level but still stops verification, returning
		// -3011.
		if(_certPolicy == null)
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : certPolicy value is null. Check zaldenor_servlet.conf");
            errno = -3011;
            errMsg = new String("certPolicy value is null. Check zaldenor_servlet.conf");
            return this.errno;
        }

        // Optional settings fall back to a single space when not configured
        String _raHost;
        if(this.config.getRaHost() == null)
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : raHost value is null.");
            _raHost = new String(" ");
        }
        else
            _raHost = this.config.getRaHost();

        String _privateRaAddr;
        if(this.config.getPrivateRaAddr() == null)
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : privateRaAddr value is null.");
            _privateRaAddr = new String(" ");
        }
        else
            _privateRaAddr = this.config.getPrivateRaAddr();

        String _privateSrvCertFN;
        if(this.config.getPrivateSrvCertFN() == null)
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : privateSrvCertFN value is null.");
            _privateSrvCertFN = new String(" ");
        }
        else
            _privateSrvCertFN = this.config.getPrivateSrvCertFN();

        String _privateSrvKeyFN;
        if(this.config.getPrivateSrvKeyFN() == null)
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : privateSrvKeyFN value is null.");
            _privateSrvKeyFN = new String(" ");
        }
        else
            _privateSrvKeyFN = this.config.getPrivateSrvKeyFN();
            
        String _privateRaCertFN;
        if(this.config.getPrivateRaCertFN() == null)
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_INFO, "Certificate.VerifyCertificate : privateRaCertFN value is null.");
            _privateRaCertFN = new String(" ");
        }
        else
            _privateRaCertFN = this.config.getPrivateRaCertFN();



        // Both ports are passed as ints straight from the configuration, with no null handling,
        // unlike the string settings. A null path or option throws NullPointerException at
        // getBytes.
        int result = this.xecurelib.VerifyCertificate(cert_pem.getBytes(),
                _keydbDir.getBytes(),
                _raHost.getBytes(),
                this.config.getRaPort(),
                _certPolicy.getBytes(),
                _privateRaAddr.getBytes(),
                this.config.getPrivateRaPort(),
                _privateSrvCertFN.getBytes(),
                _privateSrvKeyFN.getBytes(),
                _privateRaCertFN.getBytes(),
                path.getBytes(),
                option.getBytes());

        // The library message is copied before the result is checked, so a message may be kept
        // even when verification succeeds.
        if(this.xecurelib.errMsg != null)
            this.errMsg = new String(this.xecurelib.errMsg);

        // errno keeps the library's raw result while the caller receives its negation. For
        // example, a library result of 5 leaves errno at 5 and returns -5. Only a result of 0
        // returns 0.
        if(result != 0)
        {
            ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING, "Certificate.VerifyCertificate: error while VerifyCertificate.");
            this.errno = result;
            return -result;
        }

        return 0; // ok    
    }

    /**
     * Returns an empty string instead of null when no message has been recorded.
     */
    public String   getLastErrorMsg()
    {
        if(this.errMsg == null)
            return "";

        return this.errMsg;
    }


    /**
     * Returns the last stored code. This can still be a value from an earlier failed call, because
     * a successful verification does not reset it.
     */
    public int  getLastError()
    {
        return this.errno ;
    }
}
