/*
 * Checked exception that may carry a message describing the failure.
 */
package zaldenor.crypto;

public class InvalidCertificateFormatException extends Exception {
	public InvalidCertificateFormatException(String msg) {
		super(msg);
	}
	
	public InvalidCertificateFormatException() {
	}
}
