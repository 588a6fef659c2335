/*
 * Unit tests of ArbResults alone, without database or browser: the best price per outcome, missing
 * prices, the over/under sum, counting bookmakers and the CSV row.
 */
package object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArbResultsTest {

	@Test
	void bestPriceOfEachOutcomeAcrossBookmakers() {
		ArbResults game = new ArbResults("Brugge", "Genk", 2.10f, -1f, 3.00f, 1.90f, -1f, "Expekt");
		game.addOdds1("NordicBet", 2.30f);
		game.addOddsX("NordicBet", 3.40f);
		game.addOdds2("NordicBet", 2.80f);

		// NordicBet's 2.30 beats Expekt's 2.10. Expekt gave X as -1, so 3.40 wins it. For 2,
		// Expekt's 3.00 beats 2.80.
		assertEquals(2.30f, game.getMaxOdds1().getOdds());
		assertEquals("NordicBet", game.getMaxOdds1().getBookie());
		assertEquals(3.40f, game.getMaxOddsX().getOdds());
		assertEquals("Expekt", game.getMaxOdds2().getBookie());
	}

	@Test
	void missingPriceIsNeverTheBest() {
		ArbResults game = new ArbResults("Brugge", "Genk", -1f, -1f, -1f, "Expekt");
		game.addOdds1("BWin", -1f);

		assertEquals(0f, game.getMaxOdds1().getOdds());
		// Every price is -1, so the result is the 0 start entry and the over/under sum is 0.
		assertEquals(0f, game.getArbValueOverUnder());
	}

	@Test
	void overUnderValueNeedsBothSides() {
		ArbResults game = new ArbResults("Brugge", "Genk", 2f, 3f, 4f, 2.10f, -1f, "Expekt");
		// Under has only -1, so the value is 0. After the adds, best over stays Expekt's 2.10 and
		// best under is 2.00, about 0.976.
		assertEquals(0f, game.getArbValueOverUnder());

		game.addOver25Odds("NordicBet", 1.50f);
		game.addUnder25Odds("NordicBet", 2.00f);
		assertEquals(1 / 2.10f + 1 / 2.00f, game.getArbValueOverUnder(), 1e-6);
	}

	@Test
	void sameBookmakerTwiceIsNotMultiple() {
		ArbResults game = new ArbResults(new ResultDTO("Brugge", "Genk", 2f, 3f, 4f), "Expekt");
		game.addOdds1("Expekt", 2f);
		assertFalse(game.multipleOddsExist());

		game.addOdds1("BetSafe", 2f);
		assertTrue(game.multipleOddsExist());
	}

	@Test
	void toStringIsTheCsvRowReadBack() {
		ResultDTO parsed = new ResultDTO("Club Brugge (BEL)", "Genk", 2.1f, 3.4f, 3.25f, 1.8f, 2.05f);
		assertEquals("Club Brugge (BEL),Genk,2.1,3.4,3.25,1.8,2.05", new ArbResults(parsed, "Expekt").toString());
		// The six-argument constructor leaves over/under at -1, printed as -1.0, and 2f prints as
		// 2.0.
		assertEquals("Brugge,Genk,2.0,3.0,4.0,-1.0,-1.0", new ArbResults("Brugge", "Genk", 2f, 3f, 4f, "BWin").toString());
	}
}
