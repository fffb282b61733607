package com.calsatro.transport2.client;

import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.ClientIdentification;
import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.Connection;
import com.calsatro.transport.DispatchObject;
import com.calsatro.transport.RemoteInvocationBridge;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.Response;
import com.calsatro.transport.activity.ActivityNotifier;
import com.calsatro.transport.client.ClientTransmitter;
import com.calsatro.transport.client.ConnectionToServer;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.calsatro.transport2.common.AbstractDispatcher;
import com.calsatro.transport2.common.BridgeConfig;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport2.common.handshake.Handshake;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.StoppableRunnable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javolution.util.FastSet;

/**
 * The client end of a connection to the online service. It speaks the framing and the requests
 * and responses of com.calsatro.transport: on connecting it hands over a Handshake (with a fresh
 * master secret, encrypted with the server's public key) as its ClientIdentification and waits
 * for the server to accept it; then the stub's calls go out as requests (sealed with the master
 * secret when the configuration asks for secure methods), and the server's calls back are
 * dispatched to the configured callback interface of the callback bridge. The connection is not
 * made again by itself: when it is lost, the listeners are told that the session is invalid, and
 * initiateServerConnection may be called once more.
 */
public class TransportClient {
	private static final long IDLE_POLL_MS = 100L;

	private final ClientConfig config;
	private final BridgeTable bridgeTable;
	private final LinkedHashSet<ConnectionListener> connectionListeners;

	private ActivityNotifier activityNotifier;
	private ClientTransmitter transmitter;
	private ClientDispatcher dispatcher;
	private Reader reader;
	private volatile ConnectionToServer connection;
	private volatile boolean connected;
	private int[] masterSecret;

	public TransportClient(ClientConfig config) {
		this.config = config;
		this.bridgeTable = new BridgeTable();
		this.connectionListeners = new LinkedHashSet<ConnectionListener>();
		config.getServerStub().attach(this);
	}

	public BaseServerStub accessServerStub() {
		return config.getServerStub();
	}

	public boolean isConnected() {
		return connected;
	}

	public void addConnectionListener(ConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.add(listener);
		}
	}

	public void removeConnectionListener(ConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.remove(listener);
		}
	}

	/**
	 * Connects to the server that the configuration's locator names and hands over the
	 * handshake; what remains of an earlier, lost connection is dropped first.
	 */
	public synchronized void initiateServerConnection() throws IOException, AuthenticationException {
		closeConnection();

		if (config.isDefaultMethodSecurity() && config.getServerPublicKey() == null)
			throw new AuthenticationException("Secure methods need the server's public key.");

		InetSocketAddress address = config.getServerLocator().locateServer();
		SecureRandom random = new SecureRandom();
		masterSecret = new int[] { random.nextInt(), random.nextInt(), random.nextInt(), random.nextInt() };

		Set<BridgeConfig> callbacks = Collections.emptySet();
		if (config.getServerCallbackInterface() != null)
			callbacks = Collections.singleton(new BridgeConfig("ROLE_ANONYMOUS", config.getServerCallbackBridge(), config.getServerCallbackInterface()));

		try {
			activityNotifier = new ActivityNotifier();
			transmitter = new ClientTransmitter();
			// like the reader, the transmitter and the dispatcher keep no program alive
			transmitter.setDaemon(true);
			dispatcher = new ClientDispatcher(callbacks);
			dispatcher.setDaemon(true);
			connection = new ConnectionToServer(new Socket(address.getHostString(), address.getPort()), activityNotifier);
			reader = new Reader(connection);
			reader.startThread();

			authenticate(new ClientIdentification(new Handshake(config.getClientVersion(), masterSecret, config.getServerPublicKey())));
		}
		catch (IOException | RuntimeException err) {
			closeConnection();
			throw err;
		}
		catch (Exception err) {
			closeConnection();
			throw new AuthenticationException("Unable to hand over the handshake: " + err.getMessage(), err);
		}

		setConnected(true);
		LoggingManager.info(TransportClient.class, "Connected to server (" + address + ").");
	}

	private void authenticate(ClientIdentification clientID) throws AuthenticationException {
		RemoteInvocationBridge bridge = bridgeTable.getAvailableBridge();
		try {
			clientID.setRequestNumber(bridge.getReqNum());
			transmitter.addForDispatching(new DispatchObject(connection, clientID));

			Response response = bridge.waitForResponse(CommonProperties.DEFAULT_REMOTE_INVOCATION_TIMEOUT);
			if (response == null)
				throw new AuthenticationException("Unable to logon. Timed-out waiting for authentication.");
			if (response instanceof Response.ExceptionResponse) {
				Exception refusal = ((Response.ExceptionResponse) response).getExceptionObject();
				if (refusal instanceof AuthenticationException)
					throw (AuthenticationException) refusal;
				throw new AuthenticationException(String.valueOf(refusal.getMessage()), refusal);
			}
		}
		finally {
			bridgeTable.remove(bridge);
		}
	}

	/**
	 * Tells the server that the client leaves and closes the connection.
	 */
	public synchronized void loggoffAndShutdown() {
		ConnectionToServer current = connection;
		if (current != null && connected) {
			transmitter.addForDispatching(new DispatchObject.Logoff(current));
			try {
				// Gives the transmitter the time to send the logoff
				Thread.sleep(333L);
			}
			catch (InterruptedException ignore) {
				Thread.currentThread().interrupt();
			}
		}
		closeConnection();
		LoggingManager.info(TransportClient.class, "Client shutdown.");
	}

	Object invokeServerMethod(RemoteStatement statement) throws TransportException, InvocationTargetException {
		ConnectionToServer current = connection;
		if (current == null || !connected)
			throw new NotConnectedException("Not connected to the server");

		int[] secret = config.isDefaultMethodSecurity() ? masterSecret : null;
		return DispatchObject.invokeMethod(bridgeTable, transmitter, current, statement, CommonProperties.DEFAULT_REMOTE_INVOCATION_TIMEOUT, false, false, secret);
	}

	private synchronized void closeConnection() {
		boolean wasConnected = connected;
		connected = false;

		if (reader != null) {
			reader.signalDeath();
			reader = null;
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
		if (dispatcher != null) {
			dispatcher.shutdown();
			dispatcher = null;
		}
		if (transmitter != null) {
			transmitter.shutdown();
			transmitter = null;
		}
		if (activityNotifier != null) {
			activityNotifier.signalDeath();
			activityNotifier = null;
		}
		bridgeTable.signalAll();

		if (wasConnected)
			updateConnectionStatus(false);
	}

	private void setConnected(boolean isConnected) {
		connected = isConnected;
		updateConnectionStatus(isConnected);
	}

	private ArrayList<ConnectionListener> copyListeners() {
		synchronized (connectionListeners) {
			return new ArrayList<ConnectionListener>(connectionListeners);
		}
	}

	private void updateConnectionStatus(boolean isConnected) {
		for (ConnectionListener listener : copyListeners()) {
			try {
				listener.updateConnectionStatus(isConnected);
			}
			catch (Throwable err) {
				LoggingManager.warn(TransportClient.class, "Error propagating ConnectionListener event.", err);
			}
		}
	}

	/**
	 * The server ended the connection: the session is gone with it.
	 */
	private void connectionLost(ConnectionToServer lost) {
		synchronized (this) {
			if (lost != connection)
				return;
			closeConnection();
		}
		for (ConnectionListener listener : copyListeners()) {
			try {
				listener.sessionInvalidated();
			}
			catch (Throwable err) {
				LoggingManager.warn(TransportClient.class, "Error propagating ConnectionListener event.", err);
			}
		}
	}

	/**
	 * Reads what the server sends and hands it to the dispatcher; keeps the connection alive with
	 * pings while it is idle.
	 */
	private final class Reader extends StoppableRunnable {
		private final ConnectionToServer readFrom;

		private Reader(ConnectionToServer readFrom) {
			super("Client.Reader");
			this.readFrom = readFrom;
			getThread().setDaemon(true);
		}

		public void run() {
			try {
				while (stillAlive()) {
					if (readFrom.isClosed())
						throw new IOException("Connection to server is closed");

					if (readFrom.available() > 0) {
						ClientDispatcher current = dispatcher;
						Object message = readFrom.readObject();
						if (current != null)
							current.addForDispatching(new DispatchObject(readFrom, message));
					}
					else {
						ClientTransmitter current = transmitter;
						if (current != null)
							current.addUniqueForDispatching(new DispatchObject.Ping(readFrom));
						fluidSleep(IDLE_POLL_MS);
					}
				}
			}
			catch (Exception err) {
				if (stillAlive()) {
					LoggingManager.info(TransportClient.class, "Lost the connection to the server", err);
					connectionLost(readFrom);
				}
			}
		}
	}

	/**
	 * Runs the server's calls on the callback bridge. The server needs no role for them.
	 */
	private final class ClientDispatcher extends AbstractDispatcher {
		private ClientDispatcher(Set<BridgeConfig> callbacks) {
			super("Client.Dispatcher", 5, 1, callbacks, transmitter, bridgeTable, null);
		}

		protected void checkRoleAccess(String role) {
		}

		protected void checkRoleAccess(FastSet roles) {
		}

		protected int[] lookupMasterSecret() {
			return masterSecret;
		}

		protected void handleOther(Connection con, int type, Object obj) {
			handleUnknown(obj);
		}
	}
}
