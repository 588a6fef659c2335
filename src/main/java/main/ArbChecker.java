/*
 * Collects football match odds from five bookmaker parsers, writes each bookmaker's results to its
 * own CSV file in the working directory, then reads those files back into the same lists. All the
 * work runs from the constructor. checkForArbs merges games whose normalized team names agree into
 * one entry that holds odds from several bookmakers. It then prints the games whose best odds make
 * an arbitrage, judged by the sum of inverse odds falling below 1.
 */
package main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import object.ArbResults;

import parser.BWinParser;
import parser.BetHard;
import parser.BetSafeParser;
import parser.ExpektParser;
import parser.NordicBetParser;

public class ArbChecker {

	/**
	 * Each list is filled in the constructor and later handed to checkForArbs under its
	 * bookmaker's name, with no copy.
	 */
	private List<ArbResults> nordicBetMatches = new ArrayList<>();
	private List<ArbResults> expektResults = new ArrayList<>();
	private List<ArbResults> betSafeResults = new ArrayList<>();
	private List<ArbResults> betHardResults = new ArrayList<>();
	private List<ArbResults> bWinResults = new ArrayList<>();

	public static void main(String[] args) {
		// Creating the instance runs the whole pipeline, from parsing to printing.
		new ArbChecker();
	}

	public ArbChecker() {
		NordicBetParser nbp = new NordicBetParser();
		nordicBetMatches
				.addAll(nbp.parseSoccerMatches().stream().map(m -> new ArbResults(m, "NordicBet")).toList());
		printResultsToArrayFile(nordicBetMatches, "NordicBet.csv");
		ExpektParser ep = new ExpektParser();
		expektResults.addAll(ep.seleniumParseSoccerMatches().stream().map(m -> new ArbResults(m, "Expekt")).toList());
		printResultsToArrayFile(expektResults, "Expekt.csv");
		BetSafeParser bsp = new BetSafeParser();
		betSafeResults.addAll(bsp.seleniumPaseSoccerMatches().stream().map(m -> new ArbResults(m, "BetSafe")).toList());
		printResultsToArrayFile(betSafeResults, "BetSafe.csv");
		BetHard bh = new BetHard();
		betHardResults.addAll(bh.seleniumParseMatches().stream().map(m -> new ArbResults(m, "BetHard")).toList());
		printResultsToArrayFile(betHardResults, "BetHard.csv");
		BWinParser bwin = new BWinParser();
		bWinResults.addAll(bwin.parseSoccerMatches().stream().map(m -> new ArbResults(m, "BWin")).toList());
		printResultsToArrayFile(bWinResults, "BWin.csv");

		//read data back from csv files
		getResultsFromFile("NordicBet.csv", nordicBetMatches, "NordicBet");
		getResultsFromFile("Expekt.csv", expektResults, "Expekt");
		getResultsFromFile("BetSafe.csv", betSafeResults, "BetSafe");
		getResultsFromFile("BetHard.csv", betHardResults, "BetHard");
		getResultsFromFile("BWin.csv", bWinResults, "BWin");

		List<SimpleEntry<String, List<ArbResults>>> resultLists = new ArrayList<>();
		SimpleEntry<String, List<ArbResults>> entryNordicBet = new SimpleEntry<String, List<ArbResults>>("NordicBet",
				nordicBetMatches);
		SimpleEntry<String, List<ArbResults>> betSafe = new SimpleEntry<String, List<ArbResults>>("BetSafe",
				betSafeResults);
		SimpleEntry<String, List<ArbResults>> betHard = new SimpleEntry<String, List<ArbResults>>("BetHard",
				betHardResults);
		SimpleEntry<String, List<ArbResults>> expekt = new SimpleEntry<String, List<ArbResults>>("Expekt",
				expektResults);
		SimpleEntry<String, List<ArbResults>> bwinEntries = new SimpleEntry<String, List<ArbResults>>("BWin",
				bWinResults);
		// The order of this list sets merge priority: Expekt games enter first and fix the names
		// that later bookmakers are matched against.
		resultLists.add(expekt);
		resultLists.add(entryNordicBet);
		resultLists.add(betSafe);
		resultLists.add(betHard);
		resultLists.add(bwinEntries);

		checkForArbs(resultLists);
	}

	private void checkForArbs(List<SimpleEntry<String, List<ArbResults>>> resultLists) {
		ArrayList<ArbResults> addedMatches = new ArrayList<>();
		// Removes the span from the first "(" to the last ")", any two-letter word with a space on
		// each side, and the listed tokens, even inside words. For example, "Hammarby IF (W)"
		// loses " IF " and then "(W)", leaving "Hammarby".
		String replaceParentecesRegEx = "\\(.*\\)| [A-Za-z]{2} |Club|club|II|FC|NK|AL|Al";

		for (SimpleEntry<String, List<ArbResults>> list : resultLists) {
			for (ArbResults match : list.getValue()) {

				List<String> normalizedHomeTeamName = Arrays
						.asList(match.getHomeTeam().replaceAll(replaceParentecesRegEx, "").trim().split(" "));
				List<String> normalizedAwayTeamName = Arrays
						.asList(match.getAwayTeam().replaceAll(replaceParentecesRegEx, "").trim().split(" "));
				// check if match is found already
				List<ArbResults> homeTeamFound = addedMatches.stream()
						.filter(p -> p.getHomeTeam().replaceAll(replaceParentecesRegEx, "").trim()
								.equals(match.getHomeTeam().replaceAll(replaceParentecesRegEx, "").trim()))
						.toList();
				List<ArbResults> awayTeamFound = addedMatches.stream()
						.filter(p -> p.getAwayTeam().replaceAll(replaceParentecesRegEx, "").trim()
								.equals(match.getAwayTeam().replaceAll(replaceParentecesRegEx, "").trim()))
						.toList();

				// Home and away names are matched separately, so the game counts as found only when
				// one entry is among both hits; hits on different entries only are a new game. Odds
				// go to the single home hit first, else to the single away hit; with several hits
				// nothing is merged, only printed.
				if (homeTeamFound.stream().anyMatch(awayTeamFound::contains)) {
					if (homeTeamFound.size() == 1) {
						homeTeamFound.get(0).addOdds1(list.getKey(), match.getOdds1());
						homeTeamFound.get(0).addOddsX(list.getKey(), match.getOddsX());
						homeTeamFound.get(0).addOdds2(list.getKey(), match.getOdds2());
						homeTeamFound.get(0).addOver25Odds(list.getKey(), match.getOver25());
						homeTeamFound.get(0).addUnder25Odds(list.getKey(), match.getUnder25());
					} else if (awayTeamFound.size() == 1) {
						awayTeamFound.get(0).addOdds1(list.getKey(), match.getOdds1());
						awayTeamFound.get(0).addOddsX(list.getKey(), match.getOddsX());
						awayTeamFound.get(0).addOdds2(list.getKey(), match.getOdds2());
						awayTeamFound.get(0).addOver25Odds(list.getKey(), match.getOver25());
						awayTeamFound.get(0).addUnder25Odds(list.getKey(), match.getUnder25());
					} else if (homeTeamFound.size() > 1) {
						for (ArbResults htf : homeTeamFound)
							System.out.println("Multiple found home " + htf);
					} else if (awayTeamFound.size() > 1) {
						for (ArbResults atf : awayTeamFound)
							System.out.println("Multiple found away " + atf);
					}
				} else {
					// An unmatched game becomes a new entry whose odds are tagged with the current
					// bookmaker's key.
					addedMatches.add(new ArbResults(match.getHomeTeam(), match.getAwayTeam(), match.getOdds1(),
							match.getOddsX(), match.getOdds2(), match.getOver25(), match.getUnder25(), list.getKey()));
				}
			}
		}

		List<ArbResults> GOGOList = new ArrayList<>();
		for (ArbResults match : addedMatches) {
			// Only entries for which multipleOddsExist holds are scored. Others are neither
			// printed nor kept.
			if (match.multipleOddsExist()) {
				// If the best odds are 2.2, 3.8 and 4.2, the sum is 0.4545 + 0.2632 + 0.2381 =
				// 0.956, which is below 1, so the game is kept. An over/under value only counts
				// when it lies strictly between 0 and 1.
				if (calculateArbValue3Part(match) < 1
						|| (match.getArbValueOverUnder() > 0 && match.getArbValueOverUnder() < 1))
					GOGOList.add(match);
				else
					System.out.println("Result " + match.toStringWithExtra() + " arb value "
							+ calculateArbValue3Part(match) + " OverUnderVal " + match.getArbValueOverUnder());
			}
		}
		for (ArbResults match : GOGOList)
			System.out.println("GOGOGOGOGOGO Result " + match.toStringWithExtra() + " arb value "
					+ calculateArbValue3Part(match) + " Over Under arb value" + match.getArbValueOverUnder());

	}

	private float calculateArbValue3Part(ArbResults res) {
		// Float division means a best odds of 0 gives Infinity, so such a game never scores below
		// 1.
		return 1 / res.getMaxOdds1().getOdds() + 1 / res.getMaxOddsX().getOdds() + 1 / res.getMaxOdds2().getOdds();
	}

	/**
	 * Writes one line per result, using the result's toString. FileWriter replaces any existing
	 * file of that name.
	 */
	private void printResultsToArrayFile(List<ArbResults> results, String fileName) {
		try (BufferedWriter bw = new BufferedWriter(
				new FileWriter(System.getProperty("user.dir") + File.separator + fileName))) {
			StringBuilder sb = new StringBuilder();
			for (ArbResults r : results) {
				sb.append(r.toString());
				sb.append(System.lineSeparator());
			}
			bw.write(sb.toString());
		} catch (IOException e) {
			// A failed write is only printed, so the later read may find an old file or no file.
			e.printStackTrace();
		}
	}

	/**
	 * Each line must split on commas into at least seven fields: home team, away team, then five
	 * floats in the order the ArbResults constructor takes them. A comma inside a team name shifts
	 * the fields.
	 */
	private void getResultsFromFile(String fileName, List<ArbResults> resultsList, String bookie) {
		try (BufferedReader br = new BufferedReader(
				new FileReader(System.getProperty("user.dir") + File.separator + fileName))) {

			String line;
			while ((line = br.readLine()) != null) {
				String[] values = line.split(",");
				// A short line or a non-numeric field throws an unchecked exception that the
				// IOException handler does not catch, so it leaves the constructor.
				resultsList.add(new ArbResults(values[0], values[1], Float.parseFloat(values[2]),
						Float.parseFloat(values[3]), Float.parseFloat(values[4]), Float.parseFloat(values[5]),
						Float.parseFloat(values[6]), bookie));
			}

		} catch (IOException e) {
			// A missing file raises FileNotFoundException, which is caught here, so the list keeps
			// only its parsed matches.
			e.printStackTrace();
		}
	}
}
