package cn.solrelin.game.plumber2;

/**
 * One row of the ranking: a player's name, score and rank, and whether it is the player's own.
 */
public class RankingItem {
	private String name = "";
	private String score = "";
	/**
	 * Starts null, unlike name and score, which start as "".
	 */
	private String ranking;
	/**
	 * Set to true to mark the player's own row.
	 */
	private boolean flag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getRanking() {
		return ranking;
	}

	public void setRanking(String ranking) {
		this.ranking = ranking;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
