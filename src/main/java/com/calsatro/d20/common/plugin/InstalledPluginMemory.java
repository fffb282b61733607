package com.calsatro.d20.common.plugin;

import com.ralvavia.plugin.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds plugin states keyed by byte key, then by plugin class name. order holds one handle per
 * state created through ensureState, and fixes the display order.
 */
public final class InstalledPluginMemory
{
	private static final Logger logger = Logger.getLogger(InstalledPluginMemory.class);

	private Map<String, Map<String, PluginState>> plugins;

	private List<PluginHandle> order;

	private Map<String, PluginState> getStatesForKey(final String byteKey)
	{
		Map<String, PluginState> states = this.plugins.get(byteKey);
		if (null == states)
		{
			states = new HashMap<String, PluginState>();
			this.plugins.put(byteKey, states);
		}
		return states;
	}

	/**
	 * The first time a key and class pair is seen, this creates a disabled state and puts its
	 * handle at the front of order. The live plugin reference is refreshed every time.
	 */
	void ensureState(final String byteKey, final Plugin<?> plugin)
	{
		final Map<String, PluginState> states = getStatesForKey(byteKey);
		final String key = plugin.getClass().getName();
		PluginState state = states.get(key);
		if (null == state)
		{
			logger.info("Establishing state for byteKey: " + byteKey + ", plugin: " + plugin);
			state = new PluginState();
			states.put(key, state);

			this.order.add(0, new PluginHandle(byteKey, plugin));
		}

		state.pokePlugin(plugin);
	}

	/**
	 * A missing state is created here but not added to order.
	 */
	public PluginState peekState(final String byteKey, final Plugin<?> plugin)
	{
		final Map<String, PluginState> states = getStatesForKey(byteKey);
		final String key = plugin.getClass().getName();
		PluginState state = states.get(key);
		if (null == state)
		{
			logger.warn("No plugin state for byteKey: " + byteKey + ", plugin: " + plugin);
			state = new PluginState();
			states.put(key, state);
		}
		return state;
	}

	/**
	 * Keys are rows of shown, the list asSortedList builds from order. The first key must be the
	 * smallest and keys must iterate in ascending order. Moving top-down keeps adjacent rows
	 * together: rows {2,3} become {1,2}. If row 0 is selected, nothing moves and false is returned.
	 */
	boolean moveUp(Map<Integer, InstalledPlugin> toMove, List<InstalledPlugin> shown)
	{
		int minRow = toMove.keySet().iterator().next();
		if (minRow == 0)
			return false;

		List<Integer> slots = slotsOf(shown);
		for (Map.Entry<Integer, InstalledPlugin> pair : toMove.entrySet())
		{
			int plucked = pair.getKey();
			PluginHandle handle = this.order.get(slots.get(plucked - 1));

			this.order.set(slots.get(plucked - 1), this.order.get(slots.get(plucked)));
			this.order.set(slots.get(plucked), handle);
		}
		return true;
	}

	/**
	 * Keys are rows of shown, as for moveUp. The last key must be the largest. Rows are swapped
	 * bottom-up so adjacent selected rows stay together. If the last row is selected, nothing moves
	 * and false is returned.
	 */
	boolean moveDown(Map<Integer, InstalledPlugin> toMove, List<InstalledPlugin> shown)
	{
		int lastRow = -1;
		List<Integer> rows = new ArrayList<Integer>(toMove.keySet());
		lastRow = rows.get(rows.size() - 1);

		if (lastRow == shown.size() - 1)
			return false;

		List<Integer> slots = slotsOf(shown);
		for (int r = rows.size(); --r >= 0;)
		{
			int plucked = rows.get(r);
			PluginHandle handle = this.order.get(slots.get(plucked + 1));

			this.order.set(slots.get(plucked + 1), this.order.get(slots.get(plucked)));
			this.order.set(slots.get(plucked), handle);
		}
		return true;
	}

	/**
	 * The index in order of each row of shown. order also holds handles that show no row (their
	 * plugin was removed or is not loaded), so a row's index there can be larger than the row.
	 */
	private List<Integer> slotsOf(final List<InstalledPlugin> shown)
	{
		List<Integer> slots = new ArrayList<Integer>();
		for (int i = 0; slots.size() < shown.size(); i++)
		{
			InstalledPlugin row = shown.get(slots.size());
			PluginHandle handle = this.order.get(i);
			if (handle.getByteKey().equals(row.peekByteKey()) && handle.getClassname().equals(row.peekPlugin().getClass().getName()))
				slots.add(i);
		}
		return slots;
	}

	public InstalledPluginMemory()
	{
		this.plugins = new HashMap<String, Map<String, PluginState>>();
		this.order = new ArrayList<PluginHandle>();
	}

	/**
	 * This returns the live map, so changes to it change this memory.
	 */
	@Deprecated
	public Map<String, Map<String, PluginState>> getPlugins()
	{
		return this.plugins;
	}

	@Deprecated
	public void setPlugins(final Map<String, Map<String, PluginState>> plugins)
	{
		this.plugins = plugins;
	}

	public List<PluginHandle> getOrder()
	{
		return this.order;
	}

	@Deprecated
	public void setOrder(final List<PluginHandle> order)
	{
		this.order = order;
	}
}
