/*
 * Stand-in for the game's ranking server (url_set, url_changename and url_get). It keeps each
 * player's name and total score by phone id, and answers a page of the players, best score
 * first, as the RSS that cn.solrelin.game.plumber2.RssKeywordParser reads. A player is ranked
 * once a total of 0 or more was set.
 */
package cn.solrelin.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RankingServer implements StandInServer.StandIn {
	private final Map<String, String> names = new LinkedHashMap<String, String>();
	private final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
	/** The paths of the requests received, with their queries, in order. */
	public final List<String> received = new ArrayList<String>();

	public synchronized void put(String id, String name, int score) {
		names.put(id, name);
		scores.put(id, score);
	}

	public synchronized String name(String id) {
		return names.get(id);
	}

	public synchronized Integer score(String id) {
		return scores.get(id);
	}

	public synchronized String answer(String path, Map<String, String> query) {
		received.add(path + " " + query);
		String id = query.get("id");
		if (id == null) {
			return null;
		}
		if (path.equals("/set")) {
			put(id, query.get("name"), Integer.parseInt(query.get("top")));
			return "ok";
		} else if (path.equals("/changename")) {
			names.put(id, query.get("name"));
			return "ok";
		} else if (!path.equals("/get")) {
			return null;
		}
		List<String> ranked = new ArrayList<String>();
		for (String player : scores.keySet()) {
			if (scores.get(player) >= 0) {
				ranked.add(player);
			}
		}
		ranked.sort((a, b) -> scores.get(b) - scores.get(a));
		int page = Integer.parseInt(query.get("page"));
		int display = Integer.parseInt(query.get("display"));
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel>\n");
		rss.append("<totalResults>").append(ranked.size()).append("</totalResults>\n");
		rss.append("<startIndex>").append(page).append("</startIndex>\n");
		rss.append("<itemsPerPage>").append(display).append("</itemsPerPage>\n");
		if (ranked.contains(id)) {
			rss.append("<index>").append(ranked.indexOf(id) + 1).append("</index>\n");
		}
		for (int i = (page - 1) * display; i >= 0 && i < ranked.size() && i < page * display; i++) {
			String player = ranked.get(i);
			rss.append("<item><title>").append(StandInServer.xml(names.get(player)))
					.append("</title><description>").append(scores.get(player))
					.append("</description></item>\n");
		}
		return rss.append("</channel></rss>\n").toString();
	}
}
