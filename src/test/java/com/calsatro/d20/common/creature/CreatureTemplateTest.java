/*
 * Checks two CreatureTemplate behaviours with a CreatureClassBinder that holds no classes. The
 * first is that mimic takes the other template's subtype and replaces the traits rather than
 * merging them. The second is that restoring transient references drops a class the binder cannot
 * supply, after which looking it up throws ObjectNotFoundException.
 */
package com.calsatro.d20.common.creature;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.SpellBinder;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.lorbenix.common.exception.ObjectNotFoundException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CreatureTemplateTest {

	/**
	 * Built over an empty SpellBinder, with no classes added, so every class lookup through this
	 * binder finds nothing.
	 */
	private static final CreatureClassBinder NO_CLASSES = new CreatureClassBinder(new SpellBinder());

	@Test
	void mimicTakesOverTheOthersSubtypeAndTraits() {
		CreatureTemplate creature = new CreatureTemplate();
		creature.setSubType("Fire");
		creature.getTraits().put("old", new GenericTrait());
		CreatureTemplate other = new CreatureTemplate();
		other.setSubType("Cold");

		creature.mimic(other, NO_CLASSES);

		assertEquals("Cold", creature.getSubType());
		// The trait added earlier is gone because the other template has none: mimic replaces the
		// traits instead of merging them.
		assertTrue(creature.getTraits().isEmpty());
	}

	@Test
	void aClassWhoseTemplateIsNotInstalledIsDroppedOnRestore() {
		GenericCreatureClass fighter = new GenericCreatureClass();
		fighter.setName("Fighter");
		CreatureTemplate_Classes classes = new CreatureTemplate_Classes();
		classes.assignClasses(new ArrayList<>(List.of(fighter)));

		classes.restoreTransientReferences(NO_CLASSES);

		assertTrue(classes.accessClasses().isEmpty());
		assertThrows(ObjectNotFoundException.class, () -> classes.accessClass("Fighter"));
	}
}
