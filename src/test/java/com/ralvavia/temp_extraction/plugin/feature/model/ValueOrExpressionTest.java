/*
 * A ValueOrExpression given text that trims to a whole number keeps it as an int. Other text is
 * kept as an expression, while getValue still returns the last number, 5.
 */
package com.ralvavia.temp_extraction.plugin.feature.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValueOrExpressionTest {

	@Test
	void textThatIsAWholeNumberStaysANumberAndOtherTextAnExpression() {
		ValueOrExpression duration = new ValueOrExpression(-1);
		duration.setExpression(" 5 ");
		assertFalse(duration.isExpression());
		assertEquals(5, duration.getValue());
		assertEquals(Integer.valueOf(5), duration.getValueOrExpression());

		duration.setExpression("1d4+casterLevel");
		assertTrue(duration.isExpression());
		assertEquals("1d4+casterLevel", duration.getValueOrExpression());
		assertEquals(5, duration.getValue());
	}
}
