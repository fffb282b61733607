/*
 * Swing action base class that carries one fixed CustomDice, so a button handler can read back
 * which die it belongs to.
 */
package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.common.dice.CustomDice;

import javax.swing.AbstractAction;

public abstract class AbstractCustomDiceAction extends AbstractAction {
	private final CustomDice dice;

	public AbstractCustomDiceAction(CustomDice a_dice) {
		dice = a_dice;
	}

	public final CustomDice getDice() {
		return dice;
	}
}
