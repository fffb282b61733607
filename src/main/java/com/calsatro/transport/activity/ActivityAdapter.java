package com.calsatro.transport.activity;

/**
 * An ActivityListener that ignores every event; subclasses override the ones they need.
 */
public abstract class ActivityAdapter implements ActivityListener {
	public void inActivityStateChanged(Object source, boolean active) {
	}

	public void outActivityStateChanged(Object source, boolean active) {
	}

	public void synchronousMethodActivityStateChanged(Object source, boolean active) {
	}

	public void observedActivityStateChanged(Object source, boolean active) {
	}
}
