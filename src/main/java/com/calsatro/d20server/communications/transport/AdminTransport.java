package com.calsatro.d20server.communications.transport;

import com.calsatro.d20server.communications.messages.CmdContinuation;
import com.calsatro.d20server.communications.messages.CmdResponse;
import com.calsatro.transport2.common.exceptions.TransportException;

/**
 * The admins' command line on the online service.
 */
public interface AdminTransport {
	public CmdResponse invokeAdminCommand(String command) throws TransportException;

	/**
	 * Answers the continuation of an earlier command (its response set).
	 */
	public CmdResponse invokeAdminCommandCont(String command, CmdContinuation continuation) throws TransportException;
}
