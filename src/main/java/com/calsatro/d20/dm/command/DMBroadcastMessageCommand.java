/*
 * Sends DM broadcast text through the enhanced chat helper's sendDMMessageToAll, supplying the
 * transport step for the inherited broadcast command.
 */
package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.BroadcastMessageCommand;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.transport.EnhancedChatHelper;
import com.calsatro.d20.pc.command.PCSendTellCommand;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

public class DMBroadcastMessageCommand extends BroadcastMessageCommand {
	private final DM dm;
	
	public DMBroadcastMessageCommand( DM dm ) {
		super( dm );
		this.dm = dm;
	}

	@Override
	protected void broadcast( String message ) {
		// A TransportException stops here. It is logged at level 40000 and the message is dropped
		// without a retry, so callers never see the failure.
		try {
			EnhancedChatHelper.sendDMMessageToAll( message, dm );
		} catch( TransportException e ) {
			LoggingManager.log( PCSendTellCommand.class, 40000, "Could not submit broadcast message.", e );
		}
	}
}
