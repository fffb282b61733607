/*
 * Adds a single OK button beneath the panel's content and tracks whether the window closed through
 * OK. The content sits in a bordered panel, which in turn sits above the OK row inside a
 * window-background panel. Pressing OK records the close source, asks allowClosingWindow, runs
 * recognizePressedOK, marks OK as pressed and disposes the window; isCancelled reports the
 * opposite of that mark.
 */
package com.calsatro.lf.win;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.SilentException;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class MGOKReadyPanel extends MGWindowReadyPanel {
	public static final Object CLOSE_SOURCE_OK = "CLOSE_SOURCE_OK";

	@Override
	protected Component buildEnhancedWindowContent() {
		JPanel p1 = PanelFactory.newColorPanel(getBackground());
		p1.setBorder(getBorderContent());
		p1.add(this, BorderLayout.CENTER);

		JPanel p2 = PanelFactory.newColorPanel(getWindowBG(), new BorderLayout(0, 4));
		p2.setBorder(getBorderWindow());
		p2.add(p1, BorderLayout.CENTER);
		p2.add(buildContentOK(), BorderLayout.SOUTH);

		return p2;
	}

	protected JButton buildButtonOK() {
		return new JButton("OK");
	}

	protected Component buildContentOK() {
		JButton buttonOK = getButtonOK();
		MGOKReadyPanel.this.setButton_Default(buttonOK);
		// The same button is passed as both default and cancel button, since this panel has no
		// other.
		MGOKReadyPanel.this.setButton_Cancel(buttonOK);

		JPanel panel = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));

		panel.add(buttonOK);

		return panel;
	}

	private JButton buttonOK;
	private boolean okEnabled = true;
	/**
	 * Starts false, so a window closed any way other than a completed OK press reads as cancelled
	 * unless setCancelled(false) is called.
	 */
	private boolean okPressed;

	/**
	 * Lazily builds the OK button
	 * using <code>buildButtonOK</code>.
	 */
	protected final JButton getButtonOK() {
		if(buttonOK == null) {
			buttonOK = buildButtonOK();
			buttonOK.addActionListener(buildButtonOKListener());
			buttonOK.setEnabled(okEnabled);
		}

		return buttonOK;
	}

	protected ActionListener buildButtonOKListener() {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				assignDialogCloseSource(CLOSE_SOURCE_OK);
				try {
					if(allowClosingWindow() == false) {
						return;
					}

					recognizePressedOK();

					// Set only after the hook returns normally, so a halted or failing
					// recognizePressedOK leaves the panel cancelled and the window open.
					okPressed = true;

					SwingUtilities.getWindowAncestor(MGOKReadyPanel.this).dispose();
				} catch(SilentException | UserCancelledException e) {
					/*shh*/
				} catch(Exception e) {
					handleError(e);
				}
			}
		};
	}

	protected void recognizePressedOK() throws Exception {
		// override as needed
	}

	public boolean isEnabled_OK() {
		if(buttonOK == null) {
			return okEnabled;
		}
		return buttonOK.isEnabled();
	}

	public void setEnabled_OK(final boolean enabled) {
		SwingSafe.runWait(new SafeRunnable("setEnabled_OK") {
			@Override
			protected void safeRun() {
				if(buttonOK == null) {
					okEnabled = enabled;
				} else {
					buttonOK.setEnabled(enabled);
				}
			}
		});
	}

	public void doClick_OK() {
		throwIfNotInWindow();

		// A click is simulated only once the button exists; doClick fires the same listener as a
		// real press.
		if(buttonOK != null) {
			buttonOK.doClick();
		}
	}

	public ActionListener useOKButtonAsActionListener(){
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doClick_OK();
			}
		};
	}

	/**
	 * Useful after a modal dialog showing this panel is closed.
	 * @return true iff the OK button was NOT pressed (unless overridden via setCancelled).
	 */
	public boolean isCancelled() {
		return !okPressed;
	}

	public void setCancelled(boolean cancelled) {
		okPressed = !cancelled;
	}

	/**
	 * Meant for recognizePressedOK: the OK listener catches the SilentException and then neither
	 * marks OK pressed nor closes the window.
	 */
	protected void haltOKRecognition() {
		throw new SilentException("haltOKRecognition");
	}

	/**
	 * Completes a halted OK later from the event queue by marking OK pressed and calling
	 * disposeWindow, without rerunning allowClosingWindow or recognizePressedOK.
	 */
	public final void resumeOKRecognition() {
		SwingSafe.runLater(new SafeRunnable("resumeOKRecognition()") {
			@Override
			protected void safeRun() {
				setCancelled(false);
				disposeWindow();
			}
		});
	}

	public final void resetOKRecognition()
	{
		resetDialogCloseSource();
	}
}
