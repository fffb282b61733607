/*
 * Shows and merges a template's elemental resistance as one labeled "ER" row.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureElementalResistance;
import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableER extends MergeableLabeledValue<CreatureElementalResistance> {
	@Override
	protected String formatData(final CreatureElementalResistance data) {
		// Calls formatER directly, so the data must not be null; the text "none" is shown as an
		// empty value.
		String retval = data.formatER();
		if ("none".equals(retval))
			retval = "";

		return retval;
	}

	@Override
	protected String peekLabelText() {
		return "ER";
	}

	@Override
	CreatureElementalResistance peekData(final CreatureTemplate template) {
		return template.getER();
	}

	@Override
	void pokeData(final CreatureTemplate template, final CreatureElementalResistance data) {
		template.setER(data);
	}
}
