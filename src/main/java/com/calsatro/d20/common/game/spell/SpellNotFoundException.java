package com.calsatro.d20.common.game.spell;

/**
 * A spell that the spell universe at hand does not hold.
 */
public class SpellNotFoundException extends Exception {

	public SpellNotFoundException(String spellName) {
		super("Spell not found: " + spellName);
	}
}
