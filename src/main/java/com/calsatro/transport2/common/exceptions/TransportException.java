/*
 * Defines the unchecked transport exception and a helper that rethrows a failed remote call's
 * exception with the remote method name attached. throwWrappedWithLocalInfo always throws. When it
 * wraps, it calls lookupExceptionConstructor to find the exception class's public (String,
 * Throwable) constructor, which is cached by class name so each class is reflected on once.
 */
package com.calsatro.transport2.common.exceptions;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.exceptions.LocalException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javolution.util.FastComparator;
import javolution.util.FastMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransportException extends RuntimeException {

	private static final long serialVersionUID = -3488942350886698731L;

	private static final Log logger = LogFactory.getLog(TransportException.class);

	public TransportException(String message) {
		super(message);
	}

	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final Object NULL_CONSTRUCTOR = new Object();

	@SuppressWarnings("rawtypes")
	private static final FastMap _exConstructors = new FastMap(64).setKeyComparator(FastComparator.STRING);

	public static void throwWrappedWithLocalInfo(RemoteStatement statement, Exception ex) throws TransportException, InvocationTargetException {
		// For a method named getUser the message is "Error invoking remote method: getUser".
		String errMsg = new StringBuffer().append("Error invoking remote method: ").append(statement.getMethodName()).toString();
		if (ex instanceof InvocationTargetException) {
			Throwable cause = ex.getCause();

			// Runtime causes are rethrown unchanged. Any other cause, checked exception or Error,
			// is wrapped in a new instance of its own class, so callers catching that type still
			// match.
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			// else it's a checked exception, so bubble up

			Constructor cons = lookupExceptionConstructor(cause);
			InvocationTargetException ite;

			if (cons == null) {
				if (logger.isErrorEnabled()) {
					logger.error(new StringBuffer().append("Unable to wrap remote error cause (").append(cause.getClass().getName()).append(") due to missing chaining constructor.").toString(), new LocalException(errMsg));
				}
				// Without a chaining constructor, the original InvocationTargetException is
				// rethrown as received.
				ite = (InvocationTargetException) ex;
			} else {
				Throwable wrapper;
				try {
					wrapper = (Throwable) cons.newInstance(new Object[] { errMsg, cause });
				} catch (Exception eee) {
					if (logger.isErrorEnabled()) {
						logger.error(new StringBuffer().append("Unable to wrap remote error cause (").append(cause.getClass().getName()).append(") due to failure to invoke chaining constructor.").toString(), new LocalException(errMsg, eee));
					}
					wrapper = cause; // fall back to the unwrapped cause
				}

				ite = new InvocationTargetException(wrapper);
			}

			throw ite;
		} else if (ex instanceof TransportException) {
			TransportException wrapper;
			try {
				Constructor cons = lookupExceptionConstructor(ex);
				// Wraps the exception in the same TransportException subclass. If that class has
				// no chaining constructor, the lookup returns null, the call fails and the catch
				// builds a LocalException instead.
				wrapper = (TransportException) cons.newInstance(new Object[] { errMsg, ex });
			} catch (Exception eee) {
				wrapper = new LocalException("Unhandled error wrapping TransportException. errMsg:" + ObjectLibrary.buildCollapsedExceptionMessage(eee), ex);
			}

			throw wrapper;
		} else {
			throw new LocalException("Unhandled Exception type", ex);
		}
	}

	@SuppressWarnings("unchecked")
	private static Constructor lookupExceptionConstructor(Throwable t) {
		Class exClazz = t.getClass();
		String name = exClazz.getName();
		// The first read is unsynchronized; on a miss the read is repeated under the map's lock,
		// so only one thread reflects on the class and stores the entry.
		Object consObj = _exConstructors.get(name);

		if (consObj == null)
			synchronized (_exConstructors) {
				consObj = _exConstructors.get(name);

				if (consObj == null) {
					try {
						consObj = exClazz.getConstructor(new Class[] { String.class, Throwable.class });
					} catch (Exception eee) {
						if (logger.isErrorEnabled()) {
							logger.error(new StringBuffer().append("Unable to locate chaining constructor for: ").append(name).toString(), eee);
						}
						// Caching the sentinel for a miss means a class lacking the constructor is
						// logged once and not looked up again; the sentinel is turned back into
						// null below.
						consObj = NULL_CONSTRUCTOR;
					}

					_exConstructors.put(name, consObj);
				}
			}

		if (consObj == NULL_CONSTRUCTOR)
			return null;
		else
			return (Constructor) consObj;
	}

}
