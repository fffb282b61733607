package com.calsatro.common.plugin;

import java.util.List;

/**
 * Makes the plug-ins of a plug-in jar. A jar names its factories, one class name a line, in
 * META-INF/services/com.calsatro.common.plugin.Factory; HotFactoryLocator finds them there.
 */
public interface Factory<T> {

	List<T> getPlugins();
}
