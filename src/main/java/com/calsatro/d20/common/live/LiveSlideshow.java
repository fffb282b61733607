/*
 * Plays a fading slideshow on a panel. A splash image is shown first; after a 2 second delay and
 * then every 11 seconds, the panel cross-fades to the next picture from a zip archive.
 * startSlideshow, which must run off the Swing thread, opens the zip, sorts its entries, picks a
 * random start slide and starts a master timer. Each master tick builds a fader whose own frame
 * timer advances a delta and repaints the panel; when the fade ends, the next image becomes
 * current and the following one is loaded on a background thread. paint draws into the Graphics
 * the owning panel supplies, and kill stops the master timer and drops the images.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.threading.SafeThread;
import com.evrenix.common.util.Zipper;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdesktop.swingx.JXPanel;

public final class LiveSlideshow {

	/**
	 * The panel is the repaint target and, during a fade, the component whose alpha changes.
	 */
	private final JXPanel panel;
	private final Image splashImage;
	private final Dimension size;
	private final Timer timer;

	private static final int SLIDE_INTERVAL_MS = 11000;
	private static final int ANIMATION_FRAME_MS = 100;

	private Zipper zipper;
	private String[] entries;
	private int currentIndex;
	private boolean animating;
	private Image currentImage;
	/**
	 * currentImage and nextImage are written both from the Swing timers and from the
	 * LoadFutureLogic thread.
	 */
	private Image nextImage;

	private AnimatorStrategy animator;

	private static final float SLIDE_STEP = 0.01f;


	public LiveSlideshow(JXPanel panel) {
		this.panel = panel;

		timer = new Timer(SLIDE_INTERVAL_MS, new AnimatorMaster());
		// The first master tick comes 2 seconds after start; later ticks follow every 11 seconds.
		timer.setInitialDelay(2000);

		String str = "res/img/welcome.jpg";
		ImageIcon splashIcon = new ImageIcon(str);
		// If the splash cannot be loaded, splashImage stays null and a 400 by 500 default size is
		// used. startSlideshow then returns without starting.
		if (splashIcon.getImageLoadStatus() == MediaTracker.COMPLETE) {
			splashImage = splashIcon.getImage();
			size = new Dimension(splashIcon.getIconWidth(), splashIcon.getIconHeight());
		} else {
			splashImage = null;
			LoggingManager.severe(LiveFrameWRP.class, "Failed to find " + str);
			size = new Dimension(400, 500);
		}

		currentIndex = 0;
		animating = false;
	}

	public Dimension accessSize() {
		return size;
	}

	public Image imgSplash() {
		return splashImage;
	}

	public void paint(Graphics g) {
		// Once the first master tick sets animating, it is never cleared. After each fade, delta
		// is back at 0, so the fader keeps drawing the new current image at full alpha.
		if (animating && (null != animator)) {
			animator.paint(g, panel.getSize());
			return;
		} else if (null == splashImage)
			return;

		g.drawImage(splashImage, 0, 0, panel);
	}

	/**
	 * Reads one zip entry, decodes it with ImageIO and blurs it. Any failure is logged and yields
	 * null, and the stream is closed in every case.
	 */
	private Image loadImage(String name) {
		InputStream rawIn = null;

		try {
			rawIn = new BufferedInputStream(zipper.inputStreamFor(name));

			Image img = ImageIO.read(rawIn);
			img = D20ImageEffects.blurImage(img, true);
			return img;
		} catch (Exception x) {
			LoggingManager.warn(LiveSlideshow.class, "Failed to load image: " + name, x);
		} finally {
			if (null != rawIn) {
				try {
					rawIn.close();
				} catch (Exception x) {
					LoggingManager.warn(LiveSlideshow.class, "Failed to close stream", x);
				}
			}
		}
		return null;
	}

	private Image loadCurrentImage() {
		currentImage = loadImage(entries[currentIndex]);
		return currentImage;
	}

	/**
	 * Wraps past the last entry, so with 5 entries and currentIndex 4 the next image is entry 0.
	 */
	private Image loadNextImage() {
		int index = currentIndex + 1;
		if (index >= entries.length)
			index = 0;

		nextImage = loadImage(entries[index]);
		return nextImage;
	}

	public void startSlideshow() {
		// Reading and decoding from the zip happens on the calling thread, which must not be the
		// Swing thread. The timer is then started on the Swing thread through invokeLater.
		D20LF.throwIfEventThread();

		File sourceFile = new File("res/img", "slideshow.zip");
		if ((null == splashImage) || (!sourceFile.isFile()))
			return;

		try {
			zipper = new Zipper(sourceFile);
			entries = zipper.getCurrentEntries();

			// The random index is drawn before sorting, but it is only used as a position in the
			// sorted array.
			currentIndex = Dice.roll(1, entries.length) - 1;

			final int offset = entries.length;
			// With fewer than two entries there is nothing to cycle, so only the splash is shown.
			if (offset < 2)
				return;
			Arrays.sort(entries);

			// A first image that fails to load also leaves the slideshow unstarted.
			if (null == loadCurrentImage())
				return;

			// step back one so the first fade's advance lands on the chosen slide
			currentIndex = (currentIndex + offset - 1) % offset;

			// the first transition fades from the splash image to the chosen slide
			nextImage = currentImage;
			currentImage = splashImage;
		} catch (Exception x) {
			LoggingManager.severe(LiveSlideshow.class, "Failed to start slideshow", x);
			return;
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				timer.start();
			}
		});
	}

	private AnimatorStrategy newAnimator() {
		return new AnimatorFader();
	}

	/**
	 * Stops only the master timer. The image fields and animator are cleared, so paint falls back
	 * to drawing the splash image.
	 */
	public void kill() {
		if (null != timer) {
			timer.stop();

			currentImage = null;
			nextImage = null;
			animator = null;
		}
	}


	/**
	 * Cross-fades over a delta range of 0 to 2. Below 1 the current image fades out; from 1 to 2
	 * the next image fades in.
	 */
	private class AnimatorFader
			extends AnimatorStrategy {

		private AnimatorFader() {
			super();
		}

		@Override
		protected boolean activate(Timer timer) {
			// Each 100 ms frame adds 0.185, so delta passes 2.0 on the 11th frame (11 × 0.185 =
			// 2.035). A fade therefore lasts about 1.1 seconds.
			_delta += 0.185;
			if (_delta >= 2.0f) {
				// Advancing here pairs with the step back in startSlideshow. With 5 entries and
				// slide 2 chosen, currentIndex starts at 1, and the first finished fade moves it
				// to 2, matching the image being faded in.
				currentIndex++;
				if (currentIndex >= entries.length)
					currentIndex = 0;

				return true;
			}

			return false;
		}

		@Override
		protected void paint(Graphics g, Dimension size) {
			float alpha;
			Image img;
			if (_delta < 1.0f) {
				alpha = 1.0f - _delta;
				img = currentImage;
			} else if (_delta < 2.0f) {
				alpha = 1.0f - (2.0f - _delta);
				img = nextImage;
			} else {
				return;
			}

			if ((alpha < 0) || (alpha > 1)) {
				LoggingManager.severe(AnimatorFader.class, "Bad alpha: " + alpha);
				alpha = 1;
			}
			// Alpha is kept at 0.25 or above, so the image never fully vanishes mid-fade. Example:
			// delta 0.9 gives alpha 0.1, which is raised to 0.25.
			if (alpha < 0.25)
				alpha = 0.25f;
			panel.setAlpha(alpha);

			g.drawImage(img, 0, 0, panel);
		}
	}


	private class AnimatorSlider
			extends AnimatorStrategy {

		private AnimatorSlider() {
			super();
		}

		@Override
		protected boolean activate(Timer timer) {
			_delta += SLIDE_STEP;
			if (_delta >= 1.0f) {
				currentIndex++;
				if (currentIndex >= entries.length)
					currentIndex = 0;

				return true;
			}

			return false;
		}

		@Override
		protected void paint(Graphics g, Dimension size) {
			int deltaX = (int) (size.width * _delta);
			g.drawImage(currentImage, 0 - deltaX, 0, panel);
			g.drawImage(nextImage, size.width - deltaX, 0, panel);
		}

	}


	/**
	 * Base for transitions. It owns a per-transition frame timer that calls activate on each tick,
	 * finishes the transition when activate returns true, and repaints the panel on every tick.
	 */
	private abstract class AnimatorStrategy
			implements ActionListener {
		private Timer frameTimer;
		protected float _delta = 0;

		protected AnimatorStrategy() {
		}

		public Timer buildTimer() {
			frameTimer = new Timer(ANIMATION_FRAME_MS, this);
			return frameTimer;
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			boolean done = activate(frameTimer);
			if (done)
				finishTransition();

			panel.repaint();
		}

		protected abstract boolean activate(Timer timer);

		protected abstract void paint(Graphics g, Dimension size);

		private void finishTransition() {
			frameTimer.stop();

			currentImage = nextImage;
			// The following image loads on its own thread, so decoding and blurring stay off the
			// Swing thread. Until that load finishes, nextImage still holds the image just
			// promoted.
			new LoadFutureLogic().start();

			_delta = 0;
		}
	}

	private class LoadFutureLogic
			extends SafeThread {
		private LoadFutureLogic() {
			super(LoadFutureLogic.class.getName());
		}

		@Override
		protected void safeRun() {
			loadNextImage();
		}
	}


	/**
	 * Each master tick starts a new fader with delta 0 and its own repeating 100 ms frame timer.
	 */
	private class AnimatorMaster
			implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			animating = true;
			animator = newAnimator();

			Timer timer = animator.buildTimer();
			timer.setRepeats(true);
			timer.start();
		}
	}
}
