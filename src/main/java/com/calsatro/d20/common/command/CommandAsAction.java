/*
 * Wraps a command as a Swing action named after it; each activation runs the command with whatever
 * parameters were last set, which are null until setParameters is called.
 */
package com.calsatro.d20.common.command;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CommandAsAction extends AbstractAction {

	private CommandTemplate template;
	
	private String parameters;
    
    public CommandAsAction(CommandTemplate template) {
		super(template.getName());
		this.template = template;
		
		this.parameters = null;
	}
    
    public void setParameters(String parameters){
    	this.parameters = parameters;
    }

	public void actionPerformed(ActionEvent e) {
		this.template.execute(this.parameters);
	}
}
