/*
 * Runs a whole ArbChecker pass, which the constructor carries out, while capturing standard
 * output. It then checks the CSV files written in the working directory and the printed lines,
 * against data that holds one 1X2 case and one over/under case.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The whole run against the stand-in sites (stubs/sites), whose data set up one 1X2 and one
 * over/under arbitrage.
 */
class ArbCheckerTest {

	@Test
	void writesEachBookiesCsvAndPrintsTheArbitrages() throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured and later decoded as UTF-8, so names with ö and ø compare equal. The
		// finally block restores the console even if the constructor throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			new ArbChecker();
		} finally {
			System.setOut(out);
		}
		List<String> lines = printed.toString("UTF-8").lines().toList();

		// Expekt.csv must hold one ArbResults.toString row per game, in page order, with missing
		// over/under written as -1.0.
		assertEquals(List.of("Club Brugge (BEL),Anderlecht (BEL),2.1,3.4,3.5,1.85,1.95",
				"FC Köpenhamn,Brøndby IF,1.8,3.6,4.2,2.25,1.7", "Ajax,PSV,2.25,3.45,3.0,1.7,2.15",
				"Benfica,Porto,2.45,3.35,2.85,-1.0,-1.0", "Sporting,Braga,1.75,3.7,4.6,-1.0,-1.0"),
				Files.readAllLines(Path.of("Expekt.csv")));
		for (String bookie : List.of("NordicBet", "BetSafe", "BetHard", "BWin"))
			assertTrue(Files.size(Path.of(bookie + ".csv")) > 0, bookie);

		// Exactly two such lines are expected, in this order. The first takes its best home, draw
		// and away prices from three bookmakers; the second takes over from Expekt and under from
		// NordicBet.
		List<String> arbs = lines.stream().filter(l -> l.startsWith("GOGOGOGOGOGO Result")).toList();
		assertEquals(2, arbs.size(), String.join("\n", arbs));
		assertTrue(arbs.get(0).startsWith("GOGOGOGOGOGO Result Club Brugge (BEL),Anderlecht (BEL),"), arbs.get(0));
		assertTrue(arbs.get(0).contains("best 1 2.1 (Expekt) X 3.9 (NordicBet) 2 4.4 (BWin)"), arbs.get(0));
		assertTrue(arbs.get(1).startsWith("GOGOGOGOGOGO Result FC Köpenhamn,Brøndby IF,"), arbs.get(1));
		assertTrue(arbs.get(1).contains("over 2.5 2.25 (Expekt) under 2.5 2.05 (NordicBet)"), arbs.get(1));
		// Ajax-PSV must print a result line with its arb value but no GOGO line.
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("Result Ajax,PSV,") && l.contains(" arb value ")));
		// BWin's Benfica-Braga shares a team with Expekt's Benfica-Porto and with Sporting-Braga: a game of its own
		assertTrue(lines.stream().noneMatch(l -> l.contains("Benfica,Porto") && l.contains("(BWin)")));
	}
}
