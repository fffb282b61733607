/*
 * A card with a single OK button below subclass-supplied content. Each time the card is activated,
 * both Enter and Escape are bound to OK. An ignored window close is treated as a click on OK, and
 * exceptions from recognizeOK are shown as an error dialog.
 */
package com.calsatro.d20.laf.card;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;

public abstract class OKCard extends AbstractCard {
	private JButton okButton;
	
	protected abstract JComponent buildCenterContent();
	
	protected abstract void recognizeOK();
	
	/**
	 * Subclasses may supply their own button; calling doOK from it keeps the error dialog
	 * handling.
	 */
	protected JButton buildOKButton() {
		return LAF.Button.ok(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doOK();
			}
		});
	}
	
	protected final void doOK() {
		try {
			recognizeOK();
		}
		catch(Exception ex) {
			D20LF.Dlg.showError(peekWRP(), "Failed to process OK", ex);
		}
	}
	
	@Override
	protected final JComponent buildContent() {
		this.okButton = buildOKButton();
		
		return buildCenterWithConsole(buildCenterContent(), this.okButton); 
	}
	
	@Override
	protected void activate() {
		this.pokeEnterButton(this.okButton);
		this.pokeEscapeButton(this.okButton);
	}
	

	protected final void setEnabledOK(boolean enabled) {
		this.okButton.setEnabled(enabled);
	}

	@Override
	public final void handleIgnoredWindowExit() {
		this.okButton.doClick();
	}
}
