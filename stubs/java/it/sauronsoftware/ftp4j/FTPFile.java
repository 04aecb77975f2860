/* Part of the small ftp4j replacement in stubs/ (ftp4j is not served by Maven Central). */
package it.sauronsoftware.ftp4j;

/** An entry of a directory listing, known by its name. */
public class FTPFile {
	private final String name;

	public FTPFile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
