package com.calsatro.d20.common.rules;

/**
 * The parts of armour class that a creature template stores, by index.
 */
public interface Constants_ArmorClass {
	byte NATURAL = 0, ARMOR = 1, SHIELD = 2, DEFLECTION = 3, UNNAMED = 4, DODGE = 5;

	/**
	 * Indexed by the constants above.
	 */
	String[] NAMES = { "Natural", "Armor", "Shield", "Deflect", "Unnamed", "Dodge" };
}
