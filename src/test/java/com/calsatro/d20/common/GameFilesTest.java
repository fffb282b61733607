/*
 * Copies the shipped d20 campaign template into a temporary folder, starts a DM on it with
 * JudgeBench, and checks that the skill, feat, spell and creature-class binders read the
 * template's game files. The counts, abilities, modifiers and spellcasting checked here come from
 * those template files, so editing the files means editing this test.
 */
package com.calsatro.d20.common;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.feat.Feat_InitModifier;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameFilesTest {

	@TempDir
	File temp;

	@Test
	void theBindersLoadTheGameFilesOfACampaignMadeFromTheShippedTemplate() throws Exception {
		File root = new File(temp, "Keep");
		// what CreateCampaignWRP does with the template chosen as the campaign's system
		FileLibrary.copyDirectory(new File("res/campaignTemplates/d20"), root, true);
		DM dm = JudgeBench.start(root);

		assertEquals(D20Rules.Ability.getID("DEX"), dm.accessBinder_Skill().accessSkill("move silently").getAbility());
		// The count of 7 is fixed by the template's skill files, so adding a skill there changes
		// it.
		assertEquals(7, dm.accessBinder_Skill().accessSkills().length);
		assertEquals(4, ((Feat_InitModifier) dm.accessBinder_Feat().accessFeats()[0]).accessModifier());
		assertTrue(dm.accessBinder_Spell().hasSpell("Magic Missile"));

		CreatureClassTemplate cleric = dm.accessBinder_CreatureClass().accessClass("Cleric");
		// resolveBAB(4) must give 3 from the Cleric data in the template, and the Cleric must be a
		// spellcaster whose universe holds a template spell.
		assertEquals(3, cleric.resolveBAB(4));
		assertTrue(cleric.isSpellcaster());
		assertTrue(cleric.accessSpellcasting().accessUniverse().hasSpell("Cure Light Wounds"));
		assertFalse(dm.accessBinder_CreatureClass().accessClass("Fighter").isSpellcaster());
	}
}
