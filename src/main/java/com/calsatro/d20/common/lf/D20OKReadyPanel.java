/*
 * Abstract OK-only panel in the D20 style, with hovering switched on. Its window content is this
 * panel in a bordered wrapper on a dialog background padded by 6, with the console row to the
 * south. Both the layout and the error display are public statics that other panels reuse.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.win.MGOKReadyPanel;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;

public abstract class D20OKReadyPanel extends MGOKReadyPanel {

	public D20OKReadyPanel() {
		super();
		setHovering(true);
	}

	@Override
	protected Component buildEnhancedWindowContent() {
		D20OKReadyPanel panel = this;
		Component southPanel = buildConsoleContent();
		return buildEnhancedWindowContent(panel, southPanel);
	}

	/**
	 * Static so that any `MGWindowReadyPanel`, including the OK/Cancel variant's helpers, can get
	 * the same wrapper, 4-pixel gap and padding.
	 */
	public static JComponent buildEnhancedWindowContent(MGWindowReadyPanel panel, Component south) {
		JComponent centerWrapper = PanelFactory.newClearPanel();
		centerWrapper.setBorder(panel.getBorderContent());
		centerWrapper.add(panel, "Center");

		JComponent background = LAF.Area.dialog();
		background.setLayout(new BorderLayout(0, 4));
		background.setBorder(D20LF.Brdr.padded(6));
		background.add(centerWrapper, "Center");
		background.add(south, "South");

		return background;
	}

	/**
	 * Override to place more than the OK button in the south row.
	 */
	protected Component buildConsoleContent() {
		return buildContentOK();
	}

	@Override
	protected JButton buildButtonOK() {
		return LAF.Button.ok();
	}

	@Override
	protected void handleError(Exception e) {
		handleError(this, e);
	}

	/**
	 * A `UserVisibleException` is shown as is; any other exception is wrapped with a generic
	 * message and the original kept as the cause.
	 */
	public static void handleError(JComponent component, Exception e) {
		UserVisibleException ex;
		if (e instanceof UserVisibleException)
			ex = (UserVisibleException) e;
		else
			ex = new UserVisibleException("An error has occurred:", e);

		D20LF.Dlg.showError(component, ex);
	}
}
