/*
 * Stand-in for the three servers that the app calls over https and that can't be had here: the
 * ranking server (RankingServer), the update service (UpdateServer) and the ad server
 * (AdServer). It is one HTTPS server on 127.0.0.1, with the certificate that the build makes for
 * their hosts (pom.xml: the test JVM trusts it), behind a proxy on a free port that it sets as the
 * JVM's https.proxyPort: with https.proxyHost (pom.xml), that setting tunnels every https:// URL
 * that the app opens here, and the request's Host picks the stand-in that answers it.
 */
package cn.solrelin.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	/** One stand-in server: the answer to a path and query, or null for 404. */
	public interface StandIn {
		String answer(String path, Map<String, String> query);
	}

	public static RankingServer ranking;
	public static UpdateServer update;
	public static AdServer ads;
	private static HttpsServer server;
	private static ServerSocket proxy;

	/** Starts the server with three empty stand-ins. */
	public static synchronized void start() throws IOException {
		stop();
		ranking = new RankingServer();
		update = new UpdateServer();
		ads = new AdServer();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			String host = exchange.getRequestHeaders().getFirst("Host");
			StandIn standIn = "ranking.example".equals(host) ? ranking
					: "dc.update-service.example".equals(host) ? update
					: "ads.example".equals(host) ? ads : null;
			String answer = standIn == null ? null : standIn.answer(uri.getPath(), query(uri));
			byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		proxy = new ServerSocket(0, 50, server.getAddress().getAddress());
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		final ServerSocket listening = proxy;
		Thread tunnels = new Thread(() -> {
			try {
				while (true) {
					tunnel(listening.accept());
				}
			} catch (IOException closed) {
				// stopped
			}
		});
		tunnels.setDaemon(true);
		tunnels.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			try {
				proxy.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** TLS with the key that the build made (pom.xml), which the test JVM trusts. */
	private static SSLContext tls() throws IOException {
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Answers the client's CONNECT, then joins it to the HTTPS server both ways. */
	private static void tunnel(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		for (int c, ends = 0; ends < 4 && (c = in.read()) >= 0;) {
			ends = c == '\r' || c == '\n' ? ends + 1 : 0;
		}
		client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		Socket target = new Socket(server.getAddress().getAddress(), server.getAddress().getPort());
		pipe(in, target.getOutputStream(), target);
		pipe(target.getInputStream(), client.getOutputStream(), client);
	}

	private static void pipe(InputStream from, OutputStream to, Socket closing) {
		Thread thread = new Thread(() -> {
			try (Socket socket = closing) {
				from.transferTo(to);
			} catch (IOException e) {
				// the other side closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> query = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	/** Escapes text for an XML element. */
	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
