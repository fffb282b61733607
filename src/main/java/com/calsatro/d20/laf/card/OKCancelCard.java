/*
 * A card with OK and Cancel buttons below subclass-supplied content. Exceptions from either
 * handler are shown as an error dialog instead of propagating. While the content is built, OK is
 * bound to Enter and Cancel to Escape. An ignored window close is treated as a click on Cancel.
 */
package com.calsatro.d20.laf.card;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;

public abstract class OKCancelCard extends AbstractCard {
	private JButton okButton;
	private JButton cancelButton;
	
	protected abstract JComponent buildCenterContent();
	
	protected abstract void recognizeOK();
	
	protected abstract void recognizeCancel();
	
	@Override
	protected final JComponent buildContent() {
		this.okButton = LAF.Button.ok(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				try {
					recognizeOK();
				}
				catch(Exception ex) {
					D20LF.Dlg.showError(peekWRP(), "Failed to process OK", ex);
				}
			}
		});
		// This runs inside buildContent, which CardWRP calls after clearing the previous buttons,
		// so the binding stays in place for this card.
		this.pokeEnterButton(this.okButton);
		
		this.cancelButton = LAF.Button.cancel(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				try {
					recognizeCancel();
				}
				catch(Exception ex) {
					D20LF.Dlg.showError(peekWRP(), "Failed to process Cancel", ex);
				}
			}
		});
		pokeEscapeButton(this.cancelButton);
		
		return buildCenterWrapper(
			buildCenterWithConsole(buildCenterContent(), this.okButton, this.cancelButton)); 
	}
	
	/**
	 * Hook for subclasses to wrap the center and console; by default it returns them unchanged.
	 */
	protected JComponent buildCenterWrapper(JComponent center) {
		return center;
	}
	
	protected final void setEnabledOK(boolean enabled) {
		this.okButton.setEnabled(enabled);
	}
	
	protected final void setEnabledCancel(boolean enabled) {
		this.cancelButton.setEnabled(enabled);
	}

	@Override
	public final void handleIgnoredWindowExit() {
		// doClick goes through the Cancel action, so an ignored close gets the same error handling
		// as a real click.
		this.cancelButton.doClick();
	}
}
