/*
 * Tracks the plugins loaded for each byte key, along with saved per-plugin state and display
 * order. start must run before add, asList, peekState or the moves, since it loads the memory they
 * read, and stop writes that memory back. add scans the given data for plugin factories and
 * records each plugin. asList merges the loaded plugins with the saved order. remove drops keys
 * from the loaded set and deletes their stored references. Loading memory, add and remove refuse
 * to run on the Swing event thread.
 */
package com.calsatro.d20.common.plugin;

import com.ralvavia.plugin.Plugin;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.plugin.Factory;
import com.calsatro.common.plugin.HotFactoryLocator;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.storedobject.StoredObjectManager;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class PluginLifecycle
{
	private static final Logger logger = Logger.getLogger(PluginLifecycle.class);

	private final AbstractApp<?> app;

	private final Map<String, List<Plugin<?>>> pluginsByKey;

	private InstalledPluginMemory memory;

	public PluginLifecycle(AbstractApp<?> containingApp)
	{
		this.app = containingApp;
		this.pluginsByKey = new HashMap<String, List<Plugin<?>>>();
	}

	public void start()
	{
		this.memory = loadMemory();
	}

	/**
	 * A missing file quietly yields empty memory, while any other read failure is logged first.
	 * Either way the caller gets a usable object.
	 */
	private final InstalledPluginMemory loadMemory()
	{
		D20LF.throwIfEventThread();
		InstalledPluginMemory memory = null;
		try
		{
			File source = this.app.getPrefFile_PluginMemory();
			memory = (InstalledPluginMemory) XML.fromXML(source);
		}
		catch (Exception ohWell)
		{
			if (!(ohWell instanceof FileNotFoundException))
				logger.error("Failed to read Plugin memory", ohWell);
			memory = new InstalledPluginMemory();
		}
		return memory;
	}

	private void saveMemory(final InstalledPluginMemory memory)
	{
		try
		{
			File source = this.app.getPrefFile_PluginMemory();
			// Creates the parent path so the first save can succeed.
			FileLibrary.ensurePathExists(source);
			XML.toXML(memory, source);
		}
		catch (Exception e)
		{
			LoggingManager.severe(AbstractApp.class, "Failed to write Plugin memory", e);
		}
	}

	/**
	 * Replaces any list already held under byteKey. ensureState records each plugin in memory, and
	 * a plugin class seen for the first time under this key goes to the front of the order.
	 */
	public List<Plugin<?>> add(String byteKey, byte[] data, ProgressListener listener) throws IOException, XMLException
	{
		SwingSafe.throwIfEventThread();
		HotFactoryLocator<Plugin<?>> factoryLocator = new HotFactoryLocator<Plugin<?>>(byteKey, data);
		List<Plugin<?>> plugins = locatePlugins(factoryLocator);

		this.pluginsByKey.put(byteKey, plugins);

		for (Plugin<?> added : plugins)
			this.memory.ensureState(byteKey, added);

		return plugins;
	}

	/**
	 * Each key is parsed as a Short, so keys must be decimal text within short range, such as
	 * "12", and the app must be a DM. Handles and states in memory remain, and asSortedList skips
	 * them because no plugin matches.
	 */
	public void remove(Collection<InstalledPlugin> plugins, BlockerView blockerView) throws UserVisibleException
	{
		SwingSafe.throwIfEventThread();
		Set<Short> byteKeys = new HashSet<Short>();

		for (InstalledPlugin plugin : plugins)
			byteKeys.add(Short.valueOf(plugin.peekByteKey()));

		for (Short byteKeyInShort : byteKeys)
			this.pluginsByKey.remove(byteKeyInShort.toString());

		StoredObjectManager manager = ((DM) this.app).accessStoredObjManager();

		remove(manager, byteKeys);
	}

	/**
	 * Any failure, including during the lookup, is logged and rethrown as a UserVisibleException
	 * with a fixed message.
	 */
	public static void remove(StoredObjectManager manager, Set<Short> byteKeys) throws UserVisibleException
	{
		D20LF.throwIfEventThread();
		try
		{
			ArrayList<StoredPluginReference> refs = manager.getReferencesForCategory("plugin");
			List<StoredPluginReference> toDelete = new ArrayList<StoredPluginReference>(byteKeys.size());

			for (StoredPluginReference ref : refs)
				if (byteKeys.contains(ref.accessIDAsShort()))
					toDelete.add(ref);

			manager.batchDeleteAndRemove("plugin", toDelete);
		}
		catch (Exception e)
		{
			String errorMsg = "Failed to remove";
			logger.warn(errorMsg, e);
			throw new UserVisibleException(errorMsg);
		}
	}

	PluginState peekState(String byteKey, Plugin<?> plugin)
	{
		return this.memory.peekState(byteKey, plugin);
	}

	/**
	 * Built fresh on each call, so row numbers refer to the current loaded set and order.
	 */
	public List<InstalledPlugin> asList()
	{
		return PluginHandle.asSortedList(this.pluginsByKey, this.memory.getOrder());
	}

	public void stop()
	{
		saveMemory(this.memory);
	}

	/**
	 * Row keys index the list asList builds at this moment. A true result means rows moved.
	 */
	public boolean moveUp(Map<Integer, InstalledPlugin> toMove)
	{
		return this.memory.moveUp(toMove, asList());
	}

	public boolean moveDown(Map<Integer, InstalledPlugin> toMove)
	{
		return this.memory.moveDown(toMove, asList());
	}

	/**
	 * Scans for jar changes first, then collects plugins from every factory. When two plugins
	 * share a class name, the first one found is kept and later ones are logged and dropped.
	 */
	public static List<Plugin<?>> locatePlugins(HotFactoryLocator<Plugin<?>> factoryLocator)
	{
		Set<String> registered = new HashSet<String>();
		List<Plugin<?>> out = new ArrayList<Plugin<?>>();

		factoryLocator.scanForJarChanges();

		for (Factory<Plugin<?>> factory : factoryLocator.getFactories())
		{
			List<Plugin<?>> plugins = factory.getPlugins();
			for (Plugin<?> plugin : plugins)
			{
				String name = plugin.getClass().getName();
				if (registered.add(name))
					try
					{
						out.add(plugin);
					}
					catch (Exception e)
					{
						logger.warn("Failed to add plugin: " + plugin, e);
					}
				else
					logger.warn("Ignoring duplicate plugin: " + name);
			}
		}

		return out;
	}
}
