/*
 * Tracks whether Alt, Ctrl and Shift are held, and routes other key presses to registered triggers
 * along with that modifier state. dispatch must run on the Swing event thread. Presses and
 * releases of modifier keys only update the flags. Any other KEY_PRESSED event is offered to the
 * triggers in the order they were added, until one of them accepts it. As a WindowAdapter, the
 * binder clears all flags whenever its window gains or loses focus.
 */
package com.calsatro.d20.common;

import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

public final class KeyTriggerBinder 
extends WindowAdapter
{
	/**
	 * Each flag is set by a KEY_PRESSED of its key and cleared by the matching KEY_RELEASED, or
	 * cleared together by releaseAll.
	 */
	private boolean altDown, ctrlDown, shiftDown;
	
	private final ArrayList<AbstractKeyTrigger> triggers;

	public KeyTriggerBinder() {
		this.altDown = false;
		this.ctrlDown = false;
		this.shiftDown = false;
		this.triggers = new ArrayList<>(); 
	}
	
	public boolean isSpecialKeyEngaged() {
		SwingSafe.throwIfNotEventThread();
		return (this.altDown || this.ctrlDown || this.shiftDown);
	}
	
	/** 
	 * Tracks modifier key state and, for key presses, hands the event to the first matching trigger.
	 * @param isForTriggerEnabled If false, only modifier key state is tracked and no trigger is dispatched
	 */
	public AbstractKeyTrigger dispatch(KeyEvent ke, boolean isForTriggerEnabled) {
		SwingSafe.throwIfNotEventThread();
		int keyCode = ke.getKeyCode();
		
		int type = ke.getID();
		AbstractKeyTrigger result=null;
		// Modifier keys never reach the triggers, even when isForTriggerEnabled is true. KEY_TYPED
		// events for modifier keys change nothing.
		if (KeyEvent.VK_ALT == keyCode)
			handleAlt(type);
		else if (KeyEvent.VK_CONTROL == keyCode)
			handleControl(type);
		else if (KeyEvent.VK_SHIFT == keyCode)
			handleShift(type);
		else if (isForTriggerEnabled && type == KeyEvent.KEY_PRESSED) {
			LoggingManager.debug(KeyTriggerBinder.class, "Dispatching: " + ke);
			// The first trigger whose tryToTrigger returns true wins, so the order of registration
			// decides between triggers that match the same keys. If none match, null is returned.
			for (AbstractKeyTrigger trigger : this.triggers) 
				if ( trigger.tryToTrigger(ke, this.altDown, this.ctrlDown, this.shiftDown) ) {
					result = trigger;
					break;
				}
		}
		
		return result;
	}

	private void handleShift(int type) {
		if( type == KeyEvent.KEY_PRESSED ){
			this.shiftDown = true;
			LoggingManager.debug(KeyTriggerBinder.class, "Shift down");
		}else if( type == KeyEvent.KEY_RELEASED ){
			this.shiftDown = false;
			LoggingManager.debug(KeyTriggerBinder.class, "Shift up");
		}
	}

	private void handleControl(int type) {
		if( type == KeyEvent.KEY_PRESSED ){
			this.ctrlDown = true;
			LoggingManager.debug(KeyTriggerBinder.class, "Control down");
		}else if( type == KeyEvent.KEY_RELEASED ){
			this.ctrlDown = false;
			LoggingManager.debug(KeyTriggerBinder.class, "Control up");
		}
	}

	private void handleAlt(int type) {
		if( type == KeyEvent.KEY_PRESSED ){
			this.altDown = true;
			LoggingManager.debug(KeyTriggerBinder.class, "Alt down");
		}else if( type == KeyEvent.KEY_RELEASED ){
			this.altDown = false;
			LoggingManager.debug(KeyTriggerBinder.class, "Alt up");
		}
	}

	public void addTrigger(AbstractKeyTrigger trigger) {
		// contains compares with equals, so an equal trigger is rejected as well as the same
		// instance.
		if ( triggers.contains(trigger) )
			throw new IllegalArgumentException("keyTrigger already exists: " + trigger);
		
		triggers.add(trigger);
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		// Clearing the flags on both focus changes keeps a modifier that was released in another
		// window from staying marked as held here.
		releaseAll();
	}
	
	@Override
	public void windowLostFocus(WindowEvent e) {
		releaseAll();
	}

	private void releaseAll() {
		LoggingManager.debug(KeyTriggerBinder.class, "Releasing");
		
		this.altDown = false;
		this.ctrlDown = false;
		this.shiftDown = false;
	}
}
