package com.calsatro.animation;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Timer;

/**
 * Runs animations over a component: every tick each running animation steps and the component
 * repaints; an animation stops once its duration has passed.
 */
public class MGAnimationSchedule {
	private final Component host;
	private final Timer timer;
	private final ArrayList<Running> running = new ArrayList<Running>();

	/**
	 * @param host the component the animations are painted on
	 * @param tickMillis time between two steps
	 */
	public MGAnimationSchedule(Component host, int tickMillis) {
		this.host = host;
		this.timer = new Timer(tickMillis, e -> tick());
	}

	/**
	 * Runs the animation for the given time, from now.
	 */
	public synchronized void schedule(MGAnimation animation, int durationMillis) {
		running.add(new Running(animation, System.currentTimeMillis() + durationMillis));
		if (!timer.isRunning())
			timer.start();
		host.repaint();
	}

	private synchronized void tick() {
		long now = System.currentTimeMillis();
		for (Iterator<Running> it = running.iterator(); it.hasNext();) {
			Running r = it.next();
			if (now >= r.endsAt)
				it.remove();
			else
				r.animation.recognizeDecay(++r.ticks);
		}
		if (running.isEmpty())
			timer.stop();
		host.repaint();
	}

	/**
	 * Paints every running animation, in the order they were scheduled, each on its own copy of
	 * the graphics so that colors and strokes do not carry over.
	 */
	public synchronized void paintImmediate(Graphics screen, Dimension dimensions) {
		for (Running r : running) {
			Graphics g = screen.create();
			try {
				r.animation.paintImmediate(g, dimensions);
			} finally {
				g.dispose();
			}
		}
	}

	private static class Running {
		private final MGAnimation animation;
		private final long endsAt;
		private int ticks;

		private Running(MGAnimation animation, long endsAt) {
			this.animation = animation;
			this.endsAt = endsAt;
		}
	}
}
