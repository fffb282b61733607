/*
 * Command named "say", holding the object passed to its constructor.
 */
package com.calsatro.d20.common.command;

public class CreatureSayCommand implements CommandTemplate {

	private Object cipspc;

	public CreatureSayCommand(Object cipspc) {
		this.cipspc = cipspc;
	}

	public void execute(String theParameters) {
	}

	public String getName() {
		return "say";
	}

	
}
