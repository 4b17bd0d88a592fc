/*
 * Stand-in for the in-house ad server (SolrelinAdSystem's URL_LOAD and URL_CLICK). It serves the
 * ads it was given in turn: /adver[/debug]/<device>/... answers an RSS item with the ad's HTML
 * (description) and code (guid); /click[/debug]/<device>/<key>/<code>/... answers the click kind
 * (1 or 2: open the link, 3: dial the number) and the link of the ad with that code.
 */
package cn.solrelin.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdServer implements StandInServer.StandIn {
	private final List<String[]> ads = new ArrayList<String[]>();
	private int next;
	/** The paths of the requests received, in order. */
	public final List<String> received = new ArrayList<String>();

	public synchronized void add(String code, String html, int click, String link) {
		ads.add(new String[] { code, html, String.valueOf(click), link });
	}

	public synchronized String answer(String path, Map<String, String> query) {
		received.add(path);
		String[] parts = path.replaceFirst("^/(adver|click)(/debug)?/", "").split("/");
		if (path.startsWith("/adver/") && parts.length == 11 && !ads.isEmpty()) {
			String[] ad = ads.get(next++ % ads.size());
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel><item>"
					+ "<description>" + StandInServer.xml(ad[1]) + "</description><guid>" + ad[0]
					+ "</guid></item></channel></rss>\n";
		}
		if (path.startsWith("/click/") && parts.length == 6) {
			for (String[] ad : ads) {
				if (ad[0].equals(parts[2])) {
					return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<click><code>\n" + ad[2]
							+ "\n</code><link>" + StandInServer.xml(ad[3]) + "</link></click>\n";
				}
			}
		}
		return null;
	}
}
