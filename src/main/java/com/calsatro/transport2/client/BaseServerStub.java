package com.calsatro.transport2.client;

import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.exceptions.LocalException;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.lang.reflect.InvocationTargetException;

/**
 * Base of the stubs that turn calls on the server's interfaces into remote invocations through
 * the TransportClient they are given to.
 */
public abstract class BaseServerStub {
	private volatile TransportClient client;

	void attach(TransportClient client) {
		this.client = client;
	}

	/**
	 * Invokes the method on the server and answers its result. An exception the server's method
	 * threw is thrown as it is when it is unchecked or of the given checked type; another one is
	 * wrapped in a LocalException.
	 */
	protected final <E extends Exception> Object invokeServerMethod(Class<E> checked, String method, Class[] paramTypes, Object... params) throws E, TransportException {
		RemoteStatement statement = new RemoteStatement(method, paramTypes, params);
		try {
			return client.invokeServerMethod(statement);
		}
		catch (InvocationTargetException err) {
			Throwable cause = err.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (checked.isInstance(cause))
				throw checked.cast(cause);
			throw new LocalException("Unexpected error from the server's " + statement, cause);
		}
	}

	/**
	 * The same for methods that throw no checked exception.
	 */
	protected final Object invokeServerMethod(String method, Class[] paramTypes, Object... params) throws TransportException {
		return invokeServerMethod(RuntimeException.class, method, paramTypes, params);
	}
}
