/*
 * Proxies loopback traffic for the tests. An accept thread gives each client its own thread, which
 * reads a SOCKS5 handshake or an HTTP request head, connects to the named target, then copies
 * bytes both ways. relayed counts clients that reached a target, letting tests tell proxied
 * traffic from direct.
 */
package com.example.proxysdk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** A SOCKS5 or HTTP proxy (CONNECT and absolute-URI requests) on loopback, counting what it relays. */
class LoopbackProxy {
	final ServerSocket server;
	final AtomicInteger relayed = new AtomicInteger();
	private final boolean socks;

	LoopbackProxy(boolean socks) throws IOException {
		this.socks = socks;
		server = new ServerSocket(0);
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		// Daemon, so the blocking accept loop never holds the JVM open; it ends when accept
		// throws.
		accept.setDaemon(true);
		accept.start();
	}

	int port() {
		return server.getLocalPort();
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			Socket target;
			if (socks) {
				DataInputStream data = new DataInputStream(in);
				// The greeting is version 5, a method count and that many method bytes, which are
				// skipped; the reply chooses no authentication.
				data.readFully(new byte[data.read() == 5 ? data.read() : 0]);
				out.write(new byte[] { 5, 0 });
				// Version, command and reserved bytes are skipped, so every command is treated as
				// connect. Address type 1 is four IPv4 bytes; any other type is a length-prefixed
				// name.
				data.readFully(new byte[3]);
				int type = data.read();
				byte[] host = new byte[type == 1 ? 4 : data.read()];
				data.readFully(host);
				String name = type == 1 ? (host[0] & 255) + "." + (host[1] & 255) + "." + (host[2] & 255) + "." + (host[3] & 255)
						: new String(host, StandardCharsets.US_ASCII);
				target = new Socket(name, data.readUnsignedShort());
				out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
			} else {
				String head = readHead(in);
				String[] request = head.split(" ", 3);
				if (request[0].equals("CONNECT")) {
					String[] hostPort = request[1].split(":");
					try {
						target = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
					} catch (IOException e) {
						out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
						client.close();
						return;
					}
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				} else {
					URI uri = URI.create(request[1]);
					target = new Socket(uri.getHost(), uri.getPort());
					target.getOutputStream().write((request[0] + " " + uri.getRawPath() + " " + request[2])
							.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			relayed.incrementAndGet();
			new Thread(() -> pipe(client, target)).start();
			// Each direction has its own thread and half-closes its output when its input ends.
			pipe(target, client);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c < 0) {
				throw new IOException("request cut off");
			}
			head.write(c);
		}
		return head.toString(StandardCharsets.ISO_8859_1);
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}
}
