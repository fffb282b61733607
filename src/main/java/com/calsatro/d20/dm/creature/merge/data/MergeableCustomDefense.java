/*
 * Merges one of three custom defense values stored in a template's custom defense array. Each
 * nested subclass fixes an index, and the application's custom defense names supply both the row
 * caption and whether the row is shown at all.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

abstract class MergeableCustomDefense extends MergeableLabeledValue<Short> {

	/**
	 * The array index this row handles: 0, 1 or 2 in the subclasses below.
	 */
	protected abstract int id();

	@Override
	public boolean isRevelant() {
		// With no custom defense names defined in the application, the row is built but never
		// added to the view.
		return null != peekApp().accessCustomDefense();
	}

	@Override
	Short peekData(final CreatureTemplate template) {
		return template.getCustomDefense()[id()];
	}

	@Override
	void pokeData(final CreatureTemplate template, final Short data) {
		// Writes into the array the template returns, changing it in place instead of setting a
		// new array.
		template.getCustomDefense()[id()] = data;
	}

	static final class Custom1 extends MergeableCustomDefense {
		@Override
		protected int id() {
			return 0;
		}

		@Override
		protected String peekLabelText() {
			// Uses the application's name at this index as the caption, and falls back to a fixed
			// name when no names are defined.
			final String[] custom = peekApp().accessCustomDefense();
			return null != custom ? custom[id()] : "Custom1";
		}
	}

	static final class Custom2 extends MergeableCustomDefense {
		@Override
		protected int id() {
			return 1;
		}

		@Override
		protected String peekLabelText() {
			final String[] custom = peekApp().accessCustomDefense();
			return null != custom ? custom[id()] : "Custom2";
		}
	}

	static final class Custom3 extends MergeableCustomDefense {
		@Override
		protected int id() {
			return 2;
		}

		@Override
		protected String peekLabelText() {
			final String[] custom = peekApp().accessCustomDefense();
			return null != custom ? custom[id()] : "Custom3";
		}
	}
}
