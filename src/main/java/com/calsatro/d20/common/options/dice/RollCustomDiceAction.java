package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.common.dice.CustomDice;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceRollListener;

import java.awt.event.ActionEvent;

/**
 * When fired, this action passes the resolved dice to the listener.
 */
public class RollCustomDiceAction   extends AbstractCustomDiceAction
{
	private final DiceRollListener rollListener;

	public RollCustomDiceAction(CustomDice die, DiceRollListener rollListener)
	{
		super(die);
		this.rollListener = rollListener;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		rollListener.recognizeRoll(resolveDiceToRoll(getDice()));
	}
	
	/**
	 * Default method for determining a dice to roll returns whatever the {@link CustomDice} instance has.
	 */
	protected Dice resolveDiceToRoll(CustomDice rawDice)
	{
		return getDice().getDice();
	}
}
