package com.ralvavia.plugin;

/**
 * A plug-in loaded from a d20_plugin jar through its Factory.
 *
 * @param <S> the services the application offers this kind of plug-in.
 */
public interface Plugin<S> {
	PluginAbout aboutPlugin();
}
