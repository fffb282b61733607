package com.lorbenix.jadvanced.button;

import java.awt.event.ActionEvent;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A button that fires as soon as it is pressed, and again every repeat interval while it is held,
 * once the delay has passed. Releasing fires nothing more.
 */
public class RepeaterButton extends JButton {
	private static final int REPEAT_INTERVAL = 100;

	private final Timer timer;
	private int delay = 300;
	private boolean down;

	public RepeaterButton(Icon icon) {
		super(icon);
		this.timer = new Timer(REPEAT_INTERVAL, e -> fire());
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				recognizeModel();
			}
		});
	}

	/**
	 * Milliseconds between the press and the first repeat.
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	private void recognizeModel() {
		ButtonModel model = getModel();
		boolean nowDown = model.isArmed() && model.isPressed() && isEnabled();
		if (nowDown && !down) {
			down = true;
			fire();
			timer.setInitialDelay(delay);
			timer.restart();
		} else if (!nowDown && down) {
			down = false;
			timer.stop();
		}
	}

	private void fire() {
		super.fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
	}

	/**
	 * The model's own action on release is dropped; this button fires on press and repeat.
	 */
	@Override
	protected void fireActionPerformed(ActionEvent event) {
	}
}
