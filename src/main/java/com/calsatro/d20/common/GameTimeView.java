/*
 * Shows the game time as one padded label on a tinted panel; it reads "Unknown Time" until refresh
 * supplies a string.
 */
package com.calsatro.d20.common;

import com.calsatro.d20.common.lf.D20TintPanel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class GameTimeView extends JComponent{

	private JLabel timeLabel;
	
	public GameTimeView() {
		super();
		buildUi();
	}

	private void buildUi() {
		D20TintPanel tintView = new D20TintPanel(D20LF.C.Tint.overlayBG());
		this.timeLabel=D20LF.L.labelCommon("Unknown Time", 14);
		this.timeLabel.setForeground(D20LF.C.Tint.overlayFG());
		this.timeLabel.setBorder(D20LF.Brdr.padded(2));		
		tintView.add(this.timeLabel);
		
		// BorderLayout makes the tinted panel fill the whole component.
		setLayout(new BorderLayout());
		
		add(tintView);
		
		setBorder(D20LF.Brdr.outline());
	}

	/**
	 * The text is shown as given, so the caller decides how the time is formatted.
	 */
	public void refresh(String gameTime) {
		this.timeLabel.setText(gameTime);
	}

}
