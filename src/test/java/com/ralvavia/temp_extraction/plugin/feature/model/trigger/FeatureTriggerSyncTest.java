/*
 * Syncs a creature's "Monk" trigger from a library trigger of the same name and checks what
 * carries over. Tab and description are taken from the library. A pool whose name matches apart
 * from case stays the creature's own object but takes the library's charges and features. A pool
 * only the library has is added as a new object.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class FeatureTriggerSyncTest {

	/**
	 * Builds a PER_DAY pool with the given charges and one feature.
	 */
	private static Pool pool(String name, int total, int remaining, String feature) {
		Pool pool = new Pool();
		pool.setName(name);
		pool.setUsageType(PoolUsageTypes.PER_DAY);
		pool.setTotalCharges(total);
		pool.setRemainingCharges(remaining);
		pool.setFeatures(Collections.singletonList(new Feature(feature)));
		return pool;
	}

	@Test
	void creatureTraitTakesTheLibraryEntryAndKeepsItsOwnMatchingPool() {
		FeatureTrigger creatures = new FeatureTrigger();
		creatures.setName("Monk");
		Pool ki = pool("Ki", 3, 2, "Stunning Fist");
		creatures.addPool(ki);

		FeatureTrigger library = new FeatureTrigger();
		library.setName("Monk");
		library.setTab("Class");
		library.setDescription("Unarmed fighter");
		library.addPool(pool("KI", 2, 2, "Flurry"));
		Pool rage = pool("Rage", 4, 4, "Rage");
		library.addPool(rage);

		creatures.syncPropertiesFrom(library);

		assertEquals("Class", creatures.getTab());
		assertEquals("Unarmed fighter", creatures.getDescription());
		assertEquals(2, creatures.getPools().size());
		// "Ki" and "KI" match, so the creature keeps its own pool object in first place. Its total
		// goes from 3 to the library's 2, and its feature becomes Flurry.
		assertSame(ki, creatures.getPools().get(0));
		assertEquals(2, ki.getTotalCharges());
		assertEquals(2, ki.getRemainingCharges());
		assertEquals("Flurry", ki.getFeatures().get(0).getFeatureName());
		// "Rage" is added as a copy, not as the library's own pool object.
		assertNotSame(rage, creatures.getPools().get(1));
		assertEquals("Rage", creatures.getPools().get(1).getName());
		assertTrue(creatures.isSynchronized());
	}
}
