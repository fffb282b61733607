/*
 * Callback through which a Dice roll is handed to its implementer.
 */
package com.calsatro.d20.common.dice;

public interface DiceRollListener {

	void recognizeRoll(Dice dice);
}
