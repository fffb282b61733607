/*
 * Binds a creature template's experience-point string to a labelled merge row, labelled "XP".
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

@SuppressWarnings("serial")
final class MergeableXP extends MergeableLabeledValue<String> {

	@Override
	protected String peekLabelText() {
		return "XP";
	}

	@Override
	String peekData(CreatureTemplate ct) {
		String xp = ct.getExperiencePoints();
		// Only the exact string "0" is reported as empty; any other value, including null, passes
		// through as is.
		if ("0".equals(xp))
			return "";
		else
			return xp;
	}

	@Override
	void pokeData(CreatureTemplate ct, String data) {
		ct.setExperiencePoints(data);
	}
}
