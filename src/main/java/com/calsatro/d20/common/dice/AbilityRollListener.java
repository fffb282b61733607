/*
 * Callback through which an AbilityRoll is handed to its implementer.
 */
package com.calsatro.d20.common.dice;

public interface AbilityRollListener {

	void recognizeAbilityRoll(AbilityRoll roll);
}
