/*
 * Non-expanding bar whose body is a single label that assignMessage and accessMessage write and
 * read. buildLabel is also used by the expanding variant for its collapsed body.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.D20LF;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class MapInstrumentDropBar_Message extends MapInstrumentDropBar_Abstract {
	private JLabel messageLabel;

	public MapInstrumentDropBar_Message(MapInstrument_Default instrument, boolean closable) {
		super(instrument, closable);
	}

	@Override
	protected JComponent buildContent_Body() {
		// Assigned during the super constructor; with no initializer on the field, the label is
		// kept.
		this.messageLabel = buildLabel();
		return this.messageLabel;
	}
	
	static JLabel buildLabel(){
		JLabel label = D20LF.L.labelCommon("");
		label.setForeground(D20LF.C.Tint.overlayFG());
		return label;
	}

	public void assignMessage(String s) {
		this.messageLabel.setText(s);
	}

	public String accessMessage() {
		return this.messageLabel.getText();
	}
}
