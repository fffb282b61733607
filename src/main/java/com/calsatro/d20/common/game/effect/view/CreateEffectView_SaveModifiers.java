/*
 * Builds the saving-throw part of an effect-modifier view: one score-modifier control per save,
 * each tied to the model's save modifier at the same index and labelled with the save's full name.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.game.effect.EffectModifierSaves;
import com.calsatro.d20.common.game.effect.EffectModifiers;

public class CreateEffectView_SaveModifiers extends CreateEffectView_AbstractModifiers {

	@Override
	protected EffectScoreModifierVC[] declareVCs(EffectModifiers model) {
		EffectModifierSaves saves = model.getSavingThrowModifiers();
		EffectScoreModifierVC[] vcs = new EffectScoreModifierVC[D20Rules.Save.FULL_NAMES.length];
		for ( byte i = 0; i < vcs.length; i++ ) {
			vcs[i] = new EffectScoreModifierVC(saves.accessSave(i), false);
		}
		return vcs;
	}

	@Override
	protected String[] declareNames() {
		return D20Rules.Save.FULL_NAMES;
	}

	@Override
	public String formatName() {
		return "Save";
	}

	@Override
	public void conformTo(EffectModifiers model) {
		EffectModifierSaves saves = model.getSavingThrowModifiers();
		// Refreshes the existing controls in place from another model, pairing each with the save
		// at its index as declareVCs did.
		for ( byte i = 0; i < this._vcs.length; i++ ) {
			this._vcs[i].conformTo(saves.accessSave(i));
		}
	}
}
