package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.effect.EffectModifiers;

import javax.swing.JComponent;

/**
 * One tab of the effect editor: builds its view of the modifiers, shows other modifiers on
 * demand and writes its edits back.
 */
public interface CreateEffectView_Abstract {

	String formatName();

	JComponent initialize(AbstractApp<?> app, EffectModifiers modifiers, boolean forceUnconditional);

	void commit(EffectModifiers modifiers);

	void conformTo(EffectModifiers modifiers);
}
