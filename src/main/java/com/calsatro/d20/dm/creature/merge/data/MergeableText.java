/*
 * Shows a creature's string value as a read-only one-line text field and merges two strings. An
 * empty side yields the other side, and two filled sides are joined with labels. Relevance is read
 * back from the field's displayed text.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;

import javax.swing.JComponent;
import javax.swing.JTextField;

@SuppressWarnings("serial")
abstract class MergeableText extends
		MergeableData<String> {

	private JTextField _text;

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
		// For example, incoming "Fire" and existing "Cold" give "Incoming: Fire| Existing: Cold".
		// If both are empty, existing is returned, and it is empty.
		if (!ie && !ee)
			return "Incoming: " + incoming + "| Existing: " + existing;
		else if (ee)
			return incoming;
		else
			return existing;
	}

	@Override
	protected JComponent buildContent() {
		this._text = LAF.Text.field();
		this._text.setEditable(false);
		return this._text;
	}

	@Override
	final void updateContent(String value) {
		this._text.setText(value);
		// The caret is moved to the start so a long value shows its beginning rather than its end.
		this._text.setCaretPosition(0);
		this._text.setToolTipText(value);
	}

	@Override
	public boolean isRevelant() {
		return !this._text.getText().isEmpty();
	}
}
