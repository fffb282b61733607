/*
 * Multi-line version of the text merge. It uses a read-only text area in a scroll pane. When both
 * strings are filled, they are joined under headings built from peekTitle. The tooltip reports the
 * character count instead of repeating the text.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.lf.HTMLTooltip;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

@SuppressWarnings("serial")
abstract class MergeableTextArea extends MergeableData<String> {

	private JTextArea _area;

	@Override
	MergeOp[] supportedOps() {
		return MergeableData.CAN_MERGE;
	}

	@Override
	public boolean mayBeOdd() {
		return false;
	}

	@Override
	String merge(String incoming, String existing) {
		boolean ie = incoming.isEmpty(), ee = existing.isEmpty();
		// For example, with title "Notes", incoming "a" and existing "b", the result is "=Incoming
		// Notes=\na\n\n= Existing Notes=\nb". If only one side is empty, the other side is
		// returned unchanged.
		if (!ie && !ee) {
			final String title = peekTitle();
			StringBuilder sb = new StringBuilder("=Incoming " + title + "=\n");
			sb.append(incoming);
			sb.append("\n\n= Existing " + title + "=\n").append(existing);
			return sb.toString();
		} else if (ee)
			return incoming;
		else
			return existing;
	}

	@Override
	protected JComponent buildContent() {
		this._area = LAF.Text.area();
		this._area.setEditable(false);
		JScrollPane sPane = LAF.Area.sPane(this._area);
		// A fixed preferred height of 100 pixels bounds the area, and longer text scrolls inside
		// the pane.
		sPane.setPreferredSize(new Dimension(10, 100));
		return sPane;
	}

	@Override
	final void updateContent(String value) {
		this._area.setText(value);
		// The caret is reset so the top of the text is shown after every update.
		this._area.setCaretPosition(0);
		HTMLTooltip tt = new HTMLTooltip();
		tt.append(value.length()).append(" total characters");
		this._area.setToolTipText(tt.conclude());
	}

	@Override
	public boolean wantsDivider() {
		return false;
	}

	@Override
	public boolean isRevelant() {
		return !this._area.getText().isEmpty();
	}
}
