package com.calsatro.d20.common.game.spell;

/**
 * A spell whose name or definition cannot be used.
 */
public class SpellMalformedException extends Exception {

	public SpellMalformedException(String spellName) {
		super("Malformed spell: " + spellName);
	}

	public SpellMalformedException(String spellName, char reserved) {
		super("Malformed spell: '" + spellName + "' contains the reserved character '" + reserved + "'");
	}
}
