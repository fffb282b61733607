/*
 * Shows a template's space and reach as "space / reach" in the app's units. Both values travel as
 * a two-element Byte array: face width, then reach.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.Dimension;

final class MergeableSpaceAndReach extends MergeableLabeledValue<Byte[]> {

	@Override
	protected String formatData(Byte[] data) {
		AbstractApp app = peekApp();
		return app.formatUnits(data[0].intValue()) + " / " + app.formatUnits(data[1].intValue());
	}

	@Override
	Byte[] peekData(CreatureTemplate template) {
		return new Byte[] { (byte) template.getFace().width, template.getReach() };
	}

	@Override
	void pokeData(CreatureTemplate template, Byte[] data) {
		int byzize = data[0].intValue();
		// Writing back makes the face square, so a space of 10 sets a 10 by 10 face.
		template.setFace(new Dimension(byzize, byzize));
		template.setReach(data[1]);
	}

	@Override
	protected String peekLabelText() {
		return "Space / Reach";
	}

	@Override
	protected Object peekComparison(CreatureTemplate template) {
		return formatData(peekData(template));
	}

}
