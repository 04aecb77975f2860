/* Part of the small ftp4j replacement in stubs/ (ftp4j is not served by Maven Central). */
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {
	public FTPAbortedException(String message) {
		super(message);
	}
}
