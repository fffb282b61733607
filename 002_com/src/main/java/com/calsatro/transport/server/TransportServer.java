/*
 * Runs the server side of a two-way remote call transport. startup wires a chain of components
 * that accepts connections, tracks clients, receives and dispatches incoming calls and transmits
 * replies, and shutdown takes that chain apart again. Outgoing calls to a connected client go
 * through invokeClientMethod, which hands a RemoteStatement to DispatchObject along with the
 * shared bridge table and transmitter. The same bridge table is given to the dispatcher and is
 * signalled at shutdown. Connection events come in through the protected client* methods and are
 * passed on to registered ConnectionListeners. Methods that read the monitor need startup to have
 * run first.
 */
package com.calsatro.transport.server;

import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.DispatchObject;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.activity.ActivityListener;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.transport.test.servertoclient.TestServerToClientStub;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class TransportServer {
	
	private Acceptor acceptor;
	private Initializer initializer;
	private ServerMonitor monitor;	
	private Receiver receiver;
	private ServerDispatcher dispatcher;
	private ServerTransmitter transmitter;
	
	/**
	 * Shared by the dispatcher and outgoing calls. It is created once in the constructor and never
	 * replaced, so shutdown can signal it even if startup never ran.
	 */
	private BridgeTable bridgeTable;
	private ClientAuthenticator authenticator;
	private Object bridge;
	private Class clientStubClass;
	
	/**
	 * Raw set guarded by its own lock. Insertion order means listeners are told in the order they
	 * were added, and adding an equal listener a second time has no effect.
	 */
	private LinkedHashSet connectionListeners;
	
	public TransportServer(ClientAuthenticator authenticator, Object bridge, Class clientStubClass){
		this.authenticator = authenticator;
		this.bridge = bridge;
		this.clientStubClass = clientStubClass;
		
		bridgeTable = new BridgeTable();
		
		connectionListeners = new LinkedHashSet();
	}
	
	/**
	 * Each component is built after the ones it is given. So the order runs transmitter,
	 * dispatcher, receiver, monitor, initializer and finally the acceptor, the only one handed the
	 * port.
	 */
	public final void startup(int port) throws IOException {
		transmitter = new ServerTransmitter();
		dispatcher = new ServerDispatcher(this, authenticator, bridge, transmitter, bridgeTable);	
    	receiver = new Receiver(dispatcher);
    	monitor = new ServerMonitor(this, receiver, clientStubClass);
    	initializer = new Initializer(monitor);
    	acceptor = new Acceptor(port, initializer);		
    	
    	LoggingManager.info(TransportServer.class, "Server initialized.");		
	}
	
	/**
	 * Components are stopped from the acceptor inward, the reverse of how startup built them. Each
	 * reference is set to null, so a repeated call, or a call before startup, skips that step.
	 */
	public final void shutdown(){
		if(acceptor!=null){
			acceptor.shutdown();
			acceptor = null;
		}
		if(initializer!=null){
			initializer.shutdown();
			initializer = null;
		}		
		if(monitor!=null){
			monitor.shutdown();
			monitor = null;
		}
		if(receiver!=null){
			receiver.shutdown();
			receiver = null;
		}
		if(dispatcher!=null){
			dispatcher.shutdown();
			dispatcher = null;
		}
		if(transmitter!=null){
			transmitter.shutdown();
			transmitter = null;
		}	
		
		// Shutdown all pending sync operations.
		bridgeTable.signalAll();
		
		LoggingManager.info(TransportServer.class, "Server shutdown.");
	}
	
	public List getClientKeys(){
		return monitor.getAllClientKeys();
	}
	
	/**
	 * When the monitor returns null for the key, this throws NotConnectedException naming the key,
	 * so callers never receive null.
	 */
	public ConnectionToClient accessConnectionForClient(ConnectionToClient.ClientKey key) throws NotConnectedException {
		ConnectionToClient clientObj = monitor.getClient(key);
		
		if(clientObj!=null)
			return clientObj;
		else
			throw new NotConnectedException("Specified Client is not connected: "+key.toString());
	}
	
	/**
	 * @throws IllegalStateException if server has not been started up
	 */
	public void addActivityListener(ActivityListener listener){
		// The monitor is null both before startup and after shutdown, so either state takes the
		// exception branch.
		if(monitor!=null)
			monitor.addActivityListener(listener);
		else
			throw new IllegalStateException("TransportServer not started.");
	}
	
	/**
	 * @throws IllegalStateException if server has not been started up
	 */
	public void removeActivityListener(ActivityListener listener){
		if(monitor!=null)
			monitor.removeActivityListener(listener);
		else
			throw new IllegalStateException("TransportServer not started.");
	}
	
	/**
	 * Works before startup, since the set is created in the constructor. The notifiers hold the
	 * same lock, so a listener added during a broadcast waits until it ends.
	 */
	public void addConnectionListener(ConnectionListener listener){
		synchronized(this.connectionListeners){
			this.connectionListeners.add(listener);
		}
	}
	
	public void removeConnectionListener(ConnectionListener listener){
		synchronized(this.connectionListeners){
			this.connectionListeners.remove(listener);
		}
	}
	
	/**
	 * Each of the four notifiers walks the listeners under the set's lock and catches Throwable
	 * per listener. One failing listener is logged, the rest are still told, and the caller never
	 * sees the error.
	 */
	protected void clientConnected(ConnectionToClient.ClientKey key){
		if(this.connectionListeners.isEmpty())
			// Prevent locking if no listeners.
			return;
		
		synchronized(this.connectionListeners){
			Iterator listeners = this.connectionListeners.iterator();
			while(listeners.hasNext()){
				ConnectionListener listener = (ConnectionListener) listeners.next();
				try{
					listener.clientConnected(key);
				} catch (Throwable t){
					LoggingManager.warn(TransportServer.class, "Error propagating ConnectionListener event.", t);
				}
			}
		}
	}
	
	/**
	 * Same broadcast as clientConnected, calling clientAuthenticated on each listener.
	 */
	protected void clientAuthenticated(ConnectionToClient.ClientKey key){
		if(this.connectionListeners.isEmpty())
			// Prevent locking if no listeners.
			return;
		
		synchronized(this.connectionListeners){
			Iterator listeners = this.connectionListeners.iterator();
			while(listeners.hasNext()){
				ConnectionListener listener = (ConnectionListener) listeners.next();
				try{
					listener.clientAuthenticated(key);
				} catch (Throwable t){
					LoggingManager.warn(TransportServer.class, "Error propagating ConnectionListener event.", t);
				}
			}
		}
	}
	
	/**
	 * The authentication exception is passed unchanged to every listener.
	 */
	protected void clientFailedAuthentication(ConnectionToClient.ClientKey key, AuthenticationException ae){
		if(this.connectionListeners.isEmpty())
			// Prevent locking if no listeners.
			return;
		
		synchronized(this.connectionListeners){
			Iterator listeners = this.connectionListeners.iterator();
			while(listeners.hasNext()){
				ConnectionListener listener = (ConnectionListener) listeners.next();
				try{
					listener.clientFailedAuthentication(key, ae);
				} catch (Throwable t){
					LoggingManager.warn(TransportServer.class, "Error propagating ConnectionListener event.", t);
				}
			}
		}
	}	
	
	/**
	 * Last of the four relays, sent when the given key disconnects.
	 */
	protected void clientDisconnected(ConnectionToClient.ClientKey key){
		if(this.connectionListeners.isEmpty())
			// Prevent locking if no listeners.
			return;
		
		synchronized(this.connectionListeners){
			Iterator listeners = this.connectionListeners.iterator();
			while(listeners.hasNext()){
				ConnectionListener listener = (ConnectionListener) listeners.next();
				try{
					listener.clientDisconnected(key);
				} catch (Throwable t){
					LoggingManager.warn(TransportServer.class, "Error propagating ConnectionListener event.", t);
				}
			}
		}
	}	

	//
	//	Proxy Stub Accessors
	//	==================================================  ====================================================
	public ServerToClientStub accessStubForClient(ConnectionToClient.ClientKey key) throws NotConnectedException {
		// Goes through accessConnectionForClient, so a key with no live connection gives
		// NotConnectedException.
		return accessConnectionForClient(key).accessStub();
	}

	
	//
	//	Service Methods
	//	==================================================  ====================================================	
	protected final Object invokeClientMethod(ConnectionToClient.ClientKey key, RemoteStatement statement)
	throws TransportException, InvocationTargetException {
		// Defaults are a 20000 ms (20 second) timeout, results not deferred, and a synchronous
		// call.
		return invokeClientMethod(key, statement, 20000, false, false);
	}
	
	/**
	 * Same defaults as the two-argument form, but with the caller's timeout.
	 */
	protected final Object invokeClientMethod(ConnectionToClient.ClientKey key, RemoteStatement statement, long timeoutMS)
	throws TransportException, InvocationTargetException {
		return invokeClientMethod(key, statement, timeoutMS, false, false);
	}
	
	protected final Object invokeClientMethod(ConnectionToClient.ClientKey key, RemoteStatement statement,
	long timeoutMS, boolean deferResults, boolean async)
	throws TransportException, InvocationTargetException {
		// Looks up the connection directly and gives the same NotConnectedException as
		// accessConnectionForClient for an unknown key.
		ConnectionToClient clientObj = monitor.getClient(key);
		if(clientObj==null)
			throw new NotConnectedException("Specified Client is not connected: "+key.toString());
		
		// The level check is read once, so the before and after debug lines are either both
		// written or both skipped.
		boolean verbose = LoggingManager.isLoggingEnabled(TransportServer.class, 10000);
		
		if(verbose)
			LoggingManager.debug(TransportServer.class, "###: Invoking client method '"+statement.getMethodName()+"' on client: "+clientObj.toString());
		
		// DispatchObject receives the shared bridge table and transmitter with the target
		// connection, the same table that shutdown signals. deferResults and async pass straight
		// through.
		Object result = DispatchObject.invokeMethod(bridgeTable, transmitter, clientObj, statement, timeoutMS, deferResults, async);
		
		if(verbose)
			LoggingManager.debug(TransportServer.class, "###: Done invoking client method '"+statement.getMethodName()+"' on client: "+clientObj.toString());
		
		return result;
	}
	
	
	/**
	 * Runs a test server on port 80 for one minute.
	 */
	public static void main(String[] args) {
		// Declared outside the try so the finally block can shut down a server that was created
		// even if startup or the sleep failed.
		TransportServer server = null;
		try{
			LoggingManager.initSysOutImpl(10000);
			com.calsatro.transport.test.clienttoserver.ClientToServerBridge bridge = new com.calsatro.transport.test.clienttoserver.ClientToServerBridge();
			// The monitor is given this class, whose constructor takes the server and a client
			// key.
			Class clientStubClass = TestServerToClientStub.class;
			// Test authenticator that treats the credentials as a String and rejects any whose
			// upper-case form does not begin with SAMPLEUSER. Username and version are not read;
			// for example, "sampleUser1" passes.
			ClientAuthenticator authenticator = new ClientAuthenticator(){
				public void authenticateClient(String username, int version, Serializable credentials)
						throws AuthenticationException {
					if(!((String)credentials).toUpperCase().startsWith("SAMPLEUSER"))
						throw new AuthenticationException("Username SAMPLEUSER is reserved");
				}				
			};
					
			server = new TransportServer(authenticator, bridge, clientStubClass);
			server.startup(80);
			// Holds the main thread for 60 * 1000 = 60000 ms, one minute, before the finally block
			// runs.
			Thread.currentThread().sleep(60*1000);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// Runs after success or any exception, so the components are stopped whenever a server
			// was created.
			if(server!=null)
				server.shutdown();
		}
		
		LoggingManager.info(TransportServer.class, "Exiting Server.main()");
	}
}
