package com.calsatro.d20.common.dice;

/**
 * A dice expression such as "2d6+3" that cannot be read.
 */
public class DiceFormatException extends Exception {

	public DiceFormatException(String diceString) {
		super("Bad dice expression: '" + diceString + "'");
	}

	public DiceFormatException(String diceString, String reason) {
		super("Bad dice expression: '" + diceString + "', " + reason);
	}
}
