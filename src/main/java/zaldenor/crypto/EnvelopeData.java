/*
 * Wraps a library object that envelopes (encrypts) and de-envelopes (decrypts) data, either to
 * recipient certificates given as PEM or under a shared key-encryption key, with a plain and a CMS
 * variant of each. String and byte[] overloads check their arguments, turn text into bytes with
 * the optional charset, and then call a three-argument method that passes input type 1 to the
 * library. Most calls leave their outcome in errno and errMsg, which getLastError and
 * getLastErrorMsg read, so a caller should check them right after the call it cares about and
 * before making another call on the same instance. Enveloping and de-enveloping failures do not
 * throw; they return an empty string or null.
 */
package zaldenor.crypto;

import java.io.UnsupportedEncodingException;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class EnvelopeData
{
	/**
	 * Library object built from the same config. Every enveloping and de-enveloping call goes
	 * through it, and its public errno and errMsg fields are read right after each call.
	 */
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;

	/**
	 * Result code of the latest call on this instance. It is set either by the argument checks
	 * here (-5001, -5002, -5011, -5012, -1) or copied from the library after a call. It is never
	 * cleared before a call, so a value only means something right after the call that set it.
	 */
	private int errno;
	/**
	 * Message that goes with errno. It is only replaced when the library reports a non-null
	 * message, so after a library call that leaves its message null, the earlier text stays here.
	 */
	private String errMsg;

	/**
	 * Charset used to turn plain text into bytes and decrypted bytes back into text; null means
	 * the platform default encoding is used both ways. It is not applied to certificate PEM,
	 * ciphertext strings or enveloped results, which use the platform default.
	 */
	private String charset = null;

	/**
	 * Hash algorithm codes accepted by the hashAlg overloads. Any other value is rejected with
	 * errno -1 before the library is called.
	 */
	public static final int KEKEY_HASH_ALG_MD5 = 1;
	public static final int KEKEY_HASH_ALG_SHA1 = 2;
	
	/**
	 *생성자 
	 *
	 *@param 생성자 ZaldenorConfig config 파라미터 
	 */
	public EnvelopeData(ZaldenorConfig config)
	{
		this.config     = config;
		// Each EnvelopeData builds its own library object here, so the library's error fields are
		// not shared with other instances of this class.
		this.xecurelib = new ZaldenorLib(config);
	}

	/**
	 *생성자 
	 *
	 *@param 생성자 ZaldenorConfig config 파라미터 
	 *@param charset 평문 문자셋
	 */	
	public EnvelopeData(ZaldenorConfig config, String charset) throws UnsupportedEncodingException
	{
		// Sets config first, because the warning logs below need it.
		this(config);

		if (charset == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.constructor : charset is null.");
			// A null charset is refused with NullPointerException. Callers who want the platform
			// default use the one-argument constructor instead.
			throw new NullPointerException("EnvelopeData.EnvelopeData(ZaldenorConfig config, String charset) : charset is null.");
		}

		// Encoding a throwaway value makes getBytes throw UnsupportedEncodingException now for an
		// unknown charset name, so a bad name fails at construction instead of on every later
		// call. The exception is logged and rethrown.
		try {
			"".getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.constructor : UnsupportedEncodingException [" + charset + "]");
			throw e;
		}

		// Stored only after both checks pass, so a non-null charset here has already been accepted
		// by getBytes once.
		this.charset = charset;

		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "EnvelopeData.constructor: charset [" + charset + "]");
	}
	
	/** 
	* 실행 결과 에러 코드를 반환한다. 
	*
	*@return int 
	*/
	public int getLastError() {
		return this.errno;
	}
	
	/**
	* 에러 발생시 에러 메세지를 반환한다.
	*
	*@return String
	*/
	public String getLastErrorMsg() {
		// Never returns null: until some call has set a message, this reports an empty string.
		if(this.errMsg == null) {
			return "";
		}
		return this.errMsg;
	}

	/**
	 *데이터를 암호화
	 *
	 *@param String wrapCertPEM  공개키 인증서
	 *@param String plain  평문 
	 *@return String 
	 */	
	public String envelopeData(String wrapCertPEM, String plain)
	{
		// Checks run in this order: certificate, then plain text. With both null, only -5001 is
		// reported. A failure returns an empty string, so callers should check getLastError to
		// tell failure from success.
		if (wrapCertPEM == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData: pem is null");

			errno = -5001;
			errMsg = new String("EnvelopeData.envelopeData: pem is null");

			return new String("");
		}

		if (plain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData: plain is null");

			errno = -5002;
			errMsg = new String("EnvelopeData.envelopeData: plain is null");

			return new String("");
		}

		// Stays null when no charset is set; the call below then encodes with the platform default
		// instead.
		byte[] plainDataByte = null;

		if (charset == null) {}
		else 
		{
			// The constructor already accepted this charset, so this catch is only a fallback: it
			// logs and encodes with the platform default instead of failing.
			try {
				plainDataByte = plain.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData: UnsupportedEncodingException [" + charset + "]");

				plainDataByte = plain.getBytes();
			}
		}

		// The PEM text is turned into bytes with the platform default, not the configured charset.
		// This overload always passes input type 1.
		return envelopeData(wrapCertPEM.getBytes(), (charset == null) ? plain.getBytes() : plainDataByte, 1);
	}
	
	/**
	 *데이터를 암호화
	 *
	 *@param String wrapCertPEM  공개키 인증서
	 *@param byte[] plain  평문 
	 *@return String 
	 */	
	public String envelopeData(String wrapCertPEM, byte[] plain)
	{
		// Same checks and error codes as the String overload, but the bytes are passed on
		// unchanged with no charset step.
		if (wrapCertPEM == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData: pem is null");

			errno = -5001;
			errMsg = new String("EnvelopeData.envelopeData: pem is null");

			return new String("");
		}

		if (plain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData: plain is null");

			errno = -5002;
			errMsg = new String("EnvelopeData.envelopeData: plain is null");

			return new String("");
		}

		return envelopeData(wrapCertPEM.getBytes(), plain, 1);
	}


	/**
	 *데이터를 암호화
	 *
	 *@param byte[] wrapCertPEM  공개키인증서 
	 *@param byte[] plain 평문 
	 *@param int inform 입력데이터 타입 
	 *@return String 
	 */		
	public String envelopeData(byte[] wrapCertPEM, byte[] plain, int inform)
	{
		// The library's result code is copied into errno before the null check, so the library's
		// own code is kept on both success and failure.
		byte[] enveloped = xecurelib.envelopeData(wrapCertPEM, plain, inform);

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (enveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeDataCore: enveloped data is null. error while enveloping.");
			return new String("");
		}

		// The enveloped bytes become the returned string through the platform default encoding.
		return new String(enveloped);
	}
	
	/**
	 *KEkey 데이터를 암호화
	 *
	 *@param byte[] kekKey  KEKey
	 *@param String plain 평문 
	 *@return String 
	 */	
	public String keKeyEnvelopeData(byte[] kekKey, String plain)
	{
		// The key-encryption-key overloads use their own codes: -5011 for a null key and -5012 for
		// null plain text. The key is checked first.
		if (kekKey == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: key is null");

			errno = -5011;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: key is null");

			return new String("");
		}

		if (plain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: plain is null");

			errno = -5012;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: plain is null");

			return new String("");
		}

		byte[] plainDataByte = null;

		if (charset == null) {}
		else
		{
			try {
				plainDataByte = plain.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: UnsupportedEncodingException [" + charset + "]");

				plainDataByte = plain.getBytes();
			}
		}

		// Example: with charset UTF-8 and plain text of two Korean syllables, six bytes reach the
		// library. With no charset, the byte count depends on the platform default.
		return keKeyEnvelopeData(kekKey, (charset == null) ? plain.getBytes() : plainDataByte, 1);
	}
	
	/**
	 *KEkey 데이터를 암호화
	 *
	 *@param byte[] kekKey  KEKey 
	 *@param byte[] plain  평문 
	 *@return String 
	 */	
	
	public String keKeyEnvelopeData(byte[] kekKey, byte[] plain)
	{
		// Same checks as the String overload; the plain bytes go on as given with input type 1.
		if (kekKey == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: key is null");

			errno = -5011;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: key is null");

			return new String("");
		}

		if (plain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: plain is null");

			errno = -5012;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: plain is null");

			return new String("");
		}

		return keKeyEnvelopeData(kekKey, plain, 1);
	}
	
	/**
	 *KEkey 데이터를 암호화
	 *
	 *@param byte[] kekKey  KEKey 
	 *@param byte[] plain  평문 
	 *@param int inform 입력데이터 타입 
	 *@return String 
	 */	
	public String keKeyEnvelopeData(byte[] kekKey, byte[] plain, int inform)
	{
		// Same pattern as the certificate path, but the key bytes go to the library's
		// key-encryption-key call.
		byte[] enveloped = xecurelib.keKeyEnvelopeData(kekKey, plain, inform);

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (enveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeDataEx: enveloped data is null. error while enveloping.");
			return new String("");
		}

		return new String(enveloped);
	}

	
	/**
	 *인증서로 데이터를 CMS암호화
	 *
	 *@param String wrapCertPEM  공개키 인증서
	 *@param String plain  평문 
	 *@return String 
	 */	
	public String envelopeData_CMS(String wrapCertPEM, String plain)
	{
		// Mirrors envelopeData(String, String) with the same codes and charset handling, but ends
		// in the library's CMS call. The logged messages name the CMS method.
		if (wrapCertPEM == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData_CMS: pem is null");

			errno = -5001;
			errMsg = new String("EnvelopeData.envelopeData_CMS: pem is null");

			return new String("");
		}

		if (plain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData_CMS: plain is null");

			errno = -5002;
			errMsg = new String("EnvelopeData.envelopeData_CMS: plain is null");

			return new String("");
		}

		byte[] plainDataByte = null;

		if (charset == null) {}
		else 
		{
			try {
				plainDataByte = plain.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData_CMS: UnsupportedEncodingException [" + charset + "]");

				plainDataByte = plain.getBytes();
			}
		}

		return envelopeData_CMS(wrapCertPEM.getBytes(), (charset == null) ? plain.getBytes() : plainDataByte, 1);
	}
	
	/**
	 *인증서로 데이터를 CMS암호화
	 *
	 *@param String wrapCertPEM  공개키 인증서
	 *@param byte[] plain  평문 
	 *@return String 
	 */	
	public String envelopeData_CMS(String wrapCertPEM, byte[] plain)
	{
		// Byte-input CMS overload: same null checks as above, with no charset step before the
		// three-argument call.
		if (wrapCertPEM == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData_CMS: pem is null");

			errno = -5001;
			errMsg = new String("EnvelopeData.envelopeData_CMS: pem is null");

			return new String("");
		}

		if (plain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData_CMS: plain is null");

			errno = -5002;
			errMsg = new String("EnvelopeData.envelopeData_CMS: plain is null");

			return new String("");
		}

		return envelopeData_CMS(wrapCertPEM.getBytes(), plain, 1);
	}
	
	/**
	 *인증서로 데이터를 CMS암호화
	 *
	 *@param byte[]  wrapCertPEM  공개키 인증서
	 *@param byte[] plain  평문 
	 *@param int inform 입력데이터 타입
	 *@return String 
	 */	
	public String envelopeData_CMS(byte[] wrapCertPEM, byte[] plain, int inform)
	{
		// Same result handling as envelopeData; only the library entry point differs.
		byte[] enveloped = xecurelib.envelopeDataCMS(wrapCertPEM, plain, inform);

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (enveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeDataCore: enveloped data is null. error while enveloping.");
			return new String("");
		}

		return new String(enveloped);
	}

	
	/**
	 *여러개의 인증서로 데이터를 CMS암호화
	 *
	 *@param byte[][]  wrapCertPEMs  공개키 인증서 배열
	 *@param byte[] plain  평문 
	 *@param int inform 입력데이터 타입 
	 *@return String 
	 */	
	public String multiCertsEnvData_CMS(byte[][] wrapCertPEMs, byte[] plain, int inform)
	{
		// Unlike the single-certificate overloads, no argument checks run here. The array, its
		// entries and plain are passed to the library as given, and errno comes only from the
		// library.
		byte[] enveloped = xecurelib.multiCertsEnvDataCMS(wrapCertPEMs, plain, inform);

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (enveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeDataCore: enveloped data is null. error while enveloping.");
			return new String("");
		}

		return new String(enveloped);
	}

	/**
	 *KEKey로 데이터를 CMS암호화
	 *
	 *@param byte[] kekKey  KEKey
	 *@param String plain  평문 
	 *@return String 
	 */	
	public String keKeyEnvelopeData_CMS(byte[] kekKey, String plain)
	{
		// CMS form of the key-encryption-key String overload: same -5011 and -5012 codes and the
		// same charset fallback.
		if (kekKey == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData_CMS: key is null");

			errno = -5011;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData_CMS: key is null");

			return new String("");
		}

		if (plain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData_CMS: plain is null");

			errno = -5012;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData_CMS: plain is null");

			return new String("");
		}

		byte[] plainDataByte = null;

		if (charset == null) {}
		else 
		{
			try {
				plainDataByte = plain.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData_CMS: UnsupportedEncodingException [" + charset + "]");

				plainDataByte = plain.getBytes();
			}
		}

		return keKeyEnvelopeData_CMS(kekKey, (charset == null) ? plain.getBytes() : plainDataByte, 1);
	}




	/**
	 *KEKey로 데이터를 CMS암호화
	 *
	 *@param byte[] kekKey  KEKey
	 *@param byte[] plain  평문  
	 *@return String 
	 */	
	public String keKeyEnvelopeData_CMS(byte[] kekKey, byte[] plain)
	{
		// Byte-input CMS key overload; plain reaches the library unchanged, with input type 1.
		if (kekKey == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData_CMS: key is null");

			errno = -5011;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData_CMS: key is null");

			return new String("");
		}

		if (plain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData_CMS: plain is null");

			errno = -5012;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData_CMS: plain is null");

			return new String("");
		}

		return keKeyEnvelopeData_CMS(kekKey, plain, 1);
	}


	/**
	 *KEKey로 데이터를 CMS암호화
	 *
	 *@param byte[] kekKey  KEKey
	 *@param byte[] plain  평문 
	 *@param inform 입력데이터 타입 
	 *@return String 
	 */	
	public String keKeyEnvelopeData_CMS(byte[] kekKey, byte[] plain, int inform)
	{
		// Copies the library's code and message before the null check, as the other three-argument
		// methods do.
		byte[] enveloped = xecurelib.keKeyEnvelopeDataCMS(kekKey, plain, inform);

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (enveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeDataCMSEx: enveloped data is null. error while enveloping.");
			return new String("");
		}

		return new String(enveloped);
	}
	
	/**
	 *KEKey 데이터를 복호화
	 *
	 *@param byte[] kekKey  KEKey
	 *@param String enveloped  암호문 
	 *@return String 
	 */	
	public String keKeyDeEnvelopeData(byte[] kekKey, String enveloped)
	{
		// Decrypts a text ciphertext. A null key gives -5011 and a null ciphertext gives -5012,
		// the same codes the encrypting key overloads use for key and plain text.
		if (kekKey == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: key is null");
			errno = -5011;
			errMsg = new String("EnvelopeData.keKeyDeEnvelopeData: key is null");
			return new String("");
		}

		if (enveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: enveloped is null");
			errno = -5012;
			errMsg = new String("EnvelopeData.keKeyDeEnvelopeData: enveloped is null");
			return new String("");
		}

		// The ciphertext string is turned into bytes with the platform default, not the configured
		// charset.
		byte[] deEnveloped = xecurelib.keKeyDeEnvelopeData(kekKey, enveloped.getBytes());

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (deEnveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: DeEnveloped data is null. error while DeEnveloping.");
			return new String("");
		}

		// Only the recovered plain text is decoded with the configured charset, matching how the
		// encrypting overloads encoded it. If decoding fails, it falls back to the platform
		// default.
		if (charset == null) {}
		else
		{
			try {
				return new String(deEnveloped, charset);
			} catch (UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: UnsupportedEncodingException [" + charset + "]");

				return new String(deEnveloped);
			}
		}

		return new String(deEnveloped);
	}
	

	/**
	 *KEKey 데이터를 복호화
	 *
	 *@param byte[] kekKey  KEKey
	 *@param byte[] enveloped  암호문 
	 *@return byte[] 
	 */	
	public byte[] keKeyDeEnvelopeData(byte[] kekKey, byte[] enveloped)
	{
		// This byte overload returns null for a null key or ciphertext without setting errno or
		// errMsg, so getLastError still shows the earlier call's result.
		if (kekKey == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: key is null");
			return null;
		}

		if (enveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: enveloped is null");
			return null;
		}

		byte[] deEnveloped = xecurelib.keKeyDeEnvelopeData(kekKey, enveloped);

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (deEnveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: DeEnveloped data is null. error while DeEnveloping.");
			return null;
		}

		// Returns the library's bytes as they are, with no charset step.
		return deEnveloped;
	}
	
	/**
	 *데이터를 복호화
	 *
	 *@param String enveloped  암호문
	 *@return String 
	 */	
	public String deEnvelopeData(String enveloped)
	{
		// Takes no key argument; the ciphertext goes to the library's plain de-enveloping call. A
		// null ciphertext reports -5002.
		if (enveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.deEnvelopeData: enveloped is null");
			errno = -5002;
			errMsg = new String("EnvelopeData.deEnvelopeData: enveloped is null");
			return new String("");
		}

		// As with the key variant, the ciphertext text is turned into bytes with the platform
		// default encoding.
		byte[] deEnveloped = xecurelib.deEnvelopeData(enveloped.getBytes());

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (deEnveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData: DeEnveloped data is null. error while DeEnveloping.");
			return new String("");
		}

		if (charset == null) {}
		else
		{
			try {
				// A charset set at construction decodes the recovered bytes here. Without one, the
				// final line uses the platform default.
				return new String(deEnveloped, charset);
			} catch (UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: UnsupportedEncodingException [" + charset + "]");

				return new String(deEnveloped);
			}
		}

		return new String(deEnveloped);
	}
	
	/**
	 *데이터를 복호화
	 *
	 *@param byte[] enveloped  암호문
	 *@return byte[] 
	 */	
	public byte[] deEnvelopeData(byte[] enveloped)
	{
		// Unlike the byte key overload, a null ciphertext here does set errno -5002 before
		// returning null.
		if (enveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.deEnvelopeData: enveloped is null");
			errno = -5002;
			errMsg = new String("EnvelopeData.deEnvelopeData: enveloped is null");
			return null;
		}

		byte[] deEnveloped = xecurelib.deEnvelopeData(enveloped);

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (deEnveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.envelopeData: DeEnveloped data is null. error while DeEnveloping.");
			return null;
		}

		return deEnveloped;
	}

	
	/**
	 * <p>KEkey로 데이터를 암호화 (KeKey 해쉬 알고리즘 선택 가능)</p>
	 * <p>KEkey 해쉬 알고리즘으로 선언된 값 이외에는 에러 발생</p>
	 * @param kekKey KEkey
	 * @param hashAlg KEkey 해쉬 알고리즘 (KEKEY_HASH_ALG_MD5 Or KEKEY_HASH_ALG_SHA1)
	 * @param plain 원본 데이터
	 * @param encodeFlag enveloping된 데이터에 실린 랜덤값에 대한 encoding 여부
	 * @return 암호화된 데이터
	 */	
	public String keKeyEnvelopeData(byte[] kekKey, int hashAlg, String plain, boolean encodeFlag)
	{
		if (kekKey == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: key is null");

			errno = -5011;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: key is null");

			return new String("");
		}

		if (plain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: plain is null");

			errno = -5012;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: plain is null");

			return new String("");
		}
		
		// Example: hashAlg 2 (KEKEY_HASH_ALG_SHA1) passes, while 0 or 3 gives errno -1. This check
		// runs after the key and plain checks, so a null key with a bad algorithm reports -5011.
		if( hashAlg != KEKEY_HASH_ALG_MD5 && hashAlg != KEKEY_HASH_ALG_SHA1 )
		{
		 	errno = -1;
			errMsg = new String("EnvelopeData.keKeyEnvelopeData: invalid keKey hash algorithm");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: invalid keKey hash algorithm");

			return new String("");
		}

		byte[] plainDataByte = null;

		if (this.charset == null) {}
		else 
		{
			try {
				plainDataByte = plain.getBytes(this.charset);
			} catch (UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: UnsupportedEncodingException [" + this.charset + "]");

				plainDataByte = plain.getBytes();
			}
		}
		
		// Calls the library directly instead of going through a three-argument overload, passing
		// hashAlg and encodeFlag in place of an input type.
		byte[] enveloped = xecurelib.keKeyEnvelopeDataEx(kekKey, hashAlg, (this.charset == null) ? plain.getBytes() : plainDataByte, encodeFlag);

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (enveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyEnvelopeData: enveloped data is null. error while enveloping.");
			return new String("");
		}

		return new String(enveloped);
	}

	/**
	 * <p>KEkey를  사용해 데이터 복호화(KeKey 해쉬 알고리즘 선택 가능)</p>
	 * <p>KEkey 해쉬 알고리즘으로 선언된 값 이외에는 에러 발생</p>
	 * @param kekKey KEkey
	 * @param hashAlg KEkey 해쉬 알고리즘 (KEKEY_HASH_ALG_MD5 Or KEKEY_HASH_ALG_SHA1)
	 * @param enveloped 암호화된 데이터
	 * @return 복호화된 데이터
	 */	
	public String keKeyDeEnvelopeData(byte[] kekKey, int hashAlg, String enveloped)
	{
		// Same key and ciphertext codes as keKeyDeEnvelopeData(byte[], String), checked before the
		// algorithm.
		if (kekKey == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: key is null");
			errno = -5011;
			errMsg = new String("EnvelopeData.keKeyDeEnvelopeData: key is null");
			return new String("");
		}

		if (enveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: enveloped is null");
			errno = -5012;
			errMsg = new String("EnvelopeData.keKeyDeEnvelopeData: enveloped is null");
			return new String("");
		}
		
		// Same algorithm check as the encrypting overload. The chosen hashAlg is passed to the
		// library with the ciphertext bytes, so decryption should use the same value that was used
		// to encrypt.
		if( hashAlg != KEKEY_HASH_ALG_MD5 && hashAlg != KEKEY_HASH_ALG_SHA1 )
		{
		 	errno = -1;
			errMsg = new String("EnvelopeData.keKeyDeEnvelopeData: invalid keKey hash algorithm");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: invalid keKey hash algorithm");

			return new String("");
		}

		byte[] deEnveloped = xecurelib.keKeyDeEnvelopeDataEx(kekKey, hashAlg, enveloped.getBytes());

		errno = xecurelib.errno;
		if (xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if (deEnveloped == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: DeEnveloped data is null. error while DeEnveloping.");
			return new String("");
		}

		// Decodes with the configured charset when one is set, falling back to the platform
		// default on failure, as the other String-returning decryption methods do.
		if (charset == null) {}
		else
		{
			try {
				return new String(deEnveloped, charset);
			} catch (UnsupportedEncodingException e) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeData.keKeyDeEnvelopeData: UnsupportedEncodingException [" + charset + "]");

				return new String(deEnveloped);
			}
		}

		return new String(deEnveloped);
	}

	

	

}
