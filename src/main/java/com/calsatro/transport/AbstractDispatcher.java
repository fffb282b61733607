/*
 * Receives transport messages on a pool of queue threads and routes each one by the type code of
 * its DispatchObject. A request is served by finding a public method on the target object through
 * reflection, invoking it, and building a Response; the paired transmitter writes that Response
 * back on the same connection when the caller waits for it. A response is matched by request
 * number to a waiting RemoteInvocationBridge in the shared BridgeTable, which wakes the thread
 * blocked in DispatchObject.invokeMethod. Type codes other than request and response go to the
 * subclass through handleOther.
 */
package com.calsatro.transport;

import com.calsatro.transport.exceptions.RemoteException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.threadedqueue.ThreadedQueue;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handles processing of transport. <br>
 * Incoming objects are handled as needed. Received requests are parsed and method is invoked via reflection.
 */
public abstract class AbstractDispatcher extends ThreadedQueue {
	private String name;
	private Object target;
	/**
	 * Taken from the target at construction, so each method lookup runs against the target's
	 * runtime class, not a declared type.
	 */
	private Class targetClass;
	private AbstractTransmitter transmitter;
	/**
	 * This is the same table the invoking side fills, and handleResponse uses it to find the
	 * bridge for a response's request number.
	 */
	private BridgeTable bridgeTable;

	protected AbstractDispatcher(String name, int threadMin, int threadMax, Object target, AbstractTransmitter trans, BridgeTable table) {
		super(name, threadMin, threadMax);
		this.name = name;
		this.target = target;
		transmitter = trans;
		bridgeTable = table;
		// The target must be non-null, because getClass is called on it here.
		targetClass = target.getClass();
		setWaitTime(Long.MAX_VALUE);
		setTimeOut(6);
	}


	/**
	 * @see ThreadedQueue#handleThreadException(Throwable)
	 */
	protected void handleThreadException(Throwable err) {
		LoggingManager.severe(AbstractDispatcher.class, "Uncaught Throwable in " + name, err);
	}


	/**
	 * Notification for server shutdown sequence.
	 */
	public final void shutdown() {
		try {
			super.terminate();
			LoggingManager.info(AbstractDispatcher.class, name + " shutdown.");
		}
		catch (Exception err) {
			LoggingManager.warn(AbstractDispatcher.class, "Error shutting down " + name, err);
		}
	}


	protected void transmit(DispatchObject obj) {
		// Only queues the object; the write happens later on a transmitter thread, not on this
		// dispatcher thread.
		transmitter.addForDispatching(obj);
	}


	protected void handleRequest(Connection con, Request req) {
		// The guard keeps req.toString from running when this logging level is off.
		if (LoggingManager.isLoggingEnabled(AbstractDispatcher.class, 10000)) {
			LoggingManager.debug(AbstractDispatcher.class, "Received request: " + req.toString());
		}

		// resp stays null until a stage fails or completes, and each later stage runs only while
		// it is still null, so the first error found becomes the reply.
		Response resp = null;

		//Acquire the RemoteStatement object
		RemoteStatement stmt = null;
		try {
			stmt = req.getStatement();
		}
		catch (Exception err) {
			RemoteException rex = new RemoteException("Error decoding Remote Statement: " + req.toString(), err);
			resp = new Response.ExceptionResponse(req.getRequestNumber(), rex);
		}

		if (resp == null) {
			//Get the method from the target class
			Method meth = null;

			try {
				// Class.getMethod finds only public methods, inherited ones included, with exactly
				// these parameter types; an unknown name or a type mismatch becomes a "not
				// remotely bridged" error.
				meth = targetClass.getMethod(stmt.getMethodName(), stmt.getParamTypes());
			}
			catch (Exception err) {
				RemoteException rex = new RemoteException("Method not remotely bridged: " + stmt.toString(), err);
				resp = new Response.ExceptionResponse(req.getRequestNumber(), rex);
			}

			if (resp == null) {
				//Invoke the method
				Serializable retObj = null;
				try {
					// Primitive results come back boxed, and a result that is not Serializable
					// fails this cast and is reported by the Throwable branch below.
					retObj = (Serializable) meth.invoke(target, stmt.getParams());
				}
				//Anything the method threw goes right back to the sender
				catch (InvocationTargetException err) {
					// The InvocationTargetException itself is sent, with the method's own
					// exception as its cause; invokeMethod on the calling side rethrows a
					// RuntimeException cause directly.
					resp = new Response.ExceptionResponse(req.getRequestNumber(), err);
				}
				//Any other failure is reported as a failed invocation
				catch (Throwable err) {
					RemoteException rex = new RemoteException("Method invocation failed: " + stmt.toString(), err);
					resp = new Response.ExceptionResponse(req.getRequestNumber(), rex);
				}

				//If the response hasn't been set with an exception, then create it based on return.
				if (resp == null) {
					// A void method gets a bare Response carrying only the request number, which
					// invokeMethod turns into a null result.
					if (meth.getReturnType().equals(void.class)) {
						resp = new Response(req.getRequestNumber());
					}
					else {
						try {
							// Zips when the request asked for it; if zipping throws, the same
							// value is sent unzipped so the caller still gets an answer.
							resp = new Response.ObjectResponse(req.getRequestNumber(), retObj, req.isResponseZipped());
						}
						//If unable to zip, then send a regular object
						catch (Exception zerr) {
							resp = new Response.ObjectResponse(req.getRequestNumber(), retObj);
							LoggingManager.warn(AbstractDispatcher.class, "Error zipping response. Sending in unzipped form: " + resp.toString(), zerr);
						}
					}
				}
			}
		}


		//Handle our response
		if (req.isSynchronous()) {
			// A synchronous request gets a reply even when it failed, so the waiting caller is
			// released instead of running into its timeout.
			transmit(new DispatchObject(con, resp));
		}
		else {
			// An asynchronous caller never waits, so nothing is sent back: a plain void Response
			// is dropped without logging, and object or exception responses are only logged.
			if (resp instanceof Response.ObjectResponse) {
				LoggingManager.warn(AbstractDispatcher.class, "Dropping response object for an asynchronous method invocation: " + resp.toString());
			}
			else if (resp instanceof Response.ExceptionResponse) {
				Exception err = ((Response.ExceptionResponse) resp).getExceptionObject();
				LoggingManager.warn(AbstractDispatcher.class, "Dropping response exception for an asynchronous method invocation: " + resp.toString(), err);
			}
		}
	}


	protected void handleResponse(Connection con, Response resp) {
		if (LoggingManager.isLoggingEnabled(AbstractDispatcher.class, 10000)) {
			LoggingManager.debug(AbstractDispatcher.class, "Received response: " + resp.toString());
		}

		short reqNum = resp.getRequestNumber();
		// Request numbers are BridgeTable slot indexes, so the number alone locates the bridge;
		// null means the slot is empty, for example after the caller timed out and removed its
		// bridge.
		RemoteInvocationBridge bridge = bridgeTable.getBridge(reqNum);
		if (bridge != null) {
			bridge.responseReceived(resp);
		}
		else {
			LoggingManager.warn(AbstractDispatcher.class, "Unable to locate bridge for received response: " + resp.toString());
		}
	}


	protected void handleUnknown(Object obj) {
		LoggingManager.severe(AbstractDispatcher.class, "Received Unknown message type: " + obj.toString());
	}


	/**
	 * Receives every type code other than REQUEST and RESPONSE, such as PING, CLIENT_ID, LOGOFF or
	 * UNKNOWN; the message is null for ping and logoff objects.
	 */
	protected abstract void handleOther(Connection con, int code, Object obj);

	/**
	 * @see com.lorbenix.common.threading.threadedqueue.ThreadedQueue#dispatch(Object)
	 */
	protected void dispatch(Object obj) {
		// Only DispatchObject instances may be queued here, since anything else fails this cast.
		DispatchObject dObj = (DispatchObject) obj;
		Connection con = dObj.getConnection();
		Object message = dObj.getObject();
		int objCode = dObj.getObjectType();

		switch (objCode) {
			case DispatchObject.REQUEST:
				handleRequest(con, (Request) message);
				break;

			case DispatchObject.RESPONSE:
				handleResponse(con, (Response) message);
				break;

			default:
				handleOther(con, objCode, message);
				break;
		}
	}
}
