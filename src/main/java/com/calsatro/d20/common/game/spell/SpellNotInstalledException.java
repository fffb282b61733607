package com.calsatro.d20.common.game.spell;

/**
 * A spell that no installed rules content defines.
 */
public class SpellNotInstalledException extends Exception {

	public SpellNotInstalledException(String spellName) {
		super("Spell not installed: " + spellName);
	}
}
