/*
 * Wraps a native-backed ZaldenorLib to bulk-encrypt and bulk-decrypt strings with session keys, to
 * URL-encode and URL-decode strings, and to build and check a keyed hex digest. Every crypto
 * method follows the same path. It checks its inputs, turns text into bytes, picks the client or
 * server key set from session.mode, calls the library, and turns the bytes back into a String.
 * Failures are logged through the config and usually reported as an empty string. The shared
 * encodingCharSet field, set by the second constructor or by setCharacterEncoding, changes how
 * plaintext is converted in every later call on the same instance.
 */
package zaldenor.crypto;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

/**
* <P>
* ZaldenorToolkit의 core 기능 중 하나인 Bulk Encryption<BR>
* 및 HMAC 기능을 담당한다.<BR>
*
* 생성 방법 첫번째 : Cipher xCipher = new Cipher(zaldenorConfig);<BR>
* 생성 방법 두번째 : Cipher xCipher = new Cipher(zaldenorConfig, characterEncoding);<BR>
* </p>
*/
public class Cipher
{
	private String encodingCharSet = null;// 문자셋을 변환시키기 위해 필요함. 디폴트는 null임.
	/**
	 * Built once from the config in the constructor and reused by every encryption, decryption and
	 * URL call. A null return from it is the only library failure these methods detect.
	 */
	private ZaldenorLib xecurelib;
	// zaldenorConfig를 참조하여 로그를 찍기 위해 필요함.
	private ZaldenorConfig config;

	public Cipher(ZaldenorConfig config)
	{
		this.config = config;
		this.xecurelib = new ZaldenorLib(config);
	}

	public Cipher(ZaldenorConfig config, String encodingCharSet)
	{
		this(config);
		// A null charset is logged and ignored, which leaves encodingCharSet null. All later
		// conversions then use the platform default charset.
		if (encodingCharSet == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.constructor: encodingCharSet is null.");
		}
		else
		{
			this.encodingCharSet = encodingCharSet;
		}
	}

	/**
	* Bulk Encryption 시 byte[] -> String 으로 변환할 때 필요한 문자셋을 받아오는 메소드
	* @return String 현재 설정된 캐릭터셋
	*/
	public String getCharacterEncoding()
	{
		return encodingCharSet;
	}

	/**
	* Bulk Encryption 시 byte[] -> String 으로 변환할 때 필요한 문자셋을 설정하는 메소드
	* 지원하지 않는 문자셋이면 로그를 남기고 예외를 던진다.
	* @param encodingCharSet 설정할 캐릭터셋
	*/
	public void setCharacterEncoding(String encodingCharSet) throws java.io.UnsupportedEncodingException
	{
		try
		{
			// Decoding an empty byte array with the requested charset probes the name without
			// converting any data. An unknown name throws here, so the field is assigned only
			// after the name is accepted.
			new String("".getBytes(), encodingCharSet);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.setCharacterEncoding: UnsupportedEncodingException [" + encodingCharSet + "]");
			// Rethrowing after the log leaves the previous encodingCharSet in place, so a rejected
			// name never changes later conversions.
			throw e;
		}
		this.encodingCharSet = encodingCharSet;
	}

	/**
	* 세션 비밀키로 Bulk 암호화한다.
	* @param session 암호화에 필요한 정보를 담고 있는 ZaldenorSession
	* @param plain 알고리즘을 적용시켜 암호화시킬 String
	* @return String 암호화된 결과 반환
	*/
	public String BlockEncrypt(ZaldenorSession session, String plain)
	{
		byte[] bcipher = null;
		if (null == session)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt: session is null");
			// Null arguments and library failures all return an empty string here. An empty result
			// is this method's only failure signal to the caller.
			return new String("");
		}

		if (null == plain)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt: plain is null");
			return new String("");
		}

		byte[] bplain = null;
		// Plaintext bytes use encodingCharSet when it is set. If the name is rejected at this
		// point, the method logs a warning and falls back to the platform default charset, and
		// encryption still goes ahead.
		if (encodingCharSet != null)
		{
			try
			{
				bplain = plain.getBytes(encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
				bplain = plain.getBytes();
			}
		}
		else
		{
			bplain = plain.getBytes();
		}

		byte[] MAC_key;
		byte[] key;
		byte[] IV;
		// Mode 0 encrypts with the client key set and any other mode with the server set.
		// BlockDecrypt reads the server set for mode 0 and the client set otherwise, so a mode-0
		// side and a non-zero side use matching keys for each direction.
		if (session.mode == 0)
		{
			MAC_key = session.client_MAC_key.getBytes();
			key = session.client_key.getBytes();
			IV = session.client_IV.getBytes();
		}
		else
		{
			MAC_key = session.server_MAC_key.getBytes();
			key = session.server_key.getBytes();
			IV = session.server_IV.getBytes();
		}

		bcipher = xecurelib.blockEnc(session.bulk_cipher_algorithm, session.hash_algorithm, MAC_key, key, IV, bplain);

		if (bcipher == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt: cipher is null. error while encryption.");
			return new String("");
		}

		// The cipher bytes become a String through the platform default charset, never
		// encodingCharSet. The decrypt methods read cipher text back with getBytes() the same way.
		return new String(bcipher);
	}

	/**
	* 세션 비밀키로 Bulk 암호화한다.
	* @param session 암호화에 필요한 정보를 담고 있는 ZaldenorSession
	* @param plain 알고리즘을 적용시켜 암호화시킬 String
	* @return String 암호화된 결과 반환
	*/
	public String BlockEncrypt2(ZaldenorSession session, String plain)
	{
		byte[] bcipher = null;
		if (null == session)
		{
			// The warnings in this method carry the BlockEncrypt name, so log lines do not show
			// which of the two variants failed.
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt: session is null");
			return new String("");
		}

		if (null == plain)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt: plain is null");
			return new String("");
		}

		byte[] bplain = null;
		if (encodingCharSet != null)
		{
			try
			{
				bplain = plain.getBytes(encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
				bplain = plain.getBytes();
			}
		}
		else
		{
			bplain = plain.getBytes();
		}

		byte[] MAC_key;
		byte[] key;
		byte[] IV;
		if (session.mode == 0)
		{
			MAC_key = session.client_MAC_key.getBytes();
			key = session.client_key.getBytes();
			IV = session.client_IV.getBytes();
		}
		else
		{
			MAC_key = session.server_MAC_key.getBytes();
			key = session.server_key.getBytes();
			IV = session.server_IV.getBytes();
		}

		// The only difference from BlockEncrypt is the call to blockEnc2. Its output is meant for
		// the methods that call blockDec2, which are BlockDecrypt2 and BlockOwnDecrypt2.
		bcipher = xecurelib.blockEnc2(session.bulk_cipher_algorithm, session.hash_algorithm, MAC_key, key, IV, bplain);

		if (bcipher == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockEncrypt: cipher is null. error while encryption.");
			return new String("");
		}

		return new String(bcipher);
	}

	/**
	* 상대방의 세션 비밀키로 Bulk 복호화한다.
	* @param session 복호화에 필요한 정보를 담고 있는 ZaldenorSession
	* @param cipher  알고리즘을 적용시켜 복호화시킬 String
	* @return String 복호화된 결과 반환
	*/
	public String BlockDecrypt(ZaldenorSession session, String cipher)
	{
		byte[] bplain = null;
		if (null == session)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt: session is null");
			return new String("");
		}

		if (null == cipher)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt: cipher is null");
			return new String("");
		}
		// Cipher text is read with the platform default charset, matching how BlockEncrypt builds
		// its String result.
		byte[] bcipher = cipher.getBytes();

		byte[] MAC_key;
		byte[] key;
		byte[] IV;
		// Key selection is the reverse of BlockEncrypt: mode 0 uses the server set. This method
		// therefore decrypts what the peer encrypted with its own keys.
		if (session.mode == 0)
		{
			MAC_key = session.server_MAC_key.getBytes();
			key = session.server_key.getBytes();
			IV = session.server_IV.getBytes();
		}
		else
		{
			MAC_key = session.client_MAC_key.getBytes();
			key = session.client_key.getBytes();
			IV = session.client_IV.getBytes();
		}

		bplain = xecurelib.blockDec(session.bulk_cipher_algorithm, session.hash_algorithm, MAC_key, key, IV, bcipher);

		if (bplain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt: plain is null. error while decryption.");
			return new String("");
		}

		// The decrypted bytes are decoded with encodingCharSet when it is set. An unsupported name
		// only logs and falls through to the default-charset conversion below.
		if (encodingCharSet != null)
		{
			try
			{
				return new String(bplain, encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
			}
		}

		return new String(bplain);
	}

	/**
	* 상대방의 세션 비밀키로 Bulk 복호화한다.
	* @param session 복호화에 필요한 정보를 담고 있는 ZaldenorSession
	* @param cipher  알고리즘을 적용시켜 복호화시킬 String
	* @return String 복호화된 결과 반환
	*/
	public String BlockDecrypt2(ZaldenorSession session, String cipher)
	{
		byte[] bplain = null;
		if (null == session)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt: session is null");
			return new String("");
		}

		if (null == cipher)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt: cipher is null");
			return new String("");
		}
		byte[] bcipher = cipher.getBytes();

		byte[] MAC_key;
		byte[] key;
		byte[] IV;
		if (session.mode == 0)
		{
			MAC_key = session.server_MAC_key.getBytes();
			key = session.server_key.getBytes();
			IV = session.server_IV.getBytes();
		}
		else
		{
			MAC_key = session.client_MAC_key.getBytes();
			key = session.client_key.getBytes();
			IV = session.client_IV.getBytes();
		}

		// Same key choice as BlockDecrypt, but through blockDec2, pairing it with BlockEncrypt2.
		bplain = xecurelib.blockDec2(session.bulk_cipher_algorithm, session.hash_algorithm, MAC_key, key, IV, bcipher);

		if (bplain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt: plain is null. error while decryption.");
			return new String("");
		}

		if (encodingCharSet != null)
		{
			try
			{
				return new String(bplain, encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockDecrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
			}
		}

		return new String(bplain);
	}

	/**
	* 문자열을 URL 인코딩한다.
	* @param before 처리할 String
	* @return String 처리된 결과 반환
	*/
	public String urlEncode(String before)
	{
		if (before == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlEncode: string is null.");
			return new String("");
		}

		byte[] bbefore = null;
		// The input is converted to bytes with the configured charset before the library encodes
		// it. The result is decoded with the same charset below, so both sides of the call agree.
		if (encodingCharSet != null)
		{
			try
			{
				bbefore = before.getBytes(encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlEncode: UnsupportedEncodingException [" + encodingCharSet + "]");
				bbefore = before.getBytes();
			}
		}
		else
		{
			bbefore = before.getBytes();
		}

		byte[] bafter = null;

		bafter = xecurelib.urlEnc(bbefore);

		if (bafter == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlEncode: encoded string is null.");
			return new String("");
		}

		if (encodingCharSet != null)
		{
			try
			{
				return new String(bafter, encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlEncode: UnsupportedEncodingException [" + encodingCharSet + "]");
			}
		}

		return new String(bafter);
	}

	/**
	* 문자열을 URL 디코딩한다.
	* @param before 처리할 String
	* @return String 처리된 결과 반환
	*/
	public String urlDecode(String before)
	{
		if (before == null)
		{
			// The null and charset warnings in urlDecode use the urlEncode name. Only the
			// null-result and final decode warnings name urlDecode.
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlEncode: string is null.");
			return new String("");
		}

		byte[] bbefore = null;
		if (encodingCharSet != null)
		{
			try
			{
				bbefore = before.getBytes(encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlEncode: UnsupportedEncodingException [" + encodingCharSet + "]");
				bbefore = before.getBytes();
			}
		}
		else
		{
			bbefore = before.getBytes();
		}

		byte[] bafter = null;

		// urlDecode mirrors urlEncode step for step, except that it calls urlDec.
		bafter = xecurelib.urlDec(bbefore);

		if (bafter == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlDecode: decoded string is null.");
			return new String("");
		}

		if (encodingCharSet != null)
		{
			try
			{
				return new String(bafter, encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.urlDecode: UnsupportedEncodingException [" + encodingCharSet + "]");
			}
		}

		return new String(bafter);
	}
	
	/**
	* 암호화할 문자열을 상대방의 세션 비밀키를 이용해서 Bulk 암호화한다.<BR>
	*
	* @param session 세션 비밀키가 있는 세션정보
	* @param plain 암호화할 문자열
	* @return string 암호화된 문자열
	*/
	public String BlockCrpdtEncrypt(ZaldenorSession session, String plain)
	{
		byte[] bcipher = null;
		if (null == session)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockCrpdtEncrypt: session is null");
			return new String("");
		}

		if (null == plain)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockCrpdtEncrypt: plain is null");
			return new String("");
		}

		// Character Encoding
		byte[] bplain = null;
		if (encodingCharSet != null)
		{
			try
			{
				bplain = plain.getBytes(encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockCrpdtEncrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
				bplain = plain.getBytes();
			}
		}
		else
		{
			bplain = plain.getBytes();
		}

		// Session에서 Session 비밀키를 추출한다.
		byte[] MAC_key;
		byte[] key;
		byte[] IV;
		// The test is inverted compared with BlockEncrypt: mode 0 selects the server set. That is
		// the set BlockDecrypt reads for the same mode, so although both call blockEnc, the result
		// is under the other side's keys.
		if (session.mode != 0)
		{
			MAC_key = session.client_MAC_key.getBytes();
			key = session.client_key.getBytes();
			IV = session.client_IV.getBytes();
		}
		else
		{
			MAC_key = session.server_MAC_key.getBytes();
			key = session.server_key.getBytes();
			IV = session.server_IV.getBytes();
		}

		bcipher = xecurelib.blockEnc(session.bulk_cipher_algorithm, session.hash_algorithm, MAC_key, key, IV, bplain);

		if (bcipher == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockCrpdtEncrypt: cipher is null. error while encryption.");
			return new String("");
		}

		return new String(bcipher);
	}

	/**
	* 복호화할 문자열을 자신의 세션 비밀키를 이용해서 Bulk 복호화한다.<BR>
	* 복호화에 실패하면 null을 리턴한다.
	*
	* @param session 세션 비밀키가 있는 세션정보
	* @param cipher 복호화할 문자열
	* @return string 복호화된 문자열
	*/
	public String BlockOwnDecrypt(ZaldenorSession session, String cipher)
	{
		byte[] bplain = null;
		if (null == session)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt: session is null");
			return new String("");
		}

		if (null == cipher)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt: cipher is null");
			return new String("");
		}
		byte[] bcipher = cipher.getBytes();

		// Session에서 Session 비밀키를 추출한다.
		byte[] MAC_key;
		byte[] key;
		byte[] IV;
		// Same key set as BlockEncrypt for a given mode. This decrypts BlockEncrypt output
		// produced under the same session keys.
		if (session.mode == 0)
		{
			MAC_key = session.client_MAC_key.getBytes();
			key = session.client_key.getBytes();
			IV = session.client_IV.getBytes();
		}
		else
		{
			MAC_key = session.server_MAC_key.getBytes();
			key = session.server_key.getBytes();
			IV = session.server_IV.getBytes();
		}

		bplain = xecurelib.blockDec(session.bulk_cipher_algorithm, session.hash_algorithm, MAC_key, key, IV, bcipher);

		if (bplain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt: plain is null. error while decryption.");
			// Unlike the other methods, a library failure here returns null, while null arguments
			// still return an empty string. Callers have to check for both.
			return null;
		}

		if (encodingCharSet != null)
		{
			try
			{
				return new String(bplain, encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt: UnsupportedEncodingException [" + encodingCharSet + "]");
			}
		}

		return new String(bplain);
	}

	/**
	* 복호화할 문자열을 자신의 세션 비밀키를 이용해서 Bulk 복호화한다.<BR>
	*
	* @param session 세션 비밀키가 있는 세션정보
	* @param cipher 복호화할 문자열
	* @return string 복호화된 문자열
	*/	
	public String BlockOwnDecrypt2(ZaldenorSession session, String cipher)
	{
		byte[] bplain = null;
		if (null == session)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt2: session is null");
			return new String("");
		}

		if (null == cipher)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt2: cipher is null");
			return new String("");
		}
		byte[] bcipher = cipher.getBytes();

		// Session에서 Session 비밀키를 추출한다.
		byte[] MAC_key;
		byte[] key;
		byte[] IV;
		if (session.mode == 0)
		{
			MAC_key = session.client_MAC_key.getBytes();
			key = session.client_key.getBytes();
			IV = session.client_IV.getBytes();
		}
		else
		{
			MAC_key = session.server_MAC_key.getBytes();
			key = session.server_key.getBytes();
			IV = session.server_IV.getBytes();
		}

		// Own keys as in BlockOwnDecrypt, but through blockDec2. Here a library failure returns an
		// empty string rather than null.
		bplain = xecurelib.blockDec2(session.bulk_cipher_algorithm, session.hash_algorithm, MAC_key, key, IV, bcipher);

		if (bplain == null)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt2: plain is null. error while decryption.");
			return new String("");
		}

		if (encodingCharSet != null)
		{
			try
			{
				return new String(bplain, encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt2: UnsupportedEncodingException [" + encodingCharSet + "]");
			}
		}

		return new String(bplain);
	}

	/**
	* 세션 키 뒤에 입력받은 메시지를 이어 붙여 SHA-1 로 해싱한 결과를 hex 값으로 변환하여 리턴한다.
	*
	* @param session 처리할 세션정보
	* @param message 처리할 문자열
	* @return string HMAC결과
	*/
	public String getHMAC(ZaldenorSession session, String message)
	{
		if (null == session)
		{
			// A null session gives an empty string. verifyHMAC relies on that result together with
			// its own session check.
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.BlockOwnDecrypt: session is null");
			return new String("");
		}

		byte[] MAC_key;
		// Only the MAC key of the caller's own side is used; the bulk key and IV take no part.
		// Unlike the session, message is not checked, so callers must pass a non-null value.
		if (session.mode == 0)
		{
			MAC_key = session.client_MAC_key.getBytes();
		}
		else
		{
			MAC_key = session.server_MAC_key.getBytes();
		}

		byte[] bMessage;
		if (encodingCharSet != null)
		{
			try
			{
				bMessage = message.getBytes(encodingCharSet);
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				// On an unsupported charset this prints the stack trace instead of writing to the
				// log, then falls back to the platform default charset.
				e.printStackTrace();
				bMessage = message.getBytes();
			}
		}
		else
		{
			bMessage = message.getBytes();
		}

		// The digest input is the MAC key bytes followed directly by the message bytes. For
		// example, a 20-byte key and the 5-byte message "hello" make a 25-byte buffer with the key
		// at 0..19 and the message at 20..24.
		byte hmac[] = new byte[MAC_key.length + bMessage.length];

		System.arraycopy(MAC_key, 0, hmac, 0, MAC_key.length);
		System.arraycopy(bMessage, 0, hmac, MAC_key.length, bMessage.length);
		return toHexString(XWMessageDigest.digest("SHA-1", hmac));
	}

	/**
	* 구분자로 나뉜 메시지와 HMAC 값의 무결성 검증 결과를 리턴
	*/
	public boolean verifyHMAC(ZaldenorSession session, String MessageHashValue, String delim)
	{
		boolean retRes = false;
		String message = null;
		String hmac = null;
		String res = null;
		int delimIndex = -1;
		// indexOf finds the first occurrence of the delimiter. For "hello|ab12" with "|", the
		// index is 5, the message is "hello" and the expected value is "ab12". A message that
		// itself contains the delimiter is split at the wrong place.
		delimIndex = MessageHashValue.indexOf(delim);

		if (delimIndex == -1)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Cipher.verifyHMAC : delimeter was not found");
			return false;
		}

		message = MessageHashValue.substring(0, delimIndex);
		hmac = MessageHashValue.substring(delimIndex + delim.length());
		// The digest is recomputed over the message part with this session's own MAC key. The
		// result must equal the value the sender appended.
		res = getHMAC(session, message);

		// compareTo returning 0 means an exact, case-sensitive match. toHexString emits lowercase
		// digits, so a value sent in uppercase hex fails. A null session also fails, because
		// getHMAC then returns an empty string.
		if (session != null && hmac.compareTo(res) == 0)
		{
			retRes = true;
		}
		else
		{
			retRes = false;
		}
		return retRes;
	}

	/**
	 * Indexed by a nibble value from 0 to 15, giving lowercase hex digits.
	 */
	private static char hexChar[] =
	{
		'0',
		'1',
		'2',
		'3',
		'4',
		'5',
		'6',
		'7',
		'8',
		'9',
		'a',
		'b',
		'c',
		'd',
		'e',
		'f'
	};

	public static String toHexString(byte[] b)
	{
		// Each byte produces exactly two characters, so the capacity is sized to the final length
		// and an empty array gives an empty string.
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++)
		{
			// Masking before the shift avoids sign extension of negative bytes. The byte -89 is
			// 0xA7: (0xA7 & 0xf0) >>> 4 is 10, giving 'a', and 0xA7 & 0x0f is 7, giving '7', so
			// the output is "a7".
			sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
			sb.append(hexChar[b[i] & 0x0f]);
		}

		return sb.toString();
	}
	
}
// End of Cipher.java
