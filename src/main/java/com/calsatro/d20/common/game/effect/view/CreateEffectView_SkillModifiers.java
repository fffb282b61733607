/*
 * Edits an effect's skill modifiers as a list of score-modifier rows. Slot 0 holds the modifier
 * for all skills, stored under a null key, and slot i+1 holds the one for the i-th skill template,
 * stored under that skill's name. declareVCs and declareNames build these parallel arrays from the
 * templates captured at construction. conformTo reloads every row from a modifiers object, and
 * commitAdditional rewrites the skill modifiers from the rows.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectModifiersSkills;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.lorbenix.common.logging.LoggingManager;

public class CreateEffectView_SkillModifiers extends CreateEffectView_AbstractModifiers {

    /**
     * Read once in the constructor; every method here indexes rows by this array's positions.
     */
    private final GenericSkillTemplate[] skillTemplates;

    public CreateEffectView_SkillModifiers(AbstractApp<?> app) {
        this.skillTemplates = app.accessBinder_Skill().accessSkills();
    }

    @Override
    public String formatName() {
        return "Skill";
    }

    @Override
    protected EffectScoreModifierVC[] declareVCs(EffectModifiers modifiers) {
        EffectModifiersSkills skillMods = modifiers.getSkillModifiers();

        EffectScoreModifierVC[] vcs = new EffectScoreModifierVC[this.skillTemplates.length + 1];
        // A null key stands for all skills; when nothing is stored, a fresh modifier backs the row
        // so the editor has an object to edit.
        EffectScoreModifier mod = skillMods.peekModifier(null);
        if (null == mod)
            mod = new EffectScoreModifier();
        vcs[0] = new EffectScoreModifierVC(mod);

        // Walks the templates from last to first; each row lands at i + 1, so the visiting order
        // doesn't matter. With no templates, only the all-skills row exists.
        for (int i = this.skillTemplates.length; i-- > 0; ) {
            GenericSkillTemplate skill = this.skillTemplates[i];

            EffectScoreModifier sMod = skillMods.peekModifier(skill.getName());
            if (null == sMod)
                sMod = new EffectScoreModifier();
            vcs[i + 1] = new EffectScoreModifierVC(sMod);
        }
        return vcs;
    }

    @Override
    protected String[] declareNames() {
        String[] names = new String[this.skillTemplates.length + 1];
        names[0] = "All Skills";
        for (int i = this.skillTemplates.length; i-- > 0; ) {
            names[i + 1] = this.skillTemplates[i].getName();
        }
        return names;
    }

    @Override
    protected void commitAdditional(EffectModifiers modifiers) {
        LoggingManager.info(CreateEffectView_SkillModifiers.class, "Comitting...");

        EffectModifiersSkills skillMods = modifiers.getSkillModifiers();
        // Clearing first means the stored set ends up holding only the non-zero rows, so a row
        // edited back to 0 is removed instead of lingering.
        skillMods.clear();

        EffectScoreModifierVC allVc = this._vcs[0];
        EffectScoreModifier allMod = allVc.getModifier();
        // A value of 0 counts as no modifier, so such a row is dropped even if its type was
        // changed.
        if (0 != allMod.getModifier()) {
            skillMods.pokeModifier(null, allMod);
            LoggingManager.info(CreateEffectView_SkillModifiers.class, "Committing modifer: " + allMod + " for skill: " + "All Skills");
        }

        for (int i = 0; i < this.skillTemplates.length; i++) {
            // _vcs is read with the same layout declareVCs builds, so skill i sits at slot i + 1.
            EffectScoreModifierVC vc = this._vcs[i + 1];
            EffectScoreModifier mod = vc.getModifier();
            if (0 == mod.getModifier())
                continue;

            String skillModded = this.skillTemplates[i].getName();
            skillMods.pokeModifier(skillModded, mod);
            LoggingManager.info(CreateEffectView_SkillModifiers.class, "Committing modifer: " + mod + " for skill: " + skillModded);
        }
    }

    @Override
    public void conformTo(EffectModifiers modifiers) {
        EffectModifiersSkills skillMods = modifiers.getSkillModifiers();

        // Rows with no stored modifier are pointed at a fresh one, so a row does not keep the
        // modifier of a previously shown effect.
        EffectScoreModifier allMods = skillMods.peekModifier(null);
        if (null == allMods)
            allMods = new EffectScoreModifier();
        EffectScoreModifierVC allVc = this._vcs[0];
        allVc.conformTo(allMods);

        for (int i = 0; i < this.skillTemplates.length; i++) {
            GenericSkillTemplate skill = this.skillTemplates[i];

            EffectScoreModifier sMod = skillMods.peekModifier(skill.getName());
            if (null == sMod)
                sMod = new EffectScoreModifier();
            EffectScoreModifierVC vc = this._vcs[i + 1];
            vc.conformTo(sMod);
        }
    }
}
