/*
 * Runs the DM's roll command: it parses the argument text as a dice expression, rolls it once,
 * adds a dice entry credited to the DM's judge token to the game log, and plays a sound for the DM
 * and players, while a bad expression shows an error over the app blocker view instead.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;

public class DMRollDiceCommand implements CommandTemplate {
	private final DM dm;
	
	public DMRollDiceCommand( DM dm ) {
		this.dm = dm;
	}
	
	public void execute(String args) {
		try {
			// A malformed dice expression raises DiceFormatException and shows an error dialog, so
			// nothing is logged or played for it.
			Dice dice = new Dice( args );
			Dice.RollResult diceTotal = dice.roll(); 
			// The same roll result goes into the log entry along with the DM's showRolls value.
			dm.addToGameLog( GameLogTokenFactory.buildDice( GameLogTokenFactory.buildJudge( dm.accessUsername() ), diceTotal, dm.showRolls() ) ); 
			dm.playSoundOnGMandPCs( (byte) 10 ); 
		} catch( DiceFormatException e ) {
			D20LF.Dlg.showError( dm.accessAppBlockerView(), e.getMessage() );
		}
	}

	public String getName() {
		return "roll";
	}
}
