package com.calsatro.common.control.event;

/**
 * Told how far a long task has come. Progress is a percentage, 0 to 100.
 */
public interface ProgressListener {

	void updateMessage(String message);

	void updateProgress(float percentComplete);

	void updateProgress(float percentComplete, String message);
}
