/*
 * Extends the OK panel with a Cancel button beside OK in a centered row, and makes the window
 * modal from construction. OK is registered as the default button and Cancel as the cancel button.
 * Cancel is built lazily; its enabled state can be set before it exists and is applied when it is
 * built. Pressing Cancel records the close source, consults allowClosingWindow, runs the
 * recognizePressedCancel hook and then disposes the enclosing window.
 */
package com.calsatro.lf.win;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.SilentException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class MGOKCancelReadyPanel extends MGOKReadyPanel {
	/**
	 * Recorded through assignDialogCloseSource when Cancel is pressed, before the close check
	 * runs.
	 */
	public static final Object CLOSE_SOURCE_CANCEL = "CLOSE_SOURCE_CANCEL";

	public MGOKCancelReadyPanel(){
		setModal(true);
	}

	@Override
	protected Component buildEnhancedWindowContent()
	{
		JPanel p1 = LAF.Area.color(getBackground());
		p1.setBorder(getBorderContent());
		p1.add(this,BorderLayout.CENTER);

		JPanel p2 = LAF.Area.color(getWindowBG(),new BorderLayout(0,4));
		p2.setBorder(getBorderWindow());
		p2.add(p1,BorderLayout.CENTER);
		p2.add(buildContentOKCancel(),BorderLayout.SOUTH);

		return p2;
	}

	protected int declareGapBetweenOKAndCancel() {
		return 4;
	}

	protected Component buildContentOKCancel()
	{
		JButton buttonOK = getButtonOK();
		JButton buttonCancel = getButtonCancel();

		MGOKCancelReadyPanel.this.setButton_Default(buttonOK);
		MGOKCancelReadyPanel.this.setButton_Cancel(buttonCancel);

		// The gap comes from declareGapBetweenOKAndCancel, so subclasses can widen or narrow the
		// space between the two buttons.
		JPanel panelDual = LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, this.declareGapBetweenOKAndCancel(), 0));

		panelDual.add(buttonOK);

		panelDual.add(buttonCancel);

		return panelDual;
	}

	protected JButton buildButtonCancel() {
		return new JButton("Cancel");
	}

	private JButton buttonCancel;
	private boolean cancelEnabled = true;

	/**
	 * Before the button is built the stored flag answers; afterwards the button's own state does.
	 */
	public final boolean isEnabled_Cancel(){
		if(buttonCancel == null) {
			return cancelEnabled;
		}
		return buttonCancel.isEnabled();
	}

	public final void setEnabled_Cancel(final boolean enabled){
		SwingSafe.runWait(new SafeRunnable("setEnabled_Cancel") {
			@Override
			protected void safeRun() {
				if(buttonCancel == null) {
					cancelEnabled = enabled;
				} else {
					buttonCancel.setEnabled(enabled);
				}
			}
		});
	}

	public final void doClick_Cancel()
	{
		throwIfNotInWindow();

		if(buttonCancel != null) {
			buttonCancel.doClick();
		}
	}

	/**
	 * Lazily builds the Cancel button
	 * using <code>buildButtonCancel</code>.
	 */
	public final JButton getButtonCancel()
	{
		if(buttonCancel == null){
			buttonCancel = buildButtonCancel();
			// The listener and stored enabled flag are applied once, on first build, which is also
			// the only time an overriding buildButtonCancel is called.
			buttonCancel.addActionListener(buildButtonCancelListener());
			buttonCancel.setEnabled(cancelEnabled);
		}

		return buttonCancel;
	}

	/**
	 * Called from inside recognizePressedCancel, the SilentException is caught by the Cancel
	 * listener, so the window stays open.
	 */
	protected void haltCancelRecognition() {
		throw new SilentException("haltCancelRecognition");
	}

	protected ActionListener buildButtonCancelListener()
	{
		return new ActionListener(){
			public void actionPerformed(ActionEvent evt)
			{
				assignDialogCloseSource(CLOSE_SOURCE_CANCEL);
				try{
					if(allowClosingWindow() == false) {
						return;
					}

					recognizePressedCancel();

					// Reached only when the hook returns normally; any other exception goes to
					// handleError and the window stays open.
					SwingUtilities.getWindowAncestor(MGOKCancelReadyPanel.this).dispose();
				} catch(SilentException ce){
					/*shh*/
				} catch(Exception e){
					handleError(e);
				}
			}
		};
	}

	protected void recognizePressedCancel() throws Exception {
		// override as needed
	}
}
