/*
 * Streams a server-side file, or hex data from the caller, to the client as encrypted text lines.
 * It uses the cipher algorithms named by the session and the key, MAC key and IV copied from the
 * session at construction. A download sends an optional encrypted "FN=" name line, then the file
 * length as encrypted decimal text, then one encrypted line per chunk read from the file.
 * writeHeader and write(String) are a second path that encrypts through blockEncFile instead of
 * blockEnc. Failures are reported in-band: a short SFE error code line is printed in place of
 * data, through the same overridden print and println that write to the wrapped writer.
 */
package zaldenor.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

//===================================================
//- 보안파일 전송 주요 기능
//- 처리 과정 : 
//		1. 전송 파일 정보 처리 : 전송 파일의 크기 및 파일명을 암호화하여 전송
//		2. 전송 파일 Block 처리 : 파일 입력 Stream 을 Block 크기 단위로 읽어 암호화하여 전송
//		3. 보안 설정 : 세션의 보안 정보 사용 (Key , MAC Key, IV)
//===================================================
public class ZaldenorFilePrintWriter extends PrintWriter {

	public HttpServletResponse rep;
	public HttpServletRequest req;
	/**
	 * Supplies the algorithm names passed to every encryption call; its key strings are copied
	 * into the byte arrays below at construction.
	 */
	private ZaldenorSession zaldenorSession;
	private PrintWriter out;
	private int buffer_size;
	private int block_size;
	private Cipher cipher_instance; // 보안 데이터 처리 (암/복호화)
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;

	private String fn; // 보안 전송 파일명

	// enc cipher secure variables
	byte[] mac_key;
	byte[] key;
	byte[] iv;

	public ZaldenorFilePrintWriter(ZaldenorSession zaldenorSession, 
			ZaldenorHttpServletRequest req, ZaldenorHttpServletResponse rep, 
			PrintWriter out) throws IOException {
		super(out);
		try { 
			this.rep = rep;
			this.req = req;
			this.zaldenorSession = zaldenorSession;
			this.out = out;			
			buffer_size = 4096;
			// Number of file bytes read, and then encrypted into one output line, per loop pass in
			// fileDownload(String).
			block_size = 2999;
			config = zaldenorSession.getZaldenorConfig();
			xecurelib = new ZaldenorLib(config);
			// getBytes uses the platform default charset to turn the session's key strings into
			// bytes.
			mac_key = zaldenorSession.server_MAC_key.getBytes();
			key = zaldenorSession.server_key.getBytes();
			iv = zaldenorSession.server_IV.getBytes();
			cipher_instance = new Cipher(config);
			// Only the last path component of the request's filename parameter is kept, so
			// "dir/report.txt" becomes "report.txt"; a missing parameter leaves fn null.
			fn = req.getParameter("filename");			
			if (fn != null) fn = new File(fn).getName();
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
					"ZaldenorFilePrintWriter.constructor : keys initialized");
		}
		catch (Exception e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"ZaldenorFilePrintWriter.constructor : failed");
			// Any setup failure is caught so the constructor still returns, and the client gets an
			// error code line instead of an exception.
			println(new String("SFE14"));
		}

	}

	/**
	 * Closes the wrapped writer directly after a trace log line.
	 */
	public void close() {
		ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"ZaldenorFilePrintWriter.close");
		out.close();
	}

	public void flush() {		
		ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"ZaldenorFilePrintWriter.flush");
		out.flush();

	}

	public String getFileName() {
		return fn;
	}

	/**
	 * Downloads the file named by the request parameter. An absent or empty name yields SFE10, and
	 * a relative path yields SFE11.
	 */
	public void fileDownload() throws IOException {
		if ((fn != null) && (!fn.equals(""))) {
			if (new File(fn).isAbsolute()) {
				fileDownload(fn);
			}
			else {
				ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"Only absolute path is allowed!!");
				println(new String("SFE11"));
			}
		}
		else {
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"Fail to get filename");
			println(new String("SFE10"));
		}
	}

	/**
	 * Sends the encrypted length line, then the contents chunk by chunk until end of stream or an
	 * encryption failure. For example, a 7000-byte file whose reads fill the buffer sends "7000",
	 * then lines for 2999, 2999 and 1002 bytes.
	 */
	public void fileDownload(String filename) throws IOException {
		DataInputStream in = null;
		byte cipher_tmp[] = null;
		int readsize = block_size;
		File file = new File(filename);
		String strsize = "";
		int count;

		// filename : 전송 파일 명

		try {
			if (file.exists()) {
				// Appending the long to an empty string gives its decimal text, for example
				// "7000".
				strsize = strsize + file.length();

				cipher_tmp = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm,
						zaldenorSession.hash_algorithm, 
						mac_key, key, iv,strsize.getBytes());

				println(new String(cipher_tmp));
				ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"File Length is " + strsize);
				in = new DataInputStream(new FileInputStream(filename));

				while (true) {
					// A fresh array per read keeps bytes of an earlier chunk out of a later,
					// shorter one.
					byte[] block = new byte[block_size];

					count = in.read(block, 0, readsize);
					ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"Read Size " + count);

					if (count == -1) {
						break;
					}
					else {
						// Any short read, including one in the middle of the file, is copied into
						// an exact-length array so the unfilled tail of block is not encrypted.
						if (count < block_size) {
							byte[] tmp_byte = new byte[count];

							for (int i = 0; i < count; i++) {
								tmp_byte[i] = block[i];
							}

							cipher_tmp = 
								xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm,
										zaldenorSession.hash_algorithm, mac_key, key,	iv, tmp_byte);
						}
						else {
							cipher_tmp = 
								xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm,
										zaldenorSession.hash_algorithm, mac_key, key,	iv, block);
						}

						// A null from blockEnc ends the transfer after one error line, and the
						// stream is closed after the loop.
						if (cipher_tmp == null) {
							println(new String("SFE13"));

							break;
						}
						else {
							println(new String(cipher_tmp));
						}
					}
				}

				in.close();
			}
			else {
				ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,filename + " not found");
				println(new String("SFE11"));
			}
		}
		catch (IOException e) {
			// Closes the stream if it was opened before the error, then reports SFE12.
			if (in != null) in.close();
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,
					"Error ocurred while trying to read : " + e.getMessage());
			println(new String("SFE12"));
		}
	}

	/**
	 * Announces name to the client as an encrypted "FN=" line before the data; a null name or a
	 * missing file gives SFE11 instead.
	 */
	public void fileDownload(String filename, String name) throws IOException {
		File file = new File(filename);

		if ((name == null) || (!file.exists())) {
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,filename + " not found");
			println(new String("SFE11"));
		}
		else {
			String str = "FN=" + name;
			byte[] notifyname = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm,
					zaldenorSession.hash_algorithm, 
					mac_key, key, iv,str.getBytes());

			println(new String(notifyname));
			ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"File Name is " + name);
		}

		// Runs after either branch, so a missing file is also reported by this call.
		fileDownload(filename);
	}
	
	public void write(int b) {
		out.write(b);
	}

	public void println() {
		out.println();
	}

	/**
	 * Goes through the overridden print, so the text is logged and written, then ends the line on
	 * the wrapped writer.
	 */
	public void println(String str) {
		print(str);
		println();
	}

	/**
	 * Non-null text is logged at trace level and written to the wrapped writer unchanged; within
	 * this class it receives encrypted text or error codes.
	 */
	public void print(String str) {
		if (str == null) {
			str = "null";
		} 
		else {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
					"Encrypted data " + str);
			out.print(str);
		}
	}

	/**
	 * Sends nSize as encrypted decimal text through blockEncFile, the same call that write(String)
	 * uses for data lines.
	 */
	public void writeHeader(int nSize) {
		String strsize = "";
		byte[] cipher_tmp = null;

		strsize = strsize + nSize;

		cipher_tmp = xecurelib.blockEncFile(zaldenorSession.bulk_cipher_algorithm,
				zaldenorSession.hash_algorithm, mac_key, key,iv,
				strsize.getBytes());
		println(new String(cipher_tmp));

		ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"File Length is " + strsize);
	}

	/**
	 * Decodes hex into bytes and sends them as one encrypted line. Empty input writes nothing and
	 * null writes SFE12.
	 */
	public void write(String hex) {
		byte[] tmp = null;
		byte[] cipher_tmp = null;

		if (hex == null) {
			println(new String("SFE12"));
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,
					"ZaldenorFilePrintWriter.write : input buffer is null");
		}
		else if (hex.length() == 0) {
			return;
		}
		else {
			tmp = hex.getBytes();
			// Two hex characters become one byte, so "4a6f" becomes two bytes.
			tmp = decHexa(tmp);
			cipher_tmp = xecurelib.blockEncFile(zaldenorSession.bulk_cipher_algorithm,
					zaldenorSession.hash_algorithm, mac_key, key, iv, tmp);

			if (cipher_tmp != null) {
				println(new String(cipher_tmp));
				ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,
						"ZaldenorFilePrintWriter.write : [" + tmp.length
						+ "] bytes written");
			}
			else {
				println(new String("SFE13"));
				ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,
						"ZaldenorFilePrintWriter.write : Encryption error in writing " + hex);
			}
		}
	}

	// 16진수 문자열을 byte 배열로 변환 (홀수 길이이면 null)
	private byte[] decHexa(byte[] data) {
		if ((data.length % 2) == 1) {
			return null;
		}

		byte[] ret = new byte[data.length / 2];
		int iret = 0;

		for (int i = 0; i < data.length; i += 2) {
			// Each character maps by range: from 97 ('a') up it becomes value minus 87, from 65
			// ('A') value minus 55, otherwise value minus 48 ('0'). The first character of each
			// pair is shifted left four bits. For "4a", '4' gives 4<<4 = 64 and 'a' gives 10, for
			// a total of 74.
			iret =
				(((data[i] >= 97) ? (((data[i] - 97) + 10) << 4) : ((data[i] >= 65) ? (((data[i] - 65) + 10) << 4)
						: ((data[i] - 48) << 4))) + ((data[i + 1] >= 97) ? ((data[i + 1] - 97) + 10) : ((data[i + 1] >= 65)
						? ((data[i + 1] - 65) + 10) : data[i + 1] - 48)));
			// The cast keeps the low eight bits, so "ff" (255) is stored as -1.
			ret[i / 2] = (byte) iret;
		}

		return ret;
	}
}
