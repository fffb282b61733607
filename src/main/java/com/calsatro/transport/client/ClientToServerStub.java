/*
 * Sends remote statements to the TransportClient through three overloads that differ only in the
 * options passed on. Each overload times the call and, when trace logging is on, logs the
 * statement with the elapsed milliseconds. Because the logging sits in a finally block, it runs
 * whether the call returns or throws.
 */
package com.calsatro.transport.client;

import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class ClientToServerStub
{

	private static final Logger LOG = Logger.getLogger(ClientToServerStub.class);
	private final TransportClient client;

	public ClientToServerStub(TransportClient client)
	{
		this.client = client;
	}

	protected final Object invokeServerMethod(RemoteStatement statement)
			throws TransportException, InvocationTargetException
	{
		long start = System.currentTimeMillis();
		try
		{
			// The result, or any TransportException or InvocationTargetException, passes through
			// unchanged.
			return this.client.invokeServerMethod(statement);
		}
		finally
		{

			// With this guard the message string is only built when trace logging is enabled.
			if (LOG.isTraceEnabled())
			{
				LOG.trace("invokeServerMethod: " + statement + " in "
						+ (System.currentTimeMillis() - start) + "ms");
			}
		}
	}

	protected final Object invokeServerMethod(RemoteStatement statement, long callTimeout)
			throws TransportException, InvocationTargetException
	{
		long start = System.currentTimeMillis();
		try
		{
			return this.client.invokeServerMethod(statement, callTimeout);
		}
		finally
		{

			if (LOG.isTraceEnabled())
			{
				LOG.trace("invokeServerMethod: " + statement + " in "
						+ (System.currentTimeMillis() - start) + "ms");
			}
		}
	}

	protected final Object invokeServerMethod(RemoteStatement statement, long callTimeout,
			boolean waitForSynchronousClients, boolean displayPleaseWaitModel)
			throws TransportException, InvocationTargetException
	{
		long start = System.currentTimeMillis();
		try
		{
			// The timeout and both flags go to the client exactly as given.
			return this.client.invokeServerMethod(statement, callTimeout, waitForSynchronousClients,
					displayPleaseWaitModel);
		}
		finally
		{

			if (LOG.isTraceEnabled())
			{
				LOG.trace("invokeServerMethod: " + statement + " in "
						+ (System.currentTimeMillis() - start) + "ms");
			}
		}
	}

}
