/*
 * Merge row that reads and writes a creature template's alignment as a string, displayed through
 * the MergeableLabel base.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableAlignment extends MergeableLabel<String> {

	@Override
	String peekData(CreatureTemplate template) {
		return template.getAlignment();
	}

	@Override
	void pokeData(CreatureTemplate template, String data) {
		template.setAlignment(data);
	}

}
