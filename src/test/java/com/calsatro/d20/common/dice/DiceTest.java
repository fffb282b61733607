/*
 * Checks Dice: rolls of a parsed expression stay within its bounds, parsing trims and lowercases
 * the text, a RollResult keeps its total after the dice change, and malformed text throws
 * DiceFormatException.
 */
package com.calsatro.d20.common.dice;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DiceTest {

	@Test
	void anExpressionRollsWithinItsBounds() throws DiceFormatException {
		Dice dice = new Dice("3d6+2");
		for (int i = 0; i < 200; i++) {
			int roll = dice.simpleRoll();
			// 3d6+2 ranges from 3 + 2 = 5 up to 18 + 2 = 20.
			assertTrue(roll >= 5 && roll <= 20, "3d6+2 rolled " + roll);
		}
		assertEquals("d20-1", new Dice(" D20-1 ").toString());
	}

	@Test
	void aRollKeepsItsTotalWhenTheDiceChangeAfterwards() {
		Dice dice = new Dice(2, 6, 3);
		Dice.RollResult result = dice.roll();
		int total = result.total();
		dice.setMod(100);
		dice.changeNum(5);
		assertEquals(total, result.total());
	}

	@Test
	void aMalformedExpressionRaisesDiceFormatException() {
		for (String bad : new String[] { "3x6", "d", "2d6+x", "" })
			assertThrows(DiceFormatException.class, () -> new Dice(bad), bad);
	}
}
