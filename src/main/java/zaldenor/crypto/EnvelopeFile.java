/*
 * Wraps a ZaldenorLib instance with methods that envelope files to one or several certificates or
 * to a key-encryption key, and that de-envelope them again, each returning an int status where 0
 * is treated as success. Every method first checks its arguments for null, and the hashAlg
 * overloads also check the algorithm code. If a check fails, the method logs a warning and returns
 * a negative code without calling the library. Otherwise it converts string arguments to bytes,
 * calls the matching ZaldenorLib method, stores the result in errno and copies the library's
 * message into errMsg. The status and message stay in the instance until the next call, and
 * getLastError and getLastErrorMsg read them back.
 */
package zaldenor.crypto;

import java.io.OutputStream;

import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class EnvelopeFile
{
	/**
	 * Created once in the constructor from the same config and used for every call. After each
	 * call, its public errMsg field is read to fill this object's message.
	 */
	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;
	/**
	 * Status of the most recent call: the library's own code when the library was called, or a
	 * negative code set here when an argument check fails (-5001 to -5003 or -1, depending on the
	 * method).
	 */
	private int errno;
	/**
	 * Message for the most recent failure. It stays null until a check fails or the library sets a
	 * message, and a library call that leaves its message null does not replace text from an
	 * earlier call.
	 */
	private String errMsg;

	/**
	 * Hash algorithm codes accepted by the hashAlg overloads of keKeyEnvelopeFile and
	 * keKeyDeEnvelopeFile. Any other value, such as 3, is rejected with -1 before the library is
	 * called.
	 */
	public static final int KEKEY_HASH_ALG_MD5  = 1;
	public static final int KEKEY_HASH_ALG_SHA1 = 2;
	
	/**
	 * The config is kept for logging and also handed to the ZaldenorLib it constructs, so both
	 * work from the same settings.
	 */
	public EnvelopeFile(ZaldenorConfig config)
	{
		this.config	 = config;
		xecurelib	 = new ZaldenorLib(config);
	}

	/**
	 * Returns the status left by the last call on this instance, or 0 if no call has been made
	 * yet.
	 */
	public int getLastError()
	{
		return errno;
	}

	/**
	 * Returns an empty string instead of null, so callers can print or compare the result without
	 * a null check.
	 */
	public String getLastErrorMsg()
	{
		if(errMsg == null)
			return "";

		return errMsg;
	}

	/**
	 * Envelopes the file at filePathIn to the given certificate and writes the result to
	 * filePathOut. A null cert, input path or output path gives -5001, -5002 or -5003, checked in
	 * that order, so with both cert and filePathIn null the result is -5001.
	 */
	public int envelopeFile(String cert, String filePathIn, String filePathOut)
	{
		if(cert == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: cert is null");
			
			errno  = -5001;
			errMsg = new String("EnvelopeFile.envelopeData: cert is null");
			return errno;
		}
		
		if(filePathIn == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: filePathIn is null");
			
			errno  = -5002;
			errMsg = new String("EnvelopeFile.envelopeData: filePathIn is null");
			return errno;
		}
		
		if(filePathOut == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: filePathOut is null");
			
			errno  = -5003;
			errMsg = new String("EnvelopeFile.envelopeData: filePathOut is null");
			return errno;
		}
		
		// The certificate text and both paths are passed as bytes from getBytes, which uses the
		// platform default charset and replaces characters that charset cannot encode.
		errno = xecurelib.envelopeFile(cert.getBytes(), filePathIn.getBytes(), filePathOut.getBytes());

		// The message is copied only when the library set one; otherwise errMsg keeps whatever it
		// held before.
		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		// A nonzero code is only logged here; the same code is returned on both paths.
		if(errno != 0)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: error while enveloping file.");

			return errno;
		}

		return errno;
	}
	
	/**
	 * Same checks, codes and order as envelopeFile, but calls the library's CMS variant.
	 */
	public int envelopeFileCMS(String cert, String filePathIn, String filePathOut)
	{
		if(cert == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: cert is null");
			
			errno  = -5001;
			errMsg = new String("EnvelopeFile.envelopeData: cert is null");
			return errno;
		}
		
		if(filePathIn == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: filePathIn is null");
			
			errno  = -5002;
			errMsg = new String("EnvelopeFile.envelopeData: filePathIn is null");
			return errno;
		}
		
		if(filePathOut == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: filePathOut is null");
			
			errno  = -5003;
			errMsg = new String("EnvelopeFile.envelopeData: filePathOut is null");
			return errno;
		}
		
		errno = xecurelib.envelopeFileCMS(cert.getBytes(), filePathIn.getBytes(), filePathOut.getBytes());
		
		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if(errno != 0)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: error while enveloping file.");

			return errno;
		}

		return errno;
	}
	
	/**
	 * Envelopes one file for several recipients; certs holds one certificate per row and goes to
	 * the library as it is. Only the outer array is checked for null, giving -5001, and its rows
	 * are not checked here.
	 */
	public int multiCertsEnvFileCMS(byte[][] certs, String filePathIn, String filePathOut)
	{
		if(certs == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: cert is null");
			
			errno  = -5001;
			errMsg = new String("EnvelopeFile.envelopeData: cert is null");
			return errno;
		}
		
		if(filePathIn == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: filePathIn is null");
			
			errno  = -5002;
			errMsg = new String("EnvelopeFile.envelopeData: filePathIn is null");
			return errno;
		}
		
		if(filePathOut == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: filePathOut is null");
			
			errno  = -5003;
			errMsg = new String("EnvelopeFile.envelopeData: filePathOut is null");
			return errno;
		}
		
		errno = xecurelib.multiCertsEnvFileCMS(certs,  filePathIn.getBytes(), filePathOut.getBytes());
		
		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if(errno != 0)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: error while enveloping file.");

			return errno;
		}

		return errno;
	}
	
	/**
	 * Takes the certificate and input path as bytes and writes the envelope to out instead of a
	 * file; detach is passed through unchanged. A null out gives -5003, the same code the path
	 * overloads use for a null output path.
	 */
	public int envelopeFile(byte[] cert, byte[] filePathIn, OutputStream out, boolean detach)
	{
		if(cert == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: cert is null");
			
			errno  = -5001;
			errMsg = new String("EnvelopeFile.envelopeData: cert is null");
			return errno;
		}
		
		if(filePathIn == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: filePathIn is null");
			
			errno  = -5002;
			errMsg = new String("EnvelopeFile.envelopeData: filePathIn is null");
			return errno;
		}
		
		if(out == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: out is null");
			
			errno  = -5003;
			errMsg = new String("EnvelopeFile.envelopeData: out is null");
			return errno;
		}
		
		// No conversion is done here, so cert and filePathIn must already be in the byte form the
		// library expects.
		errno = xecurelib.envelopeFile(cert, filePathIn, out, detach);

		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if(errno != 0)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.envelopeFile: error while enveloping file.");

			return errno;
		}

		return errno;
	}
	
	/**
	 * Reverses enveloping from filePathIn into filePathOut with no certificate or key argument.
	 * Unlike the enveloping methods, every failed check returns -1, so only the message tells
	 * which path was null.
	 */
	public int deEnvelopeFile(String filePathIn, String filePathOut)
	{
		if(filePathIn == null)
		{
			errno = -1;
			errMsg = new String("EnvelopeFile.deEnvelopeFile: filePathIn is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.deEnvelopeFile: filePathIn is null");
			return errno;
		}

		if(filePathOut == null)
		{
			errno = -1;
			errMsg = new String("EnvelopeFile.deEnvelopeFile: filePathOut is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.deEnvelopeFile: filePathOut is null");
			return errno;
		}

		errno = xecurelib.deEnvelopeFile(filePathIn.getBytes(), filePathOut.getBytes());

		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		// A failure is logged, but the library code is still returned unchanged.
		if(errno != 0)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.deEnvelopeFile: data is null. error while DeEnveloping File.");
		}

		return errno;
	}

	// Envelope File by kekey
	public int keKeyEnvelopeFile(byte[] keKey, String filePathIn, String filePathOut)
	{
		// Envelopes with the key-encryption key keKey instead of a certificate. The key bytes go
		// to the library unchanged, and a null key, input path or output path gives -5001, -5002
		// or -5003.
		if(keKey == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile: keKey is null");
			
			errno  = -5001;
			errMsg = new String("EnvelopeFile.keKeyEnvelopeFile: keKey is null");
			return errno;
		}
		
		if(filePathIn == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile: filePathIn is null");
			
			errno  = -5002;
			errMsg = new String("EnvelopeFile.keKeyEnvelopeFile: filePathIn is null");
			return errno;
		}
		
		if(filePathOut == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile: filePathOut is null");
			
			errno  = -5003;
			errMsg = new String("EnvelopeFile.keKeyEnvelopeFile: filePathOut is null");
			return errno;
		}
		
		errno = xecurelib.keKeyEnvelopeFile(keKey, filePathIn.getBytes(), filePathOut.getBytes());

		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if(errno != 0)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile: error while enveloping file.");

			return errno;
		}

		return errno;
	}
	
	/**
	 * CMS form of the key-based envelope, with the same checks and codes, calling
	 * keKeyEnvelopeFileCMS on the library.
	 */
	public int keKeyEnvelopeFile_CMS(byte[] keKey, String filePathIn, String filePathOut)
	{
		if(keKey == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile_CMS: keKey is null");
			
			errno  = -5001;
			errMsg = new String("EnvelopeFile.keKeyEnvelopeFile_CMS: keKey is null");
			return errno;
		}
		
		if(filePathIn == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile_CMS: filePathIn is null");
			
			errno  = -5002;
			errMsg = new String("EnvelopeFile.keKeyEnvelopeFile_CMS: filePathIn is null");
			return errno;
		}
		
		if(filePathOut == null)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile_CMS: filePathOut is null");
			
			errno  = -5003;
			errMsg = new String("EnvelopeFile.keKeyEnvelopeFile_CMS: filePathOut is null");
			return errno;
		}
		
		errno = xecurelib.keKeyEnvelopeFileCMS(keKey, filePathIn.getBytes(), filePathOut.getBytes());
		
		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if(errno != 0)
		{
			// Write Error Level Log
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile_CMS: error while enveloping file.");

			return errno;
		}

		return errno;
	}

	/**
	 * Reverses a key-based envelope. As in deEnvelopeFile, every failed check returns -1, and the
	 * checks run key first, then input path, then output path.
	 */
	public int keKeyDeEnvelopeFile(byte[] keKey, String filePathIn, String filePathOut)
	{
		if(keKey == null)
		{
			errno = -1;
			errMsg = new String("EnvelopeFile.keKeydeEnvelopeFile: keKey is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeydeEnvelopeFile: keKey is null");
			return errno;
		}

		if(filePathIn == null)
		{
			errno = -1;
			errMsg = new String("EnvelopeFile.keKeydeEnvelopeFile: filePathIn is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeydeEnvelopeFile: filePathIn is null");
			return errno;
		}

		if(filePathOut == null)
		{
			errno = -1;
			errMsg = new String("EnvelopeFile.keKeydeEnvelopeFile: filePathOut is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeydeEnvelopeFile: filePathOut is null");
			return errno;
		}

		errno = xecurelib.keKeyDeEnvelopeFile(keKey, filePathIn.getBytes(), filePathOut.getBytes());

		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if(errno != 0)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeydeEnvelopeFile: data is null. error while DeEnveloping File.");
		}

		return errno;
	}

	/**
	 * Also takes a hash algorithm code and an smime flag, and calls the library's Ex method.
	 * Checks run in the order key, input path, output path, hashAlg, each failing with -1, so a
	 * null key with hashAlg 7 reports the key rather than the algorithm.
	 */
	public int keKeyEnvelopeFile(byte[] keKey, int hashAlg, String filePathIn, String filePathOut, boolean smime)
	{
		// 1. keKey Null Check
		if(keKey == null)
		{
			errno  = -1;
			errMsg = new String("keKey is null");

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile: keKey is null");
			return errno;
		}

		if(filePathIn == null)
		{
			errno	= -1;
			errMsg  = new String("filePathIn is null");

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile: filePathIn is null");
			return errno;
		}

		if(filePathOut == null)
		{
			errno	= -1;
			errMsg  = new String("filePathOut is null");

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile: filePathOut is null");
			return errno;
		}

		// Only the two KEKEY_HASH_ALG codes pass: hashAlg 1 or 2 continue, while 0 or 3 stop here.
		if((hashAlg != KEKEY_HASH_ALG_MD5) && (hashAlg != KEKEY_HASH_ALG_SHA1))
		{
			errno	= -1;
			errMsg  = new String("invalid keKey hash algorithm");

			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile: invalid keKey hash algorithm");
			return errno;
		}

		// smime is passed through without any check.
		errno = xecurelib.keKeyEnvelopeFileEx(keKey, hashAlg, filePathIn.getBytes(), filePathOut.getBytes(), smime);

		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if(errno != 0)
		{
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeyEnvelopeFile: error while enveloping file.");
		}

		return errno;
	}

	/**
	 * De-enveloping counterpart of the hashAlg overload, with the same checks in the same order,
	 * each returning -1, but with no smime flag.
	 */
	public int keKeyDeEnvelopeFile(byte[] keKey, int hashAlg, String filePathIn, String filePathOut)
	{
		// 1. keKey Null Check
		if(keKey == null)
		{
			errno = -1;
			errMsg = new String("keKey is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeydeEnvelopeFile: keKey is null");
			return errno;
		}

		if(filePathIn == null)
		{
			errno	= -1;
			errMsg  = new String("filePathIn is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeydeEnvelopeFile: filePathIn is null");
			return errno;
		}

		if(filePathOut == null)
		{
			errno	= -1;
			errMsg  = new String("filePathOut is null");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeydeEnvelopeFile: filePathOut is null");
			return errno;
		}

		if((hashAlg != KEKEY_HASH_ALG_MD5) && (hashAlg != KEKEY_HASH_ALG_SHA1))
		{
			errno	= -1;
			errMsg  = new String("invalid keKey hash algorithm");
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeydeEnvelopeFile: invalid keKey hash algorithm");
			return errno;
		}

		// hashAlg reaches the library only after it has been checked against the two codes above.
		errno = xecurelib.keKeyDeEnvelopeFileEx(keKey, hashAlg, filePathIn.getBytes(), filePathOut.getBytes());

		if(xecurelib.errMsg != null)
			errMsg = new String(xecurelib.errMsg);

		if(errno != 0)
		{
			// The failure is logged, and the library code is returned as it is.
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "EnvelopeFile.keKeydeEnvelopeFile: error while DeEnveloping File.");
		}

		return errno;
	}
}
