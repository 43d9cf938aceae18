/*
 * Sends files to the client as lines of text encrypted with the session's server MAC key, key and
 * IV, written through the wrapped stream out. fileDownload(String) first sends an encrypted line
 * carrying the file length in decimal, then encrypts the file in chunks of block_size bytes, one
 * line per chunk. The two-argument form sends an encrypted "FN=<name>" line before doing the same.
 * Errors reach the client in-band as SFE code lines and are also logged. writeHeader and
 * write(byte[]) let callers send their own encrypted length line and chunks.
 */
package zaldenor.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

public class ZaldenorFileOutputStream extends ServletOutputStream
{
	public HttpServletResponse rep;
	public HttpServletRequest req;
	private ZaldenorSession zaldenorSession;
	private ServletOutputStream out;
	private int buffer_size;
	/**
	 * Plaintext bytes per encrypted line; a 7000-byte file is sent as chunks of 2999, 2999 and
	 * 1002.
	 */
	private int block_size;
	private Cipher cipher_instance;
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	/**
	 * Value of the "filename" request parameter, reduced by getName() to its last path component.
	 */
	private String fn;

	byte[] mac_key;
	byte[] key;
	byte[] iv;

	/**
	 * Failures during setup are sent to the client as the line SFE14 instead of being thrown.
	 */
	public ZaldenorFileOutputStream(ZaldenorSession zaldenorSession, ZaldenorHttpServletRequest req, ZaldenorHttpServletResponse rep, ServletOutputStream out) throws IOException
	{
		try
		{
			this.rep = rep;
			this.req = req;
			this.zaldenorSession = zaldenorSession;
			this.out = out;

			buffer_size = 4096;
			block_size = 2999;

			this.config = zaldenorSession.getZaldenorConfig();
			xecurelib = new ZaldenorLib(config);

			mac_key = this.zaldenorSession.server_MAC_key.getBytes();
			key = this.zaldenorSession.server_key.getBytes();
			iv = this.zaldenorSession.server_IV.getBytes();

			this.cipher_instance = new Cipher(config);
			fn = this.req.getParameter("filename");
			if(fn != null) fn = new File(fn).getName();

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorFileOutputStream.constructor");
		}
		catch (Exception e)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorFileOutputStream.constructor : failed");
			println( (new String("SFE14")) );
		}
	}

	public void close() throws IOException
	{
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorFileOutputStream.close");
		this.out.close();
	}

	public void flush() throws IOException
	{
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorFileOutputStream.flush");
		this.out.flush();
	}

	public String getFileName()
	{
		return this.fn;
	}

	/**
	 * A missing or empty name sends SFE10, and a relative name sends SFE11; only an absolute name
	 * is downloaded.
	 */
	public void fileDownload() throws IOException
	{
		if(fn == null || fn.equals(""))
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Fail to get filename");
			println( (new String("SFE10")) );
		}
		else
		{
			if(!new File(fn).isAbsolute()) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "Only absolute path is allowed!!");
				println( (new String("SFE11")) );
			} else {
				fileDownload(fn);
			}
		}
	}

	/**
	 * Missing files send SFE11, an IOException closes the input and sends SFE12, and a failed
	 * chunk encryption sends SFE13. A normal end comes only from the -1 read result.
	 */
	public void fileDownload(String filename) throws IOException
	{
		DataInputStream in = null;
		byte[] bufferenc = null;
		byte[] buff_bytes = null;
		String file_len_str = "";

		int readSize = block_size;
		File fileNameF = new File(filename);
		try
		{
			if(fileNameF.exists())
			{
				// The length is sent as decimal text, so a 7000-byte file sends the encrypted
				// string "7000".
				file_len_str = new StringBuffer().append(file_len_str).append( fileNameF.length() ).toString();

				bufferenc = this.xecurelib.blockEnc(
					this.zaldenorSession.bulk_cipher_algorithm,
					this.zaldenorSession.hash_algorithm,
					mac_key, key, iv, file_len_str.getBytes()
				);
				println( new String(bufferenc) );

				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, (new StringBuffer()).append("File Length is ").append(file_len_str).toString());
				in = new DataInputStream( new FileInputStream( filename ) );

				while(true)
				{
					buff_bytes= new byte[block_size];
					int readSize2 = in.read(buff_bytes, 0, readSize);

					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, (new StringBuffer()).append("Read Size ").append(readSize2).toString());
					if(readSize2 == -1)
					{
						in.close();
						return;
					}
					// A short read, which may happen before the end of the file, is copied to an
					// array of the exact size. blockEncFile encrypts the whole array it is given,
					// so the unused zero bytes are not sent.
					if(readSize2 < block_size)
					{
						byte[] block_bytes = new byte[readSize2];

						for(int i=0; i<readSize2; i++)
						{
							block_bytes[i] = buff_bytes[i];
						}

						bufferenc = this.xecurelib.blockEncFile(
							this.zaldenorSession.bulk_cipher_algorithm,
							this.zaldenorSession.hash_algorithm,
							mac_key, key, iv, block_bytes
						);
					}
					else
					{
						bufferenc = this.xecurelib.blockEncFile(
							this.zaldenorSession.bulk_cipher_algorithm,
							this.zaldenorSession.hash_algorithm,
							mac_key, key, iv, buff_bytes
						);
					}

					if(bufferenc != null)
					{
						println( new String(bufferenc) );
					}
					else break;
				}

				// only reached when a block could not be encrypted
				in.close();
				println((new String("SFE13")));
				if(xecurelib.errno == 0)
				{
					ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "ZaldenorFileOutputStream : decrypt stream data failure");
				}
				else
				{
					ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, (new StringBuffer()).append("ZaldenorFileOutputStream : decrypt stream data failure [").append(xecurelib.errno).append("]").append(new String(xecurelib.errMsg)).toString());
					xecurelib.errno = 0;
				}
				return;
			}
			else
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, (new StringBuffer()).append(filename).append(" not found").toString());
				println((new String("SFE11")));
			}

		}
		catch (IOException e)
		{
			if(in != null) in.close();
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, (new StringBuffer()).append("Error ocurred while trying to read : ").append(e.getMessage()).toString());
			println((new String("SFE12")));
		}
	}

	public void fileDownload(String fileNameDown, String oriFileName) throws IOException
	{
		byte[] buffer = null;
		File fileNameF = new File(fileNameDown);

		try
		{
			// A null original name sends SFE11 the same way a missing file does.
			if(oriFileName == null || !(fileNameF.exists()))
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, (new StringBuffer()).append(fileNameDown).append(" not found").toString());
				println((new String("SFE11")));
			}
			else
			{
				// For example, "report.pdf" is sent as the encrypted line "FN=report.pdf".
				String notSepareted = (new StringBuffer()).append("FN=").append(oriFileName).toString();

				buffer = this.xecurelib.blockEnc(
					this.zaldenorSession.bulk_cipher_algorithm,
					this.zaldenorSession.hash_algorithm,
					mac_key, key, iv, notSepareted.getBytes()
				);

				println(new String(buffer));

				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, (new StringBuffer()).append("File Name is ").append(oriFileName).toString());
			}
		}
		catch (IOException e)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Error ocurred while trying to read");
			println((new String("SFE12")));
		}

		// Runs after the name step whenever the try block ends normally, so a missing file reports
		// SFE11 twice.
		fileDownload(fileNameDown);
	}

	public void write(int b) throws IOException
	{
		this.out.write(b);
	}

	public void println() throws IOException
	{
		this.out.println();
	}

	/**
	 * A null string prints nothing but still ends the line, because print ignores null.
	 */
	public void println(String str) throws IOException
	{
		print(str);
		println();
	}

	/**
	 * Logs the line and writes it to out unchanged; any encryption has already been done by the
	 * caller.
	 */
	public void print(String str) throws IOException
	{
		if(str == null) {
			return;
		}
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, (new StringBuffer()).append("Encrypted data ").append(str).toString());
		this.out.print(str);
	}

	/**
	 * Sends the same encrypted length line that fileDownload(String) sends first, but with a value
	 * from the caller. Callers can then stream chunks with write(byte[]).
	 */
	public void writeHeader(int headerLength) throws IOException {
		byte[] buffer = null;
		String temp = "";
		temp = new StringBuffer().append(temp).append( headerLength ).toString();
		buffer = this.xecurelib.blockEnc(
			this.zaldenorSession.bulk_cipher_algorithm,
			this.zaldenorSession.hash_algorithm,
			mac_key, key, iv, temp.getBytes()
		);

		println(new String(buffer));

		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, (new StringBuffer()).append("File Length is ").append(temp).toString());

	}

	/**
	 * Encrypts the whole array as one line using blockEnc, so each call produces exactly one line.
	 * The client gets SFE13 on encryption failure and SFE12 on null input, and both cases also
	 * throw IOException.
	 */
	public void write(byte[] buf) throws IOException
	{
		if(buf != null)
		{
			byte[] encBuf = null;
			int len = buf.length;

			encBuf = this.xecurelib.blockEnc(
					this.zaldenorSession.bulk_cipher_algorithm,
					this.zaldenorSession.hash_algorithm,
					mac_key, this.key, this.iv, buf
			);

			if(encBuf != null)
			{
				println((new String(encBuf)));

				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, (new StringBuffer()).append("ZaldenorFilePrintWriter.write : [").append(len).append("] bytes written").toString());
			}
			else
			{
				println(new String("SFE13"));

				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorFilePrintWriter.write : Encryption error in writing");
				throw new IOException("ZaldenorFilePrintWriter.write : Encryption error in writing");
			}
		}
		else
		{
			println( (new String("SFE12")) );

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorFilePrintWriter.write : input buffer is null");
			throw new IOException("ZaldenorFilePrintWriter.write : input buffer is null");
		}
	}
}
