/*
 * Wraps a PrintWriter and rewrites page text as it is written: text between comment-style begin
 * and end markers is replaced by encrypted data inside generated HTML and JavaScript, and other
 * text passes through unchanged. Every print, write and println path ends in print(String) or
 * println(), apart from write(int). print(String) first joins any partial marker held in fragBuf
 * from the previous call, then either swaps begin markers for a key-bearing tag (transfer mode) or
 * splits the text at markers and hands each piece to print_enc. print_enc is a small state
 * machine: it buffers text while encryptOn is set, and at an end marker calls encrypt, which
 * chooses csEncrypt, xmlEncryptTr or rawEncrypt from the mode flags. flush and close must run at
 * the end of output so that buffered plaintext and held fragments reach the underlying writer.
 */
package zaldenor.servlet;

import java.io.PrintWriter;

import zaldenor.crypto.Cipher;

public class ZaldenorPrintWriter extends PrintWriter {

    /**
     * Source of config, keys, user agent and session id; a null session id turns off encryption in
     * both print_enc and encrypt.
     */
    private ZaldenorSession zaldenorSession;
    /**
     * All output goes straight to this writer; the overridden methods never write through the
     * superclass.
     */
    private PrintWriter out;
    /**
     * Plaintext gathered between a begin and an end marker while encryptOn is set; it is emptied
     * after each encryption.
     */
    private StringBuffer buffer;
    /**
     * Used only as the initial capacity of the StringBuffers; it does not bound how much text is
     * buffered.
     */
    private int buffer_size;
    /**
     * encryptOn means text is being collected; xmlEncryptOn selects csEncrypt, xmlTransformOn
     * selects xmlEncryptTr, and encryptExOn makes rawEncrypt use BlockEncrypt2 and the span
     * placeholder.
     */
    private boolean encryptOn, xmlEncryptOn, xmlTransformOn, encryptExOn;
    /**
     * Numbers the span ids xw1, xw2 and so on; it is incremented before use, so the first id is
     * xw1.
     */
    private int enc_count;
    private Cipher cipher_instance;
    /**
     * Tail of the previous chunk that might be the start of a marker split across calls; null when
     * nothing is held.
     */
    private String fragBuf = null;
    private boolean transferMode;
    
    private final static String BEGIN_ENC_TAG = "<!---BEGIN_ENC--->";
    private final static String END_ENC_TAG = "<!---END_ENC--->";
    private final static String BEGIN_XML_ENC_TAG = "<!---BEGIN_XML_ENC--->";
    private final static String END_XML_ENC_TAG = "<!---END_XML_ENC--->";
    private final static String BEGIN_EX_ENC_TAG = "<!---BEGIN_EX_ENC--->";
    private final static String END_EX_ENC_TAG = "<!---END_EX_ENC--->";
    /**
     * 22 characters, the length of the longest marker; findTagFrag treats a tail at least this
     * long as unable to be a partial marker.
     */
    private final static int MAX_ENC_TAG_LEN = BEGIN_XML_ENC_TAG.length();
	
    /**
     * Appended by println to the buffer or to fragBuf, so line breaks keep their place relative to
     * text held there.
     */
    private final static String lineSeparator = System.getProperty("line.separator");

	/**
	 * byte 배열을 %xx escape 형태로 변환.
	 */
	public static byte[] getEscape(byte[] data) {
		// Each input byte becomes three output bytes, '%' plus two lowercase hex digits; for
		// example, byte 0x3C becomes "%3c". An empty input gives an empty array.
		byte[] b = new byte[data.length * 3];
		for(int i=0; i < data.length; i++) {
			b[i * 3] = (byte)'%';
			/*** Higher ***/
			short value = (short)((((int)data[i] & 0xF0) >> 4));
			if(value >= 10){
				b[i * 3 + 1] = (byte)((value - 10) + ('a'));
			}else {
				b[i * 3 + 1] = (byte)(value + '0');
			}
			/*** Lower ***/
			value = (short)((int)data[i] & 0x0F);
			if(value >= 10){
				b[i * 3 + 2] = (byte)((value - 10) + ('a'));
			}else {
				b[i * 3 + 2] = (byte)(value + '0');
			}
		}
		return b;
	}
	
	public static String getEscape(String data) {
		// Uses the platform default charset both to get the bytes and to rebuild the string; the
		// result holds only ASCII.
		return new String(getEscape(data.getBytes()));
	}
    //-------------------------------------------------------------------------

    public ZaldenorPrintWriter(ZaldenorSession zaldenorSession, PrintWriter out, int buffer_size) {
		// The superclass receives out, but every write in this class goes through the out field
		// directly.
		super(out);
		this.out = out;
		this.zaldenorSession = zaldenorSession;
		this.buffer_size = buffer_size;
		this.enc_count = 0;
		this.encryptOn = false;
		this.xmlEncryptOn = false;
		this.encryptExOn = false;
		this.xmlTransformOn = false;
		this.buffer = new StringBuffer(buffer_size);
		// The Cipher is built from the session's config; the other constructor also passes a
		// charset.
		this.cipher_instance = new Cipher(zaldenorSession.getZaldenorConfig());
		this.transferMode = zaldenorSession.getZaldenorConfig().isTransferMode();
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.constructor : buffer size [" + buffer_size + "]");
    }

    /**
     * Same as the first constructor, except that the given encoding is handed to the Cipher.
     */
    public ZaldenorPrintWriter(ZaldenorSession zaldenorSession, PrintWriter out,  int buffer_size, String encoding) {
        super(out);
        this.out = out;
        this.zaldenorSession = zaldenorSession;
        this.buffer_size = buffer_size;
        this.enc_count = 0;
        this.encryptOn = false;
		this.encryptExOn = false;
        this.xmlEncryptOn = false;
        this.xmlTransformOn = false;
        this.buffer = new StringBuffer(buffer_size);
        this.cipher_instance = new Cipher(zaldenorSession.getZaldenorConfig(), encoding);
        this.transferMode = zaldenorSession.getZaldenorConfig().isTransferMode();

		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.constructor : buffer size [" + buffer_size + "] charset : [" + encoding + "]");
    }

    //-------------------------------------------------------------------------

    public @Override void close() {
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.close");
		// Flushing first pushes any buffered block and held fragment to out before it is closed.
		flush();
		out.close();
    }

    //-------------------------------------------------------------------------

    public @Override void flush() {
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.flush");
		// Output ended inside an open block, so an error heading is printed and the collected text
		// is still encrypted with the current mode flags rather than dropped.
		if (encryptOn) {
			// missing tag, but encrypt as is
			out.println("<h2>Error:< !---END_ENC---> tag needed.</h2>");
			out.println(encrypt(buffer.toString()));
			buffer.setLength(0);
		}

		// No later input can complete a held partial marker, so it is written out verbatim.
		if (fragBuf != null) {
			out.print(fragBuf);
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_WARNING, "ZaldenorPrintWriter.flush : tag fragmentation buffer not empty [ " + fragBuf + "  ]");
			fragBuf = null;
		}
		out.flush();
    }

    //-------------------------------------------------------------------------

    public @Override void write(char[] buf, int off, int len) {
		// Character arrays go through print(String) so marker scanning and fragment joining apply
		// to them too.
		String str = new String(buf, off, len);
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.write char array : buf [" + str + "] off [" + off + "] len [" + len + "]");
		print(str);
    }

    public @Override void write(String s, int off, int len) {
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter:write string : s [" + s + "] off [" + off + "] len [" + len + "]");
		// Takes the requested slice; an off or len out of range throws from substring.
		print(s.substring(off, off + len));
    }

    public @Override void write(int c) {
		// Single characters skip marker scanning: inside a block they go to the buffer, outside
		// they are written directly.
		if (encryptOn) this.buffer.append((char) c);
		else out.write(c);
    }

    public @Override void write(char[] cbuf) {
		write(cbuf, 0, cbuf.length);
    }

    public @Override void write(String str) {
		write(str, 0, str.length());
    }

    private void newLine() {
		println();
    }

	/**
	 * These overloads convert to text and call write(String), which ends in print(String), so
	 * markers in any printed value are still found.
	 */
	public @Override void print(boolean b) { write(b ? "true" : "false"); }
    public @Override void print(char c) { write(String.valueOf(c)); }
    public @Override void print(int i) { write(String.valueOf(i)); }
    public @Override void print(long l) { write(String.valueOf(l)); }
    public @Override void print(float f) { write(String.valueOf(f)); }
    public @Override void print(double d) { write(String.valueOf(d)); }
    public @Override void print(char[] s) { print(new String(s)); }
    public @Override void print(Object obj) { write(String.valueOf(obj)); }

    public @Override void println() { 
		// Inside a block the separator is collected; with a fragment held it is appended to
		// fragBuf so it follows the held text; otherwise it is written at once.
		if (encryptOn)
			this.buffer.append(lineSeparator);
		else {
			if(fragBuf != null) {
				fragBuf = fragBuf.concat(lineSeparator);
			} else {
				out.println();
			}
		}
    }

    public @Override void println(boolean x) {
    	print(x);
    	println();
    }

	public @Override void println(char x) { print(x); println(); }
    public @Override void println(int x) { print(x); println(); }
    public @Override void println(long x) { print(x); println(); }
    public @Override void println(float x) { print(x); println();  }
    public @Override void println(double x) { print(x); println();  }
    public @Override void println(char[] x) { print(x); println(); }
    public @Override void println(String x) { print(x); println();  }
    public @Override void println(Object x) { print(x); println(); }

    //-------------------------------------------------------------------------

	public void print(String frag) {
		// A null argument produces no output.
		if (frag == null) {
			String value = "null";
			return;
		}
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "[ " + frag + "  ]");

		int openIdx = -1;
		int closeIdx = -1;
		int beginEnc = 0;
		int openEnc = -1;
		int closeEnc = -1;
		int openLen = BEGIN_ENC_TAG.length();
		int closeLen = END_ENC_TAG.length();

		// fragmentation check
		if (fragBuf != null) {
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.print : Tag Fragmentation added [" + this.fragBuf + "]");
			// Joining lets a marker split across calls, such as "<!---BEG" then "IN_ENC--->", be
			// matched whole.
			frag = fragBuf.concat(frag);
			fragBuf = null;
		}
		// findTagFrag gives the index of a trailing text that could start a marker: above 0 the
		// tail is held and the head is processed, and at 0 the whole call is held and nothing is
		// printed.
		int lastIdx = findTagFrag(frag);
		if (lastIdx > 0) {
			// separate head and tail
			fragBuf = frag.substring(lastIdx);
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.print : Tag Fragmentation found [" + this.fragBuf + "]");
			frag = frag.substring(0, lastIdx);
		}
		else if (lastIdx == 0) {
			// whole string is Tag fragmentation
			fragBuf = frag;
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.print : Tag Fragmentation found [" + this.fragBuf + "]");
			return;
		}
		// Transfer mode reads the config on each call and does no encryption here; each begin
		// marker is swapped for keysTag, and all other text, end markers included, is printed as
		// is.
		if (zaldenorSession.getZaldenorConfig().isTransferMode()) {
			String keysTag = new String("<!---BEGIN_ENC?SMACKEY=" +
				zaldenorSession.server_MAC_key + "&SKEY=" + zaldenorSession.server_key +
				"&SIV=" + zaldenorSession.server_IV +
				"&UAGENT=" + zaldenorSession.getUserAgent() +
				"&BALGO=" + zaldenorSession.bulk_cipher_algorithm + 
				"&HALGO=" + zaldenorSession.hash_algorithm +
				"&--->");

			// Text before the first begin marker is printed first, because the loop below prints
			// only from a begin marker onward.
			int tmpIdx = frag.indexOf(BEGIN_ENC_TAG);
			if (tmpIdx >= 0) {
				out.print(frag.substring(0, tmpIdx));
			}
			int nextEnc = -1;
			// Example: "a<B>x<E>b<B>y" prints "a", keysTag, "x<E>b", keysTag, then "y" after the
			// loop.
			while (true) {
				openEnc = frag.indexOf(BEGIN_ENC_TAG, beginEnc);
				closeEnc = frag.indexOf(END_ENC_TAG, beginEnc);
				// next begin tag after the current one
				if (frag.length() - openEnc >= openLen) nextEnc = frag.indexOf(BEGIN_ENC_TAG, openEnc + openLen);
				if (openEnc == -1 && closeEnc == -1) {
					out.print(frag);
					return;
				}
				if (openEnc >= 0) out.print(keysTag);
				if (nextEnc == -1) break;
				// Prints the text between this begin marker and the next one, including any end
				// marker in between.
				out.print(frag.substring(openEnc + openLen, nextEnc));
				if (openEnc > closeEnc) tmpIdx = openEnc + openLen;
				else tmpIdx = closeEnc + closeLen;
				// Moves the search start to the next begin marker, so that marker becomes openEnc
				// on the next pass.
				beginEnc = (tmpIdx > nextEnc) ? tmpIdx : nextEnc;
			}
			// The text after the last begin marker follows its keysTag.
			if (openEnc != -1) {
				out.print(frag.substring(openEnc + openLen));
			}
			else if (closeEnc != -1) {
				out.print(frag);   // an end tag but no begin tag: nothing was printed yet
			}
		}
		else {
			// Scans for the shared prefixes "<!---BEGIN_" and "<!---END_", then reads the suffix
			// to tell the three marker kinds apart and to set the exact tag length to cut.
			int openXmlEncryptRet = -1;
			int closeXmlEncryptRet = -1;
			int curOpenLen = 0, curCloseLen = 0;
			int closeBeginEnc = beginEnc;
			int lastBeginEnc = beginEnc;
			while (true) {
				// Offset 11 is the length of "<!---BEGIN_"; a suffix that matches no known kind is
				// handled as if no begin marker was found.
				if ((openIdx = frag.indexOf("<!---BEGIN_", lastBeginEnc)) > -1) {
					if (frag.regionMatches(openIdx + 11, "ENC--->" , 0, 7)) {
						openXmlEncryptRet = -1;  // <!---BEGIN_ENC--->
						curOpenLen = BEGIN_ENC_TAG.length();
					} else if (frag.regionMatches(openIdx + 11, "XML_ENC--->" , 0, 11)) {
						openXmlEncryptRet = openIdx+11;  // <!---BEGIN_XML_ENC--->
						curOpenLen = BEGIN_XML_ENC_TAG.length();
					} else if (frag.regionMatches(openIdx + 11, "EX_ENC--->" , 0, 10)) {
						openXmlEncryptRet = openIdx+10;  // <!---BEGIN_EX_ENC--->
						curOpenLen = BEGIN_EX_ENC_TAG.length();
					} else {
						// tag is invalid.
						openIdx = -1;
						openXmlEncryptRet = -1;
						curOpenLen = BEGIN_ENC_TAG.length();
					}
				} else {
					// not found
					openIdx = -1;
					openXmlEncryptRet = -1;
					curOpenLen = BEGIN_ENC_TAG.length();
				}
				// Offset 9 is the length of "<!---END_"; the same suffix checks apply to the end
				// markers.
				if ((closeIdx = frag.indexOf("<!---END_", closeBeginEnc)) > -1) {
					if (frag.regionMatches(closeIdx + 9, "ENC--->" , 0, 7)) {
						closeXmlEncryptRet = -1; // <!---END_ENC--->
						curCloseLen = END_ENC_TAG.length();
					} else if (frag.regionMatches(closeIdx + 9, "XML_ENC--->" , 0, 11)) {
						closeXmlEncryptRet = closeIdx+9; // <!---END_XML_ENC--->
						curCloseLen = END_XML_ENC_TAG.length();
					} else if (frag.regionMatches(closeIdx + 9, "EX_ENC--->" , 0, 10)) {
						closeXmlEncryptRet = closeIdx+9; // <!---END_EX_ENC--->
						curCloseLen = END_EX_ENC_TAG.length();
					} else {
						// tag is invalid.
						closeXmlEncryptRet = -1;
						closeIdx = -1;
						curCloseLen = END_ENC_TAG.length();
					}
				} else {
					// not found
					closeXmlEncryptRet = -1;
					closeIdx = -1;
					curCloseLen = END_ENC_TAG.length();
				}
				// With no markers left, the rest of the text goes to print_enc as one plain piece.
				if( (openIdx == -1) && (closeIdx == -1) ) {
					// no more tags
					print_enc(frag.substring(lastBeginEnc));
					break;
				} else if( openIdx > closeIdx && closeIdx != -1 ) {		// close tag found
					print_enc(frag.substring(lastBeginEnc, closeIdx));
					print_enc(frag.substring(closeIdx, closeIdx + curCloseLen)); // end_tag
					print_enc(frag.substring(closeIdx + curCloseLen, openIdx));// mid
					print_enc(frag.substring(openIdx, openIdx + curOpenLen));  // open_tag
				} else if( openIdx < closeIdx && openIdx != -1 ) {	// open tag found
					print_enc(frag.substring(lastBeginEnc, openIdx));
					print_enc(frag.substring(openIdx, openIdx + curOpenLen));  // open_tag
					print_enc(frag.substring(openIdx + curOpenLen, closeIdx));// mid
					print_enc(frag.substring(closeIdx, closeIdx + curCloseLen)); // end_tag
				} else if (openIdx >= 0 ) { 			
					print_enc(frag.substring(lastBeginEnc, openIdx));
					print_enc(frag.substring(openIdx, openIdx + curOpenLen));  // open_tag
				} else if (closeIdx >= 0 ) { 				
					print_enc(frag.substring(lastBeginEnc, closeIdx));
					print_enc(frag.substring(closeIdx, closeIdx + curCloseLen)); // end_tag
				} 
				// Resumes after whichever marker lies later, so a pair consumed together is not
				// found twice; each marker goes to print_enc as an exact piece so that equals can
				// match it.
				closeBeginEnc = lastBeginEnc = (openIdx > closeIdx) ? (openIdx + curOpenLen) : (closeIdx + curCloseLen);
			}
		}
    }

    private void print_enc(String frag) {
		if (zaldenorSession.getSessionId() == null) { out.print(frag); return; }   // without a session the text is passed through unencrypted
		// A begin marker starts collection only when none is running; a nested begin marker is
		// kept as literal text in the buffer.
		if (frag.equals(BEGIN_ENC_TAG)) {
			if (!encryptOn) {
				xmlEncryptOn = false;
				xmlTransformOn = false;
				// start buffering for encryption
				encryptOn = true;
			}
			else buffer.append(frag);
		}
		else if (frag.equals(END_ENC_TAG)) {
			// Any end marker closes whichever block is open, whatever its kind; an end marker
			// outside a block is printed verbatim.
			if (encryptOn) {
				encryptOn = false;
				encryptExOn = false;
				xmlTransformOn = false;
				// encrypt runs after the flags are cleared, so a block opened with the extended
				// marker but closed here is encrypted in the plain mode.
				out.println(encrypt(buffer.toString()));
				buffer.setLength(0);
			}
			else out.print(frag);
		}
		else if (frag.equals(BEGIN_XML_ENC_TAG)) {
			if (!encryptOn) {
				encryptOn = true;
				xmlEncryptOn = true;
				xmlTransformOn = false;
			}
			else buffer.append(frag);
		}
		else if (frag.equals(END_XML_ENC_TAG)) {
			if (encryptOn) {
				encryptOn = false;
				encryptExOn = false;
				// xmlTransformOn is set before encrypt runs, so this block is rendered by
				// xmlEncryptTr; the flag stays set until the next begin marker or END_ENC/END_EX
				// clears it.
				xmlTransformOn = true;
				xmlEncryptOn = false;
				out.println(encrypt(buffer.toString()));
				buffer.setLength(0);
			}
			else out.print(frag);
		}
		else if (frag.equals(BEGIN_EX_ENC_TAG)) {
			if (!encryptOn) {
				xmlEncryptOn = false;
				xmlTransformOn = false;
				encryptOn = true;
				encryptExOn = true;
			}
			else buffer.append(frag);
		}
		else if (frag.equals(END_EX_ENC_TAG)) {
			if (encryptOn) {
				String enc_buffer;
				encryptOn = false;
				xmlTransformOn = false;
				// encrypt runs while encryptExOn is still set, because rawEncrypt reads that flag
				// to choose BlockEncrypt2 and the span markup; it is cleared only afterwards.
				enc_buffer = encrypt(buffer.toString());;
				encryptExOn = false;
				out.println(enc_buffer);
				buffer.setLength(0);
			} else out.print(frag);
		}
		else if (encryptOn) buffer.append(frag);
		else out.print(frag);
    }

    private String encrypt(String str_plain) {
		// An empty block, or one without a session, yields an empty string, so the caller's
		// println emits only a line separator.
		if (zaldenorSession.getSessionId() == null || str_plain == null || str_plain.length() == 0) return new String("");
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.encrypt : plain [" + str_plain + "]");
		// xmlEncryptOn is checked before xmlTransformOn; print_enc clears it at END_XML_ENC, so
		// csEncrypt is reached here only when flush encrypts an unclosed XML block.
		if (xmlEncryptOn)
			return csEncrypt(str_plain);
		else if (xmlTransformOn)
			return xmlEncryptTr(str_plain);
		else {
			// for 'N' user agents, each part ending at </script> is encrypted separately
			String userAgent = zaldenorSession.getUserAgent();
			String cipher;
			// For user agents starting with 'N', the text is cut after each "</script>", matched
			// case-insensitively, and every piece is encrypted on its own; for example,
			// "a</script>b" gives "a</script>" and "b".
			if (userAgent != null && userAgent.length() > 0 && userAgent.charAt(0) == 'N') {
				String tmp_plain = str_plain.toUpperCase();
				StringBuffer sb_plain = new StringBuffer(buffer_size);
				String tmp_str;
				int end, begin = 0;
				int len = "</SCRIPT>".length();
				do {
					// Positions found in the uppercased copy are applied to the original text;
					// when the text ends with a closing tag, a final empty piece is still passed
					// to rawEncrypt.
					if ((end = tmp_plain.indexOf("</SCRIPT>", begin)) == -1)
						tmp_str = str_plain.substring(begin);
					else {
						tmp_str = str_plain.substring(begin, end + len);
						begin = end + len;
					}
					sb_plain.append(rawEncrypt(tmp_str));
				} while(end != -1);
				cipher = sb_plain.toString();
			}
			else
				cipher = rawEncrypt(str_plain);
			return cipher;
		}
    }

	/**
	 * One counter serves both id methods, so ids stay distinct across the two prefixes within one
	 * writer; the first id ends in _0.
	 */
	private int encryptionAreaCount = 0;
	public String getEncryptionAreaID() {
		return "ZaldenorSmart_EncryptionAreaID_"+(encryptionAreaCount++);
	}
	
	public String getEncryptionAreaID_AnySign() {
		return "AnySign_EncryptionAreaID_"+(encryptionAreaCount++);
	}
    /**
     * Builds the output for one block: an optional span placeholder, a div with an area id, a
     * script that assembles s from the ciphertext, a script written at run time that decodes s,
     * and the closing div.
     */
    public String rawEncrypt(String str_plain) {
		if (str_plain == null) return new String(""); 
       	String tagName = null;
		String b64_text = null;
		String escape_b64_text = null;
		String encId = null;
		String userAgent = zaldenorSession.getUserAgent();
		if (userAgent == null || userAgent.length() == 0) userAgent = "M";   // no user agent type: as for a request without a User-Agent header
		
		String escape_msg_AnySign = null;
		// 'N' user agents get their text URL-encoded before encryption.
		if (userAgent != null && userAgent.length() > 0 && userAgent.charAt(0) == 'N') {
		    str_plain = cipher_instance.urlEncode(str_plain);
		}
		
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : plain [" + str_plain + "]");
		// BlockEncrypt2 is used only inside an extended block for user agents not starting with
		// 'N'; all other cases use BlockEncrypt.
		if (encryptExOn && userAgent.charAt(0) != 'N')
		    b64_text = cipher_instance.BlockEncrypt2(zaldenorSession, str_plain);
		else
		    b64_text = cipher_instance.BlockEncrypt(zaldenorSession, str_plain);
		
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),ZaldenorLog.LOG_TRACE,"ZaldenorPrintWriter.rawEncrypt : cipher [" + b64_text + "]");
		StringBuffer sb = new StringBuffer(buffer_size);
		
		String script;		
		// The empty span xwN is the target id that the BlockDecEx call, added further down, is
		// given.
		if (encryptExOn && userAgent.charAt(0) != 'N') {
			escape_b64_text = new String();
			this.enc_count++;
			tagName = new StringBuffer("xw").append(this.enc_count).toString();
			sb.append("<span id=").append(tagName).append(">");
			sb.append("</span>");			
		}

        // AnySign 대응 코드
        if(userAgent != null && userAgent.length() > 0 && userAgent.charAt(0) == 'I'){
            ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),ZaldenorLog.LOG_INFO,"ZaldenorPrintWriter.rawEncrypt : add iPhone tag <div>");
            sb.append("<div id='").append(getEncryptionAreaID()).append("'>");
        }
        else
        {
            ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),ZaldenorLog.LOG_INFO,"ZaldenorOutputStream.rawEncrypt : add AnySign tag <div>");
            encId = getEncryptionAreaID_AnySign();
            // 암호화 데이터 영역 id
            sb.append("<div id='").append(encId).append("'>");
        }		
		
		sb.append("<script type='text/javascript'>\n");
		sb.append ("//<![CDATA[\n");
		
		// Chunking example: with a chunk size of 128 and 300 ciphertext characters, two full "s +=
		// " lines cover 0 to 255, and the last 44 characters go on a third line starting at
		// loop*128.
		int dec_len = zaldenorSession.getZaldenorConfig().getDecScriptLen();
		int length = 0;
		int loop = 0, i = 0;

		/*
		   dec_len < 0 : split into 4096 ('N' user agent) or 128 character strings
		   dec_len == 0 : send as a single string
		   dec_len > 0 : split into dec_len character strings
		*/
		if (dec_len < 0) {	      		
			if (userAgent != null && userAgent.length() > 0 &&
			    userAgent.charAt(0) == 'N') {
				sb.append("var s = '';\n");
				length = b64_text.length();
				loop = 0;
				int str_size = 4096;

				for (i=0;i<length/str_size;i++) {
					sb.append("s += '");
					sb.append(b64_text.substring(
											  i*str_size,
											  (i * str_size) + str_size));
					sb.append("';\n");
					loop++;
				}
				if (length % str_size > 0) {
					sb.append("s += '");
					sb.append(b64_text.substring(loop*str_size));
					sb.append("';\n");
				}                    
			} else {
				sb.append("var s = '';\n");
				length = b64_text.length();
				loop = 0;
				int str_size = 128;

				for (i=0;i<length/str_size;i++) {
					sb.append("s += '");
					sb.append(b64_text.substring(
											  i*str_size,
											  (i * str_size) + str_size));
					sb.append("';\n");
					loop++;
				}
				if (length % str_size > 0) {
					sb.append("s += '");
					sb.append(b64_text.substring(loop*str_size));
					sb.append("';\n");
				}
			}
		} else {
			// With zero the ciphertext is emitted as one string literal.
			if (dec_len == 0) {
				sb.append("var s = '");
				sb.append(b64_text);
				sb.append("';\n");
			} else {
				sb.append("var s = '';\n");
				length = b64_text.length();
				loop = 0;
				// A positive configured length becomes the chunk size directly.
				int str_size = dec_len;			
				for (i=0;i<length/str_size;i++) {
					sb.append("s += '");
					sb.append(b64_text.substring(
											  i*str_size,
											  (i * str_size) + str_size));
					sb.append("';\n");
					loop++;
				}
				if (length % str_size > 0) {
					sb.append("s += '");
					sb.append(b64_text.substring(loop*str_size));
					sb.append("';\n");
				}
			}			
		}
		sb.append("//]]>\n");
		sb.append("</script>");

		// The decoder call is percent-escaped with getEscape and written through
		// document.write(unescape(...)), so its script tag is created only when the page runs; it
		// passes s and the span id to BlockDecEx.
		if (encryptExOn && userAgent.charAt(0) != 'N') {
			escape_b64_text = getEscape(new StringBuffer()
										.append("<script type='text/javascript'>\r\n")
										.append("//<![CDATA[\n")
										.append("BlockDecEx(s,'").append(tagName).append("');\r\n")
										.append("//]]>\n")
										.append("</script>").toString());
			sb.append("<script type='text/javascript'>\n");
			sb.append ("//<![CDATA[\n");
			sb.append("document.write(unescape('").append(escape_b64_text).append("'));\n");
			sb.append ("//]]>\n");
			sb.append("</script>");
		} else if (userAgent != null && userAgent.length() > 0 && userAgent.charAt(0) == 'I') {
			sb.append("<script type='text/javascript'>\n");
			sb.append ("//<![CDATA[\n");
			sb.append ("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");
			sb.append ("//]]>");
			sb.append ("</script>");
		} else {
			sb.append("<script type='text/javascript'>\n");
			sb.append("//<![CDATA[\n");
			// The default decoder passes s and encId to BlockDec; encId is inserted into the
			// script text as is, without quotes.
			escape_msg_AnySign = getEscape(new StringBuffer("<script>\r\ndocument.write(BlockDec(s, ").append(encId).append("));\r\n</script>").toString());
			sb.append("document.write(unescape('").append(escape_msg_AnySign).append("'));\n");
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : escape_msg_AnySign [" + escape_msg_AnySign + "]");
			sb.append ("//]]>\n");
			sb.append("</script>");
		}
        

        // Closes the div that every path opened above.
        sb.append("</div>");
		
		script = sb.toString();
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : cipher script [" + script + "]");
		return script;
	}

	/**
	 * Same chunking of the ciphertext as rawEncrypt, but with no span, no div and no area id; it
	 * always uses BlockEncrypt and ends with a fixed, pre-escaped decoder script.
	 */
	public String xmlEncryptTr(String str_plain) {
		if (str_plain == null) return new String("");
		String userAgent = zaldenorSession.getUserAgent();
		if (userAgent != null && userAgent.length() > 0 && userAgent.charAt(0) == 'N') {
		    str_plain = cipher_instance.urlEncode(str_plain);
		}
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),ZaldenorLog.LOG_TRACE,"ZaldenorPrintWriter.rawEncryptTr : plain [" + str_plain + "]");
		String b64_text = cipher_instance.BlockEncrypt(zaldenorSession, str_plain);
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),ZaldenorLog.LOG_TRACE,"ZaldenorPrintWriter.rawEncryptTr : cipher [" + b64_text + "]");
		StringBuffer sb = new StringBuffer(buffer_size);
		sb.append("<script language='JavaScript'>\n");
		sb.append ("//<![CDATA[\n");
		int dec_len = zaldenorSession.getZaldenorConfig().getDecScriptLen();
		int length = 0;
		int loop = 0, i = 0;

		/*
		   dec_len < 0 : split into 4096 ('N' user agent) or 128 character strings
		   dec_len == 0 : send as a single string
		   dec_len > 0 : split into dec_len character strings
		*/
		if (dec_len < 0) {	      		
			if (userAgent != null && userAgent.length() > 0 &&
			userAgent.charAt(0) == 'N') {
				sb.append("var s = '';\n");
				length = b64_text.length();
				loop = 0;
				int str_size = 4096;

				for (i=0;i<length/str_size;i++) {
					sb.append("s += '");
					sb.append(b64_text.substring(
											  i*str_size,
											  (i * str_size) + str_size));
					sb.append("';\n");
					loop++;
				}
				if (length % str_size > 0) {
					sb.append("s += '");
					sb.append(b64_text.substring(loop*str_size));
					sb.append("';\n");
				}                    
			} else {
				sb.append("var s = '';\n");
				length = b64_text.length();
				loop = 0;
				int str_size = 128;

				for (i=0;i<length/str_size;i++) {
					sb.append("s += '");
					sb.append(b64_text.substring(
											  i*str_size,
											  (i * str_size) + str_size));
					sb.append("';\n");
					loop++;
				}
				if (length % str_size > 0) {
					sb.append("s += '");
					sb.append(b64_text.substring(loop*str_size));
					sb.append("';\n");
				}
			}
		} else {
			if (dec_len == 0) {
				sb.append("var s = '");
				sb.append(b64_text);
				sb.append("';\n");
			} else {
				sb.append("var s = '';\n");
				length = b64_text.length();
				loop = 0;
				int str_size = dec_len;			
				for (i=0;i<length/str_size;i++) {
					sb.append("s += '");
					sb.append(b64_text.substring(
											  i*str_size,
											  (i * str_size) + str_size));
					sb.append("';\n");
					loop++;
				}
				if (length % str_size > 0) {
					sb.append("s += '");
					sb.append(b64_text.substring(loop*str_size));
					sb.append("';\n");
				}
			}			
		}
		sb.append("//]]>\n");
		sb.append("</script>");	

		sb.append("<script type='text/javascript'>\n");
		sb.append ("//<![CDATA[\n");
		sb.append("document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%58%4d%4c%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n");
		sb.append ("//]]>\n");
		sb.append("</script>");

		String script = sb.toString();
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),ZaldenorLog.LOG_TRACE,"ZaldenorPrintWriter.rawEncryptTr : cipher script [" + script + "]");
		return script;
	}

	/**
	 * Returns the bare ciphertext without any HTML or script wrapper.
	 */
	public String csEncrypt(String str_plain) {
			if (str_plain == null) return new String(""); 
			return cipher_instance.BlockEncrypt(zaldenorSession, str_plain);  
	}
		
	/**
	 * Encrypts and prints directly to out with a line separator, bypassing the buffer, the markers
	 * and fragBuf.
	 */
	public void cs_print(String plain) {
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),ZaldenorLog.LOG_TRACE,"ZaldenorPrintWriter.cs_print : plain [" + plain + "]");
		String b64_text = csEncrypt(plain);
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),ZaldenorLog.LOG_TRACE,"ZaldenorPrintWriter.cs_print : cipher [" + b64_text + "]");
		out.println(b64_text);
	}

	/**
	 * Returns the index of a trailing text that could be the start of a marker cut off by the
	 * chunk boundary, or -1; only text from the last '<' onward is checked.
	 */
	protected int findTagFrag(String frag) {
		// and check Tag fragmentation problem 
		// begin, end Enc_tag case check
		// compare if similar Tag format exist or not 
		if (frag == null) return -1;
		// general compare, get last meet char
		int lastIdx = frag.lastIndexOf('<');

		// compareLen counts the characters from the last '<' to the end; for "abc<!-" it is 3.
		if (lastIdx < 0) return -1;
		int compareLen = frag.length() - lastIdx;

		// A tail as long as the longest marker cannot be a partial one, and a lone trailing '<' is
		// always held.
		if (compareLen >= MAX_ENC_TAG_LEN) return -1;
		if (compareLen == 1) return lastIdx;
		// specific compare, not matched
		if (frag.indexOf('>', lastIdx + 1) >= 0) return -1;
		// compareLen now counts only the characters after '<'; up to four of them must match the
		// start of "!---", so in "abc<!-" the "!-" matches and index 3 is returned.
		if (--compareLen <= 4) {
			// few tag fragmentation 
			// (small string length less than 4)	
			if (frag.regionMatches(lastIdx + 1, "!---", 0, compareLen))
				return lastIdx;
		}
		else {
			// tag analysing (compare partial string)
			if (frag.regionMatches(lastIdx + 1, "!---", 0, 4)) {
				// The rest is compared with every marker from position 5; for example,
				// "x<!---BEGIN_E" has 7 remaining characters, "BEGIN_E" matches BEGIN_ENC_TAG, and
				// index 1 is returned.
				compareLen -= 4;
				if (frag.regionMatches(lastIdx + 5, BEGIN_ENC_TAG, 5, compareLen)
					|| frag.regionMatches(lastIdx + 5, END_ENC_TAG, 5, compareLen)
					|| frag.regionMatches(lastIdx + 5, BEGIN_XML_ENC_TAG, 5, compareLen)
					|| frag.regionMatches(lastIdx + 5, END_XML_ENC_TAG, 5, compareLen)
					|| frag.regionMatches(lastIdx + 5, BEGIN_EX_ENC_TAG, 5, compareLen)
					|| frag.regionMatches(lastIdx + 5, END_EX_ENC_TAG, 5, compareLen)
					)
					return lastIdx;
			}
		}
		// A tail such as "a<b" matches no marker prefix, so it is printed normally.
		return -1;
	}
}
