/*
 * Implements the "myip" command. A blocker thread looks up the public and local IP addresses and
 * reads the server port, then posts them to the game log as one three-line system message.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.options.WhatIsMyIPAddressWRP;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;

public final class WhatIsMyIpCommand implements CommandTemplate {
	private final DM dm;
	
	public WhatIsMyIpCommand( DM dm ) {
		this.dm = dm;
	}
	
	public void execute(String arg) {
		// Declared inside execute so it can read dm. Constructing it starts the thread with no
		// block delay, so execute returns before the lookups finish.
		class ExecuteLogic extends BlockerControl {
			ExecuteLogic(){
				super( ExecuteLogic.class , "Determining IP...", dm.accessAppBlockerView());
				setBlockDelay( 0 );
				startThread();
			}
			
			@Override
			protected void work() {
				StringBuilder sb = new StringBuilder();
				
				final BlockerView view = dm.accessAppBlockerView();
				// Both address lookups receive the app blocker view.
				sb.append( "Public IP: " ).append( WhatIsMyIPAddressWRP.resolvePublicIP( view ) );
				sb.append( "\nPrivate IP: " + WhatIsMyIPAddressWRP.resolveLocalIP(view) );
				sb.append( "\nPort: " + dm.accessServerPort() );
				
				dm.accessGameLog().addEntry(GameLogTokenFactory.buildSystemMessage( sb.toString() ) );
			}
		}

		new ExecuteLogic();
	}

	public String getName() {
		return "myip";
	}
}
