/* Part of the small ftp4j replacement in stubs/ (ftp4j is not served by Maven Central). */
package it.sauronsoftware.ftp4j.connectors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Opens every connection, control and data, through an HTTP proxy with CONNECT. */
public class HTTPTunnelConnector {
	private final String proxyHost;
	private final int proxyPort;

	public HTTPTunnelConnector(String proxyHost, int proxyPort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public Socket connect(String host, int port) throws IOException {
		Socket socket = new Socket(proxyHost, proxyPort);
		try {
			String target = host + ":" + port;
			OutputStream out = socket.getOutputStream();
			out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			String status = readLine(socket.getInputStream());
			String[] parts = status.split(" ");
			if (parts.length < 2 || !parts[1].equals("200")) {
				throw new IOException("Proxy refused the tunnel to " + target + ": " + status);
			}
			while (!readLine(socket.getInputStream()).isEmpty()) {
				// the rest of the proxy's headers
			}
			return socket;
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	// Byte by byte, so nothing that follows the proxy's answer is read ahead.
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				throw new IOException("Proxy closed the connection");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
