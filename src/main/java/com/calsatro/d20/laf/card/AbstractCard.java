/*
 * A card is one screen shown inside a CardWRP window. peekContent builds the card's component
 * lazily, once, and at that moment records the wrapper. The helper methods then forward to that
 * wrapper to switch cards, close the window and set the Enter and Escape buttons. The inner
 * blocker control runs background logic on the wrapper's blocker, so it can only be created after
 * the content has been built.
 */
package com.calsatro.d20.laf.card;

import com.calsatro.d20.LAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.MinPause;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public abstract class AbstractCard {

	private static final Logger log = Logger.getLogger(AbstractCard.class);
	
	private CardWRP wrp;
	private JComponent content = null;

    /**
     * Only this accessor checks for the missing wrapper; the other delegating methods read the
     * field directly and need peekContent to have run first.
     */
    public final CardWRP peekWRP() {
    	if(null==this.wrp)
    		throw new UnsupportedOperationException("Must call peekContent before peekWRP");
    	return this.wrp;
    }
    
    protected final BlockerView peekBlocker() {
    	return this.wrp.peekBlocker();
    }
    
    /**
     * Only the first call stores the wrapper and builds the content; later calls return the cached
     * component and ignore the argument.
     */
    final JComponent peekContent(CardWRP wrp) {
    	if(null==this.content) {
    		this.wrp = wrp;
    		this.content = buildContent();
    	}
    	return this.content;
    }
    
    protected final void pokeCard(AbstractCard card) {
    	this.wrp.pokeCard(card);
    }
    
    
    protected abstract JComponent buildContent();

    public final void disposeWindow() {
    	this.wrp.disposeWindow();
    }
    
    public void handleIgnoredWindowExit() {
		log.debug("Ignoring window exit");
    }

	protected void activate() {
	}
	
	protected final void pokeEnterButton(AbstractButton button) {
		this.wrp.pokeEnterButton(button);
	}
	
	protected final void pokeEscapeButton(AbstractButton button) {
		this.wrp.pokeEscapeButton(button);
	}
	

	
	/**
	 * Places the given buttons in a centered row with 2-pixel gaps, below the center component.
	 */
	public static JComponent buildCenterWithConsole(JComponent center, JComponent... buttons) {
		JComponent console = LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, 2, 2));
		for(JComponent button:buttons)
			console.add(button);
		
		JComponent container = LAF.Area.clear();
		container.add(center, BorderLayout.CENTER);
		container.add(console, BorderLayout.SOUTH);
		return container;
	}
	
	
	
	

    public abstract class AbstractBlockerControl extends BlockerControl {
    	
    	protected AbstractBlockerControl() {
    		this("");
    	}
    	
    	protected AbstractBlockerControl(String caption) {
    		this(caption, true);
    	}
    	
    	protected AbstractBlockerControl(String caption, boolean startImmediately) {
    		// Reads the enclosing card's wrapper, so creating this control before the card's
    		// content exists fails.
    		super(AbstractBlockerControl.class, caption, AbstractCard.this.wrp.peekBlocker());
    		
    		// When a minimum pause is defined, the blocker appears at once instead of after a
    		// delay.
    		if(null!=defineMinPause())
    			setBlockDelay(0);
    		
    		if(startImmediately)
        		startThread();
    	}
    	
    	protected abstract void doLogic();
    	
    	protected MinPause defineMinPause() {
    		return null;
    	}
 
    	protected final void work() {
    		// Fetched before doLogic so that the minimum pause is measured from the start of the
    		// work.
    		MinPause minPause = defineMinPause();
    		doLogic();
    		if(null!=minPause)
    			minPause.conclude();
    	}
    }
}
