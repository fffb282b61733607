/*
 * Keeps accepted client connections in a round-robin queue and polls them from the dispatch loop.
 * Each pass takes the head connection. It hands the connection to the Receiver when bytes are
 * waiting, and drops it when it is closed, throws, or stays silent past the heartbeat timeout
 * while inactive. Any other connection goes back to the tail. The inner Queue pairs the polling
 * list with a key map used for lookups. New connections enter through addNewConnection, and drops
 * are reported to TransportServer.clientDisconnected.
 */
package com.calsatro.transport.server;

import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.activity.ActivityNotifier;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.threadedqueue.ThreadedQueue;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Contains a queue of ConnectionToClients.<br>
 * <br>
 * Polls client connections for available incoming data, pushing data to {@link Receiver} when found.<br>
 * <br>
 * Handles any error cases (ie closed or lost connections) on client connections.
 * 
 */
final class ServerMonitor extends ThreadedQueue {

	/**
	 * Sleep after finding the queue empty, and the pause after each client handled; with 10
	 * clients, each is polled about once a second (10 x 100 ms) plus processing time.
	 */
	private static final long IDLE_SLEEP_MILLIS = 1000L, POLL_SLEEP_MILLIS = 100L;

	private TransportServer server;

	private ActivityNotifier activityNotifier;

	private Receiver receiver;

	private Queue clients;

	private Class clientClass;

	protected ServerMonitor(TransportServer server, Receiver receiver, Class clientClass) {

		super("Server.Monitor", 2, 2);
		this.server = server;
		this.receiver = receiver;
		this.clientClass = clientClass;
		this.setWaitTime(Long.MAX_VALUE);
		this.setTimeOut(3);
		this.activityNotifier = new ActivityNotifier();
		this.clients = new Queue();

		// dispatch ignores its argument and loops until stillAlive turns false, so these null
		// items only start that polling loop.
		this.addForDispatching(null);
		try {
			Thread.currentThread().sleep(50L);
		}
		catch (Exception E) {
			;
		}
		this.addForDispatching(null);
	}

	@Override
	protected void handleThreadException(Throwable t) {
		LoggingManager.severe(ServerMonitor.class, "Uncaught Throwable in Server.Monitor", t);
	}

	/**
	 * Signals the notifier, stops the dispatch thread, then closes connections still on the list
	 * and empties list and map; a terminate failure is only logged, so socket cleanup still runs.
	 */
	protected final void shutdown() {
		this.activityNotifier.signalDeath();
		try {
			super.terminate();
			LoggingManager.info(ServerMonitor.class, "Server.Monitor shutdown.");
		}
		catch (Exception E) {
			LoggingManager.warn(ServerMonitor.class, "Error shutting down Server.Monitor", E);
		}
		this.clients.closeAll();
		this.clients.clear();
		LoggingManager.info(ServerMonitor.class, "Server.Monitor - All client sockets closed.");
	}

	/**
	 * Uses the key map, so it returns null for a key never registered or already dropped by the
	 * poll loop.
	 */
	ConnectionToClient getClient(ConnectionToClient.ClientKey clientKey) {
		return this.clients.getByKey(clientKey);
	}

	/**
	 * @return A new List containing all the ClientKeys of currently connected clients.
	 */
	synchronized List getAllClientKeys() {
		return this.clients.keyList();
	}

	public void addActivityListener(ActivityListener listener) {
		this.activityNotifier.addActivityListener(listener);
	}

	public void removeActivityListener(ActivityListener listener) {
		this.activityNotifier.removeActivityListener(listener);
	}

	/**
	 * Queued at the head so the next pass checks it first, and registered before the server is
	 * told, so connection listeners can already find it with getClient.
	 */
	protected final void addNewConnection(Socket socket) throws IOException {

		ConnectionToClient connection = new ConnectionToClient(server, socket, clientClass, activityNotifier);
		this.clients.addToFront(connection);
		this.wakeUp();
		this.server.clientConnected(connection.getKey());
	}

	@Override
	protected void dispatch(Object dispatch) {
		// Each iteration handles at most one connection; while one is out of the list, takeFirst
		// cannot return it again.
		while (this.stillAlive()) {
			ConnectionToClient client = null;
			boolean keepAlive = true;
			boolean idle = false;
			try {
				/* Get the next Client to look at. */
				client = this.clients.takeFirst();

				/* Process the Client. */
				if (client != null) {
					// A connection already being read is skipped but still requeued for a later
					// pass.
					if (!client.isReading()) {
						if (client.isClosed()) {
							keepAlive = false;
						}
						else if (client.available() > 0) {

							this.receiver.addForDispatching(client);
						}
						else {
							// With a 30000 ms heartbeat timeout and last data 31000 ms ago, an
							// active client gets its timestamp reset and a fresh interval, while
							// an inactive one is marked for closing.
							if ((System.currentTimeMillis() - client.getLastIncomingTimestamp()) > CommonProperties.getHeartbeatTimeoutInterval()) {
								if (client.isCurrentlyActive()) {
									client.resetIncomingTimestamp();
								}
								else {
									LoggingManager.info(ServerMonitor.class, "Closing connection, client no longer active: " + client.toString());
									keepAlive = false;
								}
							}
						}
					}
				}
				else {
					idle = true;
					try {
						Thread.currentThread().sleep(IDLE_SLEEP_MILLIS);
					}
					catch (Exception dontCare) {
						;
					}
				}
			}
			catch (Exception E) {
				// Any exception while checking a connection drops it rather than retrying.
				keepAlive = false;
				LoggingManager.warn(ServerMonitor.class, "Error in Server.Monitor", E);
			}
			finally {
				// Each taken connection ends up either back at the tail, or removed, closed if
				// still open, and reported as disconnected.
				if (client != null) {
					if (keepAlive) {
						this.clients.addToBack(client);
					}
					else {
						// takeFirst already took it off the list, so only the map entry remains.
						this.clients.removeClient(client);
						if (!client.isClosed()) {
							client.close();
						}
						if (LoggingManager.isLoggingEnabled(ServerMonitor.class, 10000)) {
							LoggingManager.debug(ServerMonitor.class, "Removed closed client: " + client.toString());
						}
						this.server.clientDisconnected(client.getKey());
					}
				}
			}

			/* Pause briefly after handling a client; the idle case has already slept. */
			if (!idle) {
				try {
					Thread.currentThread().sleep(POLL_SLEEP_MILLIS);
				}
				catch (Exception dontCare) {
					;
				}
			}
		}
		LoggingManager.debug(ServerMonitor.class, "Server.Monitor thread exiting.");
	}

	/**
	 * All methods declared on this class are synchronized.
	 */
	private class Queue extends LinkedList {

		/**
		 * Holds every registered connection, including one the poll loop has taken off the list,
		 * so lookups still find it mid-check.
		 */
		private LinkedHashMap clientsByKey;

		private Queue() {
			this.clientsByKey = new LinkedHashMap();
		}

		@Override
		public synchronized void clear() {
			this.clientsByKey.clear();
			super.clear();
		}

		@Override
		public synchronized int size() {
			return super.size();
		}

		/**
		 * Returns null on an empty list instead of throwing; dispatch treats that as idle.
		 */
		private synchronized ConnectionToClient takeFirst() {
			if (super.size() != 0) {
				return (ConnectionToClient) super.removeFirst();
			}
			return null;
		}

		private synchronized void addToFront(ConnectionToClient connection) {
			ConnectionToClient.ClientKey clientKey = connection.getKey();
			// Registers the key only if it is absent, here and in addToBack. A second connection
			// with an equal key is queued, but lookups keep returning the first.
			if (!this.clientsByKey.containsKey(clientKey)) {
				this.clientsByKey.put(clientKey, connection);
			}
			super.addFirst(connection);
		}

		private synchronized void addToBack(ConnectionToClient connection) {
			ConnectionToClient.ClientKey clientKey = connection.getKey();
			if (!this.clientsByKey.containsKey(clientKey)) {
				this.clientsByKey.put(clientKey, connection);
			}
			super.addLast(connection);
		}

		private synchronized ConnectionToClient getByKey(ConnectionToClient.ClientKey clientKey) {
			return (ConnectionToClient) this.clientsByKey.get(clientKey);
		}

		private synchronized List getAllClients() {
			Collection clients = this.clientsByKey.values();
			ArrayList<ConnectionToClient> list = new ArrayList<ConnectionToClient>(clients.size());
			list.addAll(clients);
			return Collections.unmodifiableList(list);
		}

		private synchronized List keyList() {
			Collection keys = this.clientsByKey.keySet();
			ArrayList<ConnectionToClient.ClientKey> list = new ArrayList<ConnectionToClient.ClientKey>(keys.size());
			list.addAll(keys);
			return Collections.unmodifiableList(list);
		}

		/**
		 * Closes only connections on the list and leaves list and map as they are; shutdown clears
		 * them afterwards.
		 */
		private synchronized void closeAll() {

			int size = super.size();
			for (Iterator i = super.iterator(); i.hasNext();) {
				ConnectionToClient connection = (ConnectionToClient) i.next();
				connection.close();
			}
			LoggingManager.debug(Queue.class, "Closed " + size + " remaining connections");
		}

		private synchronized void removeClient(ConnectionToClient connection) {
			this.clientsByKey.remove(connection.getKey());
		}
	}
}
