/*
 * A Swing action that, when fired, passes the creature it was built with to the app's
 * recognizeDemand.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DemandCreatureAction extends AbstractAction {

	private  AbstractApp app;
	private  AbstractCreatureInPlay creature;

	public DemandCreatureAction(AbstractApp app, AbstractCreatureInPlay creature){
		this.app = app;
		this.creature = creature;
	}
	
	public void actionPerformed(ActionEvent e) {
		this.app.recognizeDemand(this.creature);
	}

}
