/*
 * An OK-only card that shows a message in a padded label and closes the window when OK is pressed.
 */
package com.calsatro.d20.laf.card;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.HTMLTooltip;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class MessageCard extends OKCard {
	private final String message;
	
	public MessageCard(String message) {
		// A plain string is first appended to a new HTMLTooltip, so both constructors store text
		// produced by conclude.
		this((HTMLTooltip) new HTMLTooltip().append(message));
	}
	
	public MessageCard(HTMLTooltip tooltip) {
		this.message = tooltip.conclude();
	}

	@Override
	protected JComponent buildCenterContent() {
		JLabel label = LAF.Label.common(this.message);
		label.setBorder(D20LF.Brdr.padded(4));
		
		return label;
	}

	@Override
	protected void recognizeOK() {
		disposeWindow();
	}
}
