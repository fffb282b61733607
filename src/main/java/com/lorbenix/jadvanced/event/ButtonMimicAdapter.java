package com.lorbenix.jadvanced.event;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Makes a component act like a button: a left press and release over it fires the action, with
 * the component as the event source. Releasing after the pointer left the component fires
 * nothing.
 */
public class ButtonMimicAdapter extends EliteMouseAdapter {
	private final ActionListener action;
	private JComponent subject;
	private boolean armed;

	/**
	 * @param subject the component to listen to; may be null and set later with setSubject
	 */
	public ButtonMimicAdapter(JComponent subject, ActionListener action) {
		this.action = action;
		setSubject(subject);
	}

	/**
	 * Moves the listening from the previous component to this one.
	 */
	public void setSubject(JComponent newSubject) {
		if (subject != null)
			subject.removeMouseListener(this);
		subject = newSubject;
		armed = false;
		if (subject != null)
			subject.addMouseListener(this);
	}

	@Override
	protected void leftPressed(MouseEvent e) {
		armed = true;
	}

	@Override
	public void mouseExited(MouseEvent e) {
		armed = false;
	}

	@Override
	protected void leftReleased(MouseEvent e) {
		if (!armed)
			return;
		armed = false;
		if (subject != null && subject.isEnabled() && subject.contains(e.getPoint()))
			action.actionPerformed(new ActionEvent(subject, ActionEvent.ACTION_PERFORMED, "click", e.getWhen(), e.getModifiersEx()));
	}
}
