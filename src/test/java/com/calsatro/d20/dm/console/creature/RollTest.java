/*
 * Checks dice rolls made through the DM's listeners and by effect impacts. join builds a 30-HP
 * creature with a chosen Will save and adds it to the DM's game. assertRolled reads the last
 * game-log entry and checks that the number it reports falls in the d20 range shifted by the
 * bonus. The impact test builds 300 impacts on the event thread and checks two things: how each
 * target is sorted into saved or failed, and the HP change due. The last test checks that an HP
 * override survives a serialization copy.
 */
package com.calsatro.d20.dm.console.creature;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Fire;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.game.effect.EffectDeltaHP;
import com.calsatro.d20.common.game.effect.EffectDeltaHPFixed;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RollTest {

	/**
	 * Index of the Will save, used both for setSave and as the save the Flames effect calls for.
	 */
	private static final byte WILL = 2;

	@TempDir
	File temp;

	private static CreatureInPlay join(DM dm, String name, int will) {
		CreatureTemplate template = new CreatureTemplate();
		template.setName(name);
		template.setHP((short) 30);
		template.setSave(WILL, (byte) will);
		CreatureInPlay creature = new CreatureInPlay(template);
		dm.accessGameNative().addCreature(creature);
		return creature;
	}

	/** The d20 shows as an image, so the log's text holds the name of the roll and the result. */
	private static void assertRolled(DM dm, String what, int bonus) {
		String entry = dm.accessGameLog().getLastEntryAdded().toString();
		Matcher m = Pattern.compile("for a " + what + " and gets (-?\\d+)\\.").matcher(entry);
		assertTrue(m.find(), entry);
		int result = Integer.parseInt(m.group(1));
		// A d20 plus the bonus: with bonus 6 the logged result must lie between 7 and 26.
		assertTrue(result >= 1 + bonus && result <= 20 + bonus, entry);
	}

	@Test
	void saveAndSkillRollsReachTheGameLogThroughTheirListeners() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "c"));
		CreatureInPlay cleric = join(dm, "Cleric", 6);
		dm.useAsSavingThrowListener(cleric).recognizeSavingThrow(new SavingThrow("Will", 6));
		assertRolled(dm, "Will save", 6);

		GenericSkill climb = new GenericSkill("Climb", (byte) 0, null);
		climb.setRanks((short) 4);
		// Climb uses ability 0; a score of 14 adds +2 under the d20 rule (14 - 10) / 2, so with 4
		// ranks the expected bonus is 6.
		cleric.getTemplate().setAbility((byte) 0, (byte) 14);
		dm.useAsSkillRollListener(cleric).recognizeSkillRoll(climb);
		assertRolled(dm, "Climb skill check", 6);
	}

	@Test
	void anEffectsSavingThrowAgainstItsDcSortsTargetsAndHalvesTheirFireDamageAfterResistance() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "c"));
		CreatureInPlay caster = join(dm, "Caster", 0);
		CreatureInPlay stalwart = join(dm, "Stalwart", 30);
		stalwart.getTemplate().getER().accessFire().setResistance(2);
		CreatureInPlay feeble = join(dm, "Feeble", -30);

		EffectDeltaHPFixed fire = new EffectDeltaHPFixed();
		fire.setModifier(10);
		fire.setType(new CreatureAttackQuality_Fire());
		EffectModifiers modifiers = new EffectModifiers();
		modifiers.setDeltaHP(new EffectDeltaHP[] { fire });
		SpellEffectTemplate flames = new SpellEffectTemplate("Flames", 1, 15, WILL, "half", modifiers);
		SpecialAbilityInProgress progress = new SpecialAbilityInProgress(caster.getUIN(), "Flames", "casts", flames, "judge");
		progress.assignTargets(Arrays.asList(stalwart, feeble));
		DecisionVC_ApplyEffect decision = new DecisionVC_ApplyEffect(dm, progress);

		// each impact rolls the saves anew; a natural 20 always saves and a natural 1 always fails
		int[] saved = new int[2];
		// Impacts are built on the event thread; each construction rolls every target's save
		// again.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 300; i++) {
				DecisionSubBody_EffectImpact impact = new DecisionSubBody_EffectImpact(decision);
				boolean stalwartSaves = impact.accessSaved().contains(stalwart);
				boolean feebleSaves = impact.accessSaved().contains(feeble);
				// Each target is in exactly one of the saved and failed sets.
				assertNotEquals(stalwartSaves, impact.accessFailed().contains(stalwart));
				saved[0] += stalwartSaves ? 1 : 0;
				saved[1] += feebleSaves ? 1 : 0;
				// Stalwart takes 10 fire less resistance 2 = 8 on a failed save; on a success the
				// expected 3 is 10 halved to 5, then less 2. Feeble has no resistance, so it takes
				// 10 or 5.
				assertEquals(stalwartSaves ? 3 : 8, EffectImpactHPDeltaDue.resolveHPDeltaDue(impact.getHPDeltaDueMap(), stalwart.getUIN()));
				assertEquals(feebleSaves ? 5 : 10, EffectImpactHPDeltaDue.resolveHPDeltaDue(impact.getHPDeltaDueMap(), feeble.getUIN()));
			}
		});
		int stalwartSaved = saved[0], feebleSaved = saved[1];
		// With Will +30, Stalwart fails only on a natural 1, about 15 times in 300, so it saves
		// about 285 times. The bounds require at least one failure and fewer than 60. Feeble at
		// -30 saves only on a natural 20, about 15 times.
		assertTrue(stalwartSaved > 240 && stalwartSaved < 300, "saved " + stalwartSaved);
		assertTrue(feebleSaved > 0 && feebleSaved < 60, "saved " + feebleSaved);
	}

	@Test
	void anOverrideToHealOnePointHoldsInTheCopyThatTheOverrideGumpAndThePlayersGet() {
		// Base delta 8 overridden to -1, a one-point heal; the copy made by deep cloning through
		// serialization must still resolve to -1.
		EffectImpactHPDeltaDue due = new EffectImpactHPDeltaDue(8);
		due.assignOverride(-1);
		EffectImpactHPDeltaDue copy = (EffectImpactHPDeltaDue) ObjectLibrary.deepCloneUsingSerialization(due);
		assertEquals(-1, copy.resolveDelta());
	}
}
