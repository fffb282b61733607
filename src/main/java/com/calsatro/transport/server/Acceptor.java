/*
 * Runs one thread that accepts TCP connections on a single port and queues each socket on the
 * Initializer. The constructor opens the server socket before starting the thread, so run can call
 * accept at once. After an accept failure while still alive, it closes and reopens the socket.
 * Shutdown marks the runnable dead before closing the socket, so the exception that unblocks
 * accept ends the loop.
 */
package com.calsatro.transport.server;

import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.StoppableRunnable;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Inserts new Socket connections onto the Initilalizer queue.
 *
 */

final class Acceptor extends StoppableRunnable
{
	private ServerSocket _serverSocket;
	private Initializer _initializer;
	private int _port;
	
	protected Acceptor(int port, Initializer connectionInitalizer)
		throws IOException
	{	
		super("Server.Acceptor");
		_port = port;
		
		_initializer = connectionInitalizer;	

		openSocket();
	
		startThread();
	}
	
	private void openSocket()
		throws IOException
	{
		_serverSocket = new ServerSocket(_port);

		// A timeout of 0 makes accept block with no limit; only close or an error wakes it.
		_serverSocket.setSoTimeout(0);
		LoggingManager.debug(Acceptor.class, "Listening on port: " + _port);
	}
	
	protected final void shutdown()
	{
		try	{
			// Must come before the close below; otherwise run's catch would still see stillAlive
			// true and reopen the socket.
			signalDeath();
			
			try	{
				if(_serverSocket != null)
					_serverSocket.close();
			}
			catch(Exception e) {}		
			
			// Waits up to 3000 ms for the accept thread to finish.
			super.shutDownAndJoin(3000);
			LoggingManager.info(Acceptor.class, "Server.Acceptor shutdown.");
		}
		catch(Exception e) {
			LoggingManager.warn(Acceptor.class, "Error shutting down Server.Acceptor", e);
		}
	}
	
	public final void run()
	{
		Socket clientConnection = null;
		
		try	{
			while(stillAlive())
			{
				try	{
					clientConnection = _serverSocket.accept();					
					_initializer.addForDispatching(clientConnection);
				}
				catch(Exception e)
				{
					if(stillAlive()) {
						LoggingManager.warn(Acceptor.class, "Error in Acceptor, reconstructing socket", e);
						
						// Try to reconstruct the socket
						try	{
							_serverSocket.close();
						}
						catch(Exception eClose) {}
						// If reopening throws, for example because the port is still bound, the
						// IOException escapes this catch, reaches the outer Throwable handler, and
						// the thread exits.
						openSocket();
					}
				}
			}
		}
		catch(Throwable t) {
			LoggingManager.fatal(Acceptor.class, "Fatal Throwable in Server.Acceptor!", t);
		}

		LoggingManager.debug(Acceptor.class, "Server.Acceptor thread exiting.");
	}
}
