package com.calsatro.d20.common.live;

/**
 * The online service could not be reached; callers show ServerUnavailableWRP for it.
 */
public class LiveConnectionException extends Exception {
	public LiveConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
