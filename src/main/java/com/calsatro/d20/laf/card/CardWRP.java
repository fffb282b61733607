/*
 * A window panel that shows one card at a time inside a blocker view. When the window opens it
 * shows the card from defineInitialCard. pokeCard swaps cards on the Swing thread, waiting for the
 * swap to finish. Closing with the window's X is disabled, and such attempts are handed to the
 * current card.
 */
package com.calsatro.d20.laf.card;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWinUtil;
import com.calsatro.lf.win.MGWindowReadyPanel;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class CardWRP extends MGWindowReadyPanel {
	private final BlockerView blocker = LAF.Area.blocker(LAF.Area.clear());

	private AbstractCard card;

	public CardWRP() {
		setWindowXCloseAllowed(false);
		
		setLayout(new BorderLayout());
    	add(this.blocker);
	}
	
	protected final JComponent peekAnchor() {
		return this;
	}

    protected final void recognizeWindowOpened(WindowEvent e) {
    	pokeCard(defineInitialCard());
    }

	protected final void recognizeWindowClosed(WindowEvent e) {
		cleanup();
	}
	

	protected void cleanup() {
	}
	
	protected abstract AbstractCard defineInitialCard();

	public void pokeCard(final AbstractCard card) {
		SwingSafe.runWait(new SafeRunnable("pokeCard") {
			protected void safeRun() {
				// Clears the previous card's Enter and Escape buttons before the new card's
				// content is built and activated, since that content may set its own.
				pokeEnterButton(null);
				pokeEscapeButton(null);
				
		    	CardWRP.this.card = card;
		    	// Builds the card's content on its first appearance and binds it to this wrapper;
		    	// a card shown again reuses its content.
		    	CardWRP.this.blocker.setContent(card.peekContent(CardWRP.this));
		    	card.activate();
			}
		});
	}
	
	public final void pokeEnterButton(AbstractButton button) {
		// The lookup returns null while the panel is not inside a window, and then the call does
		// nothing.
		Window ancestor = SwingUtilities.getWindowAncestor(this);
		if(null!=ancestor)
			MGWinUtil.setEnterButton(ancestor, button);
	}
	
	public final void pokeEscapeButton(AbstractButton button) {
		Window ancestor = SwingUtilities.getWindowAncestor(this);
		if(null!=ancestor)
			MGWinUtil.setEscapeButton(ancestor, button);
	}
	
	protected void handleIgnoredWindowsXClose() {
		this.card.handleIgnoredWindowExit();
	}

	public BlockerView peekBlocker() {
		return this.blocker;
	}
}
