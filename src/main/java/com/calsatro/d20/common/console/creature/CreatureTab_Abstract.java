/*
 * Base for creature console tabs. It holds the app and creature model that the owning console
 * assigns, and gives defaults for focus, icon and dismissal that subclasses may override. Each tab
 * supplies its own refresh and declareName.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.tabbed.IconicTabbedContentProvider;
import com.lorbenix.jadvanced.graphics.IconFactory;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class CreatureTab_Abstract implements IconicTabbedContentProvider {

	private AbstractApp _app;
	private GenericCreatureModel _creature;

	public void assignApp(AbstractApp app) {
		this._app = app;
	}

	public AbstractApp accessApp() {
		return _app;
	}

	public void assignCreature(GenericCreatureModel creature) {
		this._creature = creature;
	}

	public GenericCreatureModel accessCreature() {
		return _creature;
	}

	public abstract void refresh();

	public abstract String declareName();

	public AbstractCreatureInPlay provideCreature() {
		// Assumes the assigned model is an AbstractCreatureInPlay; any other GenericCreatureModel
		// raises ClassCastException.
		return (AbstractCreatureInPlay) this._creature;
	}

	public JComponent declareInitialFocus() {
		return null;
	}

	public Icon declareIcon() {
		// Each call builds a new 16x16 yellow triangle icon.
		return IconFactory.newTriangleIcon_S(new Dimension(16, 16), Color.YELLOW);
	}

	public void dismissContent() {
	}

}
