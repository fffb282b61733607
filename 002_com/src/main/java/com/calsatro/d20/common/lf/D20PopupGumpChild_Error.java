/*
 * Error child popup titled "Error" that shows a message in an `ErrorDialog`; its commit does
 * nothing, so OK simply closes it.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;

import javax.swing.JComponent;

public class D20PopupGumpChild_Error extends D20PopupGumpChild {
	private String message;

	public D20PopupGumpChild_Error(D20PopupGump gump, String message) {
		super(gump);
		this.message = message;
	}

	protected String declareTitle() {
		return "Error";
	}

	protected JComponent buildContent() {
		return new D20LF.Dlg.ErrorDialog(message);
	}

	protected void commit(D20PopupGump paramD20PopupGump) {
	}
}
