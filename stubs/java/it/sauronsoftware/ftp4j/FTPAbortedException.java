/* Part of the small ftp4j replacement in stubs/ (ftp4j is not served by Maven Central). */
package it.sauronsoftware.ftp4j;

/** Named by callers' throws clauses; this replacement never raises it. */
public class FTPAbortedException extends Exception {
}
