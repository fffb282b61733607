/*
 * Builds the ability-score part of an effect-modifier view: one score-modifier control per
 * ability, each tied to the model's modifier at the same index, with the short ability names as
 * labels.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.game.effect.EffectModifierAbilityScores;
import com.calsatro.d20.common.game.effect.EffectModifiers;

public class CreateEffectView_AbilityModifiers extends CreateEffectView_AbstractModifiers {
    @Override
    public String formatName() {
        return "Ability";
    }

    @Override
    protected EffectScoreModifierVC[] declareVCs(EffectModifiers model) {
        EffectModifierAbilityScores abilities = model.getAbilityScoresModifiers();
        // Sized by the full-name table while labels come from NAMES, so index i must mean the same
        // ability in both tables.
        EffectScoreModifierVC[] vcs = new EffectScoreModifierVC[D20Rules.Ability.FULL_NAMES.length];
        for (byte i = 0; i < vcs.length; i++) {
            vcs[i] = new EffectScoreModifierVC(abilities.accessModifier(i));
        }
        return vcs;
    }

    @Override
    protected String[] declareNames() {
        return D20Rules.Ability.NAMES;
    }

    @Override
    public void conformTo(EffectModifiers model) {
        EffectModifierAbilityScores abilities = model.getAbilityScoresModifiers();
        // Reuses the controls built by declareVCs, matching them to the new model by index.
        for (byte i = 0; i < this._vcs.length; i++) {
            this._vcs[i].conformTo(abilities.accessModifier(i));
        }
    }
}
