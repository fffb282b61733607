/*
 * Copies a template's module name into the label and back with no conversion, through
 * getModuleName and setModuleName.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableModuleName extends MergeableLabel<String> {

	@Override
	String peekData(CreatureTemplate template) {
		return template.getModuleName();
	}

	@Override
	void pokeData(CreatureTemplate template, String text) {
		template.setModuleName(text);
	}

}
