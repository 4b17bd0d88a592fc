/*
 * Stand-in for the three servers that the app calls over http and that can't be had here: the
 * ranking server (RankingServer), the update service (UpdateServer) and the ad server
 * (AdServer). It is one HTTP server on 127.0.0.1, on a free port that it sets as the JVM's
 * http.proxyPort: with http.proxyHost (pom.xml), that setting sends every http:// URL that the app
 * opens here, whole, and the URL's host picks the stand-in that answers it.
 */
package cn.solrelin.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {
	/** One stand-in server: the answer to a path and query, or null for 404. */
	public interface StandIn {
		String answer(String path, Map<String, String> query);
	}

	public static RankingServer ranking;
	public static UpdateServer update;
	public static AdServer ads;
	private static HttpServer server;

	/** Starts the server with three empty stand-ins. */
	public static synchronized void start() throws IOException {
		stop();
		ranking = new RankingServer();
		update = new UpdateServer();
		ads = new AdServer();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			StandIn standIn = "ranking.example".equals(uri.getHost()) ? ranking
					: "dc.update-service.example".equals(uri.getHost()) ? update
					: "ads.example".equals(uri.getHost()) ? ads : null;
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
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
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
