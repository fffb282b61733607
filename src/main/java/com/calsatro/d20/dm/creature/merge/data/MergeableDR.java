/*
 * Shows and merges a template's damage reduction as one labeled "DR" row.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureDamageReduction;
import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableDR extends MergeableLabeledValue<CreatureDamageReduction> {
	@Override
	protected String formatData(final CreatureDamageReduction data) {
		// A template with no damage reduction shows an empty value instead of failing.
		return null == data ? "" : data.formatDR();
	}

	@Override
	protected String peekLabelText() {
		return "DR";
	}

	@Override
	CreatureDamageReduction peekData(final CreatureTemplate template) {
		return template.getDR();
	}

	@Override
	void pokeData(final CreatureTemplate template, final CreatureDamageReduction data) {
		template.setDR(data);
	}
}
