/*
 * Presents an upload request body, which arrives as lines of ciphertext, as a plain byte stream.
 * The constructor copies the session's client MAC key, key and IV. It then consumes the first two
 * request lines: a session-id line that is discarded, and a header line that decrypts to
 * "<size>;<name>" and sets fileSize and fileName. After that, read() hands out one byte at a time
 * from the current decrypted line and decrypts the next line once that one is used up. saveFileAt
 * and saveFileAs drain read() into a file, while saveFileAsEnveloped copies the remaining
 * ciphertext lines unchanged behind an enveloped key header. Every reader consumes the same
 * request stream, so a second save call finds it already drained.
 */
package zaldenor.file;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorServletException;
import zaldenor.servlet.ZaldenorSession;

public class ZaldenorFileInputStream extends ServletInputStream
{
	public HttpServletRequest req;
	/**
	 * Request body that every line read comes from, in this order: session-id line, header line,
	 * then body lines.
	 */
	private ServletInputStream fileStream;
	private ZaldenorConfig config;
	private ZaldenorSession zaldenorSession;
	private String fileName;
	private String decFileString;
	/**
	 * Plaintext length announced in the header line; stays 0 when the header is missing or cannot
	 * be decrypted.
	 */
	private int fileSize;
	/**
	 * Cursor into decFileBytes; filePos and plainLen both start at 0, so the first read() call
	 * decrypts a line before returning anything.
	 */
	private int filePos = 0;
	private int plainLen = 0;

	/**
	 * Byte copies of the session's client keys, taken once at construction and reused for every
	 * line.
	 */
	private byte[] mac_key;
	private byte[] key;
	private byte[] iv;
	private ZaldenorLib xecurelib;
	/**
	 * Plaintext of the most recently decrypted request line.
	 */
	private byte[] decFileBytes;
	private Cipher cipher_instance;

	/**
	 * Keys and fileStream must be set before setUploadedFileName runs, because it reads and
	 * decrypts the first two lines. I/O failures here are logged rather than thrown to the caller.
	 */
	public ZaldenorFileInputStream(ZaldenorSession zaldenorSession, ZaldenorHttpServletRequest req) throws ZaldenorServletException
	{
		this.req = req;
		this.zaldenorSession = zaldenorSession;

		try
		{
			config = zaldenorSession.getZaldenorConfig();

			xecurelib = new ZaldenorLib(config);
			cipher_instance = new Cipher(this.zaldenorSession.getZaldenorConfig());

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorFileInputStream.constructor");
			cipher_instance = new Cipher(this.zaldenorSession.getZaldenorConfig());

			mac_key = this.zaldenorSession.client_MAC_key.getBytes();
			key = this.zaldenorSession.client_key.getBytes();
			iv = this.zaldenorSession.client_IV.getBytes();
			fileStream = req.getInputStream();
			setUploadedFileName();
			decFileString = new String("");
		}
		catch (FileNotFoundException fnfe)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "ZaldenorFileInputStream : getZaldenorConfig fail");
		}
		catch (IOException e)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "ZaldenorFileInputStream : getInputStream fail");
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public int getFileSize()
	{
		return fileSize;
	}

	/**
	 * The path is plain concatenation, so dir must end with a separator: "/srv/up/" plus "a.txt"
	 * gives "/srv/up/a.txt". Each read(buf, 0, 8192) goes through the inherited InputStream
	 * method, which calls read() repeatedly and can span several decrypted lines. The loop stops
	 * at end of data or once totalLen reaches fileSize. For example, with fileSize 10000, chunks
	 * of 8192 and then 1808 end the loop. Returns 0 on success; failures surface as IOException.
	 */
	public int saveFileAt(String dir) throws IOException
	{
		DataOutputStream out = null;
		String saveFilePath = "";
		byte[] buf = new byte[8192];
		int recvLen = 0;
		int totalLen = 0;

		// A relative dir is rejected before any file is opened.
		if(!new File(dir).isAbsolute()) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "Only absolute path is allowed!!");
			throw new IOException("Only absolute path is allowed!!");
		}

		saveFilePath = ( new StringBuffer() ).append(dir).append(getFileName()).toString();
		out = new DataOutputStream ( new FileOutputStream(saveFilePath) );

		while ((recvLen = read(buf, 0, 8192)) > 0)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, (new StringBuffer()).append("ZaldenorFileInputStream : saveFileAt read: ").append(recvLen).toString());
			out.write(buf, 0, recvLen);
			totalLen += recvLen;

			if(totalLen >= fileSize)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorFileInputStream : saveFileAt read done.");
				break;
			}
		}

		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, (new StringBuffer()).append("ZaldenorFileInputStream : saveFileAt read ").append(totalLen).toString());

		out.close();
		return 0;
	}

	/**
	 * Works like saveFileAt, but the caller's filename replaces the name taken from the header.
	 */
	public int saveFileAs(String dir, String filename) throws IOException
	{
		DataOutputStream out = null;
		String saveFilePath = "";
		byte[] buf = new byte[8192];
		int recvLen = 0;
		int totalLen = 0;

		if(!new File(dir).isAbsolute()) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "Only absolute path is allowed!!");
			throw new IOException("Only absolute path is allowed!!");
		}

		saveFilePath = ( new StringBuffer() ).append(dir).append(filename).toString();
		out = new DataOutputStream ( new FileOutputStream(saveFilePath) );

		while ((recvLen = read(buf, 0, 8192)) > 0)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, (new StringBuffer()).append("ZaldenorFileInputStream : saveFileAs ").append(recvLen).toString());
			out.write(buf, 0, recvLen);
			totalLen += recvLen;

			if(totalLen >= fileSize)
			{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorFileInputStream : saveFileAs read done.");
				break;
			}
		}

		ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, (new StringBuffer()).append("ZaldenorFileInputStream : saveFileAs read ").append(totalLen).toString());

		out.close();
		return 0;
	}

	/**
	 * Reads one line of at most 80 bytes and turns its trailing line feed into a zero byte. The
	 * String is built from the whole 80-byte buffer, so it keeps trailing zero bytes. Returns null
	 * when nothing could be read.
	 */
	private String getSID()
	{
		byte[] is_buff = new byte[80];
		String in_sid = null;
		int sid_read = 0;
		try
		{
			sid_read = fileStream.readLine( is_buff, 0, 80 );
		}
		catch (IOException e)
		{
			sid_read = 0;
		}

		if(sid_read <= 0) return null;

		if(is_buff[sid_read - 1] == 0x0A) is_buff[sid_read - 1] = 0x00;

		in_sid = new String(is_buff);
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, (new StringBuffer()).append("ZaldenorFileInputStream: sid : ").append(in_sid).toString() );

		return in_sid;
	}

	/**
	 * Returns the next plaintext byte as 0..255. Returns -1 when no line is left, when the read
	 * fails, or when decryption fails.
	 */
	public int read()
	{
		int plain_temp = 0;
		// decrypt the next line of the upload when the current plain block is used up
		if(filePos >= plainLen)
		{
			byte[] tmp_cipher_buffer = new byte[8192];

			int dec_temp_len = 0;
			try {
				dec_temp_len = fileStream.readLine( tmp_cipher_buffer, 0, 8192 );
			} catch (IOException ex) {
				ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "ZaldenorFileInputStream : getInputStream fail");
				return -1;
			}

			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, (new StringBuffer()).append("ZaldenorFileInputStream : cipher readLine ").append(dec_temp_len).toString());

			if(dec_temp_len <= 0)
				return -1;

			// drop the trailing line feed
			dec_temp_len--;

			// The ciphertext is copied into an array of the exact length because blockDecFile
			// receives the whole array.
			byte[] temp_buffer = new byte[dec_temp_len];

			for(int i = 0; i < dec_temp_len; i++)
			{
				temp_buffer[i] = tmp_cipher_buffer[i];
			}

			// The cursor is reset before decryption so the first byte of the new plaintext is
			// returned next.
			filePos = 0;
			decFileBytes = this.xecurelib.blockDecFile(
				zaldenorSession.bulk_cipher_algorithm,
				zaldenorSession.hash_algorithm,
				mac_key, key, iv, temp_buffer
			);
			if(decFileBytes == null)
			{
				// errno is cleared after being reported so a later failure does not repeat an old
				// code.
				if(xecurelib.errno == 0)
				{
					ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "ZaldenorFileInputStream : decrypt stream data failure");
				}
				else
				{
					ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, (new StringBuffer()).append("ZaldenorFileInputStream : decrypt stream data failure [").append(xecurelib.errno).append("]").append(new String(xecurelib.errMsg)).toString());
					xecurelib.errno = 0;
				}
				return -1;
			}

			plainLen = decFileBytes.length;
			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, (new StringBuffer()).append("ZaldenorFileInputStream : plain Length ").append(plainLen).toString());
		}

		// Masking with 0xFF keeps byte values non-negative, so the data byte 0xFF returns 255 and
		// cannot be confused with the -1 end marker.
		plain_temp = decFileBytes[filePos] & 0xFF;
		filePos++;

		return plain_temp;
	}

	/** !!! This function is not public member function. !!!
	 *
	 */
	private void setUploadedFileName()
	{
		byte[] read_line = new byte[1024];
		byte[] plain_data = null;

		String plain_str = null;

		int pIndex = 0;
		int read = 0;
		try
		{
			getSID();
			read = fileStream.readLine(read_line, 0, 1024);
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, (new StringBuffer()).append("ZaldenorFileInputStream: read : ").append(read).toString() );
		}
		catch( IOException ioe )
		{
			ZaldenorLog.write( config, ZaldenorLog.LOG_INFO, "ZaldenorFileInputStream: IOException : " );
		}

		if( read <= 0 )
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, (new StringBuffer()).append("ZaldenorFileInputStream: IOException : ").append(read).toString() );
			return;
		}

		String str = new String(read_line).trim();

		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, (new StringBuffer()).append("ZaldenorFileUpload: read data : ").append(str).toString());

		plain_data = this.xecurelib.blockDec(
			this.zaldenorSession.bulk_cipher_algorithm,
			this.zaldenorSession.hash_algorithm,
			mac_key, key, iv, str.getBytes()
		);
		if(plain_data != null)
		{
			// decrypted header has the form "<size>;<name>"
			plain_str = new String(plain_data);
			pIndex = plain_str.indexOf(';');
			// For example, "2048;/home/u/a.txt" gives fileSize 2048, and getName() below keeps
			// only "a.txt".
			fileSize = Integer.parseInt(plain_str.substring(0, pIndex));

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, (new StringBuffer()).append("ZaldenorFileUpload: FileSize : ").append( fileSize ).toString());

			fileName = new File(plain_str.substring(pIndex+1)).getName();
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, (new StringBuffer()).append("ZaldenorFileUpload: FileName : ").append( fileName ).toString());
		}
	}

	/**
	 * Uses the file name taken from the decrypted header.
	 */
	public int saveFileAsEnveloped(String certPath, String dir)
	{
		return saveFileAsEnveloped(certPath, dir, getFileName());
	}

	/**
	 * Writes to dir + filename + ".enveloped" and returns -1 if the certificate cannot be read or
	 * the file cannot be opened, otherwise 0. Errors inside the marshallers are only logged. The
	 * header must be marshalled before the body: both write to the same file, and the body copies
	 * whatever request lines remain after the header.
	 */
	public int saveFileAsEnveloped(String certPath, String dir, String filename)
	{
		File f = createNewFile(dir, filename + ".enveloped");
		final byte[] cert = getCertFromFile(certPath);
		FileOutputStream fos = null;

		if(cert == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorFileInputStream.saveFileAsEnveloped : can't get recipient's certificate.");
			return -1;
		}

		try {
			fos = new FileOutputStream(f);
		} catch (Exception e) {
			ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, (new StringBuffer()).append("ZaldenorFileInputStream file open Exception : ").append(e.toString()).toString());
			return -1;
		}

		HeaderMarshaller m = new HeaderMarshaller(fos);
		// Header elements go in this fixed order, and whoever reads the file must read them in the
		// same order.
		m.writeElement( zaldenorSession.bulk_cipher_algorithm );
		m.writeElement( zaldenorSession.hash_algorithm );
		m.writeElement( mac_key );
		m.writeElement( key );
		m.writeElement( iv );
		m.writeElement( fileSize );
		m.writeElement( filename.getBytes() );

		// the header is enveloped with the recipient's certificate
		m.addInterceptor(new ResultInterceptor() {
			public byte[] intercept(byte[] rawData) {
				return xecurelib.envelopeBinData(cert, rawData);
			}
		});
		// The serialized header is replaced by the enveloped result before its length prefix is
		// written.
		m.marshal();

		BodyMarshaller b = new BodyMarshaller(fos);
		b.marshal();

        try {
        	fos.close();
        } catch(Exception e) {
        	ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, (new StringBuffer()).append("ZaldenorFileInputStream closing file Exception : ").append(e.toString()).toString());
        }

		return 0;
	}

	/**
	 * Hook that lets HeaderMarshaller.marshal transform the serialized header bytes before they
	 * reach the file.
	 */
	interface ResultInterceptor
	{
		byte[] intercept(byte[] rawData);
	}

	/**
	 * Collects header elements in memory and writes them to the file as a single length-prefixed
	 * block.
	 */
	private class HeaderMarshaller
	{
		ByteArrayOutputStream bos;
		DataOutputStream dos;
		FileOutputStream fos;
		byte[] cert;
		ResultInterceptor interceptor;

		HeaderMarshaller(FileOutputStream fos) {
			this.fos = fos;
			bos = new ByteArrayOutputStream(8192);
			dos = new DataOutputStream(bos);
		}

		/**
		 * Writes a 4-byte big-endian length and then the bytes, so a 16-byte key takes 20 bytes.
		 */
		public void writeElement(byte[] bvalue) {
			try {
				dos.writeInt(bvalue.length);
				dos.write(bvalue, 0 , bvalue.length);
			} catch (Exception e) {
				ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, (new StringBuffer()).append("ZaldenorFileInputStream marshal byte array Exception : ").append(e.toString()).toString());
			}
		}

		/**
		 * Writes the int alone as 4 big-endian bytes, with no length prefix.
		 */
		public void writeElement(int intvalue) {
			try {
				dos.writeInt(intvalue);
			} catch (Exception e) {
				ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, (new StringBuffer()).append("ZaldenorFileInputStream marshal int Exception : ").append(e.toString()).toString());
			}
		}

		public void addInterceptor(ResultInterceptor ri) {
			interceptor = ri;
		}

		/**
		 * Writes a 4-byte length followed by the data, after the interceptor if one is set. A null
		 * result from the interceptor leads to an exception that is logged, and nothing is
		 * written.
		 */
		public void marshal() {
			byte rawData[] = null;

			rawData = bos.toByteArray();

			if ( interceptor != null ) {
				rawData = interceptor.intercept( rawData );
			}

			try {
				new DataOutputStream( fos ).writeInt( rawData.length );
				fos.write( rawData, 0 , rawData.length );
			} catch (Exception e) {
				ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, (new StringBuffer()).append("ZaldenorFileInputStream write buf len and write to file Exception : ").append(e.toString()).toString());
			}

		}
	}

	/**
	 * Copies the remaining request lines without decrypting them. Each line becomes a 4-byte count
	 * of its bytes minus the last one, followed by those bytes; for example "abc\n" is written as
	 * 3 then "abc". A final -1 marks the end.
	 */
	private class BodyMarshaller
	{
		FileOutputStream fos;

		BodyMarshaller(FileOutputStream fos) {
			this.fos = fos;
		}

		public void marshal() {
			try {
				byte[] buffer = new byte[8192];
				DataOutputStream dos = new DataOutputStream( fos );
				int bytesRead = 0;
				while ((bytesRead = fileStream.readLine(buffer, 0, 8192)) != -1) {
					dos.writeInt(bytesRead-1);
					fos.write(buffer, 0, bytesRead-1);
				}
				dos.writeInt(-1);
			} catch (IOException e) {
				ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, (new StringBuffer()).append("ZaldenorFileInputStream read from servlet and write to file Exception : ").append(e.toString()).toString());
			}
		}
	}

	/**
	 * Only builds a File object by concatenation; nothing is created on disk here.
	 */
	private File createNewFile(String dir, String filename)
	{
		return new File(( new StringBuffer() ).append(dir).append(filename).toString());
	}

	private byte[] getCertFromStoreByPem()
	{
		return xecurelib.getServerCertPem();
	}

	/**
	 * Sizes the array to the file's length and fills it with a single read call. On an exception
	 * the error is logged, and the result is null if the failure came before the array was
	 * allocated.
	 */
	private byte[] getCertFromFile(String certpath)
	{
		byte[] filearr = null;
		FileInputStream fis = null;

		try {
			File f = new File(certpath);
			fis = new FileInputStream(f);
			DataInputStream dis = new DataInputStream(fis);
			filearr = new byte[(int)f.length()];
			dis.read(filearr,0,filearr.length);
		} catch (Exception e) {
	    	ZaldenorLog.write( config, ZaldenorLog.LOG_FATAL, (new StringBuffer()).append("ZaldenorFileInputStream get cert from file Exception : ").append(e.toString()).toString());
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) {}
			}
		}
		return filearr;
	}
}
