/*
 * A death rule whose threshold scales with the creature: it is dead once its hit points reach the
 * negative of a percentage of its maximum HP. percent starts at 50 and stays within 1 to 100
 * through setPerc and through the editor's OK action. The OK action rejects bad input with a beep,
 * an error dialog and a reset to the last accepted value.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20TextFieldWithOK;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class DeathCondition_PercMax extends DeathConditionRule {
	public static final String NAME = "%Max";
	
	private int percent = 50;
	
	public int getPerc() {
		return this.percent;
	}
	
	public void setPerc(int value) {
		// Clamps out-of-range input to the nearest bound instead of rejecting it.
		if(value < 1) this.percent = 1;
		else if(value > 100) this.percent = 100;
		else this.percent = value;
	}
	
	@Override
	public DeathCondition resolve(AbstractApp<?> decorator, int currentHP, CreatureTemplate templateIn) {
		if(currentHP > 0) return DeathCondition.Alive;
		else {
			// percent is at least 1, so the dying range is never skipped as it can be in the fixed
			// rule, and 0 HP is always Disabled.
			if(currentHP == 0) return DeathCondition.Disabled;
			else {
				// The threshold is -HPMax*percent/100, computed as a float and truncated toward
				// zero. For example, HPMax 25 at 50% gives -12.5, which becomes -12; then -11 HP
				// is Dying and -12 HP is Dead.
				if(currentHP > (int)(-templateIn.getHPMax() * (this.percent / 100.0f) ))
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
		final JTextField text = D20LF.T.fieldNonNegInt(Integer.toString(this.percent), 14);
		text.setToolTipText("Set any value between 1 and 100 (inclusive)");
		
		class OKAction extends AbstractAction {
			@Override
			public void actionPerformed(ActionEvent ae) {
				String proposal = text.getText();
				try {
					int value = Integer.parseInt(proposal);
					// Out-of-range numbers reuse the parse-failure path, so they get the same
					// beep, message and reset.
					if(value < 1 || value > 100) throw new RuntimeException();
					
					DeathCondition_PercMax.this.percent = value;
					DeathCondition_PercMax.this.notifyListener();
				} catch (Exception e) {
					D20Sound.beep();
					D20LF.Dlg.showError(text, "Value must be >= 1 and <= 100");
					text.setText(Integer.toString(DeathCondition_PercMax.this.percent));
				}
			}
		}
		
		// Returns the field wrapper itself, without the leading "-" label that the fixed rule
		// adds.
		return new D20TextFieldWithOK(text, new OKAction());
	}

	
}
