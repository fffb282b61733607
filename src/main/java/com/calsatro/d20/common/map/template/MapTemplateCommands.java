package com.calsatro.d20.common.map.template;

/**
 * What the app does with the map templates (areas of effect) that its users place or remove.
 */
public interface MapTemplateCommands {

	void createTemplate(MapTemplate template);

	void deleteTemplate(MapTemplate template);

	/**
	 * Whether this user may act on (delete) the template.
	 */
	boolean isActionable(MapTemplate template);
}
