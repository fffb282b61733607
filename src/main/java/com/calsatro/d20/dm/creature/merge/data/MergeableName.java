/*
 * Binds a template's name to a label built from the inherited one, with its font passed through
 * D20LF.F.increase at a factor of 1.5f. The name is read with getName and written back unchanged
 * with setName.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;

import javax.swing.JLabel;

final class MergeableName extends MergeableLabel<String> {

	@Override
	protected JLabel buildLabel() {
		JLabel label = super.buildLabel();
		return D20LF.F.increase(label, 1.5f);
	}

	@Override
	String peekData(CreatureTemplate template) {
		return template.getName();
	}

	@Override
	void pokeData(CreatureTemplate template, String text) {
		template.setName(text);
	}


	
}
