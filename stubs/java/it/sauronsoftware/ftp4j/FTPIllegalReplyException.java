/* Part of the small ftp4j replacement in stubs/ (ftp4j is not served by Maven Central). */
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
	public FTPIllegalReplyException(String message) {
		super(message);
	}
}
