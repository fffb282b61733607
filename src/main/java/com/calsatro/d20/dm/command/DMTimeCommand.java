/*
 * Implements the "time" command. "reset", in any letter case, resets the clock; any other
 * argument, including null, only reports the formatted time. Either way the game is rebroadcast
 * and the result logged.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.Time;

public class DMTimeCommand implements CommandTemplate {
	private final static String RESET_KEYWORD = "reset";
	
	private final DM dm;
	
	public DMTimeCommand( DM dm) {
		this.dm = dm;
	}
	
	public void execute(String args) {
		Time time = dm.accessTime();
		
		String result = null;
		
		if(args != null && args.equalsIgnoreCase(RESET_KEYWORD)) {
			time.reset();
			result = "The time has been reset.";
		} else
			result = time.formatTime();
		
		dm.broadcastGame();
		dm.addToGameLog( result );
	}

	public String getName() {
		return "time";
	}
}
