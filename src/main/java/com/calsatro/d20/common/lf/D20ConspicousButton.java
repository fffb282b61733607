/*
 * A conspicuous button that is styled by D20LF on creation. While conspicuous it shows yellow text
 * on black, and it restores its earlier colors when made inconspicuous.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.button.ConspicuousButton;

import java.awt.Color;

import javax.swing.Action;

public class D20ConspicousButton extends ConspicuousButton {

	private Color originalBackground;
	private Color originalForeground;
	
	public D20ConspicousButton(Action action) {
		super(action);
		
		D20LF.Bttn.mold(this);
	}
	
	public D20ConspicousButton(String name) {
		super(name);
		
		D20LF.Bttn.mold(this);
	}

	@Override
	protected void makeConspicuous() {
		
		// Captures the colors only once, so a repeated call does not record the black/yellow
		// highlight as the "original".
		if(this.originalBackground==null || this.originalForeground==null){
			this.originalBackground = getBackground();
			this.originalForeground = getForeground();
		}
		
		super.makeConspicuous();
		
		// Set after the superclass call so that these colors take precedence over any the
		// superclass applies.
		setBackground(Color.BLACK);
		setForeground(Color.YELLOW);
	}
	
	@Override
	protected void makeInconspicuous() {
		super.makeInconspicuous();
		
		// If this runs before the button was ever made conspicuous, both saved colors are still
		// null.
		setBackground(this.originalBackground);
		setForeground(this.originalForeground);
	}
	
	
	
}
