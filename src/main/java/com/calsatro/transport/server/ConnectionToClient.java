/*
 * Server-side state for one client connection. Each read takes a header byte: ping and logoff
 * carry no body, any other header deserializes one object. Every read refreshes the last-incoming
 * timestamp. init builds a ClientKey from the remote address and port. The client ID is attached
 * later through associateClientID. accessStub builds a per-client stub by reflection on its first
 * call, and the reading flag lets the receiver claim the connection for one reader at a time.
 */
package com.calsatro.transport.server;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedBoolean;

import com.calsatro.transport.Connection;
import com.calsatro.transport.activity.ActivityNotifier;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class ConnectionToClient extends Connection
{
	private ClientKey _key;
	/**
	 * Volatile, so a thread checking for client idleness sees the value last written by a reading
	 * thread.
	 */
	private volatile long _lastIncomingTimestamp;
	
	private TransportServer _server;
	private Class _stubClass;
	private ServerToClientStub _stub;
	/**
	 * Set and cleared by the receiver, which tests it inside synchronized(connection) so two
	 * threads never drain the same stream.
	 */
	private SynchronizedBoolean _reading;
	private Object _stubLock;
	
	protected ConnectionToClient(TransportServer server, Socket socket, Class stubClass, ActivityNotifier activityMonitor)
		throws IOException
	{
		super(socket, activityMonitor);
		
		_server = server;
		_stubClass = stubClass;		
		_stub = null;
		_stubLock = new Object();
		
		_reading = new SynchronizedBoolean(false);
	}
		
	protected void init()
		throws IOException
	{
		// getRemoteSocketAddress returns null for an unconnected socket, so this needs a connected
		// socket.
		InetSocketAddress socketAddr = (InetSocketAddress)_socket.getRemoteSocketAddress();
		_key = new ClientKey(socketAddr.getAddress().getHostAddress(), socketAddr.getPort());
		
		// Set initial value (or reset)
		_lastIncomingTimestamp = System.currentTimeMillis();
	}
	
	protected void associateClientID(Serializable clientID)
	{
		// Mutates the shared key; equality and hashing ignore the ID, so a key already stored in a
		// map stays findable.
		_key.setClientID(clientID);
	}

	public ClientKey getKey() { return _key; }
	public Object getSource() { return _key; }
	public boolean isReading() { return _reading.get(); }
	public void setReading(boolean isReading) { _reading.set(isReading); }
	
	/**
	 * @return the time (in milliseconds) when
	 * the last incoming message from the client was received.
	 */
	protected long getLastIncomingTimestamp()
	{
		return _lastIncomingTimestamp;
	}
	
	/**
	 * Reset the value for the last incoming message from the client
	 * to the current time.
	 */
	protected void resetIncomingTimestamp()
	{
		_lastIncomingTimestamp = System.currentTimeMillis();
	}
	
    public ServerToClientStub accessStub()
    {   	
    	// The lock makes concurrent first calls build exactly one stub.
    	synchronized(_stubLock)
    	{
	    	if(_stub == null)
	    	{
	    		try
	    		{
	        		// The stub class needs a public constructor taking (TransportServer,
	        		// ClientKey); otherwise the reflective failure is wrapped in a
	        		// RuntimeException that names the client.
	        		Constructor constructor = _stubClass.getConstructor(new Class[] { TransportServer.class, ClientKey.class  });
	        		Object[] initArgs = new Object[] { _server, _key };
	        		_stub = (ServerToClientStub)constructor.newInstance(initArgs);
	    		}
	    		catch(Exception e)
	    		{
	    			throw new RuntimeException("Unable to create server stub for client: " + _key.toString(), e);
	    		}
	    	}
    	}
    	
    	return _stub;
    }

    
	protected Object doReadObject()
		throws IOException, ClassNotFoundException
	{
		// Header byte read before any body; it decides whether an object follows.
		byte versionCode = _in.readByte();

		Object obj = null;
		
		// only read an object from the stream if the header is not PING (90) or LOGOFF (101)
		if(versionCode != 90 && versionCode != 101)
		{
			try	{			
				// Activity notifications cover only body reads, not the header byte, ping, or
				// logoff.
				_activityMonitor.startIncomingActivity();
				
				obj = _in.readObject();
			}
			finally {
				_activityMonitor.stopIncomingActivity();
			}
		}		
		
		// Ping and logoff headers count as reads and also refresh the timestamp below, so a ping
		// alone keeps the client from looking idle.
		_numberOfReads++;
		
		// Reset the timestamp of the last incoming message
		_lastIncomingTimestamp = System.currentTimeMillis();
				
		// ping message doesn't need to be added to the incoming queue
		// throw custom exception when log off is encountered
		if (versionCode == 90)
		{
			return null;
		}
		else if(versionCode == 101)
		{
			// Thrown after the timestamp update; the receiver catches it, closes the connection,
			// and logs a logoff.
			throw new Receiver.LogoffException();
		}
		
		return obj;
	}
	
	public String toString()
	{
		return _key.toString();
	}
	
	protected void doWriteObject(Serializable object)
		throws IOException
	{
		// 1 is the data header
		_out.writeByte(1);
		_out.writeObject(object);
		_out.flush();

		_numberOfWrites++;
	}
	
	/**
	 * Identity of a connection: equals and hashCode use only the "/host:port" string, so host h
	 * and port 4000 give "/h:4000", whatever client ID is attached.
	 */
	public static class ClientKey implements Serializable
	{
		private String _hostAddress;
		private int _port;
		private String _fullNetAddress;
		private Serializable _clientID;
		
		/**
		 * Private, so only ConnectionToClient creates keys.
		 */
		private ClientKey(String hostAddress, int port)
		{
			_hostAddress = hostAddress;
			_port = port;
			_fullNetAddress = "/" + hostAddress + ":" + String.valueOf(port);
			_clientID = null;
		}
		
		public String getHostAddress() { return _hostAddress; }
		public int getPort() { return _port; }
		public String getFullNetAddress() { return _fullNetAddress; }
		public synchronized Serializable getClientID() { return _clientID; }

		/**
		 * Synchronized together with getClientID so the ID set by a dispatcher thread is seen by
		 * readers on other threads.
		 */
		private synchronized void setClientID(Serializable clientID)
		{
			_clientID = clientID;
		}
		
		public boolean equals(Object obj)
		{
			if(obj instanceof ClientKey == false)
				return false;
			
			ClientKey key = (ClientKey)obj;
			return _fullNetAddress.equals(key._fullNetAddress);
		}
		
		public int hashCode()
		{
			return _fullNetAddress.hashCode();
		}
		
		public String toString()
		{
			// With no ID yet this yields "NOID" in quotes before the address, for example "NOID"
			// (/h:4000).
			String clientID = _clientID != null ? _clientID.toString() : "NOID";
			String fullNetAddress = _fullNetAddress != null ? _fullNetAddress : "NOADDR";
			return "\"" + clientID + "\" (" + fullNetAddress + ")";
		}
	}
}
