/*
 * Stand-in for the maker's update service (CheckVersion's URL_CHECK). It holds the newest release
 * and at most one promotion, as a test or a run gives them, and answers
 * /ver[/debug]/<phone id>/<app key>/<version code>/<language> with the RSS that
 * cn.solrelin.checkversion.RssKeywordParser reads. The status comes from the version code sent:
 * 1 (update) when it is older than the newest release, else 2 when a promotion is held, else 0.
 */
package cn.solrelin.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpdateServer implements StandInServer.StandIn {
	private int version;
	private String title = "";
	private String description = "";
	private String link = "";
	private String promotion;
	/** The paths of the requests received, in order. */
	public final List<String> received = new ArrayList<String>();

	public synchronized void release(int version, String title, String description, String link) {
		this.version = version;
		this.title = title;
		this.description = description;
		this.link = link;
	}

	public synchronized void promote(int display, String title, String link, String html,
			int width, int height) {
		promotion = "<display>" + display + "</display><item><title>" + StandInServer.xml(title)
				+ "</title><link>" + StandInServer.xml(link) + "</link><description>"
				+ StandInServer.xml(html) + "</description><width>" + width + "</width><height>"
				+ height + "</height></item>";
	}

	public synchronized String answer(String path, Map<String, String> query) {
		received.add(path);
		String[] parts = path.replaceFirst("^/ver(/debug)?/", "").split("/");
		if (!path.startsWith("/ver/") || parts.length != 4 || !parts[2].matches("\\d+")) {
			return null;
		}
		int status = Integer.parseInt(parts[2]) < version ? 1 : promotion != null ? 2 : 0;
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel>\n"
				+ "<status>" + status + "</status><title>" + StandInServer.xml(title) + "</title>"
				+ "<description>" + StandInServer.xml(description) + "</description><link>"
				+ StandInServer.xml(link) + "</link>\n<promotion>"
				+ (promotion == null ? "<display>0</display><item></item>" : promotion)
				+ "</promotion>\n</channel></rss>\n";
	}
}
