/*
 * Shows one ability score with its modifier in a merge row, and moves the score and a separate
 * mods byte between a creature template and an AbilityBundle. The six nested subclasses differ
 * only in the ability id they return. peekData reads the template into a bundle. updateContent
 * writes the bundle's score into two read-only fields and caches the computed modifier. With a
 * target, clicking the row rolls that cached modifier, and pokeData writes both bytes back.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

abstract class MergeableAbility extends MergeableData<AbilityBundle> {
	
	static class Str extends MergeableAbility {
		@Override protected byte id() { return D20Rules.Ability.STR; }
	}
	
	static class Dex extends MergeableAbility {
		@Override protected byte id() { return D20Rules.Ability.DEX; }
	}
	
	static class Con extends MergeableAbility {
		@Override protected byte id() { return D20Rules.Ability.CON; }
	}
	
	static class Int extends MergeableAbility {
		@Override protected byte id() { return D20Rules.Ability.INT; }
	}
	
	static class Wis extends MergeableAbility {
		@Override protected byte id() { return D20Rules.Ability.WIS; }
	}
	
	static class Cha extends MergeableAbility {
		@Override protected byte id() { return D20Rules.Ability.CHA; }
	}
	
	private byte _score;
	/**
	 * Cached by updateContent and read by the click handler, so a roll uses the modifier last
	 * displayed.
	 */
	private int _mod;
	private JTextField _scoreField;
	private JTextField _modField;
	
	@Override
	JComponent buildContent() {
		_scoreField = D20LF.F.goBold(createReadOnlyField());
		
		_modField = createReadOnlyField();
		_modField.setColumns(3);
		_modField.setHorizontalAlignment(SwingConstants.CENTER);
		
		JComponent rightContainer = LAF.Area.clear(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		rightContainer.add(_scoreField);
		rightContainer.add(_modField);
		
		JComponent bar = LAF.Area.clear();
		bar.add(MergeableBox.buildLeftLabel(D20Rules.Ability.getFullName(id())), BorderLayout.CENTER);
		bar.add(rightContainer, BorderLayout.EAST);
		
		// The roll needs a target creature, so the listener is added only then; it fires on
		// left-button release.
		if(hasTarget()) {
			bar.addMouseListener(new EliteMouseAdapter() {
				@Override protected void leftReleased(MouseEvent e) {
					peekApp().recognizeAbilityRoll(peekTarget(), new AbilityRoll(id(), _mod));
				}
			});
		}
		
		return bar;
	}
	
	/**
	 * A borderless, transparent, non-editable two-column field, so the value reads like a label.
	 */
	private static JTextField createReadOnlyField() {
		JTextField field = LAF.Text.field(2);
		
		field.setEditable(false);
		field.setHorizontalAlignment(SwingConstants.RIGHT);
		field.setBorder(null);
		field.setOpaque(false);
		
		return field;
	}
	
	protected abstract byte id();
	
	@Override
	void updateContent(AbilityBundle data) {
		_score = data._val;
		// -127 marks an unset ability score
		_scoreField.setText(_score != -127 ? Byte.toString(_score) : " ");
		
		// The modifier comes from the score, not from the bundle's _mod byte. It is stored even
		// for an unset score, though the text then stays empty.
		_mod = D20Rules.Ability.getMod(_score);
		String modText;
		if(_score != -127) {
			modText = Integer.toString(_mod);
			// Non-negative modifiers get a plus sign, so 0 shows "+0" and -1 shows "-1".
			if(_mod >= 0)
				modText = "+"+modText;
		} else {
			modText = "";
		}
		
		_modField.setText(modText);
	}

	@Override
	final AbilityBundle peekData(CreatureTemplate template) {
		byte id = id();
		return new AbilityBundle(
				template.getAbility(id),
				template.getAbilityMods(id));
	}
	
	@Override
	final void pokeData(CreatureTemplate template, AbilityBundle data) {
		template.setAbility(id(), data._val);
		template.setAbilityMods(id(), data._mod);
	}
}
