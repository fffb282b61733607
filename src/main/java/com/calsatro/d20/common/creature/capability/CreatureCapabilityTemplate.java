package com.calsatro.d20.common.creature.capability;

/**
 * Base of the templates, read from a creature class's rules, that give creatures of that class a
 * capability such as spellcasting.
 */
public abstract class CreatureCapabilityTemplate {
}
