/*
 * A death rule with a fixed threshold: a creature is dead once its hit points reach -value or
 * lower. value starts at 10 and stays non-negative through setValue and through the editor's OK
 * action. The OK action rejects bad input with a beep and an error dialog and restores the last
 * accepted number.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20TextFieldWithOK;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class DeathCondition_Fixed extends DeathConditionRule {
	public static final String NAME = "-Value";
	
	/**
	 * Stored as a non-negative number; the effective threshold is its negative.
	 */
	private int value = 10;
	
	public int getValue() {
		return this.value;
	}
	
	public void setValue(int value) {
		// Clamps negative input to 0 instead of rejecting it.
		if(value < 0) this.value = 0;
		else this.value = value;
	}
	
	@Override
	public DeathCondition resolve(AbstractApp<?> decorator, int currentHP, CreatureTemplate templateIn) {
		if(currentHP > 0) return DeathCondition.Alive;
		else {
			// With value 0 there is no dying range, so reaching 0 HP already means death.
			if(currentHP == 0) 
				return value != 0 ? DeathCondition.Disabled : DeathCondition.Dead;
			else {
				// The comparison is strict, so exactly -value counts as Dead.
				if(currentHP > -value)
					return templateIn.getFeats().hasFeat_Diehard() ? DeathCondition.Disabled : DeathCondition.Dying;
				else return DeathCondition.Dead;
			}			
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected JComponent buildContent() {
		final JTextField text = D20LF.T.fieldNonNegInt(Integer.toString(this.value), 14);
		text.setToolTipText("Set any value >= 0");
		
		JComponent panel = LAF.Area.clear();
		panel.add(LAF.Label.common("-"), BorderLayout.WEST);
		
		class OKAction extends AbstractAction {
			@Override
			public void actionPerformed(ActionEvent ae) {
				String proposal = text.getText();
				try {
					int value = Integer.parseInt(proposal);
					// Throwing here sends a negative number down the same catch path as a parse
					// failure, so empty, non-numeric and negative input are handled alike.
					if(value < 0) throw new RuntimeException();
					
					// Assigns the field directly, because the value was already checked above.
					DeathCondition_Fixed.this.value = value;
					DeathCondition_Fixed.this.notifyListener();
				} catch (Exception e) {
					D20Sound.beep();
					D20LF.Dlg.showError(text, "Value must be >= 0");
					// Puts the last accepted value back into the field after the error.
					text.setText(Integer.toString(DeathCondition_Fixed.this.value));
				}
			}
		}
		
		panel.add(new D20TextFieldWithOK(text, new OKAction()), BorderLayout.CENTER);
		return panel;
	}

	
}
