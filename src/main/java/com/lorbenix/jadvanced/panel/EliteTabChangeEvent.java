package com.lorbenix.jadvanced.panel;

import java.util.EventObject;

/**
 * Sent to the tab change listeners before a tab is selected. A listener that consumes the event
 * keeps the current tab.
 */
public class EliteTabChangeEvent extends EventObject {
	private final int proposedIndex;
	private boolean consumed;

	public EliteTabChangeEvent(Object source, int proposedIndex) {
		super(source);
		this.proposedIndex = proposedIndex;
	}

	/**
	 * The index of the tab that would be selected.
	 */
	public int getProposedIndex() {
		return proposedIndex;
	}

	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}
}
