/*
 * Shows and merges a template's free-text description as a titled text area, which also gives it a
 * heading and divider.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableDescription extends MergeableTextArea {

	@Override
	public String peekTitle() {
		return "Description";
	}

	@Override
	String peekData(final CreatureTemplate template) {
		return template.getDescription();
	}

	@Override
	void pokeData(final CreatureTemplate template, final String data) {
		template.setDescription(data);
	}
}
