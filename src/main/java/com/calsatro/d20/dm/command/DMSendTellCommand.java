/*
 * Implements the "tell" command by prefixing the raw argument with "dm#" and passing it, together
 * with the DM, to the chat helper's sendTell.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.transport.EnhancedChatHelper;

public class DMSendTellCommand implements CommandTemplate {
	private final DM dm;
	
	public DMSendTellCommand( DM dm ) {
		this.dm = dm;
	}
	
	public void execute(String args) {
		EnhancedChatHelper.sendTell( "dm#"+args, dm );
	}

	public String getName() {
		return "tell";
	}
}
