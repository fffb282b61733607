/*
 * Checked exception that an import plug-in throws when it cannot import, with a message and
 * optionally a cause.
 */
package com.ralvavia.plugin.api;

/**
 * An ImportCreaturePlugin could not import.
 */
public class ImportCreatureException extends Exception {
	public ImportCreatureException(String message) {
		super(message);
	}

	public ImportCreatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
