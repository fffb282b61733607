/*
 * Parses each spell line with SpellTemplate and keeps only its name, both in the behavior and in
 * its spell-type feature.
 */
package com.ralvavia.temp_extraction.plugin.feature.util.file.decoder;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.spell.SpellMalformedException;
import com.calsatro.d20.common.game.spell.SpellTemplate;
import com.calsatro.d20.dm.DM;

import java.io.File;

/**
 * The campaign's spells file: each spell becomes a behavior for a spell feature of its name.
 */
public class SpellsDecoder extends LineDecoder<FeatureBehavior> {

	@Override
	public File getFile(DM dm) throws Exception {
		return dm.accessGameFile(AbstractApp.ManualGameCategory.SPELLS);
	}

	@Override
	protected FeatureBehavior decodeLine(String line) {
		try {
			SpellTemplate spell = new SpellTemplate(line);
			Feature feature = new Feature(spell.accessName());
			feature.setFeatureType(Feature.TYPE_SPELL);
			// The behavior gets no id here; addToStorage gives it a random one when it is stored.
			FeatureBehavior behavior = new FeatureBehavior();
			// The behavior and its feature share the spell's name, which archive matches lines by.
			behavior.setName(spell.accessName());
			behavior.setFeature(feature);
			return behavior;
		} catch (SpellMalformedException notASpell) {
			// A malformed spell line holds no entry, so archive keeps it.
			return null;
		}
	}
}
