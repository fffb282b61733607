/*
 * Shows a creature's top or bottom label as a single labeled value in the merge view. One nested
 * subclass serves each template slot, and the shared formatter turns the label's mode into display
 * text.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.creature.CreatureTemplate;

abstract class MergeableCreatureLabel extends MergeableLabeledValue<CreatureLabel> {

	@Override
	protected String formatData(final CreatureLabel data) {
		// Off shows nothing, and Custom shows the user's own text. Any other mode shows its name
		// in square brackets, such as "[X]" for a mode that prints as X.
		final CreatureLabel.Mode mode = data.getMode();
		return mode == CreatureLabel.Mode.Off ? ""
				: (mode == CreatureLabel.Mode.Custom ? data.getCustom() : '[' + mode.toString() + ']');
	}

	/**
	 * Reads and writes the template's top label under the caption "Top Label".
	 */
	static final class TopLabel extends MergeableCreatureLabel {
		@Override
		CreatureLabel peekData(final CreatureTemplate template) {
			return template.getTopLabel();
		}

		@Override
		void pokeData(final CreatureTemplate template, final CreatureLabel representation) {
			template.setTopLabel(representation);
		}

		@Override
		protected String peekLabelText() {
			return "Top Label";
		}
	}

	/**
	 * The same as TopLabel, but for the template's bottom label.
	 */
	static final class BottomLabel extends MergeableCreatureLabel {
		@Override
		CreatureLabel peekData(final CreatureTemplate template) {
			return template.getBottomLabel();
		}

		@Override
		void pokeData(final CreatureTemplate template, final CreatureLabel representation) {
			template.setBottomLabel(representation);
		}

		@Override
		protected String peekLabelText() {
			return "Bottom Label";
		}
	}
}
