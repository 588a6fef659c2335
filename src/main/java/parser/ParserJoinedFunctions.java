/*
 * Gives parsers a shared default conversion from American odds to decimal odds.
 */
package parser;

public interface ParserJoinedFunctions {

    /**
     * Negative: -200 gives 1 + 0.5 = 1.5; positive: 150 gives 2.5; zero gives 1.0.
     */
    default float convertAmericanOddsToDecimal(int americanOdds) {
        float converted;
        if (americanOdds < 0) {
            converted = 1.0f - (100.0f / americanOdds);
        } else {
            converted = (americanOdds / 100.0f) + 1.0f;
        }
        return converted;
    }

}
