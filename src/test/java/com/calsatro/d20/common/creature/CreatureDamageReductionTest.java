/*
 * Drives CreatureDamageReduction.applyDamageReduction against a creature in play whose template
 * carries a given DR, and checks which attack qualities bypass it in its "or" and "and" forms. The
 * second test checks that rollRawDamage returns the damage after DR while getRawDamage keeps the
 * unreduced roll.
 */
package com.calsatro.d20.common.creature;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.attack.CreatureAttackDamage;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Fire;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Force;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Magic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Silver;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Slash;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.attack.ResolvedCreatureAttack;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.target.Target_CreatureInPlay;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;

class CreatureDamageReductionTest {

	private static Target_CreatureInPlay targetWith(CreatureDamageReduction dr) {
		CreatureTemplate template = new CreatureTemplate();
		template.setDR(dr);
		PublicGameModel game = new PublicGameModel();
		// The same id 7 is handed to Target_CreatureInPlay with this game below, so the target
		// resolves to this one passive creature and its template's DR.
		game.getPassives().add(new PublicCreatureInPlay(7, template, null, true));
		return new Target_CreatureInPlay(7, game);
	}

	private static CreatureDamageReduction dr(int amount, boolean and, CreatureAttackQuality... qualities) {
		// A LinkedHashSet keeps the qualities in the order given, and the formatDR check expects
		// silver before magic, as they are passed.
		return new CreatureDamageReduction(amount, new LinkedHashSet<>(Arrays.asList(qualities)), and);
	}

	private static int hit(Target_CreatureInPlay target, int damage, CreatureAttackQuality... qualities) {
		CreatureAttackDamage attack = new CreatureAttackDamage();
		for (CreatureAttackQuality quality : qualities)
			attack.addQuality(quality);
		// The reduction object here is empty, so the DR that applies must come from the target's
		// template, which is what this helper exercises.
		return new CreatureDamageReduction().applyDamageReduction(attack, target, damage);
	}

	@Test
	void damageReductionLetsThroughTheQualitiesThatBypassIt() {
		Target_CreatureInPlay silverOrMagic = targetWith(dr(5, false, new CreatureAttackQuality_Silver(), new CreatureAttackQuality_Magic()));
		// DR 5 against 12 slashing damage with neither silver nor magic: 12 - 5 = 7.
		assertEquals(7, hit(silverOrMagic, 12, new CreatureAttackQuality_Slash()));
		// Magic is one of the "or" qualities, so the full 12 goes through. Force also passes all
		// 12 on the next line, although the DR does not list it.
		assertEquals(12, hit(silverOrMagic, 12, new CreatureAttackQuality_Slash(), new CreatureAttackQuality_Magic()));
		assertEquals(12, hit(silverOrMagic, 12, new CreatureAttackQuality_Slash(), new CreatureAttackQuality_Force()));
		// 3 - 5 would be -2, and the result stops at 0.
		assertEquals(0, hit(silverOrMagic, 3, new CreatureAttackQuality_Slash()));
		// only physical damage is reduced
		assertEquals(12, hit(silverOrMagic, 12, new CreatureAttackQuality_Fire()));

		// In the "and" form, magic alone is not enough: 12 - 10 = 2. Only silver and magic
		// together let all 12 through.
		Target_CreatureInPlay silverAndMagic = targetWith(dr(10, true, new CreatureAttackQuality_Silver(), new CreatureAttackQuality_Magic()));
		assertEquals(2, hit(silverAndMagic, 12, new CreatureAttackQuality_Slash(), new CreatureAttackQuality_Magic()));
		assertEquals(12, hit(silverAndMagic, 12, new CreatureAttackQuality_Slash(), new CreatureAttackQuality_Magic(), new CreatureAttackQuality_Silver()));

		// An "and" DR that lists no qualities. Here even force, which bypassed the DR above, is
		// reduced: 12 - 5 = 7.
		Target_CreatureInPlay unbeatable = targetWith(dr(5, true));
		assertEquals(7, hit(unbeatable, 12, new CreatureAttackQuality_Slash(), new CreatureAttackQuality_Force()));
		assertEquals("5/silver or magic", silverOrMagic.getTemplate().getDR().formatDR());
	}

	@Test
	void aRollThatIsNotReducedReportsItsOwnRawDamage() {
		// The declared attack carries the DR 5/magic target, and ResolvedCreatureAttack wraps it
		// so that rollRawDamage can reach that target's DR.
		DeclaredCreatureAttack declared = new DeclaredCreatureAttack(new CreatureAttack(), 0, null);
		declared.setTarget(targetWith(dr(5, false, new CreatureAttackQuality_Magic())));
		CreatureAttackDamage damage = new CreatureAttackDamage();
		// With no dice and a modifier of 12, every roll is exactly 12, which keeps the checks
		// exact.
		damage.setDice(new Dice(0, 6, 12));
		damage.addQuality(new CreatureAttackQuality_Slash());
		ResolvedCreatureAttack resolved = new ResolvedCreatureAttack(declared, 10, 0, false, false);
		// The returned damage is after DR, 12 - 5 = 7, while getRawDamage still holds the
		// unreduced 12.
		assertEquals(7, damage.rollRawDamage(resolved));
		assertEquals(12, damage.getRawDamage());

		// Adding magic bypasses the DR, so both the returned damage and the raw damage are 12.
		damage.addQuality(new CreatureAttackQuality_Magic());
		assertEquals(12, damage.rollRawDamage(resolved));
		assertEquals(12, damage.getRawDamage());
	}
}
