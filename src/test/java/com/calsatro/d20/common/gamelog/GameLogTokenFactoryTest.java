/*
 * Checks that a d20 skill-roll entry keeps the die apart from the total in its log text: a die of
 * 12 with a modifier of 3 reads as rolling 12 and getting 12 + 3 = 15.
 */
package com.calsatro.d20.common.gamelog;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.game.CreatureInPlay;

import org.junit.jupiter.api.Test;

class GameLogTokenFactoryTest {

	@Test
	void aSkillRollKeepsTheDieApartFromTheText() {
		CreatureTemplate template = new CreatureTemplate();
		template.setName("Ann");
		CreatureInPlay ann = new CreatureInPlay(template);
		GameLogEntry entry = new GameLogEntry(GameLogTokenFactory.DiceRolls.d20(12, 3, "Climb skill check", ann, true), "Rolls");
		assertEquals("Ann rolls 12 for a Climb skill check and gets 15.", entry.toLogfileString());
	}
}
