package com.calsatro.transport.client;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.ClientIdentification;
import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.DispatchObject;
import com.calsatro.transport.RemoteInvocationBridge;
import com.calsatro.transport.Response;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.activity.ActivityNotifier;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.exceptions.LocalException;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeThread;
import com.lorbenix.common.threading.StoppableRunnable;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.Socket;

public class ClientMonitor extends StoppableRunnable
{

	private volatile boolean initialConnectPending;

	private static final int RETRY_LIMIT = 3;
	private static final long IDLE_POLL_MS = 200;
	private static final long RECONNECT_TIMEOUT_MS = 10000;

	private String host;

	private int port;

	private TransportClient client;

	private ClientDispatcher dispatcher;

	private ClientTransmitter transmitter;

	private ActivityNotifier activityNotifier;

	private volatile ConnectionToServer connection;
	private RemoteInvocationBridge activeBridge;

	private volatile boolean connected;

	private volatile Exception lastError;

	public ClientMonitor(TransportClient client, String host, int port,
			ClientDispatcher dispatcher, ClientTransmitter transmitter)
	{
		super("Client.Monitor");

		this.client = client;
		this.host = host;
		this.port = port;

		this.dispatcher = dispatcher;
		this.transmitter = transmitter;

		this.initialConnectPending = true;
		this.activityNotifier = new ActivityNotifier();

		this.setConnected(false);
	}

	protected final void connect(long authTimeout) throws IOException, AuthenticationException,
			NotConnectedException
	{
		this.connectInternal(authTimeout, true);
	}

	protected final void shutdown()
	{
		// Stop the activity notifier
		this.activityNotifier.signalDeath();

		// Wait for shutdown
		try
		{
			super.shutDownAndJoin(6000);
			LoggingManager.info(ClientMonitor.class, "Client.Monitor shutdown.");
		}
		catch (Exception error)
		{
			LoggingManager.warn(ClientMonitor.class, "Error shutting down Client.Monitor", error);
		}
	}

	protected final synchronized ConnectionToServer getConnection() throws NotConnectedException
	{
		if (this.connection == null) throw new NotConnectedException("Not connected to the Server");

		return this.connection;
	}

	private synchronized void openSocket(final boolean openFromScratch) throws IOException
	{
		// Make sure current connection is closed.
		if (this.connection != null && !openFromScratch)
		{
			this.closeConnection();
		}

		LoggingManager.debug(ClientMonitor.class, "Opening socket to server (" + this.host + ":"
				+ this.port + ")...");

		Socket socket = new Socket(this.host, this.port);
		this.connection = new ConnectionToServer(socket, this.activityNotifier);
	}

	private void closeConnection()
	{
		synchronized (this)
		{
			if (this.connection == null) return;

			this.connection.close();
			this.connection = null;
		}
		this.setConnected(false);
	}

	private void setConnected(final boolean connected)
	{
		this.connected = connected;

		new SafeThread("ConnectionStatusHandler")
		{
			public void safeRun()
			{
				ClientMonitor.this.client.updateConnectionStatus(connected);
			}
		}.start();
	}

	protected final boolean isConnected()
	{
		return this.connected;
	}

	private void authenticate(long authTimeout) throws AuthenticationException,
			NotConnectedException
	{
		LoggingManager.debug(ClientMonitor.class, "Authenticating ID with server (" + this.host
				+ ":" + this.port + ")...");

		BridgeTable bridgeTable = this.client.getBridgeTable();
		RemoteInvocationBridge bridge = null;

		try
		{
			// Get a (clean) bridge
			bridge = bridgeTable.getAvailableBridge();
			this.activeBridge = bridge;

			// Get the client ID
			ClientIdentification clientID = this.client.getClientID();
			clientID.setRequestNumber(bridge.getReqNum());

			// Dispatch
			this.transmitter.addForDispatching(new DispatchObject(this.getConnection(), clientID));

			Response response = bridge.waitForResponse(authTimeout);
			if (response == null)
				throw new AuthenticationException(
						"Unable to logon. Timed-out waiting for authentication.");
			else if (response instanceof Response.ExceptionResponse)
			{
				Exception exception = ((Response.ExceptionResponse) response).getExceptionObject();

				if (exception instanceof InvalidClassException
						|| exception instanceof ClassNotFoundException)
				{
					AuthenticationException error = new AuthenticationException(
							"The server you are connecting to appears to be running a different version of"
									+ " the software.  Please verify that you are running the same version"
									+ " and try again.\n\nYour current client version is: "
									+ this.client.getClientVersion(), exception);
					throw error;
				}
				else if (exception instanceof AuthenticationException)
				{
					throw (AuthenticationException) exception;
				}
				else
				{
					AuthenticationException error = new AuthenticationException(exception.getMessage(),
							exception);
					throw error;
				}
			}
			else
			{
				LoggingManager.debug(ClientMonitor.class, "Authentication successful.");
			}

			// Reset the request number
			clientID.setRequestNumber((short) -1);

		}
		catch (LocalException error)
		{
			throw new AuthenticationException(
					"Unable to logon. Authentication failed due to local error.", error);
		}
		finally
		{
			this.activeBridge = null;
			if (bridge != null && bridgeTable != null)
			{
				bridgeTable.remove(bridge);
			}
		}
	}

	public void addActivityListener(ActivityListener listener)
	{
		this.activityNotifier.addActivityListener(listener);
	}

	public void removeActivityListener(ActivityListener listener)
	{
		this.activityNotifier.removeActivityListener(listener);
	}

	private synchronized void handleFailure(Exception error)
	{
		this.lastError = error;
		if (!this.initialConnectPending)
		{
			final String errMsg = "Error reconnecting to server (" + this.host + ":" + this.port
					+ ").\r\n\r\nDetails: " + ObjectLibrary.buildCollapsedExceptionMessage(error);

			LoggingManager.info(ClientMonitor.class, errMsg, error);

			// Exit on a separate thread.
			new SafeThread("ReconnectErrorHandler")
			{
				public void safeRun()
				{
					AbstractApp.surpriseExit(errMsg);
				}
			}.start();
		}
	}

	private void logon(long authTimeout, boolean firstTime) throws AuthenticationException,
			NotConnectedException
	{
		try
		{
			this.authenticate(authTimeout);
			this.lastError = null;
		}
		catch (NotConnectedException error)
		{
			this.handleFailure(error);
			throw error;
		}
		catch (AuthenticationException error)
		{
			this.handleFailure(error);
			throw error;
		}

		// Set the connected flag
		this.setConnected(true);

		// Log
		LoggingManager.info(ClientMonitor.class, "Connected to server (" + this.host + ":"
				+ this.port + ").");

		if (firstTime) this.initialConnectPending = false;
	}

	private void connectInternal(long authTimeout, boolean firstTime) throws IOException,
			AuthenticationException, NotConnectedException
	{
		// Open the main socket.
		// Re-open from scratch after the first connect is complete.
		this.openSocket(firstTime);

		// Start the thread on the first connect
		if (firstTime) this.startThread();

		// Logon
		this.logon(authTimeout, firstTime);
	}

	private void sendHeartbeatIfIdle() throws NotConnectedException
	{
		ConnectionToServer connection = this.getConnection();
		if (System.currentTimeMillis() - connection.getlastOutgoingTimestamp() > CommonProperties
				.getHeartbeatInterval()) this.transmitter
				.addUniqueForDispatching(new DispatchObject.Ping(connection));
	}

	private void readLoop() throws IOException, Exception
	{
		while (this.stillAlive())
		{
			ConnectionToServer connection = this.getConnection();
			if (connection.isClosed()) throw new IOException("Connection to server is closed");
			int available = connection.available();
			while (available > 0)
			{
				// Read
				try
				{
					Object object = connection.readObject();

					// Dispatch
					this.dispatcher.addForDispatching(new DispatchObject(connection, object));
				}
				catch (Exception exc)
				{
					if (this.activeBridge != null)
					{
						// Dispatch exception to the observing thread
						DispatchObject dispatchObject = new DispatchObject(connection,
								new Response.ExceptionResponse(this.activeBridge.getReqNum(),
										exc));
						this.dispatcher.addForDispatching(dispatchObject);
					}

					// Fail out immediately
					throw exc;
				}

				// Send heart beat if idle
				this.sendHeartbeatIfIdle();

				// Sleep a bit
				try
				{
					Thread.currentThread().sleep(10);
				}
				catch (Exception ignore)
				{
				}

				// Re-check
				available = connection.available();
			}

			// Send heart beat if idle
			this.sendHeartbeatIfIdle();

			// Sleep
			try
			{
				Thread.currentThread().sleep(IDLE_POLL_MS);
			}
			catch (Exception ignore)
			{
			}
		}
	}

	private Thread startReconnector() throws IOException
	{
		// Open from scratch
		this.openSocket(false);

		// Allow reconnects up until the 10 second mark.
		SafeThread reconnector = new SafeThread("Reconnector")
		{
			public void safeRun()
			{
				try
				{
					ClientMonitor.this.logon(RECONNECT_TIMEOUT_MS, false);
				}
				catch (Throwable error)
				{
					LoggingManager.warn(ClientMonitor.class, "Unable to reconnect to the server", error);
					ClientMonitor.this.closeConnection();
				}
			}
		};
		reconnector.start();
		return reconnector;
	}

	public final void run()
	{
		Thread reconnector = null;
		try
		{
			outerWhile: while (this.stillAlive())
			{
				try
				{
					// Reconnect
					if (!this.initialConnectPending)
					{
						/*
						 * Before attempting the next reconnect, make sure any
						 * previous reconnect thread has completely exited.
						 */
						if (reconnector != null && reconnector.isAlive())
						{
							// There is a previous reconnect thread still alive.
							// Give it a chance to exit.
							reconnector.join(RECONNECT_TIMEOUT_MS);

							// Check if previous thread exited.
							if (reconnector.isAlive())
							{
								// Previous thread considered stuck at this
								// point.
								// Try to interrupt it.
								LoggingManager
										.severe(
												ClientMonitor.class,
												"Previous reconnect thread is stuck, interrupting...");
								reconnector.interrupt();

								// Try to join to it one more time.
								reconnector.join(5000);

								// Just attempt reconnect if it could not be
								// interrupted.
								if (reconnector.isAlive())
								{
									LoggingManager
											.severe(
													ClientMonitor.class,
													"Unable to interrupt previous reconnect thread. Ignoring and continuing.");
								}
							}
						}

						// Start new reconnect thread
						reconnector = this.startReconnector();
					}

					// Read Loop
					this.readLoop();
				}
				catch (AuthenticationException error)
				{
					LoggingManager.warn(ClientMonitor.class, "Authentication Error with Server", error);
				}
				catch (IOException error)
				{
					LoggingManager.info(ClientMonitor.class, "Error Communicating with Server", error);
				}
				catch (Throwable error)
				{
					LoggingManager.severe(ClientMonitor.class, "Error in Client.Monitor", error);
				}

				/*
				 * On initial connect, if looping occurs, it means that the
				 * initial authentication failed. Fail outright in this case by
				 * breaking the outer while loop.
				 * 
				 * If, on the other hand, it is the result of a IO communication
				 * error due to a dropped connection then it doesn't make sense
				 * to fail outright so it would try and reconnect.
				 * 
				 * So we break the outer while loop here if an authentication
				 * occurred on the initial connection OR any kind of error
				 * occurred during a reconnect.
				 */
				if (this.initialConnectPending || this.lastError != null) break outerWhile;
				else
				{
					/*
					 * We have just discovered a dropped connection. We should
					 * close the current socket (this is so its marked inactive
					 * to the rest of the system).
					 */
					if (this.stillAlive())
					{
						this.closeConnection();

						// Prevent a rapid loop.
						LoggingManager.info(ClientMonitor.class,
								"Not connected to server. Waiting for 3 seconds until reconnect...");
						this.fluidSleep(3000L);
					}
				}
			}

			// Close the connection
			this.closeConnection();

		}
		finally
		{
			LoggingManager.info(ClientMonitor.class, "Exiting Client.Monitor.");
		}
	}
}
