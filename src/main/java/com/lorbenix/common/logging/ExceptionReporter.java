package com.lorbenix.common.logging;

/**
 * Receives the throwables logged at SEVERE or FATAL (see Log.initExceptionReporter), for instance to
 * send them on to support.
 */
public interface ExceptionReporter {

	void reportException(Class caller, int loggingType, String msg, Throwable t);
}
