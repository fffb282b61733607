/*
 * Builds the player's options console as a tabbed pane with general, rules and about sections, in
 * that tab order. The rules tab shows read-only labels for units, diagonal counting and the Power
 * Attack rule, all read from the PC. The labels are created once in the constructor and filled by
 * refreshLabels, which runs when the rules tab is built and again each time the console is
 * activated.
 */
package com.calsatro.d20.pc.options;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.options.Console_AbstractOptions;
import com.calsatro.d20.common.options.Console_OptionsContent_About;
import com.calsatro.d20.common.options.Console_OptionsContent_General;
import com.calsatro.d20.common.options.Console_OptionsContent_Rules;
import com.calsatro.d20.pc.PC;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class Console_PCOptions extends Console_AbstractOptions {
	private final PC _pc;

	/**
	 * These labels are created once and then placed in the rules tab, so refreshLabels can update
	 * the text shown there without rebuilding the tab.
	 */
	private final JLabel _unitsLabel;
	private final JLabel _diagonalLabel;
	private final JLabel _powerAttackLabel;

	public Console_PCOptions(PC pc){
		_pc=pc;
		
		_unitsLabel=D20LF.L.labelCommon_Left("");
		_diagonalLabel=D20LF.L.labelCommon_Left("");
		_powerAttackLabel=D20LF.L.labelCommon_Left("");
	}

	public String getName() {
		return "Options";
	}

	@Override
	protected JComponent buildContent_Initial() {
		// The array order sets the tab order from left to right.
		TabbedStackContent[] contentArray=new TabbedStackContent[]{
				new PCGeneralOptions(),
				new PCRulesOptions(),
				new Console_OptionsContent_About()};

		JTabbedPane tabbedPane=D20LF.Spcl.tabs();
		for(int i=0;i<contentArray.length;i++){
			TabbedStackContent content=contentArray[i];

			// Each section builds its own component, and its getName supplies the tab title.
			JComponent component=content.accessContent();
			tabbedPane.addTab(content.getName(),component);
		}

		return tabbedPane;
	}

	private void refreshLabels() {
		_unitsLabel.setText(this._pc.accessUnits());
		// When accessCountDiagonalAsExtra is true the label reads "Diagonal counts as 1.5",
		// otherwise "Diagonal counts as 1".
		_diagonalLabel.setText(this._pc.accessCountDiagonalAsExtra()?"Diagonal counts as 1.5":"Diagonal counts as 1");
		_powerAttackLabel.setText(this._pc.getAdditionalRules().getPowerAttack().name);
    }
    
    /**
     * This is an inner class so it can reach the enclosing console's PC and labels.
     */
    private class PCRulesOptions extends Console_OptionsContent_Rules{
        private PCRulesOptions(){super(_pc);}
        
        @Override
        protected JComponent buildContent_UnitsAndMeasure(){
			// The labels are filled before they are added, so the tab shows current values when
			// first built.
			refreshLabels();
			JComponent unitsBox= Box.createHorizontalBox();
			unitsBox.add(D20LF.Pnl.labeled("Units are ", _unitsLabel));
			unitsBox.add(D20LF.L.labelCommon(", "));
			unitsBox.add(_diagonalLabel);
			
			return PanelFactory.newHuggingPanelW(unitsBox);
		}
		
		@Override
		protected JComponent buildContent_AdditionalRules(){
			return D20LF.Pnl.labeled("Power Attack is", _powerAttackLabel);
		}
    }
	
	private class PCGeneralOptions extends Console_OptionsContent_General{
		private PCGeneralOptions(){super(_pc);}
	}

	@Override
	public void activate() {
		// The labels are refreshed on each activation because the PC's settings may have changed
		// since the tab was built.
		refreshLabels();		
	}

	@Override
	public void reap() {
	}
}
