package com.lorbenix.jadvanced.mvc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A model and controller that builds its own view. Change listeners hear of edits in the view,
 * action listeners of what the user did with it.
 */
public abstract class AbstractMVC {
	private JComponent view;
	private final ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>(1);
	private final ArrayList<ActionListener> actionListeners = new ArrayList<ActionListener>(1);

	/**
	 * Builds the component that shows this model.
	 */
	protected abstract JComponent buildContent_Initial();

	/**
	 * Builds a new view, which replaces the one built before, and returns it.
	 */
	public JComponent buildView() {
		this.view = buildContent_Initial();
		return this.view;
	}

	/**
	 * The view last built; builds one if there is none yet.
	 */
	public JComponent getView() {
		if (null == this.view)
			return buildView();
		return this.view;
	}

	/**
	 * Builds the view if none has been built, so the fields it sets up can be used.
	 */
	protected void verifyView() {
		if (!isViewValid())
			buildView();
	}

	/**
	 * Whether a view has been built.
	 */
	public boolean isViewValid() {
		return null != this.view;
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Each listener gets an event whose source is this MVC.
	 */
	protected void notifyChangeListeners() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : new ArrayList<ChangeListener>(changeListeners))
			listener.stateChanged(event);
	}

	/**
	 * A listener that passes any change on to this MVC's change listeners, as a change of this
	 * MVC.
	 */
	public ChangeListener useAsChangeListener() {
		return new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				notifyChangeListeners();
			}
		};
	}

	/**
	 * A listener that passes any action on to this MVC's action listeners, with this MVC as the
	 * source.
	 */
	public ActionListener useAsActionListener() {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyActionListeners(new ActionEvent(AbstractMVC.this, e.getID(), e.getActionCommand()));
			}
		};
	}

	public void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}

	public void removeActionListener(ActionListener listener) {
		actionListeners.remove(listener);
	}

	protected void notifyActionListeners(ActionEvent event) {
		for (ActionListener listener : new ArrayList<ActionListener>(actionListeners))
			listener.actionPerformed(event);
	}
}
