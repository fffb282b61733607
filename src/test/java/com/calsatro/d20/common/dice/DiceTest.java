package com.calsatro.d20.common.dice;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.roller.DieRollParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiceTest {

	@Test
	void anExpressionRollsWithinItsBounds() throws DiceFormatException {
		Dice dice = new Dice("3d6+2");
		for (int i = 0; i < 200; i++) {
			int roll = dice.simpleRoll();
			assertTrue(roll >= 5 && roll <= 20, "3d6+2 rolled " + roll);
		}
		assertEquals("d20-1", new Dice(" D20-1 ").toString());
	}

	@Test
	void aMalformedExpressionRaisesDiceFormatException() {
		for (String bad : new String[] { "3x6", "d", "2d6+x", "" })
			assertThrows(DiceFormatException.class, () -> new Dice(bad), bad);
	}

	@Test
	void aSumOfDiceSplitsIntoDiceAndAnythingElseIsLeftToTheParser() throws DiceFormatException {
		List<Dice> dice = new Dice().ParseDice("(1d6+2d4-1)");
		assertEquals(2, dice.size());
		assertEquals("2d4-1", dice.get(1).toString());
		assertThrows(DiceFormatException.class, () -> new Dice().ParseDice("(2d6+3)*2"));

		for (int i = 0; i < 100; i++) {
			int roll = new DieRollParser("(2d6+3)*2-1d4").getTree().eval();
			assertTrue(roll >= 6 && roll <= 29, "rolled " + roll);
		}
		assertEquals(3, new DieRollParser("7/2").getTree().eval());
		assertThrows(IllegalArgumentException.class, () -> new DieRollParser("(2d6"));
	}
}
