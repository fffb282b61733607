package com.calsatro.transport.server;

import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.DispatchObject;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.threadedqueue.ThreadedQueue;

import java.io.IOException;

final class Receiver extends ThreadedQueue
{
	private ServerDispatcher _dispatcher;
	
	protected Receiver(ServerDispatcher dispatcher)
	{
		super("Server.Receiver", 
				CommonProperties.getMaxServerReceiverThreads(), 
				CommonProperties.getMinServerReceiverThreads());	
		
		_dispatcher = dispatcher;
		
		super.setWaitTime(Long.MAX_VALUE);
		super.setTimeOut(6);
	}
	
	protected void handleThreadException(Throwable t)
	{
		LoggingManager.severe(Receiver.class, "Uncaught Throwable in Server.Receiver", t);
	}
	
	protected final void shutdown()
	{
		try	{
			super.terminate();
			LoggingManager.info(Receiver.class, "Server.Receiver shutdown.");
		}
		catch(Exception e) {
			LoggingManager.warn(Receiver.class, "Error shutting down Server.Receiver", e);
		}
	}
	
	protected void dispatch(Object obj)
	{
		ConnectionToClient connection = null;
		boolean keyTaken = false;
			
		try
		{
			connection = (ConnectionToClient)obj;
			
			// 	Anticipate the case where client is trying to send stuff
			//	really fast, and previous data hasn't been read yet
			synchronized(connection)
			{	
				if(connection.isReading())
					return;
			
				connection.setReading(true);
				keyTaken = true;
			}
			
			while(connection.available() > 0)
			{	
				Object message = connection.readObject();						
				
				// If object is null, then it is a ping
				if(message != null)
				{
					_dispatcher.addForDispatching(new DispatchObject(connection, message));
				}
				else
				{
					LoggingManager.debug(Receiver.class, "Received Ping from client: " + connection.toString());
				}
			}
		}
		catch(Exception e)
		{
			if(connection != null)
			{
				try	{
					connection.close();
				}
				catch(Exception closeEx) {}
			}
			
			if(e instanceof LogoffException)
			{
				LoggingManager.debug(Receiver.class, "Client logged off: " + (connection == null ? "Unknown Client" : connection.toString()));
			}
			else if(e instanceof IOException)
			{
				LoggingManager.debug(Receiver.class, "IOException in Server.Receiver", e);
			}
			else
			{
				LoggingManager.warn(Receiver.class, "Error in Server.Receiver", e);
			}
		}
		finally {
			/*	Make sure to set it back to false
			 * 	so that later data from the client can be read,
			 * 	even if an exception occurs!
			 */
			if(keyTaken)
			{
				if(connection != null)
				{
					connection.setReading(false);
				}
			}
		}
	}

	protected static class LogoffException extends RuntimeException {}
}
