/*
 * Links the text-editing tab to an effect's description, reading it through accessText and writing
 * edited text back through conformTo.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.game.effect.EffectModifiers;

/**
 * Edits the description of an effect as free text.
 */
public class CreateEffectView_Description extends CreateEffectView_Text {

	@Override
	public String formatName() {
		return "Description";
	}

	@Override
	protected void conformTo(EffectModifiers modifiers, String text) {
		modifiers.setDescription(text);
	}

	@Override
	protected String accessText(EffectModifiers modifiers) {
		String text = modifiers.getDescription();
		// A missing description is shown as an empty string rather than null.
		return null == text ? "" : text;
	}
}
