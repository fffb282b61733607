package com.lorbenix.common.logging;

/**
 * The int logging types that callers pass to LoggingManager.log and isLoggingEnabled. A value
 * between two constants counts as the lower one.
 */
public interface LogLevels {

	int DEBUG = 10000;

	int INFO = 20000;

	int WARN = 30000;

	int SEVERE = 40000;

	int FATAL = 50000;
}
