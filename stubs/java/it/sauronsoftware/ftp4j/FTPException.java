/* Part of the small ftp4j replacement in stubs/ (ftp4j is not served by Maven Central). */
package it.sauronsoftware.ftp4j;

/** A reply of the server that refuses a command: its code and its words. */
public class FTPException extends Exception {
	public FTPException(int code, String message) {
		super(code + " " + message);
	}
}
