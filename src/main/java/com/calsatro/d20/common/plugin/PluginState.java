/*
 * Holds whether a plugin is enabled, along with the live plugin object. That object is marked
 * transient and is set again by pokePlugin when ensureState runs.
 */
package com.calsatro.d20.common.plugin;

import com.ralvavia.plugin.Plugin;

public class PluginState
{
	private boolean enabled;

	private transient Plugin<?> plugin;

	public PluginState()
	{
		this.enabled = false;//does nothing
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(final boolean enabled)
	{
		this.enabled = enabled;
	}

	void pokePlugin(Plugin<?> plugin)
	{
		this.plugin = plugin;
	}

	Plugin<?> peekPlugin()
	{
		return this.plugin;
	}
}
