/*
 * Shows a template's size byte as its rule name through D20Rules.Size.getName. The value that is
 * stored and passed on stays the raw byte from getSize and setSize.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

final class MergeableSize extends MergeableLabeledValue<Byte> {

	@Override
	protected String peekLabelText() {
		return "Size";
	}

	@Override
	protected String formatData(Byte size) {
		return D20Rules.Size.getName(size.byteValue());
	}

	@Override
	Byte peekData(CreatureTemplate template) {
		return Byte.valueOf(template.getSize());
	}

	@Override
	void pokeData(CreatureTemplate template, Byte size) {
		template.setSize(size.byteValue());
	}

}
