package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;

import javax.swing.JComponent;

/**
 * Hands an effect and its modifiers to the view that edits them, and takes the edits back.
 */
public interface EditEffectProvider {

	AbstractApp accessApp();

	/**
	 * A copy the editor may change freely.
	 */
	EffectModifiers copyEffectModifiers();

	EffectModifiers accessEffectModifiers();

	void assignEffectModifiers(EffectModifiers mods);

	SpellEffectTemplate accessEffect();

	void resetEffect();

	JComponent provideContent();

	/**
	 * The decision the editing view belongs to; null when there is none.
	 */
	DecisionVC provideDecision();
}
