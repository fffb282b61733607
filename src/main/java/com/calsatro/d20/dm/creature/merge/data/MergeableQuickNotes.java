/*
 * Binds a template's quick notes to the inherited text view under the title "Annotation" and
 * copies the string unchanged both ways. It also reports through wantsDivider that it wants no
 * divider.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableQuickNotes extends MergeableText {

	@Override
	String peekData(CreatureTemplate template) {
		return template.getQuickNotes();
	}

	@Override
	void pokeData(CreatureTemplate template, String text) {
		template.setQuickNotes(text);
	}

	@Override
	public String peekTitle() {
		return "Annotation";
	}

	@Override
	public boolean wantsDivider() {
		return false;
	}

}
