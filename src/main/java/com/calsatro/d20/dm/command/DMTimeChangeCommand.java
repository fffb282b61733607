/*
 * Advances game time by a fixed unit; each instance gets its command name and unit at
 * construction. It then broadcasts the game and logs the new time.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.Time;

public final class DMTimeChangeCommand implements CommandTemplate {
	private final DM dm;
	private final String name;
	private final long unit;
	
	public DMTimeChangeCommand(DM dm, String name, long unit) {
		this.dm = dm;
		this.name = name;
		this.unit = unit;
	}

	public void execute(String args)
	{
		Time time = dm.accessTime();
		
		try {
			int unitChange = 1;
			// Null or empty args mean one unit. "3" adds three units, and "-2" parses to a
			// negative count that is passed straight to addTime.
			if(args != null && args.length() > 0) 
				unitChange = Integer.parseInt(args);
			
			time.addTime(unit, unitChange);
			dm.broadcastGame();
		} catch (NumberFormatException e) {
			// On a bad number no time is added and nothing is broadcast, but the unchanged time is
			// still logged below.
			D20LF.Dlg.showError( dm.accessAppBlockerView(), "Unable to parse time change parameter: "+args );
		}
		
		String result = "Time updated: "+time.formatTime();
		
		dm.addToGameLog( result );
	}

	public final String getName() {
		return name;
	}
}
