package com.calsatro.animation;

import com.calsatro.d20.common.AbstractApp;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A short animation painted over a view while an MGAnimationSchedule runs it.
 */
public interface MGAnimation {
	/**
	 * Binds the animation to the application before it is scheduled.
	 */
	void initialize(AbstractApp app);

	/**
	 * Called on every tick of the schedule, counting from 1, to step the animation.
	 */
	void recognizeDecay(int tick);

	/**
	 * Paints the current step onto the view.
	 */
	void paintImmediate(Graphics screen, Dimension dimensions);
}
