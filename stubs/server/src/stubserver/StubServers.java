// Stand-in for the app's web servers (203.0.113.1, .10, .11:10000, .12): one HTTP listener on 127.0.0.1 that the app
// reaches through the JVM proxy setting (http.proxyHost/http.proxyPort), so requests carry absolute URIs. *.php goes
// to the Store by script name whatever the host and prefix; anything else is a static file (uploads, then seed data).
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServers {

	private static HttpServer http;
	private static Store store;

	private StubServers() {
	}

	/**
	 * Starts the web server on a free port of this machine (seed data from -Dstub.data.dir) and the TCP servers, once.
	 * The JVM's proxy settings point every http:// URL the app names at it.
	 */
	public static synchronized void start() {
		if (http == null) {
			store = new Store(new File(System.getProperty("stub.data.dir", "stubs/server/data")));
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			http.createContext("/", StubServers::handle);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-http");
				t.setDaemon(true);
				return t;
			}));
			http.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		}
		TcpServers.start();
	}

	/** The web server's state, for tests to seed and inspect (synchronize on it while touching its collections). */
	public static synchronized Store state() {
		return store;
	}

	private static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] reply;
		String type = "text/html; charset=utf-8";
		if (name.endsWith(".php")) {
			Map<String, String> p = new HashMap<>();
			form(uri.getRawQuery(), p);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] upload = null;
			if (ct != null && ct.startsWith("multipart/form-data"))
				upload = multipart(body, ct.substring(ct.indexOf("boundary=") + 9), p);
			else
				form(new String(body, StandardCharsets.UTF_8), p);
			String r = store.call(name.substring(0, name.length() - 4), p, upload);
			reply = r == null ? null : r.getBytes(StandardCharsets.UTF_8);
		} else {
			reply = store.file(path);
			type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".html") ? type : "application/octet-stream";
		}
		if (reply == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			ex.getResponseBody().write(reply);
		}
		ex.close();
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""), FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** Puts the text parts into p and a file part's file name under its field name; returns the file's bytes. */
	private static byte[] multipart(byte[] body, String boundary, Map<String, String> p) {
		String s = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + boundary;
		byte[] file = null;
		int i = s.indexOf(sep);
		while (i >= 0 && !s.startsWith("--", i + sep.length())) {
			int start = s.indexOf("\r\n\r\n", i) + 4, end = s.indexOf("\r\n" + sep, start);
			String head = s.substring(i, start);
			Matcher n = NAME.matcher(head), f = FILENAME.matcher(head);
			n.find();
			if (f.find()) {
				p.put(n.group(1), new String(f.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				file = Arrays.copyOfRange(body, start, end);
			} else {
				p.put(n.group(1), new String(body, start, end - start, StandardCharsets.UTF_8));
			}
			i = end + 2;
		}
		return file;
	}
}
