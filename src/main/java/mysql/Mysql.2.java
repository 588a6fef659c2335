/*
 * Stores scraped sports results in a MySQL database through one JDBC connection, held by a
 * singleton that is created when the class loads. Sport, country and league names are normalized
 * and upserted, and their ids are then read back through getId. addLeague chains addSport and
 * addCountry so that the league row carries their ids. Results are written either one at a time by
 * addResult, which resolves team ids through getOrInsertTeam and then updates or inserts the game,
 * or in one batch by addResults for DTOs whose ids are already set. The remaining methods read and
 * record parsing progress and the latest season, and most lookups that find nothing or hit an
 * SQLException return -1, 0, an empty string or null instead of throwing.
 */
package mysql;

import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import object.CurrentParsing;
import object.ResultDTO;

import org.eclipse.jetty.util.log.Log;

public class Mysql
{
	/**
	 * Assigned in the static block, so the constructor, and with it the database connection, runs
	 * at class load. A failed connection makes class initialization fail.
	 */
	private static final Mysql instance;
	private static final String USERNAME = "DB_USERNAME";
	private static final String PASSWORD = "DB_PASSWORD";
	private static final String DATABASE = "new_odds";
	private static final String URL = "jdbc:mysql://db.example:3306/";

	private Connection conn;
	/**
	 * Appended after URL and DATABASE as query parameters, so the driver treats the server time
	 * zone as UTC.
	 */
	private static final String TIMEZONE_FIX = "?useUnicode=true&useJDBCCompliantTimezoneShift=true&useLegacyDatetimeCode=false&serverTimezone=UTC";

	static
	{
		instance = new Mysql();
	}

	/**
	 * Opens the connection eagerly, because most methods use this.conn directly without checking
	 * it for null.
	 */
	protected Mysql()
	{
		getConnection();
	}

	public static Mysql getInstance()
	{
		return Mysql.instance;
	}

	/**
	 * Normalizes by replacing spaces first and then removing dots, so "St. Lucia" becomes
	 * "St.-Lucia" and then "St-Lucia". It does not trim. The id is looked up by name only; if that
	 * lookup fails, -1 is returned rather than thrown.
	 */
	public int addCountry(String name) throws SQLException
	{
		name = name.replace(" ", "-");
		name = name.replace(".", "");
		// A duplicate key rewrites the row with the same name instead of failing, so calling this
		// again for a known country is harmless.
		String sql = "INSERT INTO Country (name) VALUES (?) ON DUPLICATE KEY UPDATE name = ?";
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, name);
			stat.setString(2, name);
			stat.executeUpdate();
		}
		return getId("Country", name, -1, -1);
	}

	/**
	 * Unlike the sport and country names, the league name is trimmed before normalizing. An
	 * SQLException from the sport, country or league insert returns -1.
	 */
	public int addLeague(String leagueName, String country, String sport)
	{
		int countryId = -1;
		try
		{
			leagueName = leagueName.trim();
			leagueName = leagueName.replace(" ", "-");
			leagueName = leagueName.replace(".", "");
			int sportId = addSport(sport);
			countryId = addCountry(country);
			String sql = "INSERT INTO League (name, sportId, countryId) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE name = ?";
			try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
				stat.setString(1, leagueName);
				stat.setInt(2, sportId);
				stat.setInt(3, countryId);
				stat.setString(4, leagueName);
				stat.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return -1;
		}
		// The league is found by name and countryId; passing -1 for leagueId leaves the sport out
		// of the WHERE clause.
		return getId("League", leagueName, countryId, -1);
	}

	public void addResult(ResultDTO result)
	{
		// Both ids must already be resolved, because the team lookup and the insert need them.
		if ((result.getCountryId() < 0) || (result.getLeagueId() < 0))
		{
			System.out.println(String.format("Must supply countryId %s and leagueId %s",
					result.getCountryId(), result.getLeagueId()));
			return;
		}
		try
		{
			int homeTeamId = getOrInsertTeam(result.getHomeTeam(), result.getCountryId(), result.getLeagueId(), result.getSportId());
			int awayTeamId = getOrInsertTeam(result.getAwayTeam(), result.getCountryId(), result.getLeagueId(), result.getSportId());
			// A team that could not be found or inserted has id -1; no game is stored for it.
			if ((homeTeamId < 0) || (awayTeamId < 0))
			{
				System.out.println(String.format("No team ids for %s (%s) and %s (%s)",
						result.getHomeTeam(), homeTeamId, result.getAwayTeam(), awayTeamId));
				return;
			}

			// DATE() drops the time of day, so the same pairing on the same calendar day counts as
			// the same game. If several rows match, the loop keeps the last id.
			String selectSql = "SELECT id FROM SoccerResults WHERE " + "homeTeamId = ? AND awayTeamId = ? AND DATE(gameDate) = DATE(?)";


			int gameId = -1;
			String date = result.getGameDate().format(DateTimeFormatter.ISO_DATE);
			try (PreparedStatement stat = this.conn.prepareStatement(selectSql)) {
				stat.setInt(1, homeTeamId);
				stat.setInt(2, awayTeamId);
				stat.setString(3, date);
				ResultSet rs = stat.executeQuery();
				while (rs.next()) {
					gameId = rs.getInt("id");
				}
			}
			String sql;
			if (gameId != -1) {
				// Only the scores, overtime flag and odds change; the season, league and country
				// of the existing game are left as they were.
				sql = "UPDATE " + result.getTableName() + " SET " + "homeScore = ?, awayScore = ?, overtime = ?, " + "odds1 = ?, oddsX = ?, odds2 = ? WHERE homeTeamId = ? AND awayTeamId = ? AND DATE(gameDate) = ?";
				try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
					stat.setInt(1, result.getHomeScore());
					stat.setInt(2, result.getAwayScore());
					stat.setBoolean(3, result.isOvertime());
					stat.setFloat(4, result.getOdds1());
					stat.setFloat(5, result.getOddsX());
					stat.setFloat(6, result.getOdds2());
					stat.setInt(7, homeTeamId);
					stat.setInt(8, awayTeamId);
					stat.setString(9, date);
					stat.executeUpdate();
				}

			} else {
				// Parameters 13 to 17 repeat the scores and odds, so a duplicate key refreshes
				// those fields, but not overtime.
				sql = "INSERT INTO " + result.getTableName() + " (homeTeamId, awayTeamId, homeScore, awayScore, overtime, odds1, oddsX, odds2, countryId, gameDate, season, leagueId)" +
						" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE " +
						"homeScore = ?, awayScore = ?, odds1 = ?, oddsX = ?, odds2 = ?";
				try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
					stat.setInt(1, homeTeamId);
					stat.setInt(2, awayTeamId);
					stat.setInt(3, result.getHomeScore());
					stat.setInt(4, result.getAwayScore());
					stat.setBoolean(5, result.isOvertime());
					stat.setFloat(6, result.getOdds1());
					stat.setFloat(7, result.getOddsX());
					stat.setFloat(8, result.getOdds2());
					stat.setInt(9, result.getCountryId());
					stat.setString(10, result.getGameDate().toString());
					stat.setString(11, result.getSeason());
					stat.setInt(12, result.getLeagueId());
					stat.setInt(13, result.getHomeScore());
					stat.setInt(14, result.getAwayScore());
					stat.setFloat(15, result.getOdds1());
					stat.setFloat(16, result.getOddsX());
					stat.setFloat(17, result.getOdds2());
					stat.execute();
				}
			}

		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A single prepared statement is reused for every row, and all rows are sent with one
	 * executeBatch. A row with any negative id is logged as a warning and skipped. Unlike
	 * addResult, the target table is always SoccerResults, and team ids are taken from the DTO
	 * rather than looked up.
	 */
	public void addResults(List<ResultDTO> resultsToInsert) {
		String sql = "INSERT INTO SoccerResults (homeTeamId, awayTeamId, homeScore, awayScore, overtime, odds1, oddsX, odds2, countryId, gameDate, season, leagueId)" +
				" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE " +
				"homeScore = ?, awayScore = ?, odds1 = ?, oddsX = ?, odds2 = ?";
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			for (ResultDTO resultDTO : resultsToInsert) {
				if (resultDTO.getHomeTeamId() < 0 || resultDTO.getAwayTeamId() < 0
						|| resultDTO.getLeagueId() < 0 || resultDTO.getCountryId() < 0) {
					Logger.getGlobal().log(Level.WARNING, resultDTO.toString());
					continue;
				}
				stat.setInt(1, resultDTO.getHomeTeamId());
				stat.setInt(2, resultDTO.getAwayTeamId());
				stat.setInt(3, resultDTO.getHomeScore());
				stat.setInt(4, resultDTO.getAwayScore());
				stat.setBoolean(5, resultDTO.isOvertime());
				stat.setFloat(6, resultDTO.getOdds1());
				stat.setFloat(7, resultDTO.getOddsX());
				stat.setFloat(8, resultDTO.getOdds2());
				stat.setInt(9, resultDTO.getCountryId());
				stat.setString(10, resultDTO.getGameDate().toString());
				stat.setString(11, resultDTO.getSeason());
				stat.setInt(12, resultDTO.getLeagueId());
				stat.setInt(13, resultDTO.getHomeScore());
				stat.setInt(14, resultDTO.getAwayScore());
				stat.setFloat(15, resultDTO.getOdds1());
				stat.setFloat(16, resultDTO.getOddsX());
				stat.setFloat(17, resultDTO.getOdds2());
				stat.addBatch();
			}
			stat.executeBatch();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the same space-to-hyphen and dot-removal rule as addCountry, and likewise does not
	 * trim.
	 */
	public int addSport(String sport) throws SQLException
	{
		sport = sport.replace(" ", "-");
		sport = sport.replace(".", "");
		String sql = "INSERT INTO Sport (name) VALUES (?) ON DUPLICATE KEY UPDATE name = ?";
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, sport);
			stat.setString(2, sport);
			stat.executeUpdate();
		}
		return getId("Sport", sport, -1, -1);
	}

	/**
	 * Only trims the name, so callers must pass the stored hyphenated form. Returns -1 when
	 * nothing is found or the query fails.
	 */
	public int getCountryId(String country)
	{
		String sql = "SELECT id from Country WHERE name = ?";
		int id = -1;
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, country.trim());
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				id = rs.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Each row overwrites the same object, so the last row read wins. With no rows, or on error, a
	 * fresh CurrentParsing is returned.
	 */
	public CurrentParsing getCurrentParsing()
	{
		CurrentParsing returnValue = new CurrentParsing();
		String sql = "SELECT * FROM parsing";
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				returnValue.setDone(rs.getBoolean("done"));
				returnValue.setCurrentYear(rs.getInt("year"));
				returnValue.setCurrentDate(rs.getDate("gameDate"));
				returnValue.setLeague(rs.getString("league"));
				returnValue.setPage(rs.getInt("page"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Lazily opens the connection through getConnection if it is still null.
	 */
	public Connection getDbConnection()
	{
		if (this.conn == null) {
			this.conn = getConnection();
		}
		return this.conn;
	}

	/**
	 * Returns an empty string when no league matches or the query fails.
	 */
	public String getLastParsedYear(String leagueName, int countryId)
	{
		String returnValue = "";

		String sql = "SELECT parsedYear FROM League WHERE name = ? AND countryId = ?";
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, leagueName);
			stat.setInt(2, countryId);
			ResultSet rs = stat.executeQuery();

			while (rs.next()) {
				returnValue = rs.getString("parsedYear");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return returnValue;
	}

	/**
	 * Takes the season of the most recent game by gameDate and returns an empty string if there is
	 * none.
	 */
	public String getLastSeason(int leagueId, int countryId)
	{
		String result = "";

		String sql = "SELECT season FROM SoccerResults WHERE leagueId = ? AND countryId = ? ORDER BY gameDate DESC limit 1";
		try (PreparedStatement stat = getConnection().prepareStatement(sql)) {
			stat.setInt(1, leagueId);
			stat.setInt(2, countryId);
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				result = rs.getString("season");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Unlike the id-based overload, a missing or empty season falls back to the current year as
	 * four digits, so this never returns null or an empty string.
	 */
	public String getLastSeason(String leagueName, int countryId)
	{
		String sql = "SELECT season FROM SoccerResults WHERE leagueId = (SELECT id FROM League WHERE name = ? AND countryId = ?) ORDER BY gameDate DESC limit 1";
		String result = null;
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, leagueName);
			stat.setInt(2, countryId);
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				result = rs.getString("season");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (Strings.isNullOrEmpty(result)) {
			result = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy"));
		}
		return result;
	}

	/**
	 * Trims but does not normalize the name. A miss is logged as a warning and returns -1.
	 */
	public int getLeagueId(int sportId, int countryId, String leagueName)
	{
		String sql = "SELECT id FROM League WHERE name = ? AND countryId = ? AND sportId = ?";
		int id = -1;
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, leagueName.trim());
			stat.setInt(2, countryId);
			stat.setInt(3, sportId);
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				id = rs.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (id == -1) {
			String message = "Cound not find league " + leagueName + " countryId " + countryId + " sportId " + sportId;
			Logger.getGlobal().log(Level.WARNING, message);
		}

		return id;
	}

	/**
	 * Turns non-breaking spaces into ordinary spaces before trimming, so a trailing U+00A0 is
	 * removed. A leagueId of 0 or below is treated as no league, and the method returns -1 without
	 * querying.
	 */
	public int getOrInsertTeam(String teamName, int countryId, int leagueId, int sportId)
	{
		int teamId;
		teamName = teamName.replace('\u00A0', ' ').trim();
		if (leagueId > 0)
		{
			// Matches by name, country and league, so the same team name in another league gets
			// its own row.
			teamId = getId("Team", teamName, countryId, leagueId);
			if (teamId <= 0)
			{
				String insertSql = "INSERT INTO Team (name, sportId, countryId, leagueId) VALUES (? ,? ,? ,?)";

				// RETURN_GENERATED_KEYS is needed for the getGeneratedKeys() call below. If the
				// insert throws, teamId keeps the value getId returned.
				try (PreparedStatement stat = this.conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
					stat.setString(1, teamName.trim());
					stat.setInt(2, sportId);
					stat.setInt(3, countryId);
					stat.setInt(4, leagueId);
					stat.executeUpdate();
					ResultSet generatedKeys = stat.getGeneratedKeys();
					generatedKeys.next();
					teamId = generatedKeys.getInt(1);
				} catch (SQLException e) {
					e.printStackTrace();
				}

			}

		}
		else
		{
			Log.getLog().info("No league Specified for " + teamName + " with countryId " + countryId);
			teamId = -1;
		}
		return teamId;
	}

	/**
	 * A missing sport yields 0 here, not -1 as in the other lookups, so callers must test for 0.
	 */
	public int getSportId(String sportName)
	{
		String sql = "SELECT id from Sport WHERE name = ?";
		int id = 0;
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, sportName.trim());
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				id = rs.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * The row must match all three ids. gameDate must be non-null, because both the parameter and
	 * the log line call toString on it.
	 */
	public void setParsingForLeague(int leagueId, int sportId, int countryId, LocalDateTime gameDate, int currentParsePage, String parsedYear)
	{
		String sql = "UPDATE League SET parsedYear = ?, parsedPage = ?, lastParsedGameDate = ? WHERE sportId = ? AND countryId = ? AND id = ?";
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, parsedYear);
			stat.setInt(2, currentParsePage);
			stat.setString(3, gameDate.toString());
			stat.setInt(4, sportId);
			stat.setInt(5, countryId);
			stat.setInt(6, leagueId);
			stat.executeUpdate();
		} catch (SQLException e) {
			Log.getLog().info("Failing sql: %s, %s, %s, %s, %s, %s, %s", sql, parsedYear, currentParsePage, gameDate.toString(), sportId, countryId, leagueId);
			e.printStackTrace();
		}
	}

	/**
	 * SQLException is wrapped in an unchecked RuntimeException, which is why the constructor
	 * declares nothing.
	 */
	protected Connection getConnection()
	{
		if (this.conn == null) {
			try
			{
				this.conn = DriverManager.getConnection(URL + DATABASE + TIMEZONE_FIX, USERNAME, PASSWORD);
			}
			catch (SQLException e)
			{
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return this.conn;
	}

	/**
	 * A countryId or leagueId of -1 or below leaves its clause out, and the placeholders are
	 * numbered in the order the clauses were appended. For example, countryId 5 and leagueId -1
	 * give "WHERE name = ? AND countryId = ?" with 5 bound as parameter 2. The table name is
	 * concatenated, so callers pass fixed names, and only the first matching row is read.
	 */
	private int getId(String table, String name, int countryId, int leagueId)
	{
		String sql = "SELECT id FROM " + table + " WHERE name = ?";
		int id = -1;
		if (countryId > -1) {
			sql = sql + " AND countryId = ?";
		}
		if (leagueId > -1) {
			sql = sql + " AND leagueId = ?";
		}
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, name.trim());
			if ((countryId > -1) && (leagueId > -1)) {
				stat.setInt(2, countryId);
				stat.setInt(3, leagueId);
			} else if (countryId > -1) {
				stat.setInt(2, countryId);
			} else if (leagueId > -1) {
				stat.setInt(2, leagueId);
			}
			ResultSet rs = stat.executeQuery();
			if (rs.next()) {
				id = rs.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return id;
	}
}
