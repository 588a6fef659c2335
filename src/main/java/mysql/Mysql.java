/*
 * Stores and reads sports data (sports, countries, leagues, teams, soccer results and parsing
 * progress) in a MySQL database through one JDBC connection held by a shared singleton. Sport,
 * country and league names are normalised (spaces become hyphens and dots are dropped), upserted,
 * and then their ids are read back through getId, which builds a name query with optional country
 * and league filters. addResult resolves both teams through getOrInsertTeam and then updates or
 * inserts one game. addResults batches games whose ids the caller has already resolved. Most
 * methods print SQL errors and return -1, 0, an empty string or a default object instead of
 * throwing.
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

public class Mysql {
	/**
	 * Eager initialisation opens the connection when the class loads, so a connection failure from
	 * getConnection surfaces as a class-initialisation error on first use.
	 */
	private static final Mysql instance = new Mysql();

	private static final String USERNAME = "DB_USERNAME";
	private static final String PASSWORD = "DB_PASSWORD";
	private static final String DATABASE = "new_odds";
	private static final String URL = "jdbc:mysql://db.example:3306/";
	private static final String TIMEZONE_FIX = "?useUnicode=true&useJDBCCompliantTimezoneShift=true&useLegacyDatetimeCode=false&serverTimezone=UTC";
	/**
	 * Shared by every query method and checked only for null, so once it is set it is reused as it
	 * is.
	 */
	private Connection conn;

	/**
	 * Each instance, including each RMysql built through this constructor, opens its own
	 * connection because conn starts null.
	 */
	protected Mysql() {
		getConnection();
	}
	
	
	public static Mysql getInstance() {
		return instance;
	}
	
	
	public int addCountry(final String name) throws SQLException {
		// Example: "St. Kitts" becomes "St.-Kitts" and then "St-Kitts"; the value is not trimmed
		// here, although getId trims it for the lookup.
		final String properCountryName = name
				.replace(" ", "-")
				.replace(".", "");
		// The duplicate-key clause turns a repeat insert of an existing name into a no-op, so the
		// id is always read back by name rather than from generated keys.
		final String sql = "INSERT INTO Country (name) VALUES (?) ON DUPLICATE KEY UPDATE name = ?";
		try (final PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, properCountryName);
			stat.setString(2, properCountryName);
			stat.executeUpdate();
		}
		
		// Passing -1 for both filters makes getId match on name alone; it returns -1 if no row is
		// found.
		return getId("Country", properCountryName, -1, -1);
	}
	
	
	
	/**
	 * Inserts the league (and its sport and country) if missing and returns its id.
	 */
	public int addLeague(final String leagueName, final String country, final String sport) {
		// Declared outside the try so the final lookup can use it; if any step throws, the method
		// returns -1 before that lookup.
		int countryId = -1;
		// Trimmed first, unlike sport and country, so " Premier League " gives "Premier-League"
		// rather than "-Premier-League-".
		final String properLeagueName = leagueName
				.trim()
				.replace(" ", "-")
				.replace(".", "");
		
		try {
			// Sport and country are upserted first because the league row stores their ids.
			final int sportId = addSport(sport);
			countryId = addCountry(country);
			
			final String sql = "INSERT INTO League (name, sportId, countryId) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE name = ?";
			
			try (final PreparedStatement stat = this.conn.prepareStatement(sql)) {
				stat.setString(1, properLeagueName);
				stat.setInt(2, sportId);
				stat.setInt(3, countryId);
				stat.setString(4, properLeagueName);
		
				stat.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}

		// The lookup filters on name and country, not sport.
		return getId("League", properLeagueName, countryId, -1);
	}

	/**
	 * Will only work for soccer results
	 * 
	 * Insert game result specified by homeTeam, awayTeam, league, gameDate
	 * and season.
	 * 
	 * @param result
	 */
	public void addResult(final ResultDTO result) {
		// A leagueId of 0 passes this check, but getOrInsertTeam then returns -1 for both teams,
		// and the result is skipped below.
		if (result.getCountryId() < 0 || result.getLeagueId() < 0) {
			System.out.println(String.format("Must supply countryId %s and leagueId %s", result.getCountryId(), result.getLeagueId()));
			return;
		}
		
		try {
			// Both teams are resolved under the result's country and league, and an unknown team
			// name is inserted on the spot.
			final int homeTeamId = this.getOrInsertTeam(result.getHomeTeam(), result.getCountryId(), result.getLeagueId(),
					result.getSportId());
			final int awayTeamId = this.getOrInsertTeam(result.getAwayTeam(), result.getCountryId(), result.getLeagueId(),
					result.getSportId());
			// A team that could not be found or inserted has id -1; no game is stored for it.
			if (homeTeamId < 0 || awayTeamId < 0) {
				System.out.println(String.format("No team ids for %s (%s) and %s (%s)", result.getHomeTeam(), homeTeamId, result.getAwayTeam(), awayTeamId));
				return;
			}
			// A game is identified by the team pair and calendar day only, so a second meeting of
			// the same teams on the same day matches the existing row.
			final String selectSql = "SELECT id FROM SoccerResults WHERE homeTeamId = ? AND awayTeamId = ? AND DATE(gameDate) = DATE(?)";
			
			int gameId = -1;
			// Only the date part is kept, for example 2020-05-17, to match the DATE() comparison.
			final String date = result.getGameDate().format(DateTimeFormatter.ISO_DATE);
			try (final PreparedStatement stat = this.conn.prepareStatement(selectSql)) {
				stat.setInt(1, homeTeamId);
				stat.setInt(2, awayTeamId);
				stat.setString(3, date);
				
				final ResultSet rs = stat.executeQuery();
				
				while (rs.next()) gameId = rs.getInt("id");
			}
			
			// For an existing game, only scores, overtime and odds are overwritten; season,
			// country, league and the stored time stay as they are.
			if (gameId != -1) {
				final String sql = 
						"UPDATE " + result.getTableName() + " SET " +
						"homeScore = ?, awayScore = ?, overtime = ?, odds1 = ?, oddsX = ?, odds2 = ? " +
						"WHERE homeTeamId = ? AND awayTeamId = ? AND DATE(gameDate) = ?";
				try (final PreparedStatement updaS = this.conn.prepareStatement(sql)) {
					updaS.setInt(1, result.getHomeScore());
					updaS.setInt(2, result.getAwayScore());
					updaS.setBoolean(3, result.isOvertime());
					updaS.setFloat(4, result.getOdds1());
					updaS.setFloat(5, result.getOddsX());
					updaS.setFloat(6, result.getOdds2());

					updaS.setInt(7, homeTeamId);
					updaS.setInt(8, awayTeamId);
					updaS.setString(9, date);
					
					updaS.executeUpdate();
				}
			} else {
				// Parameters 13 to 17 repeat the scores and odds for the duplicate-key branch,
				// which, unlike the update above, leaves overtime unchanged.
				final String sql = "INSERT INTO " + result.getTableName() + 
						" (homeTeamId, awayTeamId, homeScore, awayScore, " + 
						"overtime, odds1, oddsX, odds2, countryId, " +
						"gameDate, season, leagueId) " +
						"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
						"ON DUPLICATE KEY " +
						"UPDATE " +
						"homeScore = ?, awayScore = ?, odds1 = ?, oddsX = ?, odds2 = ?";
	
				try (final PreparedStatement insertStat = this.conn.prepareStatement(sql)) {
					insertStat.setInt(1, homeTeamId);
					insertStat.setInt(2, awayTeamId);
					insertStat.setInt(3, result.getHomeScore());
					insertStat.setInt(4, result.getAwayScore());
					insertStat.setBoolean(5, result.isOvertime());
					insertStat.setFloat(6, result.getOdds1());
					insertStat.setFloat(7, result.getOddsX());
					insertStat.setFloat(8, result.getOdds2());
					insertStat.setInt(9, result.getCountryId());
					// The full toString value is stored here, so the time of day is kept even
					// though lookups compare dates only.
					insertStat.setString(10, result.getGameDate().toString());
					insertStat.setString(11, result.getSeason());
					insertStat.setInt(12, result.getLeagueId());
					
					insertStat.setInt(13, result.getHomeScore());
					insertStat.setInt(14, result.getAwayScore());
					insertStat.setFloat(15, result.getOdds1());
					insertStat.setFloat(16, result.getOddsX());
					insertStat.setFloat(17, result.getOdds2());
					
					insertStat.execute();
				}
			}
		} catch (SQLException e) {
			// Failures are only printed, so the caller cannot tell whether the game was stored.
			e.printStackTrace();
		}
	}

	/**
	 * Callers must supply already resolved team, league and country ids. Rows with any negative id
	 * are logged and skipped, and the rest are sent in one batch to SoccerResults.
	 */
	public void addResults(final List<ResultDTO> resultsToInsert) {
		final String sql = "INSERT INTO SoccerResults (homeTeamId, awayTeamId, homeScore, awayScore, " + 
						"overtime, odds1, oddsX, odds2, countryId, " +
						"gameDate, season, leagueId) " +
						"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
						"ON DUPLICATE KEY " +
						"UPDATE " +
						"homeScore = ?, awayScore = ?, odds1 = ?, oddsX = ?, odds2 = ?";
	
		try (final PreparedStatement stat = this.conn.prepareStatement(sql)) {
			for (final ResultDTO resultDTO : resultsToInsert) {
				if (resultDTO.getHomeTeamId() < 0 || resultDTO.getAwayTeamId() < 0 ||
					resultDTO.getLeagueId() < 0 || resultDTO.getCountryId() < 0) {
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
			
			// One batch execution for all accepted rows; an SQL error from it is printed.
			stat.executeBatch();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same upsert-then-lookup pattern as addCountry, and SQL errors propagate to the
	 * caller.
	 */
	public int addSport(final String sport) throws SQLException {
		final String properSportName = sport
				.replace(" ", "-")
				.replace(".", "");

		final String sql = "INSERT INTO Sport (name) VALUES (?) ON DUPLICATE KEY UPDATE name = ?";
		try (final PreparedStatement preparedStatement = this.conn.prepareStatement(sql)) {
			preparedStatement.setString(1, properSportName);
			preparedStatement.setString(2, properSportName);
			preparedStatement.executeUpdate();
		}
		
		return getId("Sport", properSportName, -1, -1);
	}

	
	/**
	 * The name is trimmed but not hyphenated, so callers must pass the stored form, such as
	 * "Costa-Rica". Returns -1 when nothing matches, or the last row's id when several do.
	 */
	public int getCountryId(final String country) {
		final String sql = "SELECT id from Country WHERE name = ?";
		int id = -1;
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, country.trim());
	
			final ResultSet rs = stat.executeQuery();
	
			while (rs.next()) {
				id = rs.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * If the parsing table has several rows, the last row read wins; if it has none or the query
	 * fails, a freshly constructed CurrentParsing is returned.
	 */
	public CurrentParsing getCurrentParsing() {
		CurrentParsing returnValue = new CurrentParsing();
		final String sql = "SELECT * FROM parsing";
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			final ResultSet rs = stat.executeQuery();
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
	 * Lazily opens the shared connection, which the constructor has normally already set.
	 */
	public Connection getDbConnection() {
		if (this.conn == null) {
			this.conn = getConnection();
		}
		return this.conn;
	}
	
	/**
	 * The name is compared exactly, without trimming. Returns "" when no league row matches or on
	 * error.
	 */
	public String getLastParsedYear(final String leagueName, final int countryId) {
		String returnValue = "";
		final String sql = "SELECT parsedYear FROM League WHERE name = ? AND countryId = ?";

		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, leagueName);
			stat.setInt(2, countryId);

			final ResultSet rs = stat.executeQuery();

			while (rs.next()) {
				returnValue = rs.getString("parsedYear");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Returns the season of the league's most recent game by gameDate, or "" when there are no
	 * games.
	 */
	public String getLastSeason(int leagueId, int countryId) {
		String result = "";
		final String sql = "SELECT season FROM " +
				"SoccerResults WHERE leagueId = ? AND countryId = ? " +
				"ORDER BY gameDate DESC limit 1";

		try (PreparedStatement stat = getConnection().prepareStatement(sql)) {
			stat.setInt(1, leagueId);
			stat.setInt(2, countryId);
			final ResultSet rs = stat.executeQuery();

			while (rs.next()) {
				result = rs.getString("season");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Looks up the league id by name and country in a subquery. When no season is found, including
	 * after an SQL error, it falls back to the current calendar year in yyyy form.
	 */
	public String getLastSeason(final String leagueName, final int countryId) {
		final String sql = "SELECT season FROM " +
				"SoccerResults WHERE leagueId = " +
				"(SELECT id FROM League WHERE name = ? AND countryId = ?) " +
				"ORDER BY gameDate DESC limit 1";
		String result = null;

		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, leagueName);
			stat.setInt(2, countryId);

			final ResultSet rs = stat.executeQuery();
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
	 * All three of name, country and sport must match. A miss is logged as a warning and returns
	 * -1.
	 */
	public int getLeagueId(final int sportId, final int countryId, final String leagueName) {
		final String sql = "SELECT id FROM League WHERE name = ? AND countryId = ? AND sportId = ?";
		int id = -1;

		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, leagueName.trim());
			stat.setInt(2, countryId);
			stat.setInt(3, sportId);
	
			final ResultSet rs = stat.executeQuery();
	
			while (rs.next()) {
				id = rs.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (id == -1) {
			final String message = "Cound not find league " + leagueName + 
					" countryId " + countryId + " sportId " + sportId;
			Logger.getGlobal().log(Level.WARNING, message);
		}

		return id;
	}
	
	
	/**
	 * Returns the team's id, inserting the team when it is absent, or -1 when no positive league
	 * id is given.
	 */
	public int getOrInsertTeam(String teamName, int countryId, int leagueId, int sportId) {
		// String.trim only strips characters up to U+0020, so non-breaking spaces are turned into
		// plain spaces first to let trim remove them.
		teamName = teamName.replace('\u00a0', ' ');
		teamName = teamName.trim();

		int teamId;
		// A leagueId of 0 or less skips both lookup and insert.
		if (leagueId > 0) {
			// The lookup filters by name, country and league but not by sport; a negative
			// countryId drops the country filter.
			teamId = getId("Team", teamName, countryId, leagueId);
			// A result of -1 means not found, and 0 is also treated as absent.
			if (teamId <= 0) {
					String insertSql = "INSERT INTO Team (name, sportId, countryId, leagueId) VALUES (? ,? ,? ,?)";
					// The generated key gives the new id directly, without a second lookup.
					try (PreparedStatement stat = this.conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
						stat.setString(1, teamName.trim());
						stat.setInt(2, sportId);
						stat.setInt(3, countryId);
						stat.setInt(4, leagueId);
			
						stat.executeUpdate();
			
						final ResultSet generatedKeys = stat.getGeneratedKeys();
			
						generatedKeys.next();
			
						teamId = generatedKeys.getInt(1);
					} catch (SQLException e) {
						e.printStackTrace();
					}
			}
		} else {
			Log.getLog().info("No league Specified for " + teamName + " with countryId " + countryId);
			teamId = -1;
		}

		return teamId;
	}

	/**
	 * Returns 0, not -1, when no sport matches or the query fails.
	 */
	public int getSportId(final String sportName) {
		final String sql = "SELECT id from Sport WHERE name = ?";
		int id = 0;
		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, sportName.trim());
	
			final ResultSet rs = stat.executeQuery();
	
			while (rs.next()) {
				id = rs.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Records parsing progress on the league row. All three ids must match, otherwise no row
	 * changes and nothing is reported. gameDate is stored through toString, for example
	 * 2020-05-17T18:30.
	 */
	public void setParsingForLeague(final int leagueId, 
								    final int sportId, 
								    final int countryId, 
								    final LocalDateTime gameDate,
								    final int currentParsePage,
								    final String parsedYear) {
		final String sql = "UPDATE League SET parsedYear = ?, parsedPage = ?, lastParsedGameDate = ? " +
						   "WHERE sportId = ? AND countryId = ? AND id = ?";

		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, parsedYear);
			stat.setInt(2, currentParsePage);
			stat.setString(3, gameDate.toString());
			stat.setInt(4, sportId);
			stat.setInt(5, countryId);
			stat.setInt(6, leagueId);
			
			stat.executeUpdate();
		} catch (SQLException e) {
			Log.getLog().info("Failing sql: %s, %s, %s, %s, %s, %s, %s", 
					sql, parsedYear, currentParsePage, gameDate.toString(), 
					sportId, countryId, leagueId);
			e.printStackTrace();
		}
	}

	/**
	 * Opens the connection only once; an SQLException becomes an unchecked RuntimeException that
	 * keeps the original as its cause.
	 */
	protected Connection getConnection() {
		if (this.conn == null) {
			try {
				// The URL is the server base, then the database name, then driver parameters
				// requesting Unicode and a UTC server time zone.
				conn = DriverManager.getConnection(URL + DATABASE + TIMEZONE_FIX, USERNAME, PASSWORD);
			} catch (SQLException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return this.conn;
	}
	
	
	
	/**
	 * The table name is concatenated into the SQL, so it must be one of the fixed names passed by
	 * this class. Only the first matching row's id is used.
	 */
	private int getId(final String table, String name, 
			final int countryId, final int leagueId) {
		String sql = "SELECT id FROM " + table + " WHERE name = ?";
		int id = -1;
		
		// Negative ids leave the matching column out of the filter
		if (countryId > -1) sql += " AND countryId = ?";
		if (leagueId > -1) sql += " AND leagueId = ?";

		try (PreparedStatement stat = this.conn.prepareStatement(sql)) {
			stat.setString(1, name.trim());
			// Parameter positions follow the order in which the clauses were appended. For
			// example, getId("Team", "Ajax", 5, 12) binds 5 and 12 to positions 2 and 3, while
			// getId("League", "X", 5, -1) binds 5 to position 2. A value of 0 still counts as a
			// filter.
			if (countryId > -1 && leagueId > -1) {
				stat.setInt(2, countryId);
				stat.setInt(3, leagueId);
			} else if (countryId > -1) {
				stat.setInt(2, countryId);
			} else if (leagueId > -1) {
				stat.setInt(2, leagueId);
			}
			final ResultSet rs = stat.executeQuery();
			
			if (rs.next()) {
				id = rs.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return id;
	}
}
