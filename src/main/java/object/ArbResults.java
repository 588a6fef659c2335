/*
 * Collects, for one game, every bookmaker's price for home win, draw, away win, over 2.5 and under
 * 2.5 in five lists, and picks the highest of each. A constructor fills the inherited fields and
 * seeds each list with the first bookmaker's prices. Later add calls append further bookmakers
 * without touching the inherited fields. So toString keeps the first bookmaker's row, while
 * toStringWithExtra appends the best price and its bookmaker for each outcome.
 */
package object;

import java.util.ArrayList;
import java.util.List;

/**
 * One game with every bookmaker's price for each outcome. The game's own odds are those of the
 * first bookmaker.
 */
public class ArbResults extends ResultDTO {

	private final List<Odds> odds1List = new ArrayList<>();
	private final List<Odds> oddsXList = new ArrayList<>();
	private final List<Odds> odds2List = new ArrayList<>();
	private final List<Odds> over25List = new ArrayList<>();
	private final List<Odds> under25List = new ArrayList<>();

	public ArbResults(ResultDTO result, String bookie) {
		this(result.getHomeTeam(), result.getAwayTeam(), result.getOdds1(), result.getOddsX(), result.getOdds2(),
				result.getOver25(), result.getUnder25(), bookie);
	}

	public ArbResults(String homeTeam, String awayTeam, float odds1, float oddsX, float odds2, String bookie) {
		// Passes -1 for both over/under prices, the value ResultDTO uses for an odd not found, so
		// each of those lists starts with a -1 entry that getMaxOdds never picks.
		this(homeTeam, awayTeam, odds1, oddsX, odds2, -1, -1, bookie);
	}

	public ArbResults(String homeTeam, String awayTeam, float odds1, float oddsX, float odds2, float over25,
			float under25, String bookie) {
		super(homeTeam, awayTeam, odds1, oddsX, odds2, over25, under25);
		// The first bookmaker's prices, -1 ones included, enter the lists too, so each maximum
		// covers every bookmaker, the first included.
		addOdds1(bookie, odds1);
		addOddsX(bookie, oddsX);
		addOdds2(bookie, odds2);
		addOver25Odds(bookie, over25);
		addUnder25Odds(bookie, under25);
	}

	public void addOdds1(String bookie, float odds) {
		odds1List.add(new Odds(bookie, odds));
	}

	public void addOddsX(String bookie, float odds) {
		oddsXList.add(new Odds(bookie, odds));
	}

	public void addOdds2(String bookie, float odds) {
		odds2List.add(new Odds(bookie, odds));
	}

	public void addOver25Odds(String bookie, float odds) {
		over25List.add(new Odds(bookie, odds));
	}

	public void addUnder25Odds(String bookie, float odds) {
		under25List.add(new Odds(bookie, odds));
	}

	public Odds getMaxOdds1() {
		return getMaxOdds(odds1List);
	}

	public Odds getMaxOddsX() {
		return getMaxOdds(oddsXList);
	}

	public Odds getMaxOdds2() {
		return getMaxOdds(odds2List);
	}

	/**
	 * 1/best over + 1/best under, or 0 when either side has no positive price.
	 */
	public float getArbValueOverUnder() {
		// Example: a best over of 2.10 and a best under of 2.00 give 1/2.10 + 1/2.00, about 0.976.
		float over = getMaxOdds(over25List).getOdds();
		float under = getMaxOdds(under25List).getOdds();
		if (over <= 0 || under <= 0)
			return 0;
		return 1 / over + 1 / under;
	}

	/**
	 * True once prices from two different bookmakers are recorded.
	 */
	public boolean multipleOddsExist() {
		// Counts distinct bookmakers in the home-win list only, so a bookmaker that added only
		// draw or over/under prices does not count. Expekt twice gives 1; adding BetSafe gives 2.
		return odds1List.stream().map(Odds::getBookie).distinct().count() > 1;
	}

	/**
	 * The highest positive price, or an Odds of 0 when none is positive.
	 */
	private Odds getMaxOdds(List<Odds> oddsList) {
		// Starting from a price of 0 means any price at or below 0, such as -1, is never picked,
		// and an empty list gives this 0 entry with an empty bookie. The strict comparison lets
		// the earlier entry win a tie.
		Odds max = new Odds("", 0);
		for (Odds odds : oddsList) {
			if (odds.getOdds() > max.getOdds())
				max = odds;
		}
		return max;
	}

	/**
	 * The CSV row that ArbChecker reads back: home,away,odds1,oddsX,odds2,over25,under25.
	 */
	@Override
	public String toString() {
		// The floats print as Java renders them, so 2f appears as 2.0 and a missing price as -1.0.
		return getHomeTeam() + "," + getAwayTeam() + "," + getOdds1() + "," + getOddsX() + "," + getOdds2() + ","
				+ getOver25() + "," + getUnder25();
	}

	public String toStringWithExtra() {
		return toString() + " best 1 " + toString(getMaxOdds1()) + " X " + toString(getMaxOddsX()) + " 2 "
				+ toString(getMaxOdds2()) + " over 2.5 " + toString(getMaxOdds(over25List)) + " under 2.5 "
				+ toString(getMaxOdds(under25List));
	}

	private static String toString(Odds odds) {
		return odds.getOdds() + " (" + odds.getBookie() + ")";
	}
}
