/*
 * Stand-in for the servers the app talks to, which can't be had here, in one HTTPS server on
 * 127.0.0.1:8082 (the host server.example is pointed here by stubs/hosts):
 * - the game server: /app/Login/GetLatestVersions answers latestVersions from stubs/server.properties,
 *   and /app/libs/NAME.zip serves a zip holding a stand-in libcocos2dcpp.so;
 * - the TV SDK's sign-in service: /sdk/qr/ticket hands out a ticket with the URL of its QR image
 *   (a placeholder PNG), /sdk/qr/scan binds an open id to a ticket as a phone's scan would, and
 *   /sdk/qr/poll answers with the bound id, or nothing before the scan;
 * - the real-name check: /sdk/fcm/check answers {"Result":"0"} for an adult, "1" for someone under
 *   18, "2" for a name or ID number (GB 11643) that does not pass.
 * Its certificate is the key store that javax.net.ssl.keyStore names.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

public class StandInServer {
	public static final String BASE_URL = "https://server.example:8082/";
	/** stubs/server.properties, read at start; a test may change an answer for its own run. */
	public static final Properties settings = new Properties();
	/** The ticket handed out last. */
	public static volatile String lastTicket;

	private static final int[] ID_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final Map<String, String> openIds = new ConcurrentHashMap<String, String>();
	private static HttpsServer server;

	/** Starts the server once; later calls only read the settings again. */
	public static synchronized void start() throws Exception {
		try (InputStream in = new FileInputStream("stubs/server.properties")) {
			settings.load(in);
		}
		if (server != null) {
			return;
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8082), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", StandInServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String path = exchange.getRequestURI().getPath();
		String type = "text/plain; charset=utf-8";
		byte[] answer;
		if (path.equals("/app/Login/GetLatestVersions")) {
			answer = utf8(settings.getProperty("latestVersions"));
		} else if (path.startsWith("/app/libs/") && path.endsWith(".zip")) {
			answer = engineZip(path.substring("/app/libs/".length()));
			type = "application/zip";
		} else if (path.equals("/sdk/qr/ticket")) {
			String ticket = UUID.randomUUID().toString();
			openIds.put(ticket, "");
			lastTicket = ticket;
			answer = utf8("{\"ticket\":\"" + ticket + "\",\"qrUrl\":\"" + BASE_URL + "sdk/qr/image?ticket=" + ticket + "\"}");
		} else if (path.equals("/sdk/qr/image") && openIds.containsKey(form.get("ticket"))) {
			answer = Files.readAllBytes(Paths.get("stubs/server/qr.png"));
			type = "image/png";
		} else if (path.equals("/sdk/qr/scan") && openIds.containsKey(form.get("ticket")) && form.get("openId") != null) {
			openIds.put(form.get("ticket"), form.get("openId"));
			answer = utf8("ok");
		} else if (path.equals("/sdk/qr/poll") && openIds.containsKey(form.get("ticket"))) {
			answer = utf8(openIds.get(form.get("ticket")));
		} else if (path.equals("/sdk/fcm/check")) {
			answer = utf8("{\"Result\":\"" + checkIdentity(form.get("idNo"), form.get("realName")) + "\"}");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** "0" adult, "1" under 18, "2" no name, or an ID number that fails GB 11643. */
	static String checkIdentity(String idNo, String realName) {
		if (realName == null || realName.isEmpty() || idNo == null || !idNo.matches("\\d{17}[\\dXx]")) {
			return "2";
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idNo.charAt(i) - '0') * ID_WEIGHTS[i];
		}
		if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(idNo.charAt(17))) {
			return "2";
		}
		try {
			LocalDate birth = LocalDate.parse(idNo.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
			return birth.plusYears(18).isAfter(LocalDate.now()) ? "1" : "0";
		} catch (DateTimeParseException e) {
			return "2";
		}
	}

	private static byte[] engineZip(String zipName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("libcocos2dcpp.so"));
			zip.write(utf8("stand-in engine library from " + zipName));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	/** The query's and the url-encoded body's fields. */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
