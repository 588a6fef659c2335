/*
 * Carries one game between the parsers, the arbitrage code and the database: team names and ids,
 * score, overtime flag, prices, country and league ids, kick-off time and season. The table-name
 * constructor suits rows that setters fill later; the two price constructors take teams and prices
 * straight from a parser. Over/under start at -1 and have no setters, so only the seven-argument
 * constructor changes them. sportId has no setter and stays 0.
 */
package object;

import java.time.LocalDateTime;

/**
 * One game: teams, score, 1X2 and over/under 2.5 odds, and where it is stored. Odds that a parser
 * did not find are -1.
 */
public class ResultDTO {

	/**
	 * Only the one-argument constructor sets this; the price constructors leave it null.
	 */
	private String tableName;
	private String homeTeam;
	private String awayTeam;
	private int homeTeamId;
	private int awayTeamId;
	private int homeScore;
	private int awayScore;
	private boolean overtime;
	private float odds1;
	private float oddsX;
	private float odds2;
	/**
	 * These -1 defaults survive the table-name and five-argument constructors, while odds1, oddsX
	 * and odds2 start at 0 instead.
	 */
	private float over25 = -1;
	private float under25 = -1;
	private int sportId;
	private int countryId;
	private int leagueId;
	private LocalDateTime gameDate;
	private String season;

	public ResultDTO(String tableName) {
		this.tableName = tableName;
	}

	public ResultDTO(String homeTeam, String awayTeam, float odds1, float oddsX, float odds2) {
		this.homeTeam = homeTeam;
		this.awayTeam = awayTeam;
		this.odds1 = odds1;
		this.oddsX = oddsX;
		this.odds2 = odds2;
	}

	public ResultDTO(String homeTeam, String awayTeam, float odds1, float oddsX, float odds2, float over25,
			float under25) {
		// Chains to the five-argument constructor first, then overwrites the -1 defaults with the
		// given over/under values.
		this(homeTeam, awayTeam, odds1, oddsX, odds2);
		this.over25 = over25;
		this.under25 = under25;
	}

	public String getTableName() {
		return tableName;
	}

	public String getHomeTeam() {
		return homeTeam;
	}

	public void setHomeTeam(String homeTeam) {
		this.homeTeam = homeTeam;
	}

	public String getAwayTeam() {
		return awayTeam;
	}

	public void setAwayTeam(String awayTeam) {
		this.awayTeam = awayTeam;
	}

	public int getHomeTeamId() {
		return homeTeamId;
	}

	public void setHomeTeamId(int homeTeamId) {
		this.homeTeamId = homeTeamId;
	}

	public int getAwayTeamId() {
		return awayTeamId;
	}

	public void setAwayTeamId(int awayTeamId) {
		this.awayTeamId = awayTeamId;
	}

	public int getHomeScore() {
		return homeScore;
	}

	public void setHomeScore(int homeScore) {
		this.homeScore = homeScore;
	}

	public int getAwayScore() {
		return awayScore;
	}

	public void setAwayScore(int awayScore) {
		this.awayScore = awayScore;
	}

	public boolean isOvertime() {
		return overtime;
	}

	public void setOvertime(boolean overtime) {
		this.overtime = overtime;
	}

	public float getOdds1() {
		return odds1;
	}

	public void setOdds1(float odds1) {
		this.odds1 = odds1;
	}

	public float getOddsX() {
		return oddsX;
	}

	public void setOddsX(float oddsX) {
		this.oddsX = oddsX;
	}

	public float getOdds2() {
		return odds2;
	}

	public void setOdds2(float odds2) {
		this.odds2 = odds2;
	}

	public float getOver25() {
		return over25;
	}

	public float getUnder25() {
		return under25;
	}

	public int getSportId() {
		return sportId;
	}

	public int getCountryId() {
		return countryId;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	public int getLeagueId() {
		return leagueId;
	}

	public void setLeagueId(int leagueId) {
		this.leagueId = leagueId;
	}

	public LocalDateTime getGameDate() {
		return gameDate;
	}

	public void setGameDate(LocalDateTime gameDate) {
		this.gameDate = gameDate;
	}

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	@Override
	public String toString() {
		// Lists every field, ids and scores included, for printing; unlike ArbResults.toString it
		// is not a CSV row.
		return "ResultDTO [tableName=" + tableName + ", homeTeam=" + homeTeam + ", awayTeam=" + awayTeam
				+ ", homeTeamId=" + homeTeamId + ", awayTeamId=" + awayTeamId + ", homeScore=" + homeScore
				+ ", awayScore=" + awayScore + ", overtime=" + overtime + ", odds1=" + odds1 + ", oddsX=" + oddsX
				+ ", odds2=" + odds2 + ", over25=" + over25 + ", under25=" + under25 + ", sportId=" + sportId
				+ ", countryId=" + countryId + ", leagueId=" + leagueId + ", gameDate=" + gameDate + ", season="
				+ season + "]";
	}
}
