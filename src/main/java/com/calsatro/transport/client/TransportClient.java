/*
 * Client end of a transport connection. initiateServerConnection builds a transmitter, a
 * dispatcher that runs the server's requests on the server bridge, and a ClientMonitor that holds
 * the connection, then connects. Calls to the server go through invokeServerMethod, which hands a
 * RemoteStatement, the shared BridgeTable and the transmitter to DispatchObject.invokeMethod. A
 * null monitor means there is no connection: shutdown stops each part and nulls it, so later calls
 * fail at once. The stub of the configured class is built on first use, and main runs a small
 * self-test.
 */
package com.calsatro.transport.client;

import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.ClientIdentification;
import com.calsatro.transport.DispatchObject;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport.test.clienttoserver.TestClientToServerStub;
import com.calsatro.transport.test.clienttoserver.TestInterface;
import com.calsatro.transport.test.servertoclient.ServerBridge;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The TransportClient is the primary interface between the
 * local client side and the aggregate server.
 * 
 */
public class TransportClient
{
	private ClientMonitor _monitor;
	private ClientDispatcher _dispatcher;
	private ClientTransmitter _transmitter;
	private LinkedHashSet _connectionListeners;
	
	private BridgeTable _bridgeTable;
	private ClientIdentification _clientID;
	private String _clientVersion;
	private Object _serverBridge;
	/**
	 * Needs a public constructor that takes a TransportClient, because accessStub finds it by
	 * reflection.
	 */
	private Class _stubClass;
	/**
	 * Built lazily by accessStub and kept after shutdown.
	 */
	private ClientToServerStub _stub;
	
	public TransportClient(String clientVersion, Object serverBridge, Class stubClass)
	{
		_clientVersion = clientVersion;
		_serverBridge = serverBridge;
		_stubClass = stubClass;
		
		_bridgeTable = new BridgeTable();
		_connectionListeners = new LinkedHashSet();
	}
	
	public String getClientVersion() { return _clientVersion; }
	public ClientIdentification getClientID() { return _clientID; }
	protected final BridgeTable getBridgeTable() { return _bridgeTable; }

	/**
	 * The order of construction matters: the dispatcher needs the transmitter, and the monitor
	 * needs both. Any failure shuts the partly built parts down before rethrowing, and a
	 * NotConnectedException comes back wrapped in a RuntimeException.
	 */
	public final void initiateServerConnection(Serializable clientID, String address, int port, long timeoutMilleseconds)
		throws IOException, AuthenticationException
	{
		try	{
			_clientID = new ClientIdentification(clientID);
			_transmitter = new ClientTransmitter();
			_dispatcher = new ClientDispatcher(_serverBridge, _transmitter, _bridgeTable);
			_monitor = new ClientMonitor(this, address, port, _dispatcher, _transmitter);
			_monitor.connect(timeoutMilleseconds);
		}
		catch(NotConnectedException e) {
			shutdown();
			throw new RuntimeException(e);
		}
		catch(AuthenticationException e) {
			shutdown();
			throw e;
		}
		catch(IOException e) {
			shutdown();
			throw e;
		}
		catch(RuntimeException e) {
			shutdown();
			throw e;
		}
	}
	
    /**
     * Add an ActivityListener to this Client.
     * ClientActivityEvents will be fired to the listener
     * at various times to alert the client to the current
     * connection activity state between the client and server.
     */
    public void addActivityListener(ActivityListener listener)
    {
    	// Works only between initiateServerConnection and shutdown; outside that window the
    	// monitor is null and an IllegalStateException is thrown.
    	if(_monitor != null)
    		_monitor.addActivityListener(listener);
    	else
    		throw new IllegalStateException("TransportClient uninitialized");
    }
    
    /**
     * Remove the ActivityListener to this Client.
     */
    public void removeActivityListener(ActivityListener listener)
	{
    	if(_monitor != null)
    		_monitor.removeActivityListener(listener);
    	else
    		throw new IllegalStateException("TransportClient uninitialized");
	}
    
    /**
     * Add a ConnectionListener to this Client.
     * ConnectionEvents will be fired to the listener
     * at various times to alert the client to the current
     * connection state between the client and server.
     */
    public void addConnectionListener(ConnectionListener listener)
    {
    	synchronized(_connectionListeners) {
    		_connectionListeners.add(listener);
    	}
    }
    
    /**
     * Remove the ConnectionListener updates to this Client. 
     */
    public void removeConnectionListener(ConnectionListener listener)
    {
    	synchronized(_connectionListeners) {
			_connectionListeners.remove(listener);
		}
    }
    
    protected void updateConnectionStatus(boolean isConnected)
    {
    	if (!_connectionListeners.isEmpty())
    	{
    		synchronized(_connectionListeners)
        	{
    	    	// Listeners are called with the set locked, in the order they were added; one that
    	    	// throws is logged and the rest are still told.
    	    	Iterator iter = _connectionListeners.iterator();
    			while(iter.hasNext())
    			{
    				ConnectionListener listener = (ConnectionListener)iter.next();
    				
    				try	{
    					listener.updateConnectionStatus(isConnected);
    				}
    				catch(Throwable t) {
    					LoggingManager.warn(TransportClient.class, "Error propagating ConnectionListener event.", t);
    				}
    			}
        	}
    	}
    }

	public boolean isConnected()
	{	
		// False before connecting and after shutdown, since both leave the monitor null.
		return _monitor != null && _monitor.isConnected();
	}

	/**
	 * Shuts down the connection and its worker queues.
	 */
	public final void shutdown()
	{
		// Tell server that we are quitting (no response is expected)
		try
		{
			// Before a connection exists, the monitor or transmitter is null here; the resulting
			// exception is swallowed by the catch, so shutdown still runs its remaining steps.
			ConnectionToServer connection = _monitor.getConnection();
			_transmitter.addForDispatching(new DispatchObject.Logoff(connection));
			// Waits 333 ms so the transmitter, which is stopped below, has a chance to send the
			// queued Logoff.
			Thread.currentThread().sleep(333);
		}
		catch(Throwable t)
		{
			//Ignore if the server cannot be notified
		}
	
		// Each part is nulled after it stops, so a second shutdown skips them and only signals the
		// bridge table again.
		if(_monitor != null)
		{
			_monitor.shutdown();
			_monitor = null;
		}
			
		if(_dispatcher != null) {
			_dispatcher.shutdown();
			_dispatcher = null;
		}
		
		if(_transmitter != null) {
			_transmitter.shutdown();
			_transmitter = null;
		}
		
		// Signals every bridge in the table, which releases callers still waiting for a response.
		_bridgeTable.signalAll();
		
		LoggingManager.info(TransportClient.class, "Client shutdown.");
	}
	

    /**
     * Synchronized, so concurrent first calls build only one stub. If construction fails, the
     * field stays null and the next call tries again.
     */
    public synchronized ClientToServerStub accessStub()
    {
    	if(_stub == null)
    	{
    		try
    		{
        		Constructor constructor = _stubClass.getConstructor(new Class[] { TransportClient.class });
        		Object[] initArgs = new Object[] { this };
        		_stub = (ClientToServerStub)constructor.newInstance(initArgs);
    		}
    		catch(Exception e)
    		{
    			throw new RuntimeException("Unable to create client stub", e);
    		}
    	}
    	
    	return _stub;
    }
    
	/**
	 * The utility method for executing all Client to Server requests and synchronously returning the result
	 */
	protected final Object invokeServerMethod(RemoteStatement remoteStatement)
		throws TransportException, InvocationTargetException
	{
		// Defaults to a timeout of 20000, not idempotent and not a heartbeat.
		return invokeServerMethod(remoteStatement, 20000, false, false);
	}
	
	protected final Object invokeServerMethod(RemoteStatement remoteStatement, long timeout)
		throws TransportException, InvocationTargetException
	{
		return invokeServerMethod(remoteStatement, timeout, false, false);
	}
	
	protected final Object invokeServerMethod(RemoteStatement remoteStatement, long timeout, boolean isIdempotent, boolean isHeartBeat)
		throws TransportException, InvocationTargetException
	{
		// This check comes before the connection is read, so a client that was never connected or
		// is shut down throws NotConnectedException.
		if(_monitor == null)
			throw new NotConnectedException("Not connected to the Server");
		
		ConnectionToServer connection = _monitor.getConnection();
		
		// Sends through the transmitter and waits on a bridge from the shared table; the timeout
		// and both flags pass through unchanged.
		return DispatchObject.invokeMethod(this._bridgeTable, _transmitter, connection, remoteStatement, timeout, isIdempotent, isHeartBeat);
	}
	
	public static void main(String args[])
	{	
		TransportClient client = null;
		
		try
		{
			LoggingManager.initSysOutImpl(10000);
			
			Object serverBridge = new ServerBridge();
			Class stubClass = TestClientToServerStub.class;
			client = new TransportClient("TestVersion", serverBridge, stubClass);
			// Connects with a timeout of 30000 milliseconds.
			client.initiateServerConnection("jdoe's tester Client", "127.0.0.1", 80, 30000);
			
			exerciseStub(client);
	
			// sleep 5 secs
			Thread.currentThread().sleep(5000);
		}
		catch(Throwable t) {
			t.printStackTrace(System.out);
		}
		finally {
			// Also runs after a failed connect, which has already shut down; every part is then
			// null and only the bridge table is signalled.
			if(client != null)
				client.shutdown();
		}
		
		System.out.println("Exiting Client.main().");
	}
	
	private static void exerciseStub(TransportClient client)
		throws Throwable
	{
		LoggingManager.debug(TransportClient.class, "Waiting to connect...");

		TestInterface stub = (TestInterface)client.accessStub();
		
		String result = null;

		LoggingManager.debug(TransportClient.class, "About to send Void Request...");
		stub.voidMethod("Test Void Method call");
		
		LoggingManager.debug(TransportClient.class, "About to send response Request...");
		result = stub.responseMethod("Test response Method call");
		LoggingManager.debug(TransportClient.class, "Received Response: " + result.toString());
		
		try {
			LoggingManager.debug(TransportClient.class, "About to send exception Request...");
			// This call is expected to throw, so reaching the catch is the success case of this
			// step.
			stub.exceptionMethod("test method that throws call");
		}
		catch(Exception e) {
			LoggingManager.debug(TransportClient.class, "Successfully caught remotely thrown exception");
		}

		// Wait 5 seconds before sending the next request
		try { Thread.currentThread().sleep(5000); } catch(Exception e) {}
		
		LoggingManager.debug(TransportClient.class, "About to send exception Request...");
		result = stub.responseMethod("response method call #2");
		LoggingManager.debug(TransportClient.class, "Received Response: " + result.toString());
	}
}
