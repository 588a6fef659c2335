/*
 * Runs each bookmaker parser against the page served for its site and compares the games it
 * returns, each turned into one line by describe. After each test the JVM may have no live child
 * process left, which catches a ChromeDriver left running. The last test checks what
 * ExpektParser.getJSON prints from the feed.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import object.ResultDTO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each parser against its stand-in page (stubs/sites), which shows the games of its data file.
 */
class ParsersTest {

	private static List<String> describe(List<ResultDTO> games) {
		// Prices print through string concatenation, so a missing one shows as -1.0.
		return games.stream().map(g -> g.getHomeTeam() + " - " + g.getAwayTeam() + " " + g.getOdds1() + " "
				+ g.getOddsX() + " " + g.getOdds2() + " " + g.getOver25() + " " + g.getUnder25()).toList();
	}

	@AfterEach
	void leavesNoChromeDriverRunning() {
		// Counts only direct children of this JVM that are still alive.
		assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
	}

	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void nordicBetOpensHeadersAndShowMore() {
		// Celtic-Rangers is kept though it has only over/under prices; games without over/under
		// show -1.0.
		assertEquals(List.of(
				"Brugge - Anderlecht 1.95 3.9 3.6 1.9 1.9",
				"Köpenhamn - Brøndby IF 1.85 3.5 4.0 1.8 2.05",
				"Hammarby - Djurgården 2.4 3.2 2.9 -1.0 -1.0",
				"Häcken - Elfsborg 2.2 3.4 3.1 -1.0 -1.0",
				"Rosenborg - Molde 2.05 3.5 3.4 1.75 2.0",
				"Celtic - Rangers -1.0 -1.0 -1.0 1.7 2.1"),
				describe(new NordicBetParser().parseSoccerMatches()));
	}

	@Test
	void betSafeParsesRowsAfterEachHeaderAndShowMore() {
		assertEquals(List.of(
				"Ajax - PSV 2.3 3.5 2.95 1.65 2.2",
				"Feyenoord - AZ Alkmaar 1.9 3.7 3.8 -1.0 -1.0",
				"Twente - Utrecht 2.0 3.6 3.5 1.8 1.95",
				"Heerenveen - Groningen -1.0 -1.0 -1.0 1.75 2.05",
				"Benfica - Porto 2.5 3.3 2.8 -1.0 -1.0",
				"Sporting - Braga 1.7 3.8 4.8 1.85 1.95"),
				describe(new BetSafeParser().seleniumPaseSoccerMatches()));
	}

	@Test
	void expektOpensTomorrowAndClosedListsAndSkipsRowsWithout1X2() {
		// Only five games are expected, each with all three 1X2 prices.
		assertEquals(List.of(
				"Club Brugge (BEL) - Anderlecht (BEL) 2.1 3.4 3.5 1.85 1.95",
				"FC Köpenhamn - Brøndby IF 1.8 3.6 4.2 2.25 1.7",
				"Ajax - PSV 2.25 3.45 3.0 1.7 2.15",
				"Benfica - Porto 2.45 3.35 2.85 -1.0 -1.0",
				"Sporting - Braga 1.75 3.7 4.6 -1.0 -1.0"),
				describe(new ExpektParser().seleniumParseSoccerMatches()));
	}

	@Test
	void betHardOpensCollapsedGroupsThenTomorrowAndSkipsCardsMissingAnOdd() {
		// No BetHard game carries over/under, so every line ends -1.0 -1.0.
		assertEquals(List.of(
				"Ajax - PSV 2.2 3.4 3.05 -1.0 -1.0",
				"Twente - Utrecht 2.05 3.55 3.4 -1.0 -1.0",
				"Hammarby - Djurgården 2.45 3.25 2.85 -1.0 -1.0",
				"IFK Göteborg - Malmö FF 3.1 3.4 2.25 -1.0 -1.0",
				"Rosenborg - Molde 2.1 3.45 3.35 -1.0 -1.0",
				"Celtic - Rangers 1.8 3.8 4.1 -1.0 -1.0"),
				describe(new BetHard().seleniumParseMatches()));
	}

	@Test
	void bWinReadsTodayAndTomorrowWithOverUnderOnlyAtTwoAndAHalf() {
		// Lyon-Marseille and Benfica-Braga are expected with over/under of -1.0.
		assertEquals(List.of(
				"Club Brugge - Anderlecht 2.0 3.5 4.4 1.88 1.92",
				"Lyon - Marseille 2.3 3.3 3.1 -1.0 -1.0",
				"Napoli - Roma 1.95 3.4 4.0 2.05 1.75",
				"Benfica - Braga 2.9 3.5 3.3 -1.0 -1.0"),
				describe(new BWinParser().parseSoccerMatches()));
	}

	@Test
	void expektGetJsonPrintsTheFirstElementOfTheFeed() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new ExpektParser().getJSON();
		} finally {
			System.setOut(out);
		}
		// The printout must include Club Brugge, the first game, and leave out Köpenhamn, a later
		// one.
		assertTrue(printed.toString().contains("\"home\":\"Club Brugge (BEL)\""), printed.toString());
		assertFalse(printed.toString().contains("Köpenhamn"), printed.toString());
	}
}
