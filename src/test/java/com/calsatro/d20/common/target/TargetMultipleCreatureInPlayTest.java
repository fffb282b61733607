/*
 * Checks that a target holding several creatures returns only those still in the DM's game. After
 * the goblin is removed from play, accessTargets yields the ogre alone.
 */
package com.calsatro.d20.common.target;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TargetMultipleCreatureInPlayTest {

	@TempDir
	File temp;

	@Test
	void aTargetRemovedFromPlayIsLeftOut() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "c"));
		CreatureInPlay ogre = new CreatureInPlay(new CreatureTemplate());
		CreatureInPlay goblin = new CreatureInPlay(new CreatureTemplate());
		// Both creatures join the game first, so the removal below has a creature to take out.
		dm.accessGameNative().addCreatures(new CreatureInPlay[] { goblin, ogre });
		Target_MultipleCreatureInPlay target = new Target_MultipleCreatureInPlay(List.of(goblin, ogre));

		dm.accessGameNative().removeCreature(goblin, false);
		// The target was built with both creatures, so the missing goblin shows it is filtered at
		// access time.
		assertArrayEquals(new AbstractCreatureInPlay[] { ogre }, target.accessTargets(dm));
	}
}
