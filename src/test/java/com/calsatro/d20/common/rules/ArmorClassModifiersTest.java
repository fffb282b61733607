/*
 * Checks that dexterity's ability mod is added to the score before the modifier is taken.
 */
package com.calsatro.d20.common.rules;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.effect.EffectModifierAC;

import org.junit.jupiter.api.Test;

class ArmorClassModifiersTest {

	@Test
	void anAbilityBonusIsAddedToDexterityBeforeTheModifier() {
		CreatureTemplate rogue = new CreatureTemplate();
		rogue.setAbility((byte) 1, (byte) 15);
		rogue.setAbilityMods((byte) 1, (byte) 1);
		ArmorClassModifiers ac = new ArmorClassModifiers(rogue, new EffectModifierAC());
		ac.resolveNormal_Raw();
		// 15 plus the mod of 1 gives 16, and (16 - 10) / 2 = 3; the bare 15 would give 2.
		assertEquals(3, ac.accessDex());
	}
}
