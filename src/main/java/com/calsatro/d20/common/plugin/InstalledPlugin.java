/*
 * Pairs a loaded plugin with the byte key it was added under. Two instances are equal only when
 * both their keys and their plugins are equal.
 */
package com.calsatro.d20.common.plugin;

import com.ralvavia.plugin.Plugin;

public final class InstalledPlugin
{
	private final String byteKey;

	private final Plugin<?> plugin;

	InstalledPlugin(String byteKey, Plugin<?> plugin)
	{
		this.byteKey = byteKey;
		this.plugin = plugin;
	}

	/**
	 * State is looked up in the lifecycle's memory under this key and the plugin's class name.
	 */
	public PluginState peekState(PluginLifecycle lifecycle)
	{
		return lifecycle.peekState(byteKey, plugin);
	}

	public Plugin<?> peekPlugin()
	{
		return plugin;
	}

	String peekByteKey()
	{
		return byteKey;
	}

	@Override
	public boolean equals(final Object obj)
	{
		boolean equals = false;
		if (obj instanceof InstalledPlugin)
			equals = equals((InstalledPlugin) obj);
		return equals;
	}

	public boolean equals(final InstalledPlugin other)
	{
		boolean match = byteKey.equals(other.byteKey);
		if (match)
			match = plugin.equals(other.plugin);

		return match;
	}
}
