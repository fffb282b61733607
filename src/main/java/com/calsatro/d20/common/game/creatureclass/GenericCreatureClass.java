/*
 * Represents one class a creature has taken, with its level and, for caster classes, its own
 * spellcasting state. The constructor starts at level 1 and spawns a spellcasting object from the
 * template's spellcasting template. It then calls restoreTransientReferences to link that object
 * back to this class. classTemplate is transient, so after deserialization it is null until
 * restoreTransientReferences is called again with the matching CreatureClassTemplate.
 */
package com.calsatro.d20.common.game.creatureclass;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.capability.CreatureCapabilityTemplate_SpellCaster;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;

import java.io.Serializable;

public final class GenericCreatureClass
        implements Comparable, Serializable {
    private CreatureTemplate creature;

    private transient CreatureClassTemplate classTemplate;

    private String name;
    private byte level;

    /**
     * Null for classes whose template has no spellcasting; isSpellcaster relies on that.
     */
    private CreatureCapability_SpellCaster spellcasting;

    public GenericCreatureClass(CreatureClassTemplate template) {
        this.name = template.accessName();
        this.level = 1;

        CreatureCapabilityTemplate_SpellCaster scTemplate = template
                .accessSpellcasting();
        if (scTemplate != null) {
            this.spellcasting = scTemplate.spawn();
            this.spellcasting.assignTemplate(scTemplate);
        }

        restoreTransientReferences(template);
    }

    /**
     * When the template is a caster, spellcasting must already be set, as the constructor does;
     * the call also points the spellcasting back at this class.
     */
    public void restoreTransientReferences(CreatureClassTemplate template) {
        this.classTemplate = template;

        if (template.isSpellcaster()) {
            spellcasting.assignTemplate(template.accessSpellcasting());
            spellcasting.setCreatureClass(this);
        }
    }

    public CreatureClassTemplate accessClassTemplate() {
        return this.classTemplate;
    }

    public void setCreature(CreatureTemplate creature) {
        this.creature = creature;
    }

    public CreatureTemplate getCreature() {
        return this.creature;
    }

    public String getName() {
        return this.name;
    }

    public byte getLevel() {
        return this.level;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public boolean isSpellcaster() {
        return this.spellcasting != null;
    }

    public CreatureCapability_SpellCaster getSpellcasting() {
        return this.spellcasting;
    }

    @Deprecated
    public void setSpellcasting(CreatureCapability_SpellCaster spellcasting) {
        this.spellcasting = spellcasting;
    }

    /**
     * Takes the spellcasting template from another instance; when this one has spellcasting, the
     * backup's spellcasting must not be null.
     */
    public void restoreSpellcastingTemplate(
            GenericCreatureClass classTemplateBackup) {
        if (this.spellcasting != null) {
            this.spellcasting.assignTemplate(classTemplateBackup.spellcasting
                    .accessTemplate());
        }
    }

    /**
     * Needs setCreature and spellcasting first. Returns the creature's stored score for the
     * spellcasting ability as it is, so a stored 16 gives 16, and gives 0 when the creature has no
     * entry for it.
     */
    public int resolveBonusSpellAbilityScore() {
        byte ability = this.creature.getAbility(this.spellcasting
                .accessTemplate().accessAbility());
        // -127 marks an ability without an entry
        int abilityMod = CreatureTemplate.NO_ABILITY == ability ? 0
                : (int) ability;

        return abilityMod;
    }

    /**
     * Orders by name; any other type compares as equal.
     */
    public int compareTo(Object other) {
        if (other instanceof GenericCreatureClass) {
            GenericCreatureClass gcc = (GenericCreatureClass) other;
            return this.name.compareTo(gcc.name);
        }
        return 0;
    }

    public String toString() {
        return this.name;
    }

    /**
     * Leaves name null and level 0 until the setters run; compareTo and toString need the name.
     */
    @Deprecated
    public GenericCreatureClass() {
    }

    public void setName(String name) {
        this.name = name;
    }
}
