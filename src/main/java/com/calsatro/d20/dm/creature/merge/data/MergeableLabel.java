/*
 * Base for merge rows that show their data as one bold label. buildContent creates the label
 * through the overridable buildLabel and fixes its width. updateContent sets the text from
 * formatData, which defaults to toString, then calls updateContentMore. isRevelant is true only
 * while the text is non-empty.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;
import javax.swing.JLabel;

abstract class MergeableLabel<D> extends MergeableData<D> {
	
	@Override
	JComponent buildContent() {
		this.valueLabel = buildLabel();
		PanelFactory.fixWidth(valueLabel, 10);
		
		if(null==valueLabel)
			throw new NullPointerException(getClass().getName()+" has a null label");
		
		return valueLabel;
	}
	
	private JLabel valueLabel;
	
	protected JLabel buildLabel(){
		return D20LF.F.goBold(LAF.Label.common(""));
	}
	
	protected String formatData(D data){
		return data.toString();
	}
	
	/**
	 * Final, so subclasses customise through formatData and updateContentMore; requires
	 * buildContent to have run.
	 */
	@Override
	final void updateContent(D data) {
		String message = formatData(data);
		
		this.valueLabel.setText(message);
		updateContentMore(this.valueLabel, data);
	}
	
	protected void updateContentMore(JLabel valueLabel, D data){}
	
	@Override
	public boolean isRevelant() {
		return !valueLabel.getText().isEmpty(); 
	}

}
