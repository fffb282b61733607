package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.game.effect.SavedEffectModel;
import com.lorbenix.common.control.exception.UserVisibleException;

/**
 * An effect editor that can save its effect for later and load a saved one.
 */
public interface SavedEffectConsumer {

	SavedEffectModel provideEffectToSave() throws UserVisibleException;

	void conformTo(SavedEffectModel model);
}
