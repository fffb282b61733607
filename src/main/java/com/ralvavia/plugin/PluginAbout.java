package com.ralvavia.plugin;

/**
 * What the plug-in library shows of a plug-in: its name, version and creator.
 */
public final class PluginAbout {
	private final String name;
	private final String version;
	private final String creator;

	public PluginAbout(String name, String version, String creator) {
		this.name = name;
		this.version = version;
		this.creator = creator;
	}

	public String getName() {
		return this.name;
	}

	public String getVersion() {
		return this.version;
	}

	public String getCreator() {
		return this.creator;
	}
}
