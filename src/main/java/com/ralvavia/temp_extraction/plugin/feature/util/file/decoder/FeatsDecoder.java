/*
 * Turns each feat line into a trait that holds only the feat's name and the tab Feat.
 */
package com.ralvavia.temp_extraction.plugin.feature.util.file.decoder;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate_Feats;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.dm.DM;

import java.io.File;

/**
 * The campaign's feats file: each feat becomes a trait listed under "Feat".
 */
public class FeatsDecoder extends LineDecoder<FeatureTrigger> {

	@Override
	public File getFile(DM dm) throws Exception {
		return dm.accessGameFile(AbstractApp.ManualGameCategory.FEATS);
	}

	@Override
	protected FeatureTrigger decodeLine(String line) {
		GenericFeat feat = CreatureTemplate_Feats.decodeFeat(line);
		// A line for which decodeFeat gives no feat is skipped on decode and kept on archive.
		if (feat == null)
			return null;
		GenericTrait trait = new GenericTrait();
		// The name is what archive matches lines by, ignoring case.
		trait.setName(feat.getName());
		trait.setTab("Feat");
		return trait;
	}
}
