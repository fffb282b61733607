package com.calsatro.common.control.event;

/**
 * A ProgressListener that ignores everything; subclasses override what they want.
 * updateProgress(float, String) passes on to updateMessage and updateProgress(float).
 */
public class ProgressAdapter implements ProgressListener {

	public void updateMessage(String message) {
		// ignored
	}

	public void updateProgress(float percentComplete) {
		// ignored
	}

	public void updateProgress(float percentComplete, String message) {
		updateMessage(message);
		updateProgress(percentComplete);
	}
}
