/*
 * Adapts an AbstractKeyTrigger to a Swing Action so menus and buttons can fire it, optionally with
 * an accelerator built from a character and an Alt flag.
 */
package com.calsatro.d20.common.event;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class KeyTriggerAction extends AbstractAction {


    public KeyTriggerAction(String name, AbstractKeyTrigger trigger) {
	super(name);

	this.trigger = trigger;
    }


    public KeyTriggerAction(String name, char key, 
			    AbstractKeyTrigger trigger, 
			    boolean useAccelerator) {

	this(name, key, trigger, useAccelerator, false);
    }


    public KeyTriggerAction(String name, char key, 
			    AbstractKeyTrigger trigger, 
			    boolean useAccelerator,
			    boolean alt) {
			    
	
	this(name, trigger);

	if(useAccelerator)
		putValue(Action.ACCELERATOR_KEY, 
		     KeyStroke.getKeyStroke(key, alt?KeyEvent.ALT_DOWN_MASK:0));

    }


    public final void actionPerformed(ActionEvent e) {
	  // The trigger runs in a later event-dispatch task, and any exception it throws is logged
	  // instead of reaching the caller.
	  SwingUtilities.invokeLater(new Runnable() {
		  @Override
			  public void run() {
			  try {
				  trigger.forceTrigger();
			  }
			  catch(Exception ex) {
				  LoggingManager.severe(KeyTriggerAction.class, 
							"Unexpected exception", 
							ex);
			  }
			  
		  }
	  });

    }


    private AbstractKeyTrigger trigger;
}
