/*
 * Small replacement for ftp4j's FTPClient (ftp4j is not served by Maven Central), with just the
 * members the project calls. It speaks FTP over sockets: passive mode only, every connection
 * opened through the connector when one is set.
 */
package it.sauronsoftware.ftp4j;

import it.sauronsoftware.ftp4j.connectors.HTTPTunnelConnector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks FTP over one control socket and opens one passive data socket for each listing or
 * download, going through the tunnel connector when one is set. Unlike ftp4j, it has no active
 * mode and reads each transfer fully into memory before writing it out.
 */
public class FTPClient {
	public static final int TYPE_BINARY = 2;

	private HTTPTunnelConnector connector;
	private Socket control;
	private BufferedReader reader;
	private Writer writer;
	private String transferType = "A";

	public void setConnector(HTTPTunnelConnector connector) {
		this.connector = connector;
	}

	public boolean isConnected() {
		return control != null;
	}

	public void connect(String host, int port) throws IOException, FTPIllegalReplyException,
			FTPException {
		if (control != null) {
			throw new IllegalStateException("Client already connected to a server");
		}
		Socket socket = open(host, port);
		control = socket;
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		try {
			expect(readReply(), 2);
		} catch (IOException | FTPException | FTPIllegalReplyException e) {
			disconnect(false);
			throw e;
		}
	}

	public void login(String username, String password) throws IOException,
			FTPIllegalReplyException, FTPException {
		String[] reply = command("USER " + username);
		if (reply[0].equals("331")) {
			reply = command("PASS " + password);
		}
		expect(reply, 2);
	}

	/**
	 * Any type other than TYPE_BINARY gives ASCII here, whereas ftp4j's automatic type picks text
	 * or binary by file extension.
	 */
	public void setType(int type) {
		transferType = type == TYPE_BINARY ? "I" : "A";
	}

	public void changeDirectory(String path) throws IOException, FTPIllegalReplyException,
			FTPException {
		expect(command("CWD " + path), 2);
	}

	public String currentDirectory() throws IOException, FTPIllegalReplyException, FTPException {
		String[] reply = expect(command("PWD"), 2);
		int open = reply[1].indexOf('"');
		int close = reply[1].lastIndexOf('"');
		if (open < 0 || close <= open) {
			throw new FTPIllegalReplyException(reply[1]);
		}
		return reply[1].substring(open + 1, close);
	}

	/** The names in the current directory, read over a passive data connection. */
	public FTPFile[] list() throws IOException, FTPIllegalReplyException, FTPException,
			FTPDataTransferException, FTPAbortedException, FTPListParseException {
		List<FTPFile> files = new ArrayList<FTPFile>();
		// Sends NLST and keeps only the names, whereas ftp4j lists with LIST and also fills in
		// size, date and type.
		for (String name : new String(transfer("NLST"), StandardCharsets.UTF_8).split("\r?\n")) {
			if (!name.isEmpty()) {
				files.add(new FTPFile(name.substring(name.lastIndexOf('/') + 1)));
			}
		}
		return files.toArray(new FTPFile[0]);
	}

	public void download(String remoteFileName, File localFile) throws IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		byte[] data = transfer("RETR " + remoteFileName);
		OutputStream out = new FileOutputStream(localFile);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** Closes the control connection; QUIT is sent first only when sendQuit is true. */
	public void disconnect(boolean sendQuit) throws IOException, FTPIllegalReplyException,
			FTPException {
		if (control == null) {
			return;
		}
		try {
			if (sendQuit) {
				command("QUIT");
			}
		} finally {
			control.close();
			control = null;
		}
	}

	private Socket open(String host, int port) throws IOException {
		return connector == null ? new Socket(host, port) : connector.connect(host, port);
	}

	private byte[] transfer(String request) throws IOException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException {
		expect(command("TYPE " + transferType), 2);
		String[] pasv = expect(command("PASV"), 2);
		String[] n = pasv[1].replaceAll("^[^(]*\\(|\\).*$", "").split(",");
		if (n.length != 6) {
			throw new FTPIllegalReplyException(pasv[1]);
		}
		String host = n[0].trim() + "." + n[1].trim() + "." + n[2].trim() + "." + n[3].trim();
		int port = Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim());
		Socket data = open(host, port);
		try {
			expect(command(request), 1);
			byte[] content = data.getInputStream().readAllBytes();
			data.close();
			expect(readReply(), 2);
			return content;
		} catch (IOException e) {
			throw new FTPDataTransferException(e.toString());
		} finally {
			data.close();
		}
	}

	private String[] command(String line) throws IOException, FTPIllegalReplyException {
		if (control == null) {
			throw new IllegalStateException("Client not connected");
		}
		writer.write(line + "\r\n");
		writer.flush();
		return readReply();
	}

	/** A reply as its code and its last line; the lines of a multi-line reply are passed over. */
	private String[] readReply() throws IOException, FTPIllegalReplyException {
		String line = reader.readLine();
		if (line == null || line.length() < 3 || !line.substring(0, 3).matches("\\d{3}")) {
			throw new FTPIllegalReplyException(String.valueOf(line));
		}
		String code = line.substring(0, 3);
		if (line.length() > 3 && line.charAt(3) == '-') {
			do {
				line = reader.readLine();
				if (line == null) {
					throw new FTPIllegalReplyException("reply cut off");
				}
			} while (!line.startsWith(code + " "));
		}
		return new String[] { code, line };
	}

	private static String[] expect(String[] reply, int kind) throws FTPException {
		if (reply[0].charAt(0) - '0' != kind) {
			throw new FTPException(Integer.parseInt(reply[0]), reply[1].substring(Math.min(4, reply[1].length())));
		}
		return reply;
	}
}
