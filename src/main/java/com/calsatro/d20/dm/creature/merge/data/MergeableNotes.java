/*
 * Binds a template's notes to the inherited text area under the title "Notes". The string is read
 * and written unchanged through getNotes and setNotes.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableNotes extends MergeableTextArea {

	@Override
	String peekData(CreatureTemplate template) {
		return template.getNotes();
	}

	@Override
	void pokeData(CreatureTemplate template, String text) {
		template.setNotes(text);
	}

	@Override
	public String peekTitle() {
		return "Notes";
	}

}
