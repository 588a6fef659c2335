/*
 * Checks that formatFloat trims spaces, reads a decimal comma and gives -1 for text that is not a
 * number.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ParserBaseTest {

	@Test
	void formatFloatReadsDecimalCommaAndMarksNoNumber() {
		ParserBase parser = new ParserBase();
		assertEquals(2.35f, parser.formatFloat(" 2,35 "));
		assertEquals(1.9f, parser.formatFloat("1.90"));
		assertEquals(-1f, parser.formatFloat("Stängd"));
	}
}
