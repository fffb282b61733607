/*
 * Gives one extension plugin its link to the host: pack re-lays out the owning gump's content, and
 * addToGameLog posts a log entry whose first token is the current username.
 */
package com.calsatro.d20.common.extensions;

import com.ralvavia.plugin.api.ExtensionPlugin;
import com.ralvavia.plugin.api.ExtensionServices;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;

public class ExtensionServicesImpl implements ExtensionServices
{
	private final AbstractApp<?> app;
	private final ExtensionsGump gump;
	private final ExtensionPlugin plugin;

	public ExtensionServicesImpl(AbstractApp<?> app, ExtensionsGump gump, ExtensionPlugin plugin)
	{
		this.app = app;
		this.gump = gump;
		this.plugin = plugin;
	}

	@Override
	public void pack()
	{
		this.gump.pack(this.plugin);
	}

	@Override
	public void addToGameLog(String msg, GameLogEntryToken... addlTokens)
	{
		final GameLogEntryToken tagToken = GameLogTokenFactory.buildText("[" + this.app.accessUsername() + "] ");

		// The array is one slot larger than addlTokens so the username tag sits first; with no
		// extra tokens it holds only the tag.
		GameLogEntryToken[] allTokens = new GameLogEntryToken[addlTokens.length + 1];
		allTokens[0] = tagToken;
		System.arraycopy(addlTokens, 0, allTokens, 1, addlTokens.length);

		this.app.addToGameLog(new GameLogEntry(allTokens, msg));
	}
}
