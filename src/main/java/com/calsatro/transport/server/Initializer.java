/*
 * Queue stage between the Acceptor and the ServerMonitor: each queued Socket gets a 20-second read
 * timeout and Nagle's algorithm disabled, then is handed to the monitor. Any failure is logged and
 * the socket is closed.
 */
package com.calsatro.transport.server;

import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.threadedqueue.ThreadedQueue;

import java.net.Socket;

/**
 * Dispatches new Socket connections onto the 
 * ServerMonitor.
 * 
 */
final class Initializer extends ThreadedQueue
{
	private ServerMonitor _monitor;
		
	protected Initializer(ServerMonitor monitor)
	{
		super("Server.Initializer", 2, 1);

		_monitor = monitor;
	
		// Long.MAX_VALUE as the wait time keeps worker threads waiting for sockets with no
		// practical limit.
		super.setWaitTime(Long.MAX_VALUE);
		super.setTimeOut(3);
	}
	
	protected void handleThreadException(Throwable t)
	{
		LoggingManager.severe(Initializer.class, "Uncaught Throwable in Server.Initializer", t);
	}
	
	protected final void shutdown()
	{
		try	{
			super.terminate();
			LoggingManager.info(Initializer.class, "Server.Initializer shutdown.");
		}
		catch(Exception e) {
			LoggingManager.warn(Initializer.class, "Error shutting down Server.Initializer", e);
		}
	}
	
	protected void dispatch(Object obj)
	{
		Socket connection = null;
		
		try
		{
			// A non-Socket item throws ClassCastException, which is caught below; connection is
			// still null then, so nothing is closed.
			connection = (Socket)obj;
			
			// Set the timeout on the socket so that client reads will eventually fail
			connection.setSoTimeout(20000);
			connection.setTcpNoDelay(true);
		
			_monitor.addNewConnection(connection);
		}
		catch(Exception e)
		{
			LoggingManager.warn(Initializer.class, "Error in Server.Initializer", e);
			
			// Closing here stops a socket from staying open with no owner when setup or
			// addNewConnection fails.
			if(connection != null)
			{
				try	{
					connection.close();
				}
				catch(Exception closeEx) {}
			}
		}
	}
}
