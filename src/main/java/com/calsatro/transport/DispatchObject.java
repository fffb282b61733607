package com.calsatro.transport;

import com.calsatro.transport.activity.ActivityMonitor;
import com.calsatro.transport.exceptions.LocalException;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

/**
 * A class for holding a connection for a possible response.
 */
public class DispatchObject {
	/**
	 * Unknown Object Type
	 */
	public static final int UNKNOWN = 0;


	/**
	 * Request Object Type
	 */
	public static final int REQUEST = 1;


	/**
	 * Response Object Type
	 */
	public static final int RESPONSE = 2;

	/**
	 * Client PING type.
	 */
	public static final int PING = 3;

	/**
	 * Client ID (context) type.
	 */
	public static final int CLIENT_ID = 4;

	/**
	 * Client DISCONNECT type.
	 */
	public static final int LOGOFF = 5;
	
	

	private Connection connection;
	private Object object;
	private int objectType;


	private DispatchObject(Connection con) {
		connection = con;
		object = null;
		objectType = PING;
	}


	private DispatchObject(Connection con, boolean logoff) {
		connection = con;
		object = null;
		objectType = LOGOFF;
	}
	
	
	public DispatchObject(Connection con, Object obj) {
		connection = con;
		object = obj;

		if (object instanceof Request) {
			objectType = REQUEST;
		}
		else if (object instanceof Response) {
			objectType = RESPONSE;
		}
		else if (object instanceof ClientIdentification) {
			objectType = CLIENT_ID;
		}
		else {
			objectType = UNKNOWN;
		}
	}


	public Connection getConnection() {
		return connection;
	}


	public Object getObject() {
		return object;
	}


	public int getObjectType() {
		return objectType;
	}


	public static Object invokeMethod(BridgeTable table, AbstractTransmitter trans, Connection con, RemoteStatement rs, long timeout, boolean zipRS, boolean zipRespose) throws TransportException, InvocationTargetException {
		return invokeMethod(table, trans, con, rs, timeout, zipRS, zipRespose, null);
	}


	/**
	 * @param masterSecret the connection's master secret, to make a secure invocation (the
	 *        statement and the answer sealed with it), or null
	 */
	public static Object invokeMethod(BridgeTable table, AbstractTransmitter trans, Connection con, RemoteStatement rs, long timeout, boolean zipRS, boolean zipRespose, int[] masterSecret) throws TransportException, InvocationTargetException {
		Object retObj = null;
		ActivityMonitor monitor = con.getActivityMonitor();
		//Grab a bridge
		RemoteInvocationBridge bridge = table.getAvailableBridge();

		//Put all of this stuff in a finally block so that the
		//bridge is untracked and the monitor is decremented if something goes wrong.
		boolean synchronous = timeout > 0;
		boolean monitorStarted = false;
		
		try {
			//Create a request
			Request request = new Request(bridge.getReqNum(), rs, synchronous, zipRS, zipRespose, masterSecret);

			//Send the request
			trans.addForDispatching(new DispatchObject(con, request));

			if (!synchronous) {
				//If we are asynchronous, and
				//We haven't thrown an error,
				//then return null
				return null;
			}

			monitor.startSynchronousMethodCall();
			monitorStarted = true;

			//wait on the response
			Response response = bridge.waitForResponse(timeout);

			if (response == null) {
				throw new LocalException("Timed-out waiting on response for request: " + request.toString());
			}
			else if (response instanceof Response.ObjectResponse) {
				//return the response object
				try {
					retObj = ((Response.ObjectResponse) response).getResponseObject(masterSecret);
				}
				catch (Exception err) {
					throw new LocalException("Unable to unzip response object: " + response.toString(), err);
				}
			}
			else if (response instanceof Response.ExceptionResponse) {
				Exception err;
				try {
					err = ((Response.ExceptionResponse) response).getExceptionObject(masterSecret);
				}
				catch (Exception openErr) {
					throw new LocalException("Unable to open response exception: " + response.toString(), openErr);
				}

				if (err instanceof InvocationTargetException) {
					Throwable cause = err.getCause();
					if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					}
					else {
						throw (InvocationTargetException) err;
					}
				}
				else if (err instanceof TransportException) {
					throw (TransportException) err;
				}
				else {
					//Any other exception type is wrapped
					throw new LocalException("Unhandled Exception type", err);
				}
			}
		}
		finally {
			table.remove(bridge);
			if (monitorStarted)	{
				monitor.stopSynchronousMethodCall();
			}
		}

		return retObj;
	}



	/**
	 * A Ping Dispatch Object. 
	 */
	public static class Ping extends DispatchObject {
		public Ping(Connection con) {
			super(con);
		}
		
		public boolean equals(Object obj) {
			return obj instanceof Ping;
		}
	}


	/**
	 * A Logoff Dispatch Object. 
	 */
	public static class Logoff extends DispatchObject {
		public Logoff(Connection con) {
			super(con, true);
		}
		
		public boolean equals(Object obj) {
			return obj instanceof Logoff;
		}
	}
}
