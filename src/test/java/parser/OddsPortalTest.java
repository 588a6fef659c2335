/*
 * Runs OddsPortal.main for today, yesterday and tomorrow against the pages served for
 * oddsportal.com. It checks the SoccerResults rows written, joined back to team, country and
 * league names.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import mysql.Mysql;

import org.junit.jupiter.api.Test;

/**
 * OddsPortal against the stand-in odds site (stubs/sites/oddsportal.csv) through the stand-in grid.
 */
class OddsPortalTest {

	private final Connection conn = Mysql.getInstance().getDbConnection();

	private List<String> storedGames() throws SQLException {
		List<String> games = new ArrayList<>();
		// The thirteenth column is 1 when the home team's country and the away team's league equal
		// the game's, since MySQL gives comparisons as 1 or 0. Rows are ordered by kick-off.
		try (Statement stat = conn.createStatement(); ResultSet rs = stat.executeQuery(
				"SELECT h.name, a.name, homeScore, awayScore, overtime, odds1, oddsX, odds2, gameDate, season, "
						+ "c.name, l.name, h.countryId = r.countryId AND a.leagueId = r.leagueId FROM SoccerResults r "
						+ "JOIN Team h ON h.id = homeTeamId JOIN Team a ON a.id = awayTeamId "
						+ "JOIN Country c ON c.id = r.countryId JOIN League l ON l.id = r.leagueId ORDER BY gameDate")) {
			while (rs.next()) {
				StringBuilder game = new StringBuilder();
				for (int i = 1; i <= 13; i++)
					game.append(i > 1 ? "|" : "").append(rs.getString(i));
				games.add(game.toString());
			}
		}
		return games;
	}

	@Test
	void storesTheDaysGamesOfRegisteredLeagues() throws SQLException, IOException {
		// Only the five data tables are emptied, so ids restart while parsing keeps its rows.
		try (Statement stat = conn.createStatement()) {
			for (String table : List.of("Sport", "Country", "League", "Team", "SoccerResults"))
				stat.executeUpdate("TRUNCATE TABLE " + table);
		}
		// Only these two leagues are registered, and each expected row belongs to one of them.
		Mysql.getInstance().addLeague("Allsvenskan", "Sweden", "soccer");
		Mysql.getInstance().addLeague("Eliteserien", "Norway", "soccer");

		OddsPortal.main(new String[] { "today" });

		String today = LocalDate.now().toString();
		String season = String.valueOf(LocalDate.now().getYear());
		// Today's date and the current year as season are expected; Göteborg-Malmö is the one game
		// with overtime 1.
		assertEquals(List.of(
				"Hammarby|Djurgården|2|1|0|2.4|3.2|2.9|" + today + " 15:00:00|" + season + "|Sweden|Allsvenskan|1",
				"IFK Göteborg|Malmö FF|2|2|1|3.1|3.4|2.25|" + today + " 17:30:00|" + season + "|Sweden|Allsvenskan|1",
				"Rosenborg|Molde|0|3|0|2.05|3.5|3.4|" + today + " 18:00:00|" + season + "|Norway|Eliteserien|1",
				"Häcken|Elfsborg|0|0|0|2.2|3.4|3.1|" + today + " 19:45:00|" + season + "|Sweden|Allsvenskan|1"),
				storedGames());

		OddsPortal.main(new String[] { "yesterday" });
		List<String> games = storedGames();
		// Yesterday adds four games, 8 in all, and the earliest is now yesterday's Hammarby game.
		assertEquals(8, games.size());
		assertEquals("Hammarby|Djurgården|2|1|0|2.4|3.2|2.9|" + LocalDate.now().minusDays(1) + " 15:00:00|" + season
				+ "|Sweden|Allsvenskan|1", games.get(0));

		// A last row whose score can't be read ends the run, but the rows before it are stored
		Path data = Path.of("stubs/sites/oddsportal.csv");
		String rows = Files.readString(data);
		// Appends a row whose score is -:- and expects main to throw NumberFormatException;
		// finally restores the data file even when the assertion fails.
		Files.writeString(data, rows + "Sweden;Allsvenskan;21:00;-:-;AIK;Sirius;1.80;3.60;4.20\n");
		try {
			assertThrows(NumberFormatException.class, () -> OddsPortal.main(new String[] { "tomorrow" }));
		} finally {
			Files.writeString(data, rows);
		}
		// 12 rows: tomorrow's four games before the bad row were stored.
		assertEquals(12, storedGames().size());
	}

	@Test
	void convertsAmericanOddsToDecimal() {
		OddsPortal oddsPortal = new OddsPortal();
		// -200 gives 1 + 100/200 = 1.5, and 150 gives 1 + 150/100 = 2.5.
		assertEquals(1.5f, oddsPortal.convertAmericanOddsToDecimal(-200));
		assertEquals(2.5f, oddsPortal.convertAmericanOddsToDecimal(150));
	}
}
