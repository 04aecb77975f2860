/*
 * Checks ProxySdk's socket, HttpURLConnection, HttpClient and FTP helpers against a loopback web
 * server and an FTP server holding one file. The web server answers every path with one fixed
 * body. LoopbackProxy's relayed count tells whether traffic went through a proxy. The servers
 * start once for the class and stop after all tests; each test makes its own proxy.
 */
package com.example.proxysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** ProxySdk's calls, which the native game makes over JNI, against servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ProxySdkTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static HttpServer web;
	private static FtpServer ftp;
	private static int ftpPort;
	private final ProxySdk sdk = ProxySdk.getInstance();

	@BeforeClass
	public static void startServers() throws Exception {
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			byte[] body = "hello from the web".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();

		// The user's home is the folder above pub, so after login the file is reached as
		// pub/game.dat.
		File pub = folder.newFolder("home", "pub");
		Files.write(new File(pub, "game.dat").toPath(), "level data".getBytes(StandardCharsets.UTF_8));
		// Finds a free port by binding port 0 and closing it, then gives that number to the FTP
		// listener.
		try (ServerSocket free = new ServerSocket(0)) {
			ftpPort = free.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("game");
		user.setPassword("secret");
		user.setHomeDirectory(pub.getParent());
		// Users live in a properties user manager created with no file; the one test user is saved
		// into it.
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
	}

	@AfterClass
	public static void stopServers() {
		web.stop(0);
		ftp.stop();
	}

	private static String webUrl() {
		return "http://127.0.0.1:" + web.getAddress().getPort() + "/";
	}

	private static String read(InputStream in) throws Exception {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void proxySocketIsDirectOrThroughSocksAndNullWhenUnreachable() throws Exception {
		LoopbackProxy socks = new LoopbackProxy(true);
		for (String proxyHost : new String[] { "", "127.0.0.1" }) {
			try (Socket socket = sdk.getProxySocket("127.0.0.1", web.getAddress().getPort(), proxyHost, socks.port(), 5000)) {
				OutputStream out = socket.getOutputStream();
				// HTTP/1.0 makes the server close after replying, so reading to end of stream
				// returns. The raw bytes include headers, hence endsWith.
				out.write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				assertTrue(read(socket.getInputStream()).endsWith("hello from the web"));
			}
		}
		assertEquals(1, socks.relayed.get());
		int closed;
		// A port just freed has no listener, so the direct connect fails and getProxySocket is
		// expected to return null rather than throw.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		assertNull(sdk.getProxySocket("127.0.0.1", closed, "", 0, 5000));
	}

	@Test
	public void httpUrlConnectionIsDirectOrThroughTheHttpProxy() throws Exception {
		LoopbackProxy http = new LoopbackProxy(false);
		// A null proxy host means a direct connection, shown by relayed staying 0.
		HttpURLConnection direct = sdk.getProxyHttpUrlConnection(new URL(webUrl()), null, 0);
		assertEquals("hello from the web", read(direct.getInputStream()));
		assertEquals(0, http.relayed.get());
		// Plain http through an HTTP proxy sends an absolute-URI request, which LoopbackProxy
		// rewrites to a path before forwarding.
		HttpURLConnection proxied = sdk.getProxyHttpUrlConnection(new URL(webUrl()), "127.0.0.1", http.port());
		assertEquals("hello from the web", read(proxied.getInputStream()));
		assertEquals(1, http.relayed.get());
	}

	@Test
	public void httpClientGoesThroughTheGivenProxyOrDirect() throws Exception {
		LoopbackProxy http = new LoopbackProxy(false);
		assertEquals("hello from the web", EntityUtils.toString(sdk.getProxyHttpClient("127.0.0.1", http.port())
				.execute(new HttpGet(webUrl())).getEntity()));
		assertEquals(1, http.relayed.get());
		// An empty host with port 0 is expected to skip the proxy, so the count stays at one.
		assertEquals("hello from the web", EntityUtils.toString(sdk.getProxyHttpClient("", 0)
				.execute(new HttpGet(webUrl())).getEntity()));
		assertEquals(1, http.relayed.get());
	}

	@Test
	public void ftpProxyDownloadsThroughAnHttpTunnel() throws Exception {
		LoopbackProxy http = new LoopbackProxy(false);
		File local = new File(folder.getRoot(), "downloads");
		assertTrue(sdk.ftpProxy("127.0.0.1", ftpPort, "127.0.0.1", http.port(), "game", "secret", "pub", "game.dat", local.getPath()));
		assertEquals("level data", new String(Files.readAllBytes(new File(local, "game.dat").toPath()), StandardCharsets.UTF_8));
		// At least three relays are expected, since the control connection and the data
		// connections each pass through the tunnel.
		assertTrue(http.relayed.get() >= 3);

		// A missing remote file still returns true but writes nothing. A wrong password, an
		// unresolvable host or a missing remote folder each return false.
		assertTrue(sdk.ftpProxy("127.0.0.1", ftpPort, "127.0.0.1", http.port(), "game", "secret", "pub", "absent.dat", local.getPath()));
		assertFalse(new File(local, "absent.dat").exists());
		assertFalse(sdk.ftpProxy("127.0.0.1", ftpPort, "127.0.0.1", http.port(), "game", "wrong", "pub", "game.dat", local.getPath()));
		assertFalse(sdk.ftpProxy("no-such-host.invalid", ftpPort, "127.0.0.1", http.port(), "game", "secret", "pub", "game.dat", local.getPath()));
		assertFalse(sdk.ftpProxy("127.0.0.1", ftpPort, "127.0.0.1", http.port(), "game", "secret", "nowhere", "game.dat", local.getPath()));
	}
}
