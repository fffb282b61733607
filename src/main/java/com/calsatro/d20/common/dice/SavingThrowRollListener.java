/*
 * Callback through which a SavingThrow is handed to its implementer.
 */
package com.calsatro.d20.common.dice;

public interface SavingThrowRollListener {

	void recognizeSavingThrow(SavingThrow savingThrow);
}
