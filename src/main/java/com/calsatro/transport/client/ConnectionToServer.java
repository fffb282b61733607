/*
 * Client-side connection that frames every outgoing message with a one-byte header ahead of a
 * serialized object, and sends a bare header byte for ping and logoff. Reads discard the header
 * byte and deserialize one object, with incoming-activity notifications around them. Each write
 * path bumps the write count and records the send time, which getlastOutgoingTimestamp exposes.
 */
package com.calsatro.transport.client;

import com.calsatro.transport.Connection;
import com.calsatro.transport.activity.ActivityNotifier;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;

public final class ConnectionToServer extends Connection
{
	/**
	 * Volatile, so a thread calling getlastOutgoingTimestamp sees the latest send time without
	 * taking a lock.
	 */
	private volatile long _lastOutgoingTimestamp;
	
	public ConnectionToServer(Socket socket, ActivityNotifier activityMonitor)
		throws IOException
	{
		super(socket, activityMonitor);
	}
	
	
	protected void init()
		throws IOException
	{
		// A blocked read throws SocketTimeoutException after 20000 ms, or 20 seconds, with no
		// data.
		_socket.setSoTimeout(20000);
		_socket.setTcpNoDelay(true);
		
		// Seeded here so that elapsed time since the last send counts from setup rather than from
		// zero.
		_lastOutgoingTimestamp = System.currentTimeMillis();
	}
	
	protected long getlastOutgoingTimestamp() { return _lastOutgoingTimestamp; }
	
	
	protected Object doReadObject()
		throws IOException, ClassNotFoundException
	{
		try	{
			// The finally block pairs this with stopIncomingActivity even when the read throws.
			_activityMonitor.startIncomingActivity();
			
			// read the header byte, but we really don't care what it is right now
			_in.readByte();
			
			Object obj = _in.readObject();
			
			_numberOfReads++;

			return obj;
		}
		finally {
			_activityMonitor.stopIncomingActivity();
		}
	}
	
	protected void doWriteObject(Serializable object)
		throws IOException
	{
		// 1 is the data header
		_out.writeByte(1);
		_out.writeObject(object);
		_out.flush();

		_numberOfWrites++;
		
		_lastOutgoingTimestamp = System.currentTimeMillis();
	}
	
	protected synchronized void logoff()
		throws IOException
	{
		// 101 is the logoff header
		_out.writeByte(101);
		_out.flush();
		
		_numberOfWrites++;
		
		_lastOutgoingTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * Sends only the header byte, with no object, so the peer must not expect a body after it.
	 */
	protected synchronized void ping()
		throws IOException
	{
		// 90 is the ping header
		_out.writeByte(90);
		_out.flush();
		
		_numberOfWrites++;
		
		_lastOutgoingTimestamp = System.currentTimeMillis();
	}
}
