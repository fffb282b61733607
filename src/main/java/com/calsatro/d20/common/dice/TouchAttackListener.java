/*
 * Callback through which a TouchAttack is handed to its implementer.
 */
package com.calsatro.d20.common.dice;

public interface TouchAttackListener {

	void recognizeTouchAttack(TouchAttack touchAttack);
}
