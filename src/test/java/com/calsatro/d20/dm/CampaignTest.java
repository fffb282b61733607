/*
 * Starts a DM on a temp campaign folder, adds a creature, an item and a log line, and saves game
 * state, log and items. A second DM is then started on the same folder to check that each comes
 * back. The first asserts check that the campaign is named after its folder and that its res
 * skeleton is laid.
 */
package com.calsatro.d20.dm;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CampaignTest {

	@TempDir
	File temp;

	@Test
	void aSavedCampaignLoadsBackWithItsCreaturesItemsAndLog() throws Exception {
		File root = new File(temp, "Sunless Keep");
		DM dm = JudgeBench.start(root);
		assertEquals("Sunless Keep", dm.accessCampaignConcrete().accessCampaignName());
		assertTrue(new File(root, "res/ManuallySpecified/skills.txt").isFile());

		CreatureTemplate template = new CreatureTemplate();
		template.setName("Grimlock");
		template.setHP((short) 11);
		dm.accessGameNative().addCreature(new CreatureInPlay(template));
		ItemTemplate rope = new ItemTemplate();
		rope.setName("Silk Rope");
		rope.assignWeight(5f);
		dm.accessItems().addItem(rope);
		dm.addToGameLog("The door creaks.");
		// saveGameState is not public, so it is reached by reflection. Game state, log and items
		// are saved by three separate calls, and all three are needed for the reload below.
		JudgeBench.call(DM.class, dm, "saveGameState");
		dm.saveGameLog();
		dm.saveItems();

		// A fresh DM on the same root can only see what the first one wrote to disk.
		DM again = JudgeBench.start(root);
		assertEquals(1, again.accessGameNative().getAllCreatures().size());
		AbstractCreatureInPlay back = again.accessGameNative().getAllCreatures().get(0);
		assertEquals("Grimlock", back.getName());
		assertEquals(11, back.getTemplate().getHP());
		ItemTemplate[] items = again.accessItems().asArray();
		assertEquals(1, items.length);
		assertEquals("Silk Rope", items[0].getName());
		// An exact float compare holds because 5 is exactly representable.
		assertEquals(5f, items[0].accessWeight());
		// The log line is matched inside each entry's toString rather than compared whole.
		assertTrue(again.accessGameLog().accessEntries().stream().anyMatch(e -> e.toString().contains("The door creaks.")));
	}
}
