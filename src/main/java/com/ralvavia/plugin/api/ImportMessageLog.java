package com.ralvavia.plugin.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Remarks an importer makes on what it read. When there are any, the user sees them and decides
 * whether the creatures are added.
 */
public final class ImportMessageLog {
	private final List<String> messages = new ArrayList<>();

	public void addMessage(String message) {
		this.messages.add(message);
	}

	public boolean isEmpty() {
		return this.messages.isEmpty();
	}

	/**
	 * One remark a line, then the question the confirmation asks.
	 */
	public String formatLog() {
		StringBuilder sb = new StringBuilder();
		for (String message : this.messages)
			sb.append(message).append('\n');
		return sb.append("\nAdd the imported Creatures?").toString();
	}
}
