/*
 * Owns the server pipeline and the state its stages share. startup builds the stages from the
 * output end back to the Acceptor, and shutdown stops them from the Acceptor onward. The
 * ServerMonitor's key map is where connected clients are looked up. Connection listeners receive
 * connect, authentication, failed-authentication and disconnect events, and a failing listener
 * does not stop the others. invokeClientMethod sends a call to one client through DispatchObject,
 * using the shared BridgeTable and transmitter, and main runs a one-minute demo server.
 */
package com.calsatro.transport.server;

import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.DispatchObject;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient.ClientKey;
import com.calsatro.transport.test.servertoclient.TestServerToClientStub;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * This Object can be thought of as the 'backend' of a Server implementation.<br>
 * <br>
 * It wires together the other Objects in this package:<br>
 * <pre>
 * [Acceptor] -> [Initializer] -> [ServerMonitor] -> [Receiver] -> [ServerDispatcher] -> [ServerTransmitter]
 * </pre>
 */
public class TransportServer {

	private Acceptor acceptor;

	private Initializer initializer;

	private ServerMonitor monitor;

	private Receiver receiver;

	private ServerDispatcher dispatcher;

	private ServerTransmitter transmitter;

	/**
	 * Created only in the constructor, so the dispatcher and client invocations share it, and it
	 * outlives shutdown.
	 */
	private BridgeTable bridgeTable;

	private ClientAuthenticator authenticator;

	private Object bridge;

	private Class clientClass;

	/**
	 * Insertion-ordered set: a listener added twice is notified once, and listeners are called in
	 * registration order. Guarded by synchronizing on the set itself.
	 */
	private LinkedHashSet connectionListeners;

	public TransportServer(ClientAuthenticator authenticator, Object bridge, Class stubType) {
		this.authenticator = authenticator;
		this.bridge = bridge;
		this.clientClass = stubType;

		this.bridgeTable = new BridgeTable();
		this.connectionListeners = new LinkedHashSet();
	}

	/**
	 * Starts: acceptor, initializer, monitor, receiver, dispatcher, transmitter
	 * 
	 * @param port
	 * @throws IOException
	 */
	public final void startup(int port) throws IOException {

		// Built back to front so each constructor receives the already-built stage it feeds,
		// ending with the Acceptor on the given port.
		this.transmitter = new ServerTransmitter();

		this.dispatcher = new ServerDispatcher(this, this.authenticator, this.bridge, this.transmitter, this.bridgeTable);
		this.receiver = new Receiver(this.dispatcher);
		this.monitor = new ServerMonitor(this, this.receiver, this.clientClass);

		this.initializer = new Initializer(this.monitor);

		this.acceptor = new Acceptor(port, this.initializer);

		LoggingManager.info(TransportServer.class, "Server initialized.");
	}

	/**
	 * Shutsdown: acceptor, initializer, monitor, receiver, dispatcher, transmitter
	 */
	public final void shutdown() {
		// Stops stages in data-flow order and nulls each field, so a second call, or one before
		// startup, reaches only signalAll and the log.
		if (this.acceptor != null) {
			this.acceptor.shutdown();
			this.acceptor = null;
		}
		if (this.initializer != null) {
			this.initializer.shutdown();
			this.initializer = null;
		}
		if (this.monitor != null) {
			this.monitor.shutdown();
			this.monitor = null;
		}
		if (this.receiver != null) {
			this.receiver.shutdown();
			this.receiver = null;
		}
		if (this.dispatcher != null) {
			this.dispatcher.shutdown();
			this.dispatcher = null;
		}
		if (this.transmitter != null) {
			this.transmitter.shutdown();
			this.transmitter = null;
		}
		this.bridgeTable.signalAll();
		LoggingManager.info(TransportServer.class, "Server shutdown.");
	}

	public List getClientKeys() {
		// Requires startup, since monitor is null before it and after shutdown.
		return this.monitor.getAllClientKeys();
	}

	public ConnectionToClient accessConnectionForClient(ClientKey clientKey) throws NotConnectedException {

		// A missing key becomes NotConnectedException instead of the null the monitor returns.
		ConnectionToClient clientConnection = this.monitor.getClient(clientKey);
		if (clientConnection != null) {
			return clientConnection;
		}

		throw new NotConnectedException("Specified Client is not connected: " + clientKey.toString());
	}

	public void addActivityListener(ActivityListener listener) {
		// Activity listeners live in the monitor's notifier, so they can be registered only while
		// running and are lost when shutdown discards the monitor.
		if (this.monitor != null) {
			this.monitor.addActivityListener(listener);
		}
		else {
			throw new IllegalStateException("TransportServer not started.");
		}

	}

	public void removeActivityListener(ActivityListener listener) {
		if (this.monitor != null) {
			this.monitor.removeActivityListener(listener);
		}
		else {
			throw new IllegalStateException("TransportServer not started.");
		}
	}

	public void addConnectionListener(ConnectionListener listener) {
		synchronized (this.connectionListeners) {
			this.connectionListeners.add(listener);
		}
	}

	public void removeConnectionListener(ConnectionListener listener) {
		synchronized (this.connectionListeners) {
			this.connectionListeners.remove(listener);
		}
	}

	/**
	 * From Monitor: a new connection was added.
	 * 
	 * @param clientKey
	 */
	protected void clientConnected(ClientKey clientKey) {
		// The empty check skips locking when no listener is registered. Each listener's exception
		// is logged and the loop continues, so later listeners are still notified.
		if (!this.connectionListeners.isEmpty()) {
			synchronized (this.connectionListeners) {
				for (Iterator i = this.connectionListeners.iterator(); i.hasNext();) {
					ConnectionListener listener = (ConnectionListener) i.next();
					try {
						listener.clientConnected(clientKey);
					} catch (Throwable t) {
						LoggingManager.warn(TransportServer.class, "Error propagating ConnectionListener event.", t);
					}
				}
			}
		}
	}

	/**
	 * Notifies listeners that a client was authenticated.
	 * 
	 * @param clientKey
	 */
	protected void clientAuthenticated(ClientKey clientKey) {
		if (!this.connectionListeners.isEmpty()) {
			synchronized (this.connectionListeners) {
				for (Iterator i = this.connectionListeners.iterator(); i.hasNext();) {
					ConnectionListener listener = (ConnectionListener) i.next();
					try {
						listener.clientAuthenticated(clientKey);
					} catch (Throwable t) {
						LoggingManager.warn(TransportServer.class, "Error propagating ConnectionListener event.", t);
					}
				}
			}
		}
	}

	/**
	 * Each listener receives the same AuthenticationException instance.
	 */
	protected void clientFailedAuthentication(ClientKey clientKey, AuthenticationException E) {
		if (!this.connectionListeners.isEmpty()) {
			synchronized (this.connectionListeners) {
				for (Iterator i = this.connectionListeners.iterator(); i.hasNext();) {
					ConnectionListener listener = (ConnectionListener) i.next();
					try {
						listener.clientFailedAuthentication(clientKey, E);
					} catch (Throwable t) {
						LoggingManager.warn(TransportServer.class, "Error propagating ConnectionListener event.", t);
					}
				}
			}
		}
	}

	/**
	 * From Monitor: a client connection was removed.
	 * 
	 * @param clientKey
	 */
	protected void clientDisconnected(ClientKey clientKey) {
		// Called by ServerMonitor after the connection's key is removed from its map, so listeners
		// can no longer look it up by this key.
		if (!this.connectionListeners.isEmpty()) {
			synchronized (this.connectionListeners) {
				for (Iterator i = this.connectionListeners.iterator(); i.hasNext();) {
					ConnectionListener listener = (ConnectionListener) i.next();
					try {
						listener.clientDisconnected(clientKey);
					} catch (Throwable t) {
						LoggingManager.warn(TransportServer.class, "Error propagating ConnectionListener event.", t);
					}
				}
			}
		}
	}

	public ServerToClientStub accessStubForClient(ClientKey clientKey) throws NotConnectedException {
		// An unknown key throws before accessStub is reached.
		ConnectionToClient clientConnection = this.accessConnectionForClient(clientKey);
		return clientConnection.accessStub();
	}

	protected final Object invokeClientMethod(ClientKey clientKey, RemoteStatement statement) throws TransportException, InvocationTargetException {
		// Defaults: a 20000 ms response timeout, reconnect not disabled, timeouts not ignored.
		return this.invokeClientMethod(clientKey, statement, 20000L, false, false);
	}

	protected final Object invokeClientMethod(ClientKey clientKey, RemoteStatement statement, long responseTimeoutMillis) throws TransportException, InvocationTargetException {
		return this.invokeClientMethod(clientKey, statement, responseTimeoutMillis, false, false);
	}

	protected final Object invokeClientMethod(ClientKey clientKey, RemoteStatement statement, long responseTimeoutMillis, boolean disableReconnect, boolean ignoreTimeouts) throws TransportException, InvocationTargetException {
		// Fails fast with NotConnectedException for an unknown key, before anything reaches
		// DispatchObject.
		ConnectionToClient client = this.monitor.getClient(clientKey);
		if (client == null) {
			throw new NotConnectedException("Specified Client is not connected: " + clientKey.toString());
		}

		// The level is checked once, so both debug messages build strings only when enabled and
		// always appear as a pair.
		boolean logging = LoggingManager.isLoggingEnabled(TransportServer.class, 10000);
		if (logging) {
			LoggingManager.debug(TransportServer.class, "###: Invoking client method '" + statement.getMethodName() + "' on client: " + client.toString());
		}

		// DispatchObject does the send and return, using the bridge table and the transmitter
		// created in startup.
		Object returnValue = DispatchObject.invokeMethod(this.bridgeTable, this.transmitter, client, statement, responseTimeoutMillis, disableReconnect, ignoreTimeouts);

		if (logging) {
			LoggingManager.debug(TransportServer.class, "###: Done invoking client method '" + statement.getMethodName() + "' on client: " + client.toString());
		}

		return returnValue;
	}

	public static void main(String[] args) {

		TransportServer server = null;
		try {
			LoggingManager.initSysOutImpl(10000);

			// Start the Server on Port 80, serving the test ClientToServerBridge.
			// The authenticator rejects extra auth info not starting with GLAV.
			Object bridge = new com.calsatro.transport.test.clienttoserver.ClientToServerBridge();
			Class clientClass = TestServerToClientStub.class;
			ClientAuthenticator authenticator = new ClientAuthenticator() {

				public void authenticateClient(String username, int clientVersion, Serializable extraAuthInfo) throws AuthenticationException {

					String password = (String) extraAuthInfo;
					// A case-insensitive prefix check, so lowercase input passes too. Extra info
					// that is not a String fails the cast with ClassCastException.
					if (!password.toUpperCase().startsWith("GLAV")) {
						throw new AuthenticationException("Username GLAV is reserved");
					}
				}
			};

			server = new TransportServer(authenticator, bridge, clientClass);
			server.startup(80);

			// Keeps the demo running for 60000 ms; the finally block then shuts it down, even if
			// startup or the sleep threw.
			Thread.currentThread().sleep(60000);
		} catch (Exception E) {
			E.printStackTrace();
		} finally {
			if (server != null) {
				server.shutdown();
			}
		}
		LoggingManager.info(TransportServer.class, "Exiting Server.main()");
	}
}
