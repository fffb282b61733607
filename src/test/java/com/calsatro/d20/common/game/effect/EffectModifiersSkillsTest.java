/*
 * Checks that peekModifiedSkills lists the null "all skills" key first and the named skills after
 * it in alphabetical order, whatever order they were added in.
 */
package com.calsatro.d20.common.game.effect;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EffectModifiersSkillsTest {

	@Test
	void aModifierForAllSkillsIsListedFirstBesideTheNamedSkills() {
		EffectModifiersSkills skills = new EffectModifiersSkills();
		// as CreateEffectView_SkillModifiers commits "All Skills" under the null key
		skills.pokeModifier("Swim", new EffectScoreModifier());
		skills.pokeModifier(null, new EffectScoreModifier());
		skills.pokeModifier("Climb", new EffectScoreModifier());
		assertEquals(Arrays.asList(null, "Climb", "Swim"), skills.peekModifiedSkills());
	}
}
