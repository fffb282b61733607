/*
 * Checks the initiative actions Delay, Go Now, Ready and releasing a readied action. Each test
 * gets a fresh GameModel and two creatures, because JUnit creates a new instance of the class for
 * every test method. enterInitiative puts both creatures into the order with A current.
 * creaturesInOrder reads the order back keeping only creatures, since the actives list may hold
 * other entries.
 */
package com.calsatro.d20.dm.game;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class InitiativeActionTest {

	private final GameModel game = new GameModel("test");
	private final CreatureInPlay a = creature("A");
	private final CreatureInPlay b = creature("B");

	private static CreatureInPlay creature(String name) {
		CreatureTemplate template = new CreatureTemplate();
		template.setName(name);
		return new CreatureInPlay(template);
	}

	/**
	 * Both creatures enter initiative with their rolls; the first one entered is current.
	 */
	private void enterInitiative() {
		game.setInInit(true);
		game.addCreature(a);
		game.addCreature(b);
		game.activateCreature(a);
		game.activateCreature(b);
		assertSame(a, game.accessCurrentCreature());
	}

	private List<Object> creaturesInOrder() {
		List<Object> creatures = new ArrayList<>();
		// Non-creature entries in the actives list are skipped; the creatures keep their
		// initiative order.
		for (Object entry : game.getActives())
			if (entry instanceof CreatureInPlay)
				creatures.add(entry);
		return creatures;
	}

	@Test
	void aDelayingCreatureGoesNowRightBeforeTheCurrentOne() {
		enterInitiative();

		// The GM's "Delay": the creature is marked and the turn passes on.
		a.initDelay(game);
		game.advanceInitiative(true);
		assertSame(b, game.accessCurrentCreature());
		assertFalse(a.initNeitherDelayNorReady());

		// "Go Now": the delayed creature takes its place right before the current one.
		game.makeCreatureCurrent(a);
		assertSame(a, game.accessCurrentCreature());
		// A takes B's initiative value and is ordered just before B.
		assertEquals(b.getInit(), a.getInit());
		assertEquals(List.of(a, b), creaturesInOrder());
		assertTrue(a.initNeitherDelayNorReady());
		assertFalse(b.initNeitherDelayNorReady());
	}

	@Test
	void doneReleasesAReadiedActionAndItLeavesTheOrder() {
		enterInitiative();
		List<EffectInPlay> elapsed = new ArrayList<>();
		game.addEffectChangedListener(elapsed::add);

		// Readying adds one effect to the game and marks A as no longer plain.
		a.initReady(game);
		assertEquals(1, game.accessEffects().size());
		assertFalse(a.initNeitherDelayNorReady());

		// Releasing removes that effect, clears A's mark, and tells the listener exactly once,
		// with the Ready effect.
		a.initReleaseDelayAndReady(game);
		assertTrue(game.accessEffects().isEmpty());
		assertTrue(a.initNeitherDelayNorReady());
		assertEquals(1, elapsed.size());
		assertTrue(elapsed.get(0) instanceof CreatureEffect_Ready);
	}
}
