package com.calsatro.d20.common.target;

import com.calsatro.d20.common.map.template.MapTemplate;

/**
 * Told when a target is declared, for instance by clicking a creature on the map.
 */
public interface DeclareTargetListener {

	void recognizeDeclareTarget(Target_Abstract target);

	/**
	 * Told when a template instrument that places silently has placed a template.
	 */
	default void recognizeTemplatePlaced(MapTemplate template) {
	}
}
