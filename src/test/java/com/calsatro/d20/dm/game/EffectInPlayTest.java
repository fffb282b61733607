/*
 * Checks how lasting effects in play live in a GameModel. Effects are tracked both in the game's
 * effect list and on each target creature. The tests cover an effect expiring after its rounds in
 * initiative, and passing rounds healing by the larger fast-heal rate. They also check that
 * cancelling one of several same-named effects removes only that instance, and that per-creature
 * copies sharing a UIN from a loaded map collapse to one effect.
 */
package com.calsatro.d20.dm.game;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EffectInPlayTest {

	private static CreatureInPlay creature(String name) {
		CreatureTemplate template = new CreatureTemplate();
		template.setName(name);
		return new CreatureInPlay(template);
	}

	@Test
	void anEffectInTheInitiativeOrderLastsItsRoundsAndThenLeavesItsTarget() {
		GameModel game = new GameModel("test");
		CreatureInPlay a = creature("A");
		CreatureInPlay b = creature("B");
		// Initiative is switched on before creatures are added and activated, so both take places
		// in the order.
		game.setInInit(true);
		game.addCreature(a);
		game.addCreature(b);
		game.activateCreature(a);
		game.activateCreature(b);
		List<EffectInPlay> changed = new ArrayList<>();
		game.addEffectChangedListener(changed::add);

		// as DecisionVC_ApplyEffect adds a lasting effect to the creatures that failed their save
		SpellEffectTemplate template = new SpellEffectTemplate("Bless", 2, SpellEffectTemplate.NO_SAVE, (byte) 0, null, new EffectModifiers());
		template.setDurationMode(D20Rules.Duration.ROUND);
		EffectInPlay bless = new EffectInPlay(template);
		bless.assignToTargets(Collections.singletonList(b));
		game.addEffect(bless);
		assertTrue(b.getEffects().contains(bless));

		for (int round = 1; round <= 2; round++) {
			assertEquals(List.of(bless), game.accessEffects(), "round " + round);
			// The current creature is noted and initiative is advanced until it comes round again,
			// which makes one full round.
			CreatureInPlay current = game.accessCurrentCreature() == a ? a : b;
			while (game.advanceInitiative(true) != current)
				;
		}
		// After the second round the effect has left the game's list and its target, and it is
		// marked expired.
		assertTrue(game.accessEffects().isEmpty());
		assertFalse(b.hasEffects());
		assertTrue(bless.isExpired());
	}

	@TempDir
	File temp;

	@Test
	void passingRoundsHealsByTheInnateRateWhenAFastHealEffectGivesLess() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "c"));
		CreatureTemplate template = new CreatureTemplate();
		template.setName("Troll");
		template.setHPMax((short) 40);
		template.setHP((short) 10);
		// Innate fast healing of 3 on a troll at 10 of 40 HP.
		template.setFastHeal(3);
		CreatureInPlay troll = new CreatureInPlay(template);
		GameModel game = dm.accessGameNative();
		game.addCreature(troll);
		game.activateCreature(troll);
		EffectInPlay salve = new EffectInPlay("Salve", 10);
		salve.getEffectModifiers().getHPModifiers().getFastHeal().setModifier(1);
		troll.addEffect(salve);

		// Over 5 rounds the innate 3 gives 15, for 25 HP. The salve's rate of 1 alone would give
		// 15 HP, and adding both rates would give 30, so the larger rate is the one used.
		assertTrue(game.fastHealAllCreatures(5, dm));
		assertEquals(25, template.getHP());
	}

	@Test
	void cancellingOneOfSeveralSameNamedEffectsLeavesTheOthersOnTheirCreatures() {
		GameModel game = new GameModel("test");
		List<CreatureInPlay> creatures = new ArrayList<>();
		List<EffectInPlay> effects = new ArrayList<>();
		// as the GM applies one "Shaken" per creature in a loop
		for (int i = 0; i < 5; i++) {
			CreatureInPlay c = creature("C" + i);
			game.addCreature(c);
			// Each creature gets its own EffectInPlay with the same name, so cancelling has to go
			// by instance, not by name.
			EffectInPlay shaken = new EffectInPlay("Shaken", 3);
			shaken.assignToTargets(Collections.singletonList(c));
			game.addEffect(shaken);
			creatures.add(c);
			effects.add(shaken);
		}

		game.cancelEffect(effects.get(0));
		assertFalse(creatures.get(0).hasEffects());
		for (int i = 1; i < 5; i++)
			assertTrue(creatures.get(i).hasEffects(), "C" + i);
		// The four remaining effects stay in the order they were added.
		assertEquals(effects.subList(1, 5), game.accessEffects());
	}

	@Test
	void copiesOfOneEffectOnALoadedMapAreBoundToOneEntryInTheInitiativeOrder() {
		GameModel game = new GameModel("test");
		EffectInPlay bless = new EffectInPlay("Bless", 3);
		// a saved map holds each creature's own copy of the effect
		EffectInPlay copy = new EffectInPlay("Bless", 3);
		// Sharing the UIN is what marks the copy as the same effect as bless.
		copy.setUIN(bless.getUIN());
		DMMapModel map = new DMMapModel("Crypt", "test", new Dimension(5, 5));
		CreatureInPlay a = creature("A");
		CreatureInPlay b = creature("B");
		a.addEffect(bless);
		b.addEffect(copy);
		map.addCreature(a, new Point(0, 0));
		map.addCreature(b, new Point(1, 0));

		// Loading the map keeps one effect per UIN in the game, and b's copy is replaced by the
		// bless instance itself.
		game.addCreaturesFromMap(map);
		assertEquals(List.of(bless), game.accessEffects());
		assertSame(bless, b.getEffects().get(0));
	}
}
