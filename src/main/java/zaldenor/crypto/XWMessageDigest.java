/*
 * Thin wrapper over java.security.MessageDigest. getInstance turns an unknown algorithm into a
 * printed stack trace and a null return, and the static digest turns that null into an
 * IllegalArgumentException.
 */
package zaldenor.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XWMessageDigest
{
	
	private MessageDigest md = null;
	
	private XWMessageDigest(String algorithm) throws NoSuchAlgorithmException{
		md = MessageDigest.getInstance(algorithm);
	}
	
	public static XWMessageDigest getInstance(String algorithm){
		try{
			return new XWMessageDigest(algorithm);
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		return null;
	}
	
	public void addPlain(byte[] data){
		md.update(data);
	}
	
	/**
	 * MessageDigest.digest resets the state, so the data added with addPlain is consumed and the
	 * next digest starts empty.
	 */
	public byte[] digest(){
		return md.digest();
	}
	
	/**
	 * Appends data to anything already added with addPlain before finishing, then resets.
	 */
	public byte[] digest(byte[] data){
		return md.digest(data);
	}
	
	public static byte [] digest(String algo, byte[] data){
		XWMessageDigest md = getInstance(algo);
		if(md == null)
			throw new IllegalArgumentException("unsupported digest algorithm: " + algo);
		return md.digest(data);
	}

}
