package com.calsatro.d20.dm.game;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class GameModelInitiativeTest {

	private static CreatureInPlay activate(GameModel game, String name) {
		CreatureTemplate template = new CreatureTemplate();
		template.setName(name);
		template.setInitOverride((short) 0);
		CreatureInPlay creature = new CreatureInPlay(template);
		game.addCreature(creature);
		game.activateCreature(creature);
		return creature;
	}

	@Test
	void theInitiativeOrderAdvancesAndWrapsToANewRound() {
		GameModel game = new GameModel("test");
		CreatureInPlay a = activate(game, "a");
		CreatureInPlay b = activate(game, "b");
		game.setInInit(true);
		game.resetInitiative();
		AtomicInteger roundsPassed = new AtomicInteger();
		game.addGameRoundListener(roundsPassed::incrementAndGet);

		CreatureInPlay first = (CreatureInPlay) game.accessCurrentCreature();
		CreatureInPlay second = first == a ? b : a;
		assertTrue(first.getInit() >= second.getInit(), "the highest initiative acts first");
		assertEquals(1, game.accessCurrentRound());

		assertSame(second, game.advanceInitiative(true));
		assertEquals(0, roundsPassed.get());
		assertEquals(1, game.accessCurrentRound());

		assertSame(first, game.advanceInitiative(true));
		assertEquals(1, roundsPassed.get());
		assertEquals(2, game.accessCurrentRound());
	}
}
