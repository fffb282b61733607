/*
 * Merges fast healing and regeneration as one row, packing the amount and the regeneration flag
 * into a single bundle. The row caption follows the flag, so it reads "Regeneration" or "Fast
 * Healing".
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableFastHealOrRegen extends MergeableLabeledValue<FastHealOrRegenBundle> {
	@Override
	protected String peekLabelText() {
		// Left empty here because peekData sets the real caption each time it reads a template.
		return "";
	}

	@Override
	FastHealOrRegenBundle peekData(final CreatureTemplate template) {
		final boolean regen = template.isRegenerates();

		final String labelString = regen ? "Regeneration" : "Fast Healing";

		// A side effect of reading, so the caption matches the last template read, including reads
		// made by the equality check.
		pokeLeftLabel(labelString);

		return new FastHealOrRegenBundle(template.getFastHeal(), regen);
	}

	@Override
	void pokeData(final CreatureTemplate template, final FastHealOrRegenBundle data) {
		// Writes both parts, so choosing a side copies the amount and the flag together.
		template.setFastHeal(data._fastHeal);
		template.setRegenerates(data._regen);
	}
}
