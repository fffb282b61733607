/*
 * Checks what the GM pushes to a player during initiative, and a player's Done action coming back.
 * Each test builds its own GameTable with one player and builds both apps' map views, which hold
 * the game on each side. It adds creatures from the creature helper to the GM's game model,
 * activates them, then acts and polls with await. close runs in finally, so the server and the
 * players' folders are removed even when an assertion fails.
 */
package com.calsatro.d20.dm.transport;

import static com.calsatro.d20.dm.transport.GameTable.await;
import static com.calsatro.d20.dm.transport.GameTable.logHas;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.pc.PC;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The initiative roster and the creatures as the GM pushes them to a player, and the player's
 * initiative actions.
 */
class GamePushTest {
	@TempDir
	File root;

	@Test
	void initiativeAndCreatureChangesReachThePlayer() throws Exception {
		GameTable table = new GameTable(root);
		try {
			PC ann = table.join("Ann", "pw");
			table.buildMapViews(ann);
			GameModel game = table.dm.accessGameNative();
			CreatureInPlay orc = creature("Orc", "Ann");
			CreatureTemplate template = orc.getTemplate();
			game.setInInit(true);
			game.addCreature(orc);
			game.activateCreature(orc);

			// The GM's initiative advance runs on the event thread, as the UI calls it.
			SwingUtilities.invokeAndWait(table.dm::advanceInitiative);
			// Waits until the player's model is in initiative and holds the orc under the GM's
			// UIN.
			await(() -> ann.accessGameNative().isInInit() && ann.accessGameNative().accessCreatureByUIN(orc.getUIN()) != null);
			await(() -> logHas(ann, "Orc"));

			// The template is changed in place and pushed with sendCreature. The player's copy is
			// found by UIN and must show 3 HP.
			template.setHP((short) 3);
			table.dm.accessChannels().sendCreature(orc);
			await(() -> {
				GenericCreatureModel seen = ann.accessGameNative().accessCreatureByUIN(orc.getUIN());
				return seen.getTemplate().getHP() == 3;
			});
		}
		finally {
			table.close();
		}
	}

	@Test
	void playersDoneHandsTheTurnOn() throws Exception {
		GameTable table = new GameTable(root);
		try {
			PC ann = table.join("Ann", "pw");
			table.buildMapViews(ann);
			GameModel game = table.dm.accessGameNative();
			CreatureInPlay orc = creature("Orc", "Ann");
			CreatureInPlay elf = creature("Elf", "Bob");
			game.setInInit(true);
			game.addCreature(orc);
			game.addCreature(elf);
			game.activateCreature(orc);
			game.activateCreature(elf);

			// Done is requested for the elf first, then for the orc. The test expects only the
			// orc's to count: the turn passes to the elf, and only "Orc is done." is logged.
			ann.accessStub().initActionRequested("Done", elf.getUIN());
			ann.accessStub().initActionRequested("Done", orc.getUIN());
			await(() -> game.accessCurrentCreature() == elf);
			await(() -> logHas(table.dm, "Orc is done."));
			assertFalse(logHas(table.dm, "Elf is done."));
		}
		finally {
			table.close();
		}
	}

	/**
	 * Builds a creature in play from a new template with the given name and owner. In the second
	 * test the elf's owner, Bob, never joins the table.
	 */
	private static CreatureInPlay creature(String name, String owner) {
		CreatureTemplate template = new CreatureTemplate();
		template.setName(name);
		CreatureInPlay creature = new CreatureInPlay(template);
		creature.setOwner(owner);
		return creature;
	}
}
