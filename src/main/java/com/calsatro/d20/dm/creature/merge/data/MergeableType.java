/*
 * Binds a creature template's type string to a labelled merge row, labelled "Type". The value is
 * read and written unchanged through getType and setType.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

@SuppressWarnings("serial")
final class MergeableType extends MergeableLabeledValue<String> {

	@Override
	protected String peekLabelText() {
		return "Type";
	}

	@Override
	String peekData(CreatureTemplate ct) {
		return ct.getType();
	}

	@Override
	void pokeData(CreatureTemplate ct, String data) {
		ct.setType(data);
	}
}
