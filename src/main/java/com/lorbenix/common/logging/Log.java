/*
 * Declares a logging contract in which every message carries the calling class and a level. It has
 * a pair of methods per level, generic log methods that take an int level, and a per-caller check
 * of whether a level is enabled.
 */
package com.lorbenix.common.logging;

public interface Log extends LogLevels {

	void initExceptionReporter(ExceptionReporter exReporter, int maxReportsPerCycle);

	void debug(Class caller, String msg);

	void debug(Class caller, String msg, Throwable t);

	void info(Class caller, String msg);

	void info(Class caller, String msg, Throwable t);

	void warn(Class caller, String msg);

	void warn(Class caller, String msg, Throwable t);

	void severe(Class caller, String msg);

	void severe(Class caller, String msg, Throwable t);

	void fatal(Class caller, String msg);

	void fatal(Class caller, String msg, Throwable t);

	void log(Class caller, int loggingType, String msg, Throwable t);

	void logWithoutReport(Class caller, int loggingType, String msg, Throwable t);

	boolean isLoggingEnabled(Class caller, int loggingType);
}
