/*
 * Builds a hidden single-row bar of four combat buttons, each driven by a supplied Action, and
 * lets callers enable or disable them together or fetch any one. init must run before setEnabled
 * or the accessors, because the button fields stay null until buildButtons fills them.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;

import java.awt.GridLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

public class D20Options_CombatCommands extends JComponent{
	
	
	private JButton 
		doneButton, chargeButton, readyButton, delayButton;
	
	public void init(Action doneAction, Action chargeAction, Action readyAction, Action delayAction){
		buildButtons(doneAction, chargeAction, readyAction, delayAction);
		setVisible(false);
	}
	
	/**
	 * Buttons are laid out as done, ready, delay, charge, which differs from the parameter order,
	 * and each is disabled as it is added.
	 */
	private void buildButtons(Action doneAction, Action chargeAction, Action readyAction, Action delayAction){
		doneButton = createButton(doneAction);
		readyButton = createButton(readyAction);
		delayButton = createButton(delayAction);
		chargeButton = createButton(chargeAction);
		
		JComponent[] options = {doneButton, readyButton, delayButton, chargeButton};
		// Rows 1 and columns 0 give one row with a column per button and 2-pixel horizontal gaps.
		this.setLayout(new GridLayout(1, 0, 2, 0));
		for(int ii=0; ii<options.length; ii++){
			options[ii].setEnabled(false);
			this.add(options[ii]);
		}
	}
	private JButton createButton(Action action){
		// The key passed on is "combat" followed by the Action's NAME, so a NAME of "Done" gives
		// "combatDone"; a non-String NAME fails the cast.
		return LAF.Button.png("combat" + (String) action.getValue(Action.NAME), action);
	}
	
	@Override
	public void setEnabled(boolean tf){
		doneButton.setEnabled(tf);
		readyButton.setEnabled(tf);
		delayButton.setEnabled(tf);
		chargeButton.setEnabled(tf);
	}
	public JButton accessButton_Done(){
		return doneButton;
	}
	public JButton accessButton_Ready(){
		return readyButton;
	}
	public JButton accessButton_Delay(){
		return delayButton;
	}
	public JButton accessButton_Charge(){
		return chargeButton;
	}
}
