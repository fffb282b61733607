/*
 * Shows and edits a template's max dex bonus as text, where the short -1 means no value: it reads
 * as an empty string, and an empty string writes back as -1.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableMaxDex extends MergeableLabeledValue<String> {

	@Override
	protected String peekLabelText() {
		return "Max Dex Bonus";
	}

	@Override
	String peekData(CreatureTemplate template) {
		short bonus = template.getMaxDexBonus();
		return bonus != -1 ? Short.toString(bonus) : "";
	}

	@Override
	void pokeData(CreatureTemplate template, String bonus) {
		try {
			template.setMaxDexBonus(bonus.isEmpty() ? -1 : Short.parseShort(bonus));
		} catch (Exception ex) {
			// Text that fails to parse as a short, such as "abc" or "40000", also falls back to
			// -1.
			template.setMaxDexBonus((short) -1);
		}
	}

}
