package com.ralvavia.plugin.api;

import com.calsatro.d20.common.gamelog.GameLogEntryToken;

/**
 * What the application offers an ExtensionPlugin.
 */
public interface ExtensionServices {
	/**
	 * Lays the Extensions gump out again after the plug-in's content changed size.
	 */
	void pack();

	void addToGameLog(String msg, GameLogEntryToken... addlTokens);
}
