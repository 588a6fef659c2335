package object;

/**
 * One bookmaker's price for one outcome.
 */
public class Odds {

	private final String bookie;
	private final float odds;

	public Odds(String bookie, float odds) {
		this.bookie = bookie;
		this.odds = odds;
	}

	public String getBookie() {
		return bookie;
	}

	public float getOdds() {
		return odds;
	}
}
