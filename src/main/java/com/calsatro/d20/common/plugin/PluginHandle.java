/*
 * Records which plugin class, under which byte key, holds a place in the saved plugin order, and
 * rebuilds the ordered plugin list from those records. Handles are kept by InstalledPluginMemory,
 * which PluginLifecycle reads from and writes to XML.
 */
package com.calsatro.d20.common.plugin;

import com.ralvavia.plugin.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class PluginHandle
{
	private static final Logger logger = Logger.getLogger(PluginHandle.class);

	private String byteKey;

	private String classname;

	public PluginHandle(final String byteKey, final Plugin<?> plugin)
	{
		this.byteKey = byteKey;
		this.classname = plugin.getClass().getName();
	}

	/**
	 * Walks the order and, for each handle, takes the first unused plugin under its key that has
	 * the same class name. Plugins that no handle names are left out. Each list is copied first,
	 * so removals do not touch rawPlugins. Example: order [(7,A),(3,B)] with {3:[B],7:[A,C]}
	 * yields A then B, and C is omitted.
	 */
	static List<InstalledPlugin> asSortedList(final Map<String, List<Plugin<?>>> rawPlugins, final List<PluginHandle> order)
	{
		Map<String, List<Plugin<?>>> plugins = new HashMap<String, List<Plugin<?>>>();
		for (Map.Entry<String, List<Plugin<?>>> entry : rawPlugins.entrySet())
			plugins.put(entry.getKey(), new LinkedList<Plugin<?>>(entry.getValue()));

		List<InstalledPlugin> installList = new ArrayList<InstalledPlugin>();
		for (PluginHandle handle : order)
		{
			String byteKey = handle.getByteKey();
			List<Plugin<?>> foundPlugins = plugins.get(byteKey);
			if (null != foundPlugins)
			{
				String localClassname = handle.getClassname();
				Plugin<?> match = null;

				Iterator<Plugin<?>> it = foundPlugins.iterator();
				while (it.hasNext())
				{
					Plugin<?> existing = it.next();
					String remoteClassname = existing.getClass().getName();
					if (localClassname.equals(remoteClassname))
					{
						logger.debug("Hit for byteKey: " + byteKey + ", classname: " + localClassname);
						match = existing;
						// Removing the match means two handles with the same key and class map to
						// two distinct plugins, never to one plugin twice.
						it.remove();
						break;
					}
				}

				if (null != match)
				{
					if (foundPlugins.isEmpty())
						plugins.remove(byteKey);

					InstalledPlugin consumed = new InstalledPlugin(byteKey, match);
					installList.add(consumed);
				}
				else
					logger.warn("No hit for byteKey: " + byteKey + ", classname: " + localClassname);
			}
			else
				logger.warn("No plugins for byteKey: " + byteKey);
		}

		return installList;
	}

	@Deprecated
	public PluginHandle()
	{
		this.byteKey = null;//does nothing
	}

	public String getByteKey()
	{
		return this.byteKey;
	}

	@Deprecated
	public void setByteKey(final String byteKey)
	{
		this.byteKey = byteKey;
	}

	public String getClassname()
	{
		return this.classname;
	}

	@Deprecated
	public void setClassname(final String classname)
	{
		this.classname = classname;
	}
}
