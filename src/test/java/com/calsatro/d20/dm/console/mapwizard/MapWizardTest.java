/*
 * Checks the map wizard from end to end, without an image. A definition is taken from the
 * preferences, filled in and turned into a map. The definition is put back into the preferences,
 * which are saved, and the map is stored. A second DM started on the same root must load the
 * stored map and offer a fresh wizard definition. That definition keeps the module and size but
 * has a blank name.
 */
package com.calsatro.d20.dm.console.mapwizard;

import static org.junit.jupiter.api.Assertions.*;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapWizardTest {

	@TempDir
	File temp;

	@Test
	void theWizardsMapIsStoredUnderEasyFogAndTheNextWizardStartsFromItsSettings() throws Exception {
		File root = new File(temp, "c");
		DM dm = JudgeBench.start(root);
		// glean builds the definition from the one held in preferences, so the next wizard can
		// start from saved settings.
		MapWizardDefinition def = MapWizardDefinition.glean(dm.accessPreferences().peekMapWizardDefinition());
		def.setName("Crypt");
		def.setModule("Undercity");
		def.pokeDimension(new Dimension(30, 20));
		def.setColorFoW(Color.RED);
		def.setEasyFoW(true);
		def.setApplyEasy(true);

		// MapWizardWRP.commitWizard, for a map without an image
		DMMapModel map = def.buildMap();
		// The definition must be put into preferences before savePreferences, or the second DM
		// would not see it.
		dm.accessPreferences().pokeMapWizardDefinition(def);
		dm.savePreferences();
		dm.addStoredMap(new StoredMapReference(map));

		// A second start on the same root reads only what the first DM wrote to disk.
		DM again = JudgeBench.start(root);
		DMMapModel stored = again.accessStoredMaps().get(0).accessObject();
		assertEquals("Crypt", stored.getName());
		assertEquals(new Dimension(30, 20), stored.getSize());
		assertEquals(Color.RED, stored.getMaskColor());
		// The easy-fog array is indexed [row][column], so a 30x20 map's far corner is [19][29];
		// both corners being fogged shows fog was applied across the map.
		assertTrue(stored.peekEasyFOW()[19][29] && stored.peekEasyFOW()[0][0]);

		MapWizardDefinition next = MapWizardDefinition.glean(again.accessPreferences().peekMapWizardDefinition());
		assertEquals("", next.getName());
		assertEquals("Undercity", next.getModule());
		assertEquals(new Dimension(30, 20), next.peekDimension());
	}
}
