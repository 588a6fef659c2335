/*
 * Exercises the Mysql singleton through its own connection. Before each test all six tables are
 * truncated, then each test calls the layer and checks rows with plain SQL. TRUNCATE in MySQL
 * resets auto-increment counters, so ids start at 1 again in every test; the export check relies
 * on this when it expects game id 2 and team ids 3 and 2.
 */
package mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import object.CurrentParsing;
import object.ResultDTO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The database layer against the database that src/main/resources/schema.sql sets up.
 */
class MysqlTest {

	private final Mysql mysql = Mysql.getInstance();
	/**
	 * The test runs its SQL over the layer's own connection, so it sees what the layer wrote.
	 */
	private final Connection conn = mysql.getDbConnection();

	@BeforeEach
	void emptyTables() throws SQLException {
		try (Statement stat = conn.createStatement()) {
			// parsing is emptied too, so getCurrentParsing starts with no row.
			for (String table : List.of("Sport", "Country", "League", "Team", "SoccerResults", "parsing"))
				stat.executeUpdate("TRUNCATE TABLE " + table);
		}
	}

	private int count(String table) throws SQLException {
		// COUNT(*) always yields one row, so the result of next() needs no check.
		try (Statement stat = conn.createStatement(); ResultSet rs = stat.executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Builds a SoccerResults row with season 2026, prices 2.1/3.4/3.3 and no team ids, so
	 * addResult has to resolve the teams by name.
	 */
	private ResultDTO result(String home, String away, int countryId, int leagueId, LocalDateTime gameDate) {
		ResultDTO result = new ResultDTO("SoccerResults");
		result.setHomeTeam(home);
		result.setAwayTeam(away);
		result.setCountryId(countryId);
		result.setLeagueId(leagueId);
		result.setGameDate(gameDate);
		result.setSeason("2026");
		result.setOdds1(2.1f);
		result.setOddsX(3.4f);
		result.setOdds2(3.3f);
		return result;
	}

	@Test
	void addLeagueRegistersSportCountryAndLeagueOnce() throws SQLException {
		int leagueId = mysql.addLeague("Premier League", "England", "soccer");
		// A second identical call must return the same id and add no league or country row.
		assertEquals(leagueId, mysql.addLeague("Premier League", "England", "soccer"));
		assertEquals(1, count("League"));
		assertEquals(1, count("Country"));

		int sportId = mysql.getSportId("soccer");
		int countryId = mysql.getCountryId("England");
		assertTrue(sportId > 0 && countryId > 0);
		// The lookup passes Premier-League with a hyphen and expects the league stored as Premier
		// League.
		assertEquals(leagueId, mysql.getLeagueId(sportId, countryId, "Premier-League"));

		// The misses differ: an unknown sport gives 0, while an unknown country or league gives
		// -1.
		assertEquals(0, mysql.getSportId("curling"));
		assertEquals(-1, mysql.getCountryId("Atlantis"));
		assertEquals(-1, mysql.getLeagueId(sportId, countryId, "Championship"));
	}

	@Test
	void addResultInsertsTeamsAndGameThenUpdatesTheSameDay() throws SQLException {
		int leagueId = mysql.addLeague("Allsvenskan", "Sweden", "soccer");
		int countryId = mysql.getCountryId("Sweden");
		ResultDTO result = result("Hammarby", "AIK", countryId, leagueId, LocalDateTime.of(2026, 5, 1, 15, 0));
		mysql.addResult(result);
		assertEquals(2, count("Team"));
		assertEquals(1, count("SoccerResults"));

		// Same day at 19:00, with a new home score and home price. The single row must be updated
		// in place: score 3 and price 1.5 replace the old values, the first kick-off 15:00 stays,
		// and no team is added.
		result.setGameDate(LocalDateTime.of(2026, 5, 1, 19, 0));
		result.setHomeScore(3);
		result.setOdds1(1.5f);
		mysql.addResult(result);
		assertEquals(2, count("Team"));
		try (Statement stat = conn.createStatement();
				ResultSet rs = stat.executeQuery("SELECT homeScore, odds1, gameDate FROM SoccerResults")) {
			rs.next();
			assertEquals(3, rs.getInt("homeScore"));
			assertEquals(1.5f, rs.getFloat("odds1"));
			assertEquals("2026-05-01 15:00:00", rs.getString("gameDate"));
			assertFalse(rs.next());
		}

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// A country id of -1 must be refused with exactly this printed line, and no row is
			// stored.
			mysql.addResult(result("Djurgården", "Malmö", -1, leagueId, LocalDateTime.of(2026, 5, 2, 15, 0)));
		} finally {
			System.setOut(out);
		}
		assertEquals("Must supply countryId -1 and leagueId " + leagueId, printed.toString().trim());
		assertEquals(1, count("SoccerResults"));

		// League id 0 gives no team ids, so no game is stored
		mysql.addResult(result("Djurgården", "Malmö", countryId, 0, LocalDateTime.of(2026, 5, 2, 15, 0)));
		assertEquals(1, count("SoccerResults"));
	}

	@Test
	void addResultsInsertsSkipsNegativeIdsAndUpdatesRepeats() throws SQLException {
		int leagueId = mysql.addLeague("Allsvenskan", "Sweden", "soccer");
		int countryId = mysql.getCountryId("Sweden");
		LocalDateTime day = LocalDateTime.of(2026, 5, 1, 15, 0);
		ResultDTO first = result("Hammarby", "AIK", countryId, leagueId, day);
		// Team ids are set by hand here. addResults must store the two games with valid ids and
		// skip the one whose home id is -1.
		first.setHomeTeamId(1);
		first.setAwayTeamId(2);
		ResultDTO second = result("Häcken", "Elfsborg", countryId, leagueId, day);
		second.setHomeTeamId(3);
		second.setAwayTeamId(4);
		ResultDTO unknownTeam = result("Unknown", "Elfsborg", countryId, leagueId, day);
		unknownTeam.setHomeTeamId(-1);
		unknownTeam.setAwayTeamId(4);
		mysql.addResults(List.of(first, second, unknownTeam));
		assertEquals(2, count("SoccerResults"));

		first.setHomeScore(2);
		// Sending the first game again with a new score must update its row, not add a third.
		mysql.addResults(List.of(first));
		assertEquals(2, count("SoccerResults"));
		try (PreparedStatement stat = conn.prepareStatement("SELECT homeScore FROM SoccerResults WHERE homeTeamId = ?")) {
			stat.setInt(1, 1);
			ResultSet rs = stat.executeQuery();
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	void getOrInsertTeamTreatsNonBreakingSpaceAsSpaceAndNeedsALeague() throws SQLException {
		// Non-breaking spaces, inner and trailing, must count as spaces and be trimmed, so both
		// spellings give one team. A 0 as the third argument must give -1.
		int id = mysql.getOrInsertTeam("IFK\u00a0Göteborg\u00a0", 1, 1, 1);
		assertEquals(id, mysql.getOrInsertTeam("IFK Göteborg", 1, 1, 1));
		assertEquals(1, count("Team"));
		assertEquals(-1, mysql.getOrInsertTeam("IFK Göteborg", 1, 0, 1));
	}

	@Test
	void parsingProgressIsStoredAndRead() throws SQLException {
		int leagueId = mysql.addLeague("Allsvenskan", "Sweden", "soccer");
		int countryId = mysql.getCountryId("Sweden");
		// The season is stored as the string 2025, and getLastParsedYear reads it back by league
		// name and country.
		mysql.setParsingForLeague(leagueId, mysql.getSportId("soccer"), countryId, LocalDateTime.of(2025, 11, 9, 15, 0),
				4, "2025");
		assertEquals("2025", mysql.getLastParsedYear("Allsvenskan", countryId));

		assertEquals(null, mysql.getCurrentParsing().getLeague());
		// getCurrentParsing is read before and after a row is put in by hand, with values in
		// column order: done, year, date, league, page.
		try (PreparedStatement stat = conn.prepareStatement("INSERT INTO parsing VALUES (?, ?, ?, ?, ?)")) {
			stat.setBoolean(1, true);
			stat.setInt(2, 2025);
			stat.setString(3, "2025-11-09");
			stat.setString(4, "Allsvenskan");
			stat.setInt(5, 4);
			stat.executeUpdate();
		}
		CurrentParsing parsing = mysql.getCurrentParsing();
		assertTrue(parsing.isDone());
		assertEquals(2025, parsing.getCurrentYear());
		assertEquals("2025-11-09", parsing.getCurrentDate().toString());
		assertEquals("Allsvenskan", parsing.getLeague());
		assertEquals(4, parsing.getPage());
	}

	@Test
	void lastSeasonIsTheNewestGamesElseEmptyOrThisYear() {
		int leagueId = mysql.addLeague("Allsvenskan", "Sweden", "soccer");
		int countryId = mysql.getCountryId("Sweden");
		// With no games, the id-based lookup expects an empty string while the name-based one
		// expects the current year.
		assertEquals("", mysql.getLastSeason(leagueId, countryId));
		assertEquals(String.valueOf(LocalDate.now().getYear()), mysql.getLastSeason("Allsvenskan", countryId));

		ResultDTO older = result("Hammarby", "AIK", countryId, leagueId, LocalDateTime.of(2024, 10, 1, 15, 0));
		older.setSeason("2024");
		mysql.addResult(older);
		ResultDTO newer = result("Häcken", "AIK", countryId, leagueId, LocalDateTime.of(2025, 4, 1, 15, 0));
		newer.setSeason("2025");
		mysql.addResult(newer);
		// Both lookups must give the season of the game with the latest date, not the one added
		// last.
		assertEquals("2025", mysql.getLastSeason(leagueId, countryId));
		assertEquals("2025", mysql.getLastSeason("Allsvenskan", countryId));
	}

	@Test
	void getSoccerDataGivesHeaderAndOneLineAGame() {
		int leagueId = mysql.addLeague("Allsvenskan", "Sweden", "soccer");
		int countryId = mysql.getCountryId("Sweden");
		mysql.addResult(result("Häcken", "AIK", countryId, leagueId, LocalDateTime.of(2026, 5, 2, 15, 0)));
		mysql.addResult(result("Hammarby", "AIK", countryId, leagueId, LocalDateTime.of(2026, 5, 1, 15, 0)));

		// The export gives a header plus one line per game. The expected first data line is the 1
		// May game: it was added second, so its id is 2, Hammarby is team 3 and AIK team 2.
		List<String> lines = new RMysql().getSoccerData().lines().toList();
		assertEquals("id,homeTeamId,awayTeamId,homeScore,awayScore,overtime,odds1,oddsX,odds2,countryId,gameDate,season,leagueId",
				lines.get(0));
		assertEquals(3, lines.size());
		assertTrue(lines.get(1).startsWith("2,3,2,0,0,0,2.1,3.4,3.3," + countryId + ",2026-05-01 15:00:00,2026,"), lines.get(1));
	}
}
