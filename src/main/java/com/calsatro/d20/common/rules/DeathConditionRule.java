/*
 * Base for pluggable rules that map a creature's current hit points to Alive, Disabled, Dying or
 * Dead. Subclasses supply a name, the resolve logic and a Swing editor. peekContent builds the
 * editor once and caches it. Confirmed edits call notifyListener to report a change to whoever
 * registered through setListener.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class DeathConditionRule implements Serializable {
	/**
	 * Transient, so it is not serialized; a deserialized or deep-cloned copy has no listener until
	 * setListener is called again, and notifyListener needs one.
	 */
	private transient ChangeListener listener;
	
	public final void setListener(ChangeListener clientIn) {
		this.listener = clientIn;
	}
	
	protected final void notifyListener() {
		this.listener.stateChanged(new ChangeEvent(this));
	}
	
	public abstract String getName();
	
	public abstract DeathCondition resolve(AbstractApp<?> decorator, int currentHP, CreatureTemplate templateIn);
	
	/**
	 * Built on the first peekContent call and reused afterwards, so each call returns the same
	 * component.
	 */
	private JComponent content;
	
	public final JComponent peekContent() {
		if(null == this.content) this.content = this.buildContent();
		return this.content;
	}
	
	protected abstract JComponent buildContent();
	
	@Override
	public final String toString() {
		return this.getName();
	}
	
	/**
	 * Compares names only, so two instances of the same subclass compare equal whatever their
	 * settings.
	 */
	public final boolean equals(DeathConditionRule other) {
		return this.getName().equals(other.getName());
	}
	
	public enum DeathCondition {
		Alive,
		Disabled,
		Dying,
		Dead;
		
		private static final DeathCondition[] ALL = new DeathCondition[] {Alive, Disabled, Dying, Dead};
	}
}
