package com.calsatro.transport;

import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.threadedqueue.ThreadedQueue;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Queue that writes outgoing requests and responses to their connections.
 */
public abstract class AbstractTransmitter extends ThreadedQueue {
	/**
	 * The objects whose senders wait until they have been written, with the monitor each waits on.
	 */
	private static final Map<DispatchObject, Object> notifiers = Collections.synchronizedMap(new IdentityHashMap<DispatchObject, Object>());

	private String name;

	protected AbstractTransmitter(String name, int minThreads, int maxThreads) {
		super(name, minThreads, maxThreads);
		this.name = name;
		setWaitTime(Long.MAX_VALUE);
		setTimeOut(6);
	}


	/**
	 * @see ThreadedQueue#handleThreadException(Throwable)
	 */
	protected void handleThreadException(Throwable err) {
		LoggingManager.severe(AbstractTransmitter.class, "Uncaught Throwable in " + name, err);
	}


	/**
	 * Called during Server shutdown sequence.
	 */
	public final void shutdown() {
		try {
			super.terminate();
			LoggingManager.info(AbstractTransmitter.class, name + " shutdown.");
		}
		catch (Exception err) {
			LoggingManager.warn(AbstractTransmitter.class, "Error shutting down " + name, err);
		}
	}


	/**
	 * Registers the object for a notification once a transmitter has handled it. The sender holds
	 * the returned monitor while it queues the object and waits on it.
	 */
	public static Object registerNotifier(DispatchObject obj) {
		Object notifier = new Object();
		notifiers.put(obj, notifier);
		return notifier;
	}


	/**
	 * Writes the object to the connection, closing the connection if the write fails.
	 */
	protected void transmitObject(Connection con, Serializable obj) {
		try {
			con.writeObject(obj);
		}
		catch (Throwable err) {
			LoggingManager.warn(AbstractTransmitter.class, "Error Sending message. Closing Connection.", err);
			con.close();
		}
	}

	/**
	 * Writes request to stream along with request number.
	 *
	 * @param con
	 * @param req
	 */
	private void writeRequest(Connection con, Request req) {
		if (LoggingManager.isLoggingEnabled(AbstractTransmitter.class, 10000)) {
			LoggingManager.debug(AbstractTransmitter.class, "Sending request: " + req.toString());
		}
		transmitObject(con, req);
	}


	/**
	 * Sends completion flag (containing request #) OR exception along with request number.
	 *
	 * @param con
	 * @param resp
	 */
	private void writeResponse(Connection con, Response resp) {
		if (LoggingManager.isLoggingEnabled(AbstractTransmitter.class, 10000)) {
			LoggingManager.debug(AbstractTransmitter.class, "Sending response: " + resp.toString());
		}
		transmitObject(con, resp);
	}


	private void sendUnknown(Object obj) {
		LoggingManager.severe(AbstractTransmitter.class, "Cannot Send Unknown message type: " + obj.toString());
	}


	/**
	 * @see com.lorbenix.common.threading.threadedqueue.ThreadedQueue#dispatch(Object)
	 */
	protected void dispatch(Object obj) {
		DispatchObject dObj = (DispatchObject) obj;
		Connection con = dObj.getConnection();
		Object message = dObj.getObject();
		int objCode = dObj.getObjectType();

		switch (objCode) {
			case DispatchObject.REQUEST :
				writeRequest(con, (Request) message);
				break;

			case DispatchObject.RESPONSE :
				writeResponse(con, (Response) message);
				break;

			// All other objects are logged and not sent
			default :
				sendUnknown(message);
				break;
		}

		Object notifier = notifiers.remove(dObj);
		if (notifier != null) {
			synchronized (notifier) {
				notifier.notifyAll();
			}
		}
	}
}
