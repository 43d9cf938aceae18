/*
 * Wraps a native cryptography library through JNI. A static initializer loads the library when the
 * class is initialized. The constructor then configures that library once, from a ZaldenorConfig.
 * The many native methods cover enveloping, signing, verification, certificate registration and
 * time stamping. Besides return codes, the class declares a large set of public result fields;
 * apart from splitedCerts, no Java method here assigns them. The one-time setup is guarded by the
 * static flag inited and the lock init_sync, so the first instance built with a non-null config
 * decides the setup for all later ones. Stream-based file enveloping stores an OutputStream in the
 * instance, and writeStream writes incoming bytes to it.
 */
package zaldenor.crypto.jni;

import java.io.IOException;
import java.io.OutputStream;

import zaldenor.servlet.ZaldenorConfig;

/**
 * Each instance carries its own result fields and output stream. The constructor's native setup
 * runs only once per loaded class, because of the static flag.
 */
public class ZaldenorLib
{
	/**
	 * Runs once, when the class is initialized. Load failures are only printed, not rethrown, so
	 * the class still initializes. Any later call to one of the native methods would then throw
	 * UnsatisfiedLinkError, since nothing is linked.
	 */
	static 
	{
		try 
		{
			// System.loadLibrary maps this bare name to a platform file name, such as a lib prefix
			// and .so suffix on Linux, and searches java.library.path for it.
			System.loadLibrary("XWservlet");
		}
		catch(SecurityException e)
		{
		    // Thrown when a security manager refuses permission to load native code.
		    System.out.println("[ZaldenorLib]: security exception occurred. loading library failed.");
		}
		catch(UnsatisfiedLinkError e)
		{
		    System.out.println("[ZaldenorLib]: unsatisfied link error. loading library failed.");
			
		    // The link error's message is the only detail printed about why loading failed.
		    System.out.println(e.getMessage());
		}
		
	}    	

	/**
	 * Becomes true once the first constructor call with a non-null config has run its setup block.
	 * This happens whether or not the license check passed, so later constructions skip native
	 * setup entirely.
	 */
	private static boolean inited = false;
	/**
	 * Never reassigned, so every instance locks the same monitor for the one-time setup.
	 */
	private static Object init_sync = new Object();

	/**
	 * On first use this sets up native logging and checks the license. It then sets key passwords
	 * for up to four server roles, TSA certificate data, the acceptable DN list, the authority
	 * code, the RMP agent flag and the RA socket timeout. A null config skips everything and
	 * leaves inited false, so a later instance with a config can still run setup. Strings become
	 * bytes through String.getBytes(), which uses the platform default charset. TSA fields that
	 * are null are passed as empty arrays.
	 */
	public ZaldenorLib(ZaldenorConfig config)
	{
		if(config != null)
		{
		    // Fast path without locking: once setup is done, new instances return at once.
		    if(inited) return;

		    synchronized(init_sync) 
		    {
			// Checked again under the lock, so two threads that both passed the first test do not
			// both run setup.
			if(!inited) 
			{
			    // Runs before the license check and regardless of its result, so logging is set up
			    // even when the license fails.
			    init_jni_log(config.getLogDir().getBytes(), config.getLogFile().getBytes(), config.getLogLevel());
			    // A return of 0 means the license was accepted. Any other value skips all of the
			    // key, TSA, DN list, authority and timeout setup below.
			    int r = check_license(config.getLicenseFile().getBytes());
			    if(r != 0) 
			    {
			        // Only printed: no exception is thrown, the instance is still created, and
			        // inited is still set. The native side therefore never receives key, TSA, DN
			        // list or timeout settings for the rest of the class's life.
			        System.out.println("[ZaldenorLib] : license failed");
			    }
			    else
			    {
			    // set server key password
				if(config.getServerUseHSM())
				{
					// The last argument is a role code: 1 here for the main server, 2 for RMP, 3
					// for the RA and 4 for the CA. The same codes are used in both the HSM and the
					// password variants. The HSM variant takes slot, PIN and key and certificate
					// object IDs from the config instead of a key password. The HSM choice is
					// checked before the DN.
					set_SetServerKeyPWD_HSM(config.getServerSlotID(), config.getServerEncPIN(), 
						config.getServerKeyObjID(), config.getServerCertObjID(), 
						config.getKeydbDir().getBytes(), config.getServerCertDN().getBytes(), 1);
				}
			    else if(config.getServerCertDN() != null) 
				{
					// On the non-HSM path the main server needs only a non-null DN, and an empty
					// DN is still passed on. The RA and CA cases below also require a length
					// greater than 0.
					if(config.getKeyPwd() != null) 
					{
						set_SetServerKeyPWD(config.getKeydbDir().getBytes(),
							config.getServerCertDN().getBytes(), config.getKeyPwd().getBytes(), 1);
					}
					else 
					{
						// With no password configured, a one-space string's bytes are passed as
						// the password, not null or an empty array.
						set_SetServerKeyPWD(config.getKeydbDir().getBytes(),
							config.getServerCertDN().getBytes(), (" ").getBytes(), 1);
					}	    
				}
			    
				// set rmp server key password
				if(config.getUseRmp() == 1) 
				{
					// RMP setup happens only when the config's use-RMP value is exactly 1; any
					// other value skips both its HSM and its password branch.
					if(config.getRmpUseHSM())
					{
						set_SetServerKeyPWD_HSM(config.getRmpSlotID(), config.getRmpEncPIN(),
							config.getRmpKeyObjID(), config.getRmpCertObjID(),
							config.getKeydbDir().getBytes(), config.getRmpCertDN().getBytes(), 2);
					}
					else if (config.getRmpCertDN() != null) 
					{	
						// Same password-or-space rule as the main server, with role code 2.
						if(config.getRmpKeyPwd() != null) 
						{
							set_SetServerKeyPWD(config.getKeydbDir().getBytes(),
								config.getRmpCertDN().getBytes(), config.getRmpKeyPwd().getBytes(), 2);
						}
						else 
						{
							set_SetServerKeyPWD(config.getKeydbDir().getBytes(),
								config.getRmpCertDN().getBytes(), (" ").getBytes(), 2);
						}                
					}
				}
				
				// set zaldenorRA server key password
				if(config.getZaldenorRACertDN() != null && config.getZaldenorRACertDN().length() > 0)
				{
					// The RA role has no HSM option and requires a non-empty DN. Otherwise it
					// follows the same password-or-space rule, with role code 3.
					if(config.getZaldenorRAKeyPwd() != null) 
					{
						set_SetServerKeyPWD(config.getKeydbDir().getBytes(),
							config.getZaldenorRACertDN().getBytes(), config.getZaldenorRAKeyPwd().getBytes(), 3);
					}
					else 
					{
						set_SetServerKeyPWD(config.getKeydbDir().getBytes(),
							config.getZaldenorRACertDN().getBytes(), (" ").getBytes(), 3);
					} 
				}
				
				// set zaldenorCA server key password
				if(config.getZaldenorCAUseHSM())
				{
					// The CA role is checked independently of the RA role, so both, either or
					// neither may be set up. As with the other roles, its HSM choice is checked
					// before its DN.
					set_SetServerKeyPWD_HSM(config.getZaldenorCASlotID(), config.getZaldenorCAEncPIN(), 
						config.getZaldenorCAKeyObjID(), config.getZaldenorCACertObjID(), 
						config.getKeydbDir().getBytes(), config.getZaldenorCACertDN().getBytes(), 4);
				}
				else if(config.getZaldenorCACertDN() != null && config.getZaldenorCACertDN().length() > 0)
				{
					// Non-HSM CA setup needs a DN that is non-null and non-empty. A missing
					// password again becomes a single space, with role code 4.
					if(config.getZaldenorCAKeyPwd() != null) 
					{
						set_SetServerKeyPWD(config.getKeydbDir().getBytes(),
							config.getZaldenorCACertDN().getBytes(), config.getZaldenorCAKeyPwd().getBytes(), 4);
					}
					else 
					{
						set_SetServerKeyPWD(config.getKeydbDir().getBytes(),
							config.getZaldenorCACertDN().getBytes(), (" ").getBytes(), 4);
					} 
				}

				// set tsa cert info
				this.set_TSACertificate((config.getKeydbDir() != null) ? config.getKeydbDir().getBytes() : "".getBytes(),
						 (config.getTSACert() != null) ? config.getTSACert().getBytes() : "".getBytes(),
						 (config.getTSACertSerial() != null) ? config.getTSACertSerial().getBytes() : "".getBytes(),
						 (config.getTSAId() != null) ? config.getTSAId().getBytes() : "".getBytes(),
						 (config.getTSAPwd() != null) ? config.getTSAPwd().getBytes() : "".getBytes());
				    
				// set acc_dn_list
				if(config.getAcceptableDnList() != null) 
				{
					// Sent only when a list is configured; with null, no call is made.
					this.set_acc_dn_list(config.getAcceptableDnList().getBytes());
				}
				
				// set authority code for cert issue data view
				if(config.getAuthorityCode() != null && config.getRaHost2() != null && config.getRaPort2() != 0) 
				{
					// All three parts must be present: a null code, a null host or a port of 0
					// skips the call. Example: code and host are set but the port is 0, so the
					// authority code is never sent.
					this.set_SetAuthorityCode(config.getAuthorityCode().getBytes(), config.getRaHost2().getBytes(), config.getRaPort2());
				}

				// for cert register socket communication
				this.set_SetUseRmpAgent(config.getUseRmpAgent());
				// These last two calls have no condition inside the licensed path, so the config's
				// RMP agent flag and RA socket timeout are always sent once the license passes.
				this.setSocketTimeOut_SFRA(config.getRaSockTimeOut());
			    }
			}
			// Sits outside the license branch, so a failed license still marks setup as done and
			// no later instance retries it.
			inited = true;
		    }
    		}
	}
	
	/**
	 * The setters used by the constructor are public, except the HSM ones, so callers may also
	 * invoke them after construction.
	 */
	public native int setSocketTimeOut_SFRA(int timeOut);
	 
	public native void set_SetUseRmpAgent(int nFlag);	 

	public native void set_TSACertificate(byte[] keydbDir, byte[] tsaCert, byte[] tsaCertSerial, byte[] tsaId, byte[] tsaPwd);

	public native void set_SetAuthorityCode(byte[] authCode, byte[] RaHost2, int RaPort2);

    	public native int check_license(byte[] filename);

    	public native void set_acc_dn_list(byte[] dn_list);

    	public native void set_SetServerKeyPWD(byte[] keydb_path, byte[] cert_dn, byte[] pwd, int server_type);

	/**
	 * Private, so HSM key setup is reachable only through the constructor, unlike the public
	 * password variant.
	 */
	private native void set_SetServerKeyPWD_HSM(int nSlotID, byte[] pwd, int keyObjId, int certObjId, byte[] keydb_path, byte[] cert_dn, int server_type);

	private native void set_FinalizeHSM();
	
	/**
	 * Takes the log directory and the file name as separate byte arrays, plus an integer level, as
	 * supplied from the config.
	 */
	public native void init_jni_log(byte[] log_dir, byte[] log_file, int log_level);
	
	// support base Env Function
	public native byte[] urlEnc(byte[] PlainText);
	public native byte[] urlDec(byte[] CipherText); 
	
	/**
	 * The block cipher calls take an algorithm code and a hash algorithm code as ints, plus MAC
	 * key, key, IV and input bytes. The meaning of the int codes is not fixed by this Java code.
	 */
	public native byte[] blockEnc(int algo, int hashAlgo, byte[] macKey, byte[] key, byte[] iv, byte[] pt);

	public native byte[] blockEnc2(int algo, int hashAlgo, byte[] macKey, byte[] key, byte[] iv, byte[] pt);

	public native byte[] blockDec(int algo, int hashAlgo, byte[] macKey, byte[] key, byte[] iv, byte[] ct);
	public native byte[] blockDec2(int algo, int hashAlgo, byte[] macKey, byte[] key, byte[] iv, byte[] ct);

	public native byte[] blockEncFile(int algo, int hashAlgo, byte[] macKey, byte[] key, byte[] iv, byte[] pt);	
	public native byte[] blockDecFile(int algo, int hashAlgo, byte[] macKey, byte[] key, byte[] iv, byte[] ct);

	// support Env Function
	public native byte[] envelopeBinData(byte[] cert, byte[] plaindata);
	/**
	 * Variants with an int inform receive a format selector from the caller, which is passed
	 * through unchanged.
	 */
	public native byte[] envelopeData(byte[] certPem, byte[] plaindata, int inform);
	public native byte[] keKeyEnvelopeData(byte[] keKey, byte[] plaindata, int inform);
	public native byte[] envelopeBinDataCMS(byte[] plaindata, byte[] certs);
	public native byte[] envelopeDataCMS(byte[] certPem, byte[] plaindata, int inform);
	/**
	 * Takes several recipient certificates as an array of byte arrays, one per certificate.
	 */
	public native byte[] multiCertsEnvDataCMS(byte[][] certpems, byte[] data, int inform);
	public native byte[] keKeyEnvelopeDataCMS(byte[] keKey, byte[] plaindata, int inform);
	public native byte[] deEnvelopeData(byte[] pCipherTxt);
	public native byte[] keKeyDeEnvelopeData(byte[] keKey, byte[] pCipherTxt);    
	/**
	 * The file variants take In and Out as byte arrays and return an int status rather than the
	 * output bytes. This native envelopeFile differs from the Java overload further down, which
	 * writes to an OutputStream.
	 */
	public native int    envelopeFile(byte[] cert, byte[] In, byte[] Out);
	public native int    envelopeFileCMS(byte[] cert, byte[] In, byte[] Out);
	public native int    deEnvelopeFile(byte[] In, byte[] Out); 
	public native int    keKeyEnvelopeFile(byte[] keKey, byte[] In, byte[] Out);
	public native int    keKeyEnvelopeFileCMS(byte[] keKey, byte[] In, byte[] Out);
	public native int    keKeyDeEnvelopeFile(byte[] keKey, byte[] In, byte[] Out);
	public native int    multiCertsEnvFileCMS(byte[][] certpems, byte[] In, byte[] Out);

	// support Env Ex Function
	public native byte[] keKeyEnvelopeDataEx(byte[] keKey, int hashAlg, byte[] plaindata, boolean encodeFlag);	
	/**
	 * The Ex variants add an int hash algorithm code. The enveloping side also takes a boolean
	 * flag: encodeFlag for data, smime for files.
	 */
	public native byte[] keKeyDeEnvelopeDataEx(byte[] keKey, int hashAlg, byte[] pCipherTxt);
	public native int    keKeyEnvelopeFileEx(byte[] keKey, int hashAlg, byte[] In, byte[] Out, boolean smime);	
	public native int    keKeyDeEnvelopeFileEx(byte[] keKey, int hashAlg, byte[] In, byte[] Out);


	// support Signature Function
	public native byte[] genSignature(byte[] pIn, int option);
	/**
	 * Returns an int status, unlike most signing calls here, which return the produced bytes.
	 */
	public native int    verifySignature(byte[] pMsg, byte[] pSignature, int type, byte[] CA_Certs);
	public native byte[] signMessage(byte[] pIn);
	public native byte[] signMessageExt(byte[] pIn, int includeSignerCert, int PEM_DER);
	public native byte[] signMessageBase64(byte[] pIn); 
    public native byte[] signMessageBase64_PKCS7(byte[] pIn, boolean nDetach);
	public native byte[] signMessageCMS(byte[] pIn);
	public native byte[] MultiSignMessage(byte[] pIn);
	public native byte[] MultiSignMessageCMS(byte[] pIn);
	/**
	 * The verify calls receive RA and private RA connection details on every call. The constructor
	 * keeps no such details on the Java side.
	 */
	public native byte[] verifyMultiSignMessage(byte[] pIn, byte[] keydbDir, byte[] raHost, int raPort, byte[] certPolicy, byte[] privateRaAddr, int privateRaPort, byte[] privateRaCertFN);
	public native byte[] verifyMessage(byte[] pMsg, byte[] orgMsg, byte[] keydbDir, byte[] raHost, int raPort, byte[] certPolicy, byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] operatorId, byte[] cadnList, int option, int verifyOption);
	public native byte[] verifyMessageM(byte[] pMsg, byte[] subject);

	public native int verifyFile(byte[] fileName, byte[] signedMsg, byte[] keydbDir, byte[] raHost, int raPort, byte[] certPolicy, byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] operatorId, byte[] cadnList, int bBase64, int verifyOption);
	public native int verifyFileMulti(byte[] inputPath, byte[] signedData);

	/**
	 * nDetached is an int flag, not a boolean, like several other flags in this class.
	 */
	public native int signFile(byte[] pSrcPath, byte[] pDstPath, int nType, int nParam, int nDetached);
	public native int signFileMulti(byte[] inputPath, byte[] outputPath, int cms);

	public native byte[] getSignedDataFromFile(byte[] inputPath);

	// support Extract Signer Cert Info Function
	public native int extractCertInfo(byte[] pCert);    
	/**
	 * Certificate verification takes a path and an option as byte arrays, along with the same RA
	 * and private RA details as the verify calls above.
	 */
	public native int VerifyCertificate(byte[] certPem, byte[] keydbDir, byte[] raHost, int raPort, byte[] certPolicy, byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] path, byte[] option);
	/**
	 * These R-suffixed registration calls take a Port and a filesize as ints and a hash alongside
	 * the user fields, and return only an int.
	 */
	public native int registerNewUserR(byte[] code, int Port, int filesize, byte[] hash, byte[] name, byte[] id, byte[] SSN, byte[] RefCode, byte[] AuthCode, byte[] RegAuth, byte[] User_DN, byte[] process_desc, byte[] postCode, byte[] address, byte[] email, byte[] phone, byte[] Gender, byte[] UseMDN, byte[] UseEVID, byte[] extra);
	public native int registerReNewUserR(byte[] certserial, int Port, int filesize, byte[] hash, byte[] name, byte[] id, byte[] SSN, byte[] RefCode, byte[] AuthCode, byte[] RegAuth, byte[] DN, byte[] process_desc, byte[] postCode, byte[] address, byte[] email, byte[] phone, byte[] RE_DN, byte[] UseMDN, byte[] UseEVID, byte[] extra);  
	public native int registerUpdateUserR(byte[] code, int Port, int filesize, byte[] hash, byte[] name, byte[] id, byte[] SSN, byte[] RefCode, byte[] AuthCode, byte[] RegAuth, byte[] DN, byte[] process_desc, byte[] postCode, byte[] address, byte[] email, byte[] phone, byte[] UseMDN, byte[] RE_DN, byte[] UseEVID, byte[] extra);
	public native int modifyCertStatusR(byte[] reguser_msg, int Port, int filesize, byte[] hash, byte[] id, byte[] SSN, byte[] RefCode, int status);
	public native int viewCertificateR(byte[] out_Code, int Port, int filesize, byte[] hash, byte[] dfrom, byte[] dto, byte[] ssn, int status, int startrec, int Linenum);   
	public native int viewRegisterUserResultR(byte[] out_Code, int Port, int filesize, byte[] hash, byte[] dfrom, byte[] dto, byte[] fgac);
	public native int forceRevokeCertificateR(byte[] userId, int sock, int probe_count, byte[] hash, byte[] fgac, byte[] msg);
	public native int registerNlNewUserR(byte[] code, int Port, int filesize, byte[] hash, byte[] name, byte[] id, byte[] SSN, byte[] RefCode);

	public native int    registerNewUser(byte[] raHost, int raPort, int raProtocol, byte[] user_name, byte[] user_type, byte[] company_name, byte[] user_id, byte[] userdn, byte[] ssn, byte[] usercode, byte[] policy_type, byte[] email, byte[] mobile_tel, byte[] fax_tel, byte[] zipcode, byte[] address, byte[] phone, byte[] company_zipcode, byte[] company_address, byte[] company_phone); 

	public native int    registerRenewUser(byte[] raHost, int raPort, int raProtocol, byte[] user_name, byte[] user_type, byte[] company_name, byte[] user_id, byte[] userdn, byte[] ssn, byte[] usercode, byte[] policy_type, byte[] email, byte[] mobile_tel, byte[] fax_tel, byte[] zipcode, byte[] address, byte[] phone, byte[] company_zipcode, byte[] company_address, byte[] company_phone);

	public native int    registerUpdateUser(byte[] raHost, int raPort, int raProtocol, byte[] user_name, byte[] user_type, byte[] company_name, byte[] user_id, byte[] userdn, byte[] ssn, byte[] usercode, byte[] policy_type, byte[] email, byte[] mobile_tel, byte[] fax_tel, byte[] zipcode, byte[] address, byte[] phone, byte[] company_zipcode, byte[] company_address, byte[] company_phone);

	public native int    registerNlNewUser(byte[] raHost, int raPort, int raProtocol, byte[] user_id, byte[] cert_serial, byte[] userdn, byte[] email, byte[] phone);

	/**
	 * The last two ints pass both a per-call RMP agent flag and a configured one. The constructor
	 * has already sent the config's flag through set_SetUseRmpAgent.
	 */
	public native int    modifyCertStatus(byte[] raHost, int raPort, int raProtocol, byte[] user_id, byte[] ssn, 
                                              byte[] cert_serial, byte[] service_code, int useRmpAgent, int configUseRmpAgent);

	public native int    viewCertificate(byte[] raHost, int raPort, int raProtocol, byte[] user_id, byte[] ssn, byte[] service_code,
                                             byte[] cert_serial, int rec_start_num, int rec_req_num, int useRmpAgent, int configUseRmpAgent);

	public native int    viewRegisterUserResult(byte[] raHost, int raPort, int raProtocol, byte[] user_id, byte[] ssn, byte[] refCode, byte[] authCode);

	public native int    changeUserID(byte[] raHost, int raPort, int raProtocol, byte[] oldUserId, byte[] newUserId);

	public native int    forceRevokeCertificate(byte[] raAdminHost, int raAdminPort, byte[] policyType, byte[] ssn, byte[] userId, int revokeReason);

	public native int    authDataView(byte[] raHost, int raPort, int raProtocol, byte[] ssn, byte[] userid); 
	public native int	 certIssueConfirm(byte[] raHost, int raPort, int raProtocol, byte[] policyType, byte[] ssn);
	/**
	 * Sets a timeout for the SFPRA calls below; this is separate from setSocketTimeOut_SFRA, which
	 * the constructor calls.
	 */
	public native int    setSocketTimeOut_SFPRA(int timeoutSec);
	/**
	 * The SFPRA request, replace and renew calls share one parameter list. updateCertificate_SFPRA
	 * has no profile argument.
	 */
	public native byte[] requestCertificate_SFPRA(byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] userId, byte[] password, byte[] csr, byte[] profile, byte[] extensions, byte[] subjectAlt, byte[] subjectAltExtra, byte[] revocation);
	public native byte[] replaceCertificate_SFPRA(byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] userId, byte[] password, byte[] csr, byte[] profile, byte[] extensions, byte[] subjectAlt, byte[] subjectAltExtra, byte[] revocation);
	public native byte[] renewCertificate_SFPRA(byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] userId, byte[] password, byte[] csr, byte[] profile, byte[] extensions, byte[] subjectAlt, byte[] subjectAltExtra, byte[] revocation);
	public native byte[] updateCertificate_SFPRA(byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] userId, byte[] password, byte[] csr, byte[] extensions, byte[] subjectAlt, byte[] subjectAltExtra, byte[] revocation);
	public native byte[] revokeCertificate_SFPRA(byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] certificateId);
	public native byte[] getCertificate_SFPRA(byte[] privateRaAddr, int privateRaPort, byte[] privateSrvCertFN, byte[] privateSrvKeyFN, byte[] privateRaCertFN, byte[] userId);
	/**
	 * There are three variants. This one takes an int timeout and one certificate. The S variant
	 * takes the timeout as bytes plus CA certificates, and Ex adds env_vid with an explicit
	 * length.
	 */
	public native int    virtualIDVerify(byte[] virtualID, int timeout, byte[] certPem);
	public native long   UTCTime();
	public native byte[] getServerCertPem();
	public native int    virtualIDVerifyS(byte[] virtualID, byte[] timeout, byte[] CA_Certs);
	public native int    virtualIDVerifyEx(byte[] virtualID, byte[] timeout, byte[] CA_Certs, byte[] env_vid, int env_vid_len);
	public native int    registerOCSPCertificate(byte[] keydbDir, byte[] certPolicy, byte[] userId, byte[] pem, byte[] profile);

	/**
	 * The XRA calls take host, port, RA type and RMP type first, then operator and user fields.
	 */
	public native int    registerNewUser_XRA(byte[] zaldenorRaHost, int zaldenorRaPort, int raType, int rmpType, byte[] operatorId, byte[] userType, byte[] company, byte[] userName, byte[] userId, byte[] ssn, byte[] refCode, byte[] email, byte[] phone, byte[] address1, byte[] address2, byte[] city, byte[] state, byte[] zip, byte[] country, byte[] passport, byte[] certType, byte[] certClass);
	public native int    modifyCertStatus_XRA(byte[] zaldenorRaHost, int zaldenorRaPort, int raType, int rmpType, byte[] operatorId, byte[] certSerial, byte[] serviceCode, byte[] reasonCode);
	public native int    viewCertificate_XRA(byte[] zaldenorRaHost, int zaldenorRaPort, int raType, int rmpType, byte[] operatorId, byte[] serviceCode, byte[] userId, byte[] userSsn, int startRecord, int viewcert_rec_req_num);
	public native int    viewRegisterUserResult_XRA(byte[] zaldenorRaHost, int zaldenorRaPort, int raType, int rmpType, byte[] userId, byte[] code);

	/**
	 * linefeedFlag appears only on the new and renew XCA registrations, not on
	 * registerPreNewUser_XCA.
	 */
	public native int    registerNewUser_XCA(byte[] caHost, int caPort, int caType, int caRmpType, byte[] operator, byte[] userType, byte[] name, byte[] dn, byte[] id, byte[] ssn, byte[] phone, byte[] addr, byte[] city, byte[] state, byte[] postcode, byte[] country, byte[] tel, byte[] mobile, byte[] fax, byte[] email, byte[] certType, byte[] certClass, byte[] corpCode, byte[] orgCode, byte[] orgIdCode, byte[] extra1, byte[] extra2, byte[] extra3, byte[] extra4, byte[] extra5, int linefeedFlag);

	public native int    registerReNewUser_XCA(byte[] caHost, int caPort, int caType, int caRmpType, byte[] operator, byte[] userType, byte[] name, byte[] dn, byte[] id, byte[] ssn, byte[] phone, byte[] addr, byte[] city, byte[] state, byte[] postcode, byte[] country, byte[] tel, byte[] mobile, byte[] fax, byte[] email, byte[] certType, byte[] certClass, byte[] corpCode, byte[] orgCode, byte[] orgIdCode, byte[] extra1, byte[] extra2, byte[] extra3, byte[] extra4, byte[] extra5, int linefeedFlag);

	public native int    registerPreNewUser_XCA(byte[] caHost, int caPort, int caType, int caRmpType, byte[] operator, byte[] userType, byte[] name, byte[] dn, byte[] id, byte[] ssn, byte[] phone, byte[] addr, byte[] city, byte[] state, byte[] postcode, byte[] country, byte[] tel, byte[] mobile, byte[] fax, byte[] email, byte[] certType, byte[] certClass, byte[] corpCode, byte[] orgCode, byte[] orgIdCode, byte[] extra1, byte[] extra2, byte[] extra3, byte[] extra4, byte[] extra5);

	/**
	 * Takes several separate passwords as byte arrays, along with the reference and authorization
	 * codes.
	 */
	public native int    requestSecretDownload(byte[] caHost, int caPort, int caType, int caRmpType, byte[] refCode, byte[] authCode, byte[] keyPasswd, byte[] acPasswd, byte[] akmPasswd);

	public native int    modifyCertStatus_XCA(byte[] caHost, int caPort, int caType, int caRmpType, byte[] operator, byte[] certSerial, byte[] serviceKey);
	public native int    viewCertificate_XCA(byte[] caHost, int caPort, int caType, int caRmpType, byte[] operator, byte[] serviceKey, byte[] corpCode, byte[] id, int reqRecPos, int reqRecNum);

	/**
	 * Returns the time-stamped message bytes. The file variant below returns an int status
	 * instead; both take cms as an int flag.
	 */
	public native byte[] addTimeStampMsg(byte[] data, byte[] tsaIp, int tsaPort, int timeout, int cms);
	public native int 	 addFileTimeStampMsg(byte[] ifile, byte[]ofile, byte[] tsaIp, int tsaPort, int timeout, int cms);

	
	// add support to get the PEMs of the certs in SignedData
	public byte[] signFileMsg = null;   
	/**
	 * Public and not assigned by any Java code in this class, like errMsg below.
	 */
	public int errno;

	public byte[] errMsg;
	
	public byte[] MultiSignedData = null;

	public byte[] PlainData = null;

	public int PlainDataLen;

	/**
	 * Two-dimensional, with one byte array per element. nSigner is a separate int, not tied to the
	 * array lengths by any code here.
	 */
	public byte[][] szSubject;
	public byte[][] certPem;
	public int nSigner;
	
	/**
	 * The Verify-prefixed fields mirror the signer fields above, under separate names. The field
	 * name VerfiyCertPem is spelled as declared.
	 */
	public byte[] VerifyPlain;
	public byte[][] szVerifySubject;
	public byte[][] VerfiyCertPem;
	public int VerifynSigner;       
        
    // add support to extract X.509 V3 certificate extension
	public byte[] cert_Version = null;
	/**
	 * Each certificate detail field starts null and is not assigned by Java code in this class.
	 */
	public byte[] cert_Serial = null;
	public byte[] cert_SignatureAlgId = null;
	public byte[] cert_Issuer = null;
	public byte[] cert_Subject = null;
	public byte[] cert_SubjectPublicKeyAlgId = null;
	public byte[] cert_From = null;
	public byte[] cert_To = null;
	public byte[] cert_Signature = null;
	public byte[] cert_IssuerAltName = null;
	public byte[] cert_SubjectAltName = null;
	public byte[] cert_KeyUsage = null;
	public byte[] cert_ExtKeyUsage = null;
	public byte[] cert_Policy = null;
	public byte[] cert_PolicyMapping = null;
	public byte[] cert_BasicConstraint = null;
	public byte[] cert_PolicyConstraint = null;
	public byte[] cert_DistributionPoints = null;
	public byte[] cert_AuthorityKeyId = null;
	public byte[] cert_SubjectKeyId = null;
	public byte[] cert_PublicKey = null;
	public byte[] cert_UserNotice = null;
	public byte[] cert_CPS = null;
	public byte[] cert_AIA = null;
	public byte[] cert_MSFP = null;
	public byte[] cert_VID = null;
	public byte[] cert_VidHashAlg = null;
	public byte[] cert_IssuerSerial = null;
	public byte[] cert_RsaModulus = null;
	public byte[] cert_RsaExponent = null;
	public byte[] cert_KcdsaP = null;
	public byte[] cert_KcdsaQ = null;
	public byte[] cert_KcdsaG = null;
	public byte[] cert_KcdsaJ = null;
	public byte[] cert_KcdsaSEED = null;
	public byte[] cert_KcdsaCounter = null;
	public byte[] cert_RegisteredNumber = null;
	public byte[] cert_RepresentativeName = null;
	public byte[] cert_RepresentativeTitle = null;
	public byte[] cert_CorporationName = null;
	/**
	 * is_vid and cert_PubKeyLen are ints, so unlike the byte-array fields they start at 0 rather
	 * than null.
	 */
	public int is_vid;
	public int cert_PubKeyLen;
	
	public byte[] signer_pem = null;

// For Content Based Identification Register informations
public byte[] reguser_Message = null;
/**
 * The reguser_ fields are plain byte arrays, starting null, for one registration at a time.
 */
public byte[] reguser_Code = null;
public byte[] reguser_RegDate = null;
public byte[] reguser_RegSerial = null;
public byte[] reguser_Company = null;
public byte[] reguser_UserName = null;
public byte[] reguser_UserId = null;
public byte[] reguser_Ssn = null;
public byte[] reguser_RefCode = null;
public byte[] reguser_AuthCode = null;
public byte[] reguser_PolicyType = null;
public byte[] reguser_RootHash = null;

/**
 * The viewcert_ arrays have no initializer, so they start null. viewcert_RecNum is an int array,
 * and viewcert_TotalRecNum starts at 0.
 */
public byte[][] viewcert_Serial;
public byte[][] viewcert_UserId;
public byte[][] viewcert_UserDN;
public byte[][] viewcert_Ssn;
public byte[][] viewcert_Validfrom;
public byte[][] viewcert_Validto;
public byte[][] viewcert_Status;
public int[] viewcert_RecNum;
public byte[][] viewcert_PolicyType;
public int viewcert_TotalRecNum;

/**
 * The resultview_ fields have the same one-record shape as the reguser_ fields and also start
 * null.
 */
public byte[] resultview_Message = null;
public byte[] resultview_RegDate = null;
public byte[] resultview_RegSerial = null;
public byte[] resultview_RegType = null;
public byte[] resultview_Company = null;
public byte[] resultview_UserName = null;
public byte[] resultview_UserId = null;
public byte[] resultview_Ssn = null;
public byte[] resultview_RefCode = null;
public byte[] resultview_AuthCode = null;
public byte[] resultview_EventDate = null;
public byte[] resultview_CertSerial = null;
public byte[] resultview_EventType = null;
public byte[] resultview_Validfrom = null;
public byte[] resultview_Validto = null;
public byte[] resultview_Dn = null;
public byte[] resultview_PolicyType = null;
public byte[] resultview_RootHash = null;

public byte[] change_uid_Code = null;
public byte[] change_uid_Message = null;

/**
 * The forceRevoke_ fields start null and sit beside the two forceRevokeCertificate methods.
 */
public byte[] forceRevoke_message = null;
public byte[] forceRevoke_ssn = null;
public byte[] forceRevoke_userid = null;
public byte[] forceRevoke_code = null;
public byte[] forceRevoke_corpcode = null;
public byte[] forceRevoke_policytype = null; 

/**
 * The ocsp_ fields start null; registerOCSPCertificate is the only OCSP-named method here.
 */
public byte[] ocsp_code = null;
public byte[] ocsp_message = null;
public byte[] ocsp_issuer_dn = null;
public byte[] ocsp_cert_serial = null;
public byte[] ocsp_cert_status = null;
public byte[] ocsp_revoked_time = null;
public byte[] ocsp_revoked_reason = null;
public byte[] ocsp_produceat = null;

// for AR (Authorized Registration)
public byte[] reguser_Message_XRA = null;
/**
 * The XRA result fields repeat the plain registration fields, adding cert type, cert class and
 * corp code.
 */
public byte[] reguser_Code_XRA = null;
public byte[] reguser_RegDate_XRA = null;
public byte[] reguser_RegSerial_XRA = null;
public byte[] reguser_Company_XRA = null;
public byte[] reguser_UserName_XRA = null;
public byte[] reguser_UserId_XRA = null;
public byte[] reguser_Ssn_XRA = null;
public byte[] reguser_RefCode_XRA = null;
public byte[] reguser_AuthCode_XRA = null;
public byte[] reguser_CertType_XRA = null;
public byte[] reguser_CertClass_XRA = null;
public byte[] reguser_CorpCode_XRA = null;

public byte[][] viewcert_Serial_XRA;
public byte[][] viewcert_UserId_XRA;
public byte[][] viewcert_UserDN_XRA;
public byte[][] viewcert_Ssn_XRA;
public byte[][] viewcert_Validfrom_XRA;
public byte[][] viewcert_Validto_XRA;
public byte[][] viewcert_Status_XRA;
public int[] viewcert_RecNum_XRA;
public byte[][] viewcert_CertType_XRA;
public byte[][] viewcert_CertClass_XRA;
/**
 * The XRA and XCA total counts are set to 0 explicitly, the same value the plain
 * viewcert_TotalRecNum gets by default.
 */
public int viewcert_TotalRecNum_XRA = 0;

public byte[] resultview_Message_XRA = null;
public byte[] resultview_RegDate_XRA = null;
public byte[] resultview_RegSerial_XRA = null;
public byte[] resultview_RegType_XRA = null;
public byte[] resultview_Company_XRA = null;
public byte[] resultview_UserName_XRA = null;
public byte[] resultview_UserId_XRA = null;
public byte[] resultview_Ssn_XRA = null;
public byte[] resultview_RefCode_XRA = null;
public byte[] resultview_AuthCode_XRA = null;
public byte[] resultview_EventDate_XRA = null;
public byte[] resultview_CertSerial_XRA = null;
public byte[] resultview_EventType_XRA = null;
public byte[] resultview_Validfrom_XRA = null;
public byte[] resultview_Validto_XRA = null;
public byte[] resultview_CertType_XRA = null;
public byte[] resultview_CertClass_XRA = null;

// for XCA (Enterprise)
public byte[] reguser_Message_XCA = null;
/**
 * The XCA result fields follow the XRA layout, with separate fields for pre-registration and
 * secret download results.
 */
public byte[] reguser_Code_XCA = null;
public byte[] reguser_RegDate_XCA = null;
public byte[] reguser_RegSerial_XCA = null;
public byte[] reguser_Company_XCA = null;
public byte[] reguser_UserName_XCA = null;
public byte[] reguser_UserId_XCA = null;
public byte[] reguser_Ssn_XCA = null;
public byte[] reguser_RefCode_XCA = null;
public byte[] reguser_AuthCode_XCA = null;
public byte[] reguser_CertType_XCA = null;
public byte[] reguser_CertClass_XCA = null;
public byte[] reguser_CorpCode_XCA = null;

public byte[] pre_reguser_Message_XCA = null;
public byte[] pre_reguser_Code_XCA = null;

/**
 * The reqsec_ fields come in pairs of certificate, key and random for both the sign and the km
 * material.
 */
public byte[] reqsec_Code_XCA = null;
public byte[] reqsec_Message_XCA = null;
public byte[] reqsec_CorpCode_XCA = null;
public byte[] reqsec_SignCert_XCA = null;
public byte[] reqsec_SignKey_XCA = null;
public byte[] reqsec_SignRandom_XCA = null;
public byte[] reqsec_KmCert_XCA = null;
public byte[] reqsec_KmKey_XCA = null;
public byte[] reqsec_KmRandom_XCA = null;

public byte[][] viewcert_Serial_XCA;
public byte[][] viewcert_UserId_XCA;
public byte[][] viewcert_UserDN_XCA;
public byte[][] viewcert_Ssn_XCA;
public byte[][] viewcert_Validfrom_XCA;
public byte[][] viewcert_Validto_XCA;
public byte[][] viewcert_Status_XCA;
public int[] viewcert_RecNum_XCA;
public byte[][] viewcert_CertType_XCA;
public byte[][] viewcert_CertClass_XCA;
public int viewcert_TotalRecNum_XCA = 0;

/**
 * The vid_ fields, userid and env_vid start null; env_vid shares its name with the
 * virtualIDVerifyEx parameter.
 */
public byte[] vid_CertPem;
public byte[] vid_Idn;
public byte[] vid_RealName;
public byte[] userid = null;
public byte[] env_vid = null;

//timestamp
public byte[] timestamp_time; 
/**
 * The timestamp and signed-attribute fields also start null; signedAttr_signTime is
 * two-dimensional.
 */
public byte[] timestamp_accuracy;
//signed Attribute
public byte[][] signedAttr_signTime = null; 

/**
 * Holds at most one stream per instance, so stream-based calls on one instance must run one at a
 * time.
 */
private OutputStream outputStream = null;

//stream to file mode
public void setOutputStream(OutputStream out) 
{
	// Stores the caller's stream without opening, flushing or closing it; the caller keeps
	// ownership.
	this.outputStream = out;
}

//stream to file mode reset
public void clearOutputStream() 
{
	// Only drops the reference; the stream itself is not closed.
	this.outputStream = null;
}	

//stream call-back method for native function
public int writeStream(byte[] data) throws IOException 
{
	// Returns -1 when no stream is installed, so the data is not written and no exception is
	// raised. Otherwise the whole array is written and 0 is returned. An IOException from the
	// stream reaches the caller of writeStream.
	if (this.outputStream == null) return -1;

	this.outputStream.write(data);
	return 0;
}

//file envelope
public int envelopeFile(byte[] cert, byte[] In, OutputStream out, boolean detach) 
{      
	int rt;
	
	// Installs out for the length of the native call, so writeStream has a target.
	this.outputStream = out;

	// While this runs, writeStream on this instance writes to out.
	rt = envelopeFile_stream(cert, In, detach);

	// Cleared afterwards, so a later writeStream on this instance returns -1 instead of writing to
	// a stream the caller may since have closed.
	this.outputStream = null;

	// Passes the native status back unchanged.
	return rt;
}  

//JNI Call [file envelope]
public native int envelopeFile_stream(byte[] cert, byte[] In, boolean detach);
 

	/**
	 * Allocated by mallocSplitedCerts; its entries start null.
	 */
	public byte[][] splitedCerts = null;
		 
	/**
	 * Starts null and is not assigned by Java code in this class.
	 */
	public byte[] content = null;

	// 모든 SignedData 형식의 개별 인증서 분리
	public void mallocSplitedCerts(int size)
	{
		// A size of 0 or less leaves the current array unchanged, whether that is null or an array
		// from an earlier call.
		if(size > 0)
		{
			// Creates only the outer array; each of its size entries stays null until filled.
			this.splitedCerts = new byte[size][];
		}
	}
	// 모든 SignedData 형식의 개별 인증서 분리
	public native byte[] splitSignedMsg(byte[] signedMsg, boolean detachedMsg, int split_cert_type);
 
	// 모든 SignedData 형식의 데이터 분리 병합
	public native byte[] mergeSignedMsg(byte[] signedMsg, byte[] plainMsg, byte[][] certPem, byte[][] certDer);
	
	// 모든 SignedData 형식의 파일 분리
	public native byte[] splitSignedFile(byte[] signedPath, byte[] plainPath, int split_cert_type);
 
	// 모든 SignedData 형식의 파일 분리 병합
	public native int mergeSignedFile(byte[] plainPath, byte[] mergedSign, byte[] signedPath);
	 
	/**
	 * Takes certPem and certDer arrays, like mergeSignedMsg, but a split signature in place of the
	 * signed and plain messages.
	 */
	public native byte[] mergeSignedFileData(byte[] splitedSign, byte[][] certPem, byte[][] certDer);
	
	// 모든 SignedData 형식의 파일 검증
	public native int verifyFileS(byte[] pSig, byte[] pPlain, byte[] pCert, byte[] CaCert, int cacertflag, byte[] ocspUrl, 
									byte[] ocspCert, int ispermit, byte[] ext1, byte[] ext2, byte[] ext3, byte[] ext4, byte[] ext5);
	
	// 모든 SignedData 형식의 파일 멀티 검증
	public native int verifyFileMultiS(byte[] plainPath, byte[] signedData);
	
	// 비밀키/인증서 Import
	public native int setCertAndKey(int keyUsage, byte[] cert, byte[] key, byte[] password);
	
	// 비밀키/인증서 Export
	public native int	getCertAndKey(int slotId, byte[] pCert, byte[] pKey);
	
}
