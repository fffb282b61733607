/*
 * Shows one saving throw of a template as a labeled byte, and each of the three nested subclasses
 * picks the save by id. Clicking the value turns the last bonus shown into a SavingThrow. That
 * SavingThrow goes to the app's saving-throw listener for the current target.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.SavingThrow;

import javax.swing.JLabel;

abstract class MergeableSave extends MergeableLabeledValue<Byte> {

	/**
	 * Set by updateContentMore, so a click rolls the value on screen. doClick reads it, so content
	 * must have been updated at least once before a click.
	 */
	private Byte lastValue = null;

	protected abstract byte id();

	@Override
	protected String peekLabelText() {
		return D20Rules.Save.getFullName(id());
	}

	@Override
	protected void updateContentMore(JLabel valueC, Byte value) {
		lastValue = value;
	}

	@Override
	Byte peekData(CreatureTemplate template) {
		return template.getSave(id());
	}

	@Override
	void pokeData(CreatureTemplate template, Byte value) {
		template.setSave(id(), value);
	}

	@Override
	protected void doClick() {
		SavingThrow st = new SavingThrow(D20Rules.Save.getFullName(id()), lastValue.byteValue());
		peekApp().useAsSavingThrowListener(peekTarget()).recognizeSavingThrow(st);
	}

	static final class Fort extends MergeableSave {
		@Override
		protected byte id() {
			return D20Rules.Save.FORT;
		}
	}

	static final class Ref extends MergeableSave {
		@Override
		protected byte id() {
			return D20Rules.Save.REF;
		}
	}

	static final class Will extends MergeableSave {
		@Override
		protected byte id() {
			return D20Rules.Save.WILL;
		}
	}

}
