/*
 * Wraps a servlet output stream and rewrites the text written through it. Text between marker
 * comments is held back and replaced by encrypted text inside generated script that decrypts it in
 * the browser. Bytes go from write to print(String), which holds back a trailing piece that may be
 * the start of a split marker in fragBuf. The text then goes either to the transfer-mode path or
 * to the tag-splitting loop that feeds print_enc. The flags encryptOn, xmlEncryptOn,
 * xmlTransformOn and encryptExOn, together with buffer, persist across calls, so markers and
 * content may arrive in separate writes. encrypt picks csEncrypt, xmlEncryptTr or rawEncrypt from
 * those flags, and close and flush emit a region still left open.
 */
package zaldenor.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import javax.servlet.ServletOutputStream;

import zaldenor.crypto.Cipher;

/**
 * Every field below except the constants is per-instance state kept across calls, so the counters
 * make the generated element ids unique only within one instance.
 */
public class ZaldenorOutputStream extends ServletOutputStream {
	private ZaldenorSession zaldenorSession = null;
	private ServletOutputStream out = null;
	/**
	 * Holds the plain text of the currently open region until an end marker, close or flush
	 * encrypts it, after which it is emptied.
	 */
	private StringBuffer buffer = null;
	/**
	 * Only the initial capacity of buffer and of the StringBuffers built in encrypt, rawEncrypt
	 * and xmlEncryptTr; those buffers still grow past it.
	 */
	private int buffer_size = 0;
	/**
	 * Set by any of the three begin markers while it is false; the other three flags choose how
	 * encrypt treats the region.
	 */
	private boolean encryptOn = false;
	private boolean xmlEncryptOn = false;
	private boolean xmlTransformOn = false;
	private boolean encryptExOn = false;
	/**
	 * Incremented only in EX mode for agents not starting with 'N', giving span ids xw1, xw2 and
	 * so on.
	 */
	private int enc_count = 0;    // to generate unique id for encryption span tag
	private Cipher cipher_instance = null;
	private boolean transferMode = false;

//	Fragmentation Tag 처리 uses by print(String)
	private String fragBuf = null;

	private static final String BEGIN_ENC_TAG = "<!---BEGIN_ENC--->";
	private static final String END_ENC_TAG = "<!---END_ENC--->";
	private static final String BEGIN_XML_ENC_TAG = "<!---BEGIN_XML_ENC--->";
	private static final String END_XML_ENC_TAG = "<!---END_XML_ENC--->";
	private static final String BEGIN_EX_ENC_TAG = "<!---BEGIN_EX_ENC--->";
	private static final String END_EX_ENC_TAG = "<!---END_EX_ENC--->";
	/**
	 * BEGIN_ENC_TAG has 18 characters and BEGIN_XML_ENC_TAG has 22, so this is 22, which is also
	 * the longest of all six markers.
	 */
	private static final int MAX_ENC_TAG_LEN =
		(BEGIN_ENC_TAG.length()>BEGIN_XML_ENC_TAG.length()) ?
			BEGIN_ENC_TAG.length() : BEGIN_XML_ENC_TAG.length();


	/**
	 * Appended to buffer or fragBuf by println; the direct out.println path writes its own line
	 * ending.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");

//	charset used by byteArray2String, null for the platform default
	private String charSetEncoding = null;

//	bytes of a character that write(byte[], int, int) got only in part, kept for its next call
	private ByteArrayOutputStream partChar = new ByteArrayOutputStream();

	/**
	 * Turns each byte into '%' plus two lowercase hex digits, so the output is three times the
	 * input length; for example, byte 0x3C becomes "%3c".
	 */
	public static byte [] getEscape(byte [] msg) {
		int i = 0;
		byte [] hex = new byte[3*msg.length];

		for (i = 0; i < msg.length ; i++) {
			hex[i*3] = (byte)'%';

			// Masking before the shift stops negative bytes from sign-extending: (byte)0xE9 & 0xF0
			// gives 0xE0, and shifting right by 4 gives 14, which is written as 'e'.
			short higher = (short)((msg[i] & 0xF0) >> 4);

			if (higher >= 10) {
				// Nibble values 10 to 15 map to 'a' to 'f'.
				hex[i*3+1] = (byte) (higher - 10 + (short)'a');
			} else {
				hex[i*3+1] = (byte) (higher + (short)'0');
			}

			short lower = (short)(msg[i]&0x0F);

			if (lower >= 10) {
				hex[i*3+2] = (byte) (lower -10 + (short)'a');
			} else {
				hex[i*3+2] = (byte) (lower + (short)'0');
			}
		}
		return hex;
	}
	
	/**
	 * The string is encoded with the platform default charset, so non-ASCII characters are escaped
	 * as that charset's bytes.
	 */
	public static String getEscape(String msg) {
		return new String(getEscape(msg.getBytes()));
	}

	/**
	 * With no charset given, charSetEncoding stays null, and write and byteArray2String decode
	 * with the platform default.
	 */
	public ZaldenorOutputStream (ZaldenorSession session, ServletOutputStream stream, int bufsize) {
		out = stream;
		zaldenorSession = session;
		buffer_size = bufsize;
		enc_count = 0;
		encryptExOn = false;
		encryptOn = false;
		xmlEncryptOn = false;
		xmlTransformOn = false;

		buffer = new StringBuffer(buffer_size);
		transferMode = zaldenorSession.getZaldenorConfig().isTransferMode();

		cipher_instance = new Cipher(zaldenorSession.getZaldenorConfig());
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.constructor : " +
			"buffer size [" + bufsize + "]");
	}

	public ZaldenorOutputStream (ZaldenorSession session, ServletOutputStream stream, int bufsize, String cs) {
		out = stream;
		zaldenorSession = session;
		buffer_size = bufsize;
		enc_count = 0;
		encryptExOn = false;
		encryptOn = false;
		xmlEncryptOn = false;
		xmlTransformOn = false;

		buffer = new StringBuffer(buffer_size);
		transferMode = zaldenorSession.getZaldenorConfig().isTransferMode();

		cipher_instance = new Cipher(zaldenorSession.getZaldenorConfig(), cs);
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.constructor : " +
			"buffer size [" + bufsize + "]" + " charset : [" + cs + "]");

		// Kept so that write and byteArray2String decode incoming bytes in the same charset the
		// Cipher was given.
		charSetEncoding = cs;
	}

	/**
	 * If a region is still open, an error heading is written and then the buffered text is
	 * encrypted with whatever mode flags are currently set; a region already closed by its end
	 * marker leaves nothing here.
	 */
	public void close() throws IOException {
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.close");
		if (encryptOn) {
			out.println("<h2>Error:< !---END_ENC---> tag needed.</h2>");
			out.println(encrypt(buffer.toString()));
			buffer.setLength(0);
		}
		out.close();
	}

	/**
	 * encryptOn is not cleared here, so text written after a flush keeps going into buffer, and a
	 * later flush or close prints the heading again.
	 */
	public void flush() throws IOException {
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.flush");
		if (encryptOn) {
			out.println("<h2>Error:< !---END_ENC---> tag needed.</h2>");
			out.println(encrypt(buffer.toString()));
			buffer.setLength(0);
			out.flush();
		}
		out.flush();
	}

	/**
	 * Bytes of a multi-byte character may be split across calls. For example, with UTF-8, a call
	 * ending in E3 81 prints nothing for those two bytes and keeps them, and the next call
	 * starting with 82 completes the character.
	 */
	public void write(byte [] bp, int off, int len) throws IOException {
		partChar.write(bp, off, len);
		byte[] bytes = partChar.toByteArray();
		ByteBuffer whole = ByteBuffer.wrap(bytes);
		Charset cs = Charset.defaultCharset();
		// An unknown or illegal charset name throws a RuntimeException from Charset.forName; it
		// falls back to the default here, matching the fallback in byteArray2String.
		if (charSetEncoding != null)
			try { cs = Charset.forName(charSetEncoding); } catch (RuntimeException e) {}
		// decoding stops before the bytes of a last character not yet whole
		cs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
			.decode(whole, CharBuffer.allocate(bytes.length), false);
		// Decoding with endOfInput false leaves position() just past the last complete character,
		// so only the incomplete tail is written back into partChar for the next call.
		partChar.reset();
		partChar.write(bytes, whole.position(), bytes.length - whole.position());
		// Only the consumed prefix is converted to a String; the CharBuffer filled by decode above
		// is discarded.
		String strbuf = byteArray2String(bytes, 0, whole.position());
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream: buf [" + strbuf +
			"] off [" + off + "] len [" + len + "]");
		print(strbuf);
	}

	/**
	 * A single byte bypasses print(String), so it is never matched against markers or fragBuf;
	 * while encrypting it is appended as the char with the same code.
	 */
	public void write(int b) throws IOException {
		if (encryptOn)
			buffer.append((char) b);
		else
			out.write(b);
	}

	public void write(byte[] anArray) throws IOException {
		write(anArray, 0, anArray.length);
	}

	public void print(boolean b) throws IOException {
		// Primitive values are turned into default-charset bytes and go through write(byte[]), so
		// they pass through marker detection like any other text.
		write(String.valueOf(b).getBytes());
	}

	public void print(char c) throws IOException {
		// A char goes straight to write(int), not through print(String).
		write(c);
	}

	public void print(int i) throws IOException {
		write(String.valueOf(i).getBytes());
	}

	public void print(long l) throws IOException {
		write(String.valueOf(l).getBytes());
	}

	public void print(float f) throws IOException {
		write(String.valueOf(f).getBytes());
	}

	public void print(double d) throws IOException {
		write(String.valueOf(d).getBytes());
	}

	/**
	 * The separator goes into buffer while encrypting, or onto a held fragment so it stays after
	 * that text; only otherwise is it written directly.
	 */
	public void println() throws IOException {
		if (encryptOn)
			buffer.append(lineSeparator);
		else if (fragBuf != null) // 버퍼 남았으면 붙임
			fragBuf = fragBuf.concat(lineSeparator);
		else
			out.println();
	}

	public void println(boolean b) throws IOException {
		print(b);
		println();
	}

	public void println(char c) throws IOException {
		print(c);
		println();
	}

	public void println(int i) throws IOException {
		print(i);
		println();
	}

	public void println(long l) throws IOException {
		print(l);
		println();
	}

	public void println(float f) throws IOException {
		print(f);
		println();
	}

	public void println(double d) throws IOException {
		print(d);
		println();
	}

	public void println(String x) throws IOException {
		print(x);
		println();
	}

//	Fragmentation Tag 처리
//	우선은 '<' 를 캐릭터로 하여 찾아간다.
	protected int findTagFrag(String buf) {
		// Returns the index of the last '<' when the text from there to the end could be an
		// unfinished marker, else -1. Example: for "abc<!---BEG", ltidx is 3 and taglen is 8;
		// after subtracting 1 and then 4, "BEG" matches BEGIN_ENC_TAG from index 5, so the result
		// is 3.
		int ltidx, taglen, buflen;

		if (null == buf)
			return -1;
		buflen = buf.length();
		ltidx = buf.lastIndexOf('<');
		if (0> ltidx)
			return -1;
		taglen = buflen - ltidx;

		// A tail of 22 or more characters after the last '<' is at least as long as the longest
		// marker, so it cannot be an unfinished one.
		if (taglen >= MAX_ENC_TAG_LEN) // 간단비교 <, ! 와 한문자 이외에는 일치할 확률 없다.
			return -1;
		else if (1 == taglen)
			return ltidx; // 일치가능성 내포

		// A '>' after the '<' means that tag is already complete, so there is nothing to hold
		// back.
		if (buf.indexOf('>', ltidx+1) >= 0)
			return -1;  // '>' 를 찾았다면 Frag tag가 아니다.

		// taglen now counts only the characters after '<'.
		taglen--; // :잘못 포함된 개수, '<' 문자가 포함되어 있다.

		// A short tail such as "<!-" is compared only with the same-length prefix of "!---".
		if (taglen <= 4) {   //.....BE, <!---B
			if (buf.regionMatches((ltidx + 1), "!---", 0, taglen))
				return ltidx; // Fragmentation Tag 가능성 존재!
		} else {             // ...BEGIN_ , <!---BE
			if (buf.regionMatches((ltidx + 1), "!---", 0, 4)) {
				// The rest is compared from index 5 of each marker, the part after "<!---"; "<p"
				// fails the first check and returns -1.
				taglen -= 4; // '<' 와 '!---' 의 길이를 뺀다.
				if (   buf.regionMatches((ltidx + 5),
						END_ENC_TAG, 5, taglen)
					|| buf.regionMatches((ltidx + 5),
						BEGIN_ENC_TAG, 5, taglen)
					|| buf.regionMatches((ltidx + 5),
						END_XML_ENC_TAG, 5, taglen)
					|| buf.regionMatches((ltidx + 5),
						BEGIN_XML_ENC_TAG, 5, taglen)
					|| buf.regionMatches((ltidx + 5),
						BEGIN_EX_ENC_TAG, 5, taglen)
					|| buf.regionMatches((ltidx + 5),
						END_EX_ENC_TAG, 5, taglen))
					return ltidx; // Fragmentation Tag 가능성 존재!
			}
		}
		return -1;  // Frag tag가 아니다.
	}

	/**
	 * An unsupported charset name logs a warning and falls back to the platform default charset.
	 */
	protected String byteArray2String(byte [] buf, int off, int len) {
		if (charSetEncoding != null) {
			try {
				return new String(buf, off, len, charSetEncoding);
			} catch (UnsupportedEncodingException e) {
				ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_WARNING, "ZaldenorOutputStream." +
					"byteArray2String: UnsupportedEncodingException [" + charSetEncoding + "]");
				return new String(buf, off, len);
			}
		} else
			return new String(buf, off, len);
	}

	public void print(String str) throws IOException {
		int begin_tag_idx1 = -1, begin_tag_idx2 = -1, end_tag_idx1 = -1, end_tag_idx2 = -1, i = 0;
		int begin_tag_len = 18;
		int search_from = 0;
		int end_search_from = 16;

		// A null argument writes nothing.
		if (str == null) {
			str = "null";
			return;
		}

		// Prefixing the held tail lets a marker split across two calls be matched whole.
		if (null != fragBuf) { //Frag Tag Buffer 가 남아 있다면 ~~~
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.print : " +
				"Tag Fragmentation added [" + fragBuf + "]");
			str = fragBuf.concat(str); //fragBuf 를 str 앞쪽에 붙이고
			fragBuf = null;            //새로운 fragBuf 로 사용
		}

		// Example: "text<!---EN" gives i = 4, so "text" goes on and "<!---EN" is held; the next
		// print("D_ENC--->x") then sees "<!---END_ENC--->x".
		i = findTagFrag(str);  //Fragmentation 지점
		if (0 < i) {           //Fragmentation 이 존재하면
			fragBuf = str.substring(i);
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.print : " +
				"Tag Fragmentation found [" + fragBuf + "]");
			str = str.substring(0, i);
		} else if (0 == i) {              // 전부가 Fragmentation 이다.
			fragBuf = str;         // Buffer에 저장하고
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.print : " +
				"Tag Fragmentation found [" + fragBuf + "]");
			return;                // 전송시키지 않고 빠져나간다.
		}

		// The configuration is read again on each call. In this mode nothing is encrypted: each
		// BEGIN_ENC_TAG is replaced by keysTag, and all other text, end markers and XML or EX
		// markers included, is copied as it is.
		if (zaldenorSession.getZaldenorConfig().isTransferMode()) {
			int p1 = 0, p2 = 0, idx = 0, begin_idx =0, end_idx = 0, n_idx = -1;
			// The marker is built as "<!---BEGIN_ENC?" followed by &-separated name=value pairs
			// taken from session fields and the user agent, ending in "&--->".
			String keysTag = new String("<!---BEGIN_ENC?" +
				"SMACKEY=" + zaldenorSession.server_MAC_key +
				"&SKEY=" + zaldenorSession.server_key +
				"&SIV=" + zaldenorSession.server_IV +
				"&UAGENT=" + zaldenorSession.getUserAgent() +
				"&BALGO=" + zaldenorSession.bulk_cipher_algorithm +
				"&HALGO=" + zaldenorSession.hash_algorithm +
				"&--->");
			int blen = BEGIN_ENC_TAG.length();

			// Text before the first begin marker, or the whole chunk if there is none, is written
			// before the loop.
			if ((idx = str.indexOf(BEGIN_ENC_TAG, search_from)) >= 0) {
				out.print(str.substring(0,idx));
			} else {
				out.print(str);
			}

			while (true) {
				// end_idx only decides where the next search starts. In the usual order (begin at
				// 1, end at 10, next begin at 30), p1 is 10 + 16 = 26 and p2 is 30, so the next
				// pass starts at the next begin marker.
				begin_idx = str.indexOf(BEGIN_ENC_TAG, search_from);
				end_idx = str.indexOf(END_ENC_TAG, search_from);
				// n_idx: the next begin tag after this one, -1 if none
				if (str.length() - begin_idx >= blen)
					n_idx = str.indexOf(BEGIN_ENC_TAG, begin_idx + blen);

				if (begin_idx == -1) {   // no begin tag: the chunk was printed whole above
					return;
				} else {
					// keysTag is written as default-charset bytes in place of the marker.
					out.write(keysTag.getBytes());
					// This is the last begin marker, so everything after it is copied.
					if (n_idx == -1) {
						out.print(str.substring(begin_idx + BEGIN_ENC_TAG.length()));
						return;
					} else {
						// Copies the text from after this begin marker up to the next one, which
						// the next pass replaces.
						out.print(str.substring(begin_idx + BEGIN_ENC_TAG.length(), n_idx));
						if (begin_idx > end_idx)
							p1 = begin_idx + BEGIN_ENC_TAG.length();
						else
							p1 = end_idx + END_ENC_TAG.length();

						if (p1 > n_idx)
							p2 = p1;
						else
							p2 = n_idx;

						search_from = p2;
					}
				}
			}
		} else {
			while (true) {
				int beg_len = BEGIN_ENC_TAG.length(), end_len = END_ENC_TAG.length();
				int posi = 0;

				// Markers are found by their common prefixes, and the suffix decides the variant
				// and its length; unknown suffixes leave the index at -1, so that text is handled
				// as plain text.
				begin_tag_idx1 = str.indexOf("<!---BEGIN_", search_from);
				if (begin_tag_idx1 > -1) { // possibly matched
					// "<!---BEGIN_" is 11 characters long, so the variant name starts at
					// begin_tag_idx1 + 11.
					if (str.regionMatches(begin_tag_idx1 + 11, "ENC--->", 0, 7)) {
						begin_tag_idx2 = -1;
						beg_len = BEGIN_ENC_TAG.length();
					} else if (str.regionMatches(begin_tag_idx1 + 11, "XML_ENC--->", 0, 11)) {
						begin_tag_idx2 = begin_tag_idx1 + 11;
						beg_len = BEGIN_XML_ENC_TAG.length();
					} else if (str.regionMatches(begin_tag_idx1 + 11, "EX_ENC--->", 0, 10)) {
						begin_tag_idx2 = begin_tag_idx1 + 10;
						beg_len = BEGIN_EX_ENC_TAG.length();
					} else {
						begin_tag_idx2 = -1; // supposedly matched
						begin_tag_idx1 = -1;
					}
				} else {
					begin_tag_idx2 = -1; // supposedly matched
				}

				end_tag_idx1 = str.indexOf("<!---END_", search_from);
				if (end_tag_idx1 > -1) {
					// "<!---END_" is 9 characters long.
					if (str.regionMatches(end_tag_idx1 + 9, "ENC--->", 0, 7)) {
						end_tag_idx2 = -1;
						end_len = END_ENC_TAG.length();
					} else if (str.regionMatches(end_tag_idx1 + 9, "XML_ENC--->", 0, 11)) {
						end_tag_idx2 = end_tag_idx1 + 9;
						end_len = END_XML_ENC_TAG.length();
					} else if (str.regionMatches(end_tag_idx1 + 9, "EX_ENC--->", 0, 10)) {
						end_tag_idx2 = end_tag_idx1 + 9;
						end_len = END_EX_ENC_TAG.length();
					} else {
						end_tag_idx1 = -1;
						end_tag_idx2 = -1;
					}
				} else {
					end_tag_idx2 = -1;
				}

				// No markers remain, so the rest goes to print_enc as plain text.
				if (begin_tag_idx1 == -1 && end_tag_idx1 == -1) {
					print_enc(str.substring(search_from));
					return;
				} else if (begin_tag_idx1 > end_tag_idx1 && end_tag_idx1 != -1) {
					print_enc(str.substring(search_from, end_tag_idx1));
					print_enc(str.substring(end_tag_idx1, end_tag_idx1 + end_len));

					// next tag must be BEGIN_ENC_TAG if it exists
					print_enc(str.substring(end_tag_idx1 + end_len, begin_tag_idx1));
					posi = begin_tag_idx1 + beg_len;
					print_enc(str.substring(begin_tag_idx1, posi));
				} else if (begin_tag_idx1 < end_tag_idx1 && begin_tag_idx1 != -1) {
					print_enc(str.substring(search_from, begin_tag_idx1));
					print_enc(str.substring(begin_tag_idx1, begin_tag_idx1 + beg_len));

					// next tag must be END_ENC_TAG if it exists
					print_enc(str.substring(begin_tag_idx1 + beg_len,end_tag_idx1));
					print_enc(str.substring(end_tag_idx1, end_tag_idx1 + end_len));
				} else if (begin_tag_idx1 >= 0) {
					print_enc(str.substring(search_from, begin_tag_idx1));
					print_enc(str.substring(begin_tag_idx1, begin_tag_idx1 + beg_len));
				} else if (end_tag_idx1 >= 0) {
					print_enc(str.substring(search_from, end_tag_idx1));
					print_enc(str.substring(end_tag_idx1, end_tag_idx1 + end_len));
				}

				// The search resumes after whichever marker is later; when one index is -1, the
				// other is the larger, so this still picks the marker that was found.
				if (begin_tag_idx1 > end_tag_idx1) {
					search_from = begin_tag_idx1 + beg_len;
				} else {
					search_from = end_tag_idx1 + end_len;
				}
			}
		}
	}

	private void print_enc(String str) throws IOException {
		// without a session the text is passed through unencrypted
		if ((zaldenorSession.getSessionId()) == null) {
			out.print(str);
			return;
		}

		// A begin marker seen while encryptOn is already set is kept as text in buffer, so nested
		// markers are not counted, and the first end marker of any variant closes the region.
		if (str.equals(BEGIN_ENC_TAG)) {
			if (!encryptOn) {
				xmlEncryptOn = false;
				xmlTransformOn = false;
				encryptOn = true;
			} else {
				buffer.append(str);
			}
		} else if (str.equals(END_ENC_TAG)) {
			if (encryptOn) {
				encryptOn = false;
				encryptExOn = false;
				xmlTransformOn = false;
				// encryptExOn and xmlTransformOn are cleared before encrypting, so a region closed
				// by END_ENC_TAG goes to rawEncrypt without EX handling, unless xmlEncryptOn is
				// still set.
				out.write(encrypt(buffer.toString()).getBytes());
				buffer.setLength(0);
			} else {
				out.write(str.getBytes());
			}
		} else if (str.equals(BEGIN_XML_ENC_TAG)) {
			if(!encryptOn) {
				encryptOn = true;
				xmlEncryptOn = true;
				xmlTransformOn = false;
			} else {
				buffer.append(str);
			}
		} else if (str.equals(END_XML_ENC_TAG)) {
			if (encryptOn) {
				encryptOn = false;
				encryptExOn = false;
				// Setting xmlTransformOn and clearing xmlEncryptOn first makes encrypt take the
				// xmlEncryptTr branch; xmlTransformOn stays set until a later begin marker,
				// END_ENC_TAG or END_EX_ENC_TAG clears it.
				xmlTransformOn = true;
				xmlEncryptOn = false;
				out.write(encrypt(buffer.toString()).getBytes());
				buffer.setLength(0);
			} else {
				out.write(str.getBytes());
			}
		} else if (str.equals(BEGIN_EX_ENC_TAG)) {
			if (!encryptOn) {
				xmlEncryptOn = false;
				xmlTransformOn = false;
				encryptOn = true;
				encryptExOn = true;   // <!---BEGIN_EX_ENC--->
			} else {
				buffer.append(str);
			}
		} else if (str.equals(END_EX_ENC_TAG)) {
			if (encryptOn) {
				encryptOn = false;
				xmlTransformOn = false;
				String seg = encrypt(buffer.toString());
				// Cleared only after encrypt, so rawEncrypt still sees EX mode and adds the span
				// and the BlockDecEx call.
				encryptExOn = false;   // <!---END_EX_ENC---> 는 여기서 초기화해준다.
				// println adds a line separator after this region's output, unlike the other end
				// markers.
				out.println(seg);
				buffer.setLength(0);
			}
			else {
				out.print(str);
			}
		} else {
			// Plain text goes into the open region or straight to the client.
			if (encryptOn)
				buffer.append(str);
			else
				out.print(str);
		}
	}

	private String encrypt(String plain) {
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
			ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream." +
			"encrypt plain [" + plain + "]");

		// A missing session, null text or empty text gives an empty string, so a region with no
		// content produces no output.
		if (( zaldenorSession.getSessionId() ) == null ||
			plain == null || plain.length() == 0)
			return new String("");

		if (xmlEncryptOn) {
			return csEncrypt(plain);
		} else if (xmlTransformOn) {
			return xmlEncryptTr(plain);
		} else {
			String agent = zaldenorSession.getUserAgent();
			String retS;

			// split after each </SCRIPT> so every script block is encrypted separately
			if (agent != null && agent.length() > 0 && (agent.charAt(0) == 'N'))
			{
				// Searching an uppercased copy makes the match case-insensitive. Example:
				// "x</script>y" yields "x</script>" and "y", each encrypted by its own rawEncrypt
				// call; text ending in "</SCRIPT>" also adds a wrapper around an empty segment.
				String aBuf = plain.toUpperCase();
				StringBuffer retSB = new StringBuffer(buffer_size);
				int sFrom = 0;
				int sTo = "</SCRIPT>".length();
				int idx;
				do {
					idx = aBuf.indexOf("</SCRIPT>", sFrom);
					String seg;
					if (idx == -1)
					{
						seg = plain.substring(sFrom);
					}
					else
					{
						seg = plain.substring(sFrom, idx+sTo);
						sFrom = idx + sTo;
					}
					retSB.append(rawEncrypt(seg));
				} while (idx != -1);
				retS = retSB.toString();
			}
			else
			{
				retS = rawEncrypt(plain);
			}
			return retS;
		}
	}

	private int encryptionAreaCount = 0;
	/**
	 * Shares encryptionAreaCount with the AnySign variant, so ids are unique across both prefixes
	 * within one instance.
	 */
	public String getEncryptionAreaID() {
		return new StringBuffer("ZaldenorSmart_EncryptionAreaID_").append(encryptionAreaCount++).toString();
	}

	/**
	 * @return AnySign DIV Element ID
	 */
	public String getEncryptionAreaID_AnySign() {
		return new StringBuffer("AnySign_EncryptionAreaID_").append(encryptionAreaCount++).toString();
	}

	/**
	 * Builds the HTML for one region: an optional empty span in EX mode, a div with a generated
	 * id, a script that assigns the cipher text to s in pieces, then a script that writes a
	 * decryption call through document.write(unescape(...)).
	 */
	public String rawEncrypt(String plain)
	{
		String div_id = null;
		String cipher = null;
		String span_id = null;
		String firstFormName = null;
		String agent;

		if (plain == null) {
			return new String("");
		}

		agent = zaldenorSession.getUserAgent();
		if (agent == null || agent.length() == 0)
			agent = "M";   // no user agent type: as for a request without a User-Agent header
		// Agents starting with 'N' get their text URL-encoded by the Cipher before encryption.
		if (agent != null && agent.length() > 0 && (agent.charAt(0) == 'N'))
			plain = cipher_instance.urlEncode(plain);

		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
			"ZaldenorOutputStream.rawEncrypt : plain [" + plain + "]");

		// EX mode uses BlockEncrypt2 unless the agent starts with 'N'; the same test below decides
		// whether the span and BlockDecEx call are added.
		if (encryptExOn && (agent.charAt(0) != 'N'))
			cipher = cipher_instance.BlockEncrypt2(zaldenorSession, plain);
		else
			cipher = cipher_instance.BlockEncrypt(zaldenorSession, plain);

		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
			"ZaldenorOutputStream.rawEncrypt : cipher [" + cipher + "]");

		StringBuffer b = new StringBuffer(buffer_size);

		if (encryptExOn && (agent.charAt(0) != 'N')) {
			String help = "";
			// The empty span is the target that the later BlockDecEx call names by span_id.
			enc_count++;
//			include <span> tag
			span_id = new String("xw");
			span_id = span_id.concat(""+enc_count);
			b.append("<span " + "id=" + span_id +">");
			b.append("</span>");
		}

		// Agents starting with 'I' get a ZaldenorSmart id; all others get an AnySign id, which is
		// kept in div_id for the BlockDec call in the last branch.
		if ((agent != null) && (agent.length() > 0) && (agent.charAt(0) == 'I')) { // iPhone
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_INFO, "ZaldenorOutputStream.rawEncrypt : add iPhone tag <div>");
			b.append("<div id='"+this.getEncryptionAreaID()+"'>");
		} else {
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_INFO, "ZaldenorOutputStream.rawEncrypt : add AnySign tag <div>");
			div_id = this.getEncryptionAreaID_AnySign();
			b.append("<div id='"+div_id+"'>");
		}

		b.append("<script type='text/javascript'>\n");
		b.append("//<![CDATA[\n");
		
		// A negative value uses pieces of 4096 characters for 'N' agents and 128 for others, zero
		// writes one line, and a positive value is the piece size. Example: 300 characters in
		// 128-character pieces give two full pieces and a 44-character remainder, so three "s +=
		// '...';" lines.
		int length = zaldenorSession.getZaldenorConfig().getDecScriptLen();

		if (length < 0)
		{
			// plain s = "xxxxxxx";
			if ((agent != null) && (agent.length() > 0) && (agent.charAt(0) == 'N')) {
				b.append("var s = '';" + "\n");
				int idx = 0;
				// Integer division counts the full pieces; the remainder, if any, is added by the
				// check that follows.
				for (idx = 0; idx < cipher.length() / 4096; idx++) {
					b.append("s += '");
					b.append(cipher.substring(idx*4096, idx*4096+4096));
					b.append("';\n");
				}
				if (cipher.length() % 4096 > 0) {
					b.append("s += '");
					b.append(cipher.substring(idx*4096));
					b.append("';\n");
				}
			} else {
				b.append("var s = '';" + "\n");
				int idx = 0;
				for (idx = 0; idx < cipher.length() / 128; idx++) {
					b.append("s += '");
					b.append(cipher.substring(idx*128, idx*128+128));
					b.append("';\n");
				}
				if (cipher.length() % 128 > 0) {
					b.append("s += '");
					b.append(cipher.substring(idx*128));
					b.append("';\n");
				}
			}
		}
		else if (length == 0)
		{
			// 1-line script
			b.append("var s = '");
			b.append(cipher);
			b.append("';\n");
		}
		else
		{
			// plain s = xxxxxxx;
			b.append("var s = '';" + "\n");
			int idx = 0;
			for (idx = 0; idx < cipher.length() / length; idx++) {
				b.append("s += '");
				b.append(cipher.substring(idx*length, idx*length+length));
				b.append("';\n");
			}
			if ((cipher.length() % length) > 0) {
				b.append("s += '");
				b.append(cipher.substring(idx*length));
				b.append("';\n");
			}
		}
		b.append("//]]>");
		b.append("</script>");
		b.append("</div>");

		if (encryptExOn && (agent.charAt(0) != 'N')) {
			// The call names the span created above and is percent-escaped byte by byte with
			// getEscape; for example, '<' becomes "%3c".
			String document_write = new StringBuffer()
			.append("<script type='text/javascript'>\r\n")
			.append("//<![CDATA[\n")
			.append("BlockDecEx(s,'")
			.append(span_id).append("');\r\n")
			.append("//]]>\n")
			.append("</script>")
			.toString();

			String escape_msg = getEscape(document_write);

			b.append("<script type='text/javascript'>\n");
			b.append("//<![CDATA[\n");
			b.append("document.write(unescape('" + escape_msg + "'));\n");
			b.append("//]]>");
			b.append("</script>");
		} else if (agent != null && agent.length() > 0 && (agent.charAt(0) == 'I')) {
			// iPhone인 경우
			b.append("<script type='text/javascript'>\n");
			b.append("//<![CDATA[\n");
			// A fixed pre-escaped string; unlike the other branches, it embeds no generated id.
			b.append("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");
			b.append("//]]>");
			b.append("</script>");
		} else {
			b.append("<script type='text/javascript'>\n");
			b.append("//<![CDATA[\n");
			// div_id is placed in the call text exactly as generated.
			String document_write = new StringBuffer()
			.append("<script>\r\n")
			.append("document.write(BlockDec(s, ").append(div_id).append("));\r\n")
			.append("</script>")
			.toString();

			String escape_msg_AnySign = getEscape(document_write);

			b.append("document.write(unescape('" + escape_msg_AnySign + "'));\n");
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
					"ZaldenorOutputStream.rawEncrypt : escape_msg_AnySign [" + escape_msg_AnySign + "]");

			b.append("//]]>");
			b.append("</script>");
		}
		String retS = b.toString();
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.rawEncrypt : " +
				"cipher script [" + retS + "]");
		return retS;
	}

	/**
	 * Uses the same agent-dependent URL encoding and chunking rules as rawEncrypt, but always
	 * calls BlockEncrypt, adds no div or span, and ends with a fixed pre-escaped script.
	 */
	public String xmlEncryptTr(String plain)
	{
		if (plain == null) {
			return new String("");
		}

		String agent;
		agent = zaldenorSession.getUserAgent();
		if (agent != null && agent.length() > 0 && (agent.charAt(0) == 'N'))
			plain = cipher_instance.urlEncode(plain);

		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
			"ZaldenorOutputStream.rawEncryptTr : plain [" + plain + "]");

		String cipher = cipher_instance.BlockEncrypt(zaldenorSession, plain);

		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
			"ZaldenorOutputStream.rawEncryptTr : cipher [" + cipher + "]");

		StringBuffer b = new StringBuffer(buffer_size);
		b.append("<script language='JavaScript'>" + "\n");

		// Same piece sizes as rawEncrypt: 4096 or 128 for negative values, one line for zero, and
		// the given size otherwise.
		int length = zaldenorSession.getZaldenorConfig().getDecScriptLen();
		// plain s = "xxxxxxx";
		if (length < 0)
		{
			if (agent != null && agent.length() > 0 && (agent.charAt(0) == 'N')) {
				b.append("var s = '';" + "\n");
				int idx = 0;
				for (idx = 0; idx < cipher.length() / 4096; idx++) {
					b.append("s += '");
					b.append(cipher.substring(idx*4096, idx*4096+4096));
					b.append("';\n");
				}
				if (cipher.length() % 4096 > 0) {
					b.append("s += '");
					b.append(cipher.substring(idx*4096));
					b.append("';\n");
				}
			} else {
				b.append("var s = '';" + "\n");
				int idx = 0;
				for (idx = 0; idx < cipher.length() / 128; idx++) {
					b.append("s += '");
					b.append(cipher.substring(idx*128, idx*128+128));
					b.append("';\n");
				}
				if (cipher.length() % 128 > 0) {
					b.append("s += '");
					b.append(cipher.substring(idx*128));
					b.append("';\n");
				}
			}
		}
		else if (length == 0)
		{
			// 1-line script
			b.append("var s = '");
			b.append(cipher);
			b.append("';\n");
		}
		else
		{
			// plain s = xxxxxxx;
			b.append("var s = '';" + "\n");
			int idx = 0;
			for (idx = 0; idx < cipher.length() / length; idx++) {
				b.append("s += '");
				b.append(cipher.substring(idx*length, idx*length+length));
				b.append("';\n");
			}
			if ((cipher.length() % length) > 0) {
				b.append("s += '");
				b.append(cipher.substring(idx*length));
				b.append("';\n");
			}
		}
		b.append("//]]>" + "\n");
		b.append("</script>");

		b.append("<script type='text/javascript'>\n");
		b.append("//<![CDATA[\n");
		// A fixed pre-escaped string with no generated id.
		b.append("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%58%4d%4c%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");
		b.append("//]]>\n");
		b.append("</script>");

		String retS = b.toString();
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream." +
			"rawEncryptTr : cipher script [" + retS + "]");
		return retS;
	}

	/**
	 * Returns the bare cipher text with no script wrapper; encrypt uses it while xmlEncryptOn is
	 * set.
	 */
	public String csEncrypt(String plain )
	{
		if (plain == null) {
			return new String("");
		}
		return cipher_instance.BlockEncrypt(zaldenorSession, plain);
	}

	/**
	 * Bypasses marker detection and buffer entirely, writing the cipher text straight to out as
	 * default-charset bytes.
	 */
	public void cs_print(String str) throws IOException
	{
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
			"ZaldenorOutputStream.cs_print : plain [" + str + "]");

		String cipher = csEncrypt(str);

		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
			"ZaldenorOutputStream.cs_print : cipher [" + cipher + "]");

		out.write(cipher.getBytes());
	}

}
