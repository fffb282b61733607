/*
 * Maps an effect's notes to and from free text: conformTo stores the edited text, and accessText
 * reads it back.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.game.effect.EffectModifiers;

/**
 * Edits the notes of an effect as free text.
 */
public class CreateEffectView_Notes extends CreateEffectView_Text {

	@Override
	public String formatName() {
		return "Notes";
	}

	@Override
	protected void conformTo(EffectModifiers modifiers, String text) {
		modifiers.setNotes(text);
	}

	@Override
	protected String accessText(EffectModifiers modifiers) {
		String text = modifiers.getNotes();
		// Absent notes read as an empty string.
		return null == text ? "" : text;
	}
}
