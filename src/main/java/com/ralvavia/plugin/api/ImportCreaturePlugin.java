package com.ralvavia.plugin.api;

import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.util.List;

/**
 * Reads creatures from another format into the creature library.
 */
public interface ImportCreaturePlugin {
	String getPluginName();

	/**
	 * @param feedback collects remarks the user confirms before the creatures are added.
	 */
	List<CreatureTemplate> importCreatures(CreatureImportServices services, ImportMessageLog feedback) throws ImportCreatureException;

	FileFilterForExtension getPluginFileFilter();
}
