/*
 * Wraps one content component and, while blocked, lays a translucent Overlay over it that swallows
 * mouse, focus and drag-and-drop input and shows an optional spinner, banner, progress bar and
 * cancel button. startBlocking and stopBlocking nest through a counter, so the overlay is created
 * on the first start and removed only when every start has been matched. Progress and message
 * updates may come from any thread; they are filtered for change, applied on the Swing event
 * thread and forwarded to an optional piggy-backed listener. Direct add calls are refused, and
 * content goes in through setContent.
 */
package com.calsatro.d20.laf;

import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.icon.RepaintingIcon_Spinner;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.layout.AbsoluteLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.collections.Closure;

public class BlockerView extends JLayeredPane implements ProgressListener {
	private interface Layer {
		Integer CONTENT = Integer.valueOf(0);

		Integer OVERLAY = Integer.valueOf(100);
	}

	/**
	 * Progress updates within one percentage point of the last scheduled value are dropped.
	 */
	private static final float PROGRESS_THRESHOLD = 1f;

	/**
	 * Overlay alpha at which the fade-in ends and the banner, spinner and cancel button appear.
	 */
	private static final int FULL_ALPHA = 192;

	private static final int SPINNER_SIZE = 24;

	private boolean animated;

	private final Color overlayColor;

	private JComponent content = null;

	private AbstractButton cancelButton;

	private final JLabel bannerLabel;

	private final JProgressBar progressBar;

	private Overlay overlay;

	/**
	 * Count of unmatched startBlocking calls; the overlay exists only while it is above zero.
	 */
	private int blockCount;

	private Component componentRequestingFocus;

	private Closure postBlockingClosure;

	/**
	 * message and progress hold the last values scheduled for display and serve only to filter
	 * repeated updates.
	 */
	private transient String message;

	private transient float progress;

	private ProgressListener progressListener;
	private final Color foregroundColor;

	public BlockerView(final JComponent content) {
		this();

		setContent(content);
	}

	public BlockerView() {
		this(new JProgressBar());
	}

	private BlockerView(final JProgressBar progressBar) {
		this.bannerLabel = new JLabel();
		this.bannerLabel.setHorizontalAlignment(SwingConstants.CENTER);

		this.progressBar = progressBar;
		this.progressBar.setMinimum(0);
		this.progressBar.setMaximum(100);
		this.progressBar.setVisible(false);

		this.overlay = null;
		this.blockCount = 0;

		// With GREY_OUT false the overlay base color is black at alpha 100 and the banner and
		// spinner are white.
		final boolean GREY_OUT = false;
		this.overlayColor = GREY_OUT ? null : new Color(0, 0, 0, 100);
		this.foregroundColor = GREY_OUT ? Color.BLACK : Color.WHITE;
		this.bannerLabel.setForeground(foregroundColor);

		this.progressListener = null;
	}

	public BlockerView(ProgressListener pListener) {
		this();

		piggyBackProgressListener(pListener);
	}

	/**
	 * This method must be called before any progress updates occur. Progress and
	 * message updates are also forwarded to the given listener.
	 */
	public final void piggyBackProgressListener(ProgressListener pListener) {
		this.progressListener = pListener;
	}

	public void setBlockingCursor(Cursor cursor) {
		this.overlay.setCursor(cursor);
	}

	/**
	 * @deprecated has no effect.
	 */
	@Deprecated
	public void setBusyTimerDelay(int ms) {
		// ignore
	}

	public void setContent(final JComponent control) {
		// Off the event thread the content is swapped there, and the caller waits for it.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingSafe.runWait(new SafeRunnable("BlockerView.setContent") {
				@Override
				protected void safeRun() {
					setContent(control);
				}
			});
			return;
		}

		// The old content is removed first, so the content layer holds at most one component.
		if (null != this.content) {
			super.remove(this.content);
		}

		this.content = control;
		if (null != control) {
			super.add(this.content, Layer.CONTENT);
		}
		validate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (this.content != null) return this.content.getPreferredSize();

		return super.getPreferredSize();
	}

	@Override
	public void doLayout() {
		super.doLayout();

		final Dimension size = getSize();

		// The layout manager is forced to null, so content and overlay are each stretched to the
		// full size here.
		if (null != this.content) {
			this.content.setBounds(0, 0, size.width, size.height);
			this.content.validate();
		}

		if (null != this.overlay) {
			overlay.setBounds(0, 0, size.width, size.height);
			this.overlay.validate();
		}
	}

	/**
	 * Full-size glass over the content while blocking; a Swing Timer first fades its alpha in,
	 * then drives the spinner animation.
	 */
	private class Overlay extends JComponent implements ActionListener {
		private Timer timer;

		private int alpha;

		private int spinnerY;

		private final RepaintingIcon_Spinner spinner;

		private Overlay() {
			final MouseStopper ms = new MouseStopper();
			addMouseListener(ms);
			addMouseMotionListener(ms);

			addFocusListener(new FocusStopper());
			setFocusable(true);

			final DropStopper ds = new DropStopper();
			new DropTarget(this, ds);

			setCursor(new Cursor(Cursor.WAIT_CURSOR));

			this.alpha = 0;

			this.spinner = new RepaintingIcon_Spinner(SPINNER_SIZE, SPINNER_SIZE);
			this.spinner.setColor(foregroundColor);
			this.spinner.setFrameInterval(0);

			setLayout(new AbsoluteLayout());

			// The shared banner and progress bar start hidden here; the banner is shown when the
			// fade-in completes.
			if (null != bannerLabel) {
				bannerLabel.setVisible(false);
				add(bannerLabel);
			}

			progressBar.setVisible(false);
			add(progressBar);
		}

		private void addCancelButtonToOverlay() {
			add(cancelButton);

			validate();
			repaint();
		}

		private void removeCancelButtonFromOverlay() {
			remove(cancelButton);

			validate();
			repaint();
		}

		/**
		 * Stacks the visible parts downward from a start point that centres the spinner and banner
		 * vertically: with height 400, a 24-high spinner and a 16-high banner, nextY starts at 200
		 * - 20 = 180, the spinner sits at 180 and the banner at 206.
		 */
		public void doLayout() {
			super.doLayout();

			final Dimension layoutSize = getSize();

			final boolean animatedShow = animated;
			// A null or empty banner takes no space.
			final boolean bannerShow = null != bannerLabel.getText() && !bannerLabel.getText().isEmpty();
			final boolean progressShow = progressBar.isVisible();
			final boolean cancelShow = null != cancelButton;

			final Dimension bannerSize = bannerLabel.getPreferredSize();
			final Dimension progressSize = progressBar.getPreferredSize();

			final Dimension cancelSize = null != cancelButton ? cancelButton.getPreferredSize() : null;

			int paddedHeight = 0;
			if (animatedShow) {
				paddedHeight += SPINNER_SIZE;
			}
			if (bannerShow) {
				paddedHeight += bannerSize.height;
			}

			final int centerX = layoutSize.width / 2;
			int nextY = layoutSize.height / 2 - paddedHeight / 2;

			if (animatedShow) {
				spinnerY = nextY;

				nextY += SPINNER_SIZE + 2;
			}

			if (bannerShow) {
				bannerLabel.setBounds(0, nextY, layoutSize.width - 1, bannerSize.height);
				// The gap under the banner is 2 when a progress bar follows and 4 otherwise.
				nextY += bannerSize.height + (progressShow ? 2 : 4);
			}

			if (progressShow) {
				progressBar.setBounds(centerX - progressSize.width / 2, nextY, progressSize.width, progressSize.height);
				nextY += progressSize.height + 4;
			}

			if (cancelShow) {
				cancelButton.setBounds(centerX - cancelSize.width / 2, nextY, cancelSize.width, cancelSize.height);
			}
		}

		// Registered only so that mouse events are swallowed by the overlay
		private class MouseStopper extends MouseAdapter {
		}

		/**
		 * Keeps keyboard focus on the overlay: when focus moves to a component inside this
		 * BlockerView, the overlay asks for it back, while focus moving to components outside is
		 * left alone.
		 */
		private class FocusStopper extends FocusAdapter {
			private boolean isBlockerAncestor(final Container p) {
				// Side effect: finding the view as an ancestor makes the overlay request focus.
				if (p == BlockerView.this) {
					requestFocusInWindow();
					return true;
				}
				return false;
			}

			public void focusLost(final FocusEvent event) {
				final Component opp = event.getOppositeComponent();

				// OPP may be null on focus-lost
				if (opp != null) {
					Container p = opp.getParent();
					while (p != null) {
						if (isBlockerAncestor(p)) return;
						p = p.getParent();
					}
				}
			}
		}

		private class DropStopper extends DropTargetAdapter {

			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
				dtde.rejectDrag();
			}

			@Override
			public void dragOver(DropTargetDragEvent dtde) {
				dtde.rejectDrag();
			}

			@Override
			public void drop(DropTargetDropEvent dtde) {
				dtde.rejectDrop();
			}
		}

		/**
		 * The timer is created lazily on the first paint, so the fade begins only once the overlay
		 * is actually painted.
		 */
		protected void paintComponent(final Graphics graphics) {
			super.paintComponent(graphics);

			if (null == timer) {
				timer = new Timer(1000 / 24, this);
				timer.start();
			}

			final Dimension size = getSize();

			if (null != overlayColor) {
				graphics.setColor(LAF.Colors.withAlpha(overlayColor, alpha));
				graphics.fillRect(0, 0, size.width, size.height);
			}

			// During the fade only the tinted fill is drawn; the spinner waits for full alpha.
			if (alpha < FULL_ALPHA) return;

			if (animated) {
				spinner.paintIcon(this, graphics, size.width / 2 - SPINNER_SIZE / 2, spinnerY);
			}
		}

		/**
		 * Each tick adds 32 to alpha, so from 0 the fade reaches 192 after 6 ticks of 41 ms, about
		 * a quarter second; the timer then slows to 62 ms per spinner frame.
		 */
		public void actionPerformed(final ActionEvent event) {
			if (alpha < FULL_ALPHA) {
				final int ALPHA = 32;
				alpha += ALPHA;

				if (alpha >= FULL_ALPHA) {
					final int SPINNER_DELAY = 1000 / 16;
					timer.setDelay(SPINNER_DELAY);

					if (null != bannerLabel) {
						bannerLabel.setVisible(true);
					}
					if (null != cancelButton) {
						addCancelButtonToOverlay();
					}
				}
			} else {
				spinner.nextFrame();
			}

			repaint();
		}

		private void stopTimer() {
			if (null != timer) {
				timer.stop();
			}
		}
	}

	public boolean isBlocking() {
		return this.blockCount > 0;
	}

	public void startBlocking() {
		SafeRunnable run = new SafeRunnable("BlockerView.startBlocking") {
			@Override
			protected void safeRun() {
				doStartBlocking();
			}
		};

		SwingSafe.runWait(run);
	}

	private void doStartBlocking() {
		SwingSafe.throwIfNotEventThread();

		// Nested calls only bump the count; the first one resets the update filters and builds a
		// new overlay.
		this.blockCount++;

		if (1 == this.blockCount) {
			// Clearing the message makes the next banner update pass isMessageChanged.
			message = null;
			progress = Float.NEGATIVE_INFINITY;

			this.overlay = new Overlay();
			super.add(this.overlay, Layer.OVERLAY);

			final KeyboardFocusManager fManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			final Component focusOwner = fManager.getFocusOwner();

			// Focus is pulled to the overlay only if it is currently inside this view, so focus
			// elsewhere in the window is left alone.
			if (focusOwner != null && (focusOwner == this || SwingUtilities.isDescendingFrom(focusOwner, this))) {
				overlay.requestFocusInWindow();
			}

			validate();
			repaint();
		}
	}

	public void stopBlocking() {
		class StopBlockingLogic extends SafeRunnable {
			StopBlockingLogic() {
				super("BlockerView.stopBlocking");
			}

			@Override
			protected void safeRun() {
				BlockerView.this.doStopBlocking();
			}
		};

		final StopBlockingLogic sBl = new StopBlockingLogic();

		SwingSafe.runWait(sBl);
	}

	private boolean doStopBlocking() {
		SwingSafe.throwIfNotEventThread();

		// An unmatched stop is logged and ignored, keeping the count from going negative.
		if (0 == this.blockCount) {
			LoggingManager.warn(BlockerView.class, "Ignoring attempt to stop blocking when not already blocking");
			return false;
		}

		this.blockCount--;

		// Only the last matching stop removes the overlay, stops its timer, clears the banner text
		// and runs the deferred focus request, then returns true.
		if (0 == this.blockCount) {
			super.remove(this.overlay);
			validate();
			repaint();

			overlay.stopTimer();
			overlay = null;

			if (null != bannerLabel) {
				bannerLabel.setText("");
			}

			requestComponentFocus();

			return true;
		}

		return false;
	}

	/**
	 * Runs the post-blocking closure with the saved component if one is set, otherwise requests
	 * focus for that component; either way both are cleared, so each request applies to one
	 * unblocking.
	 */
	protected void requestComponentFocus() {
		if (postBlockingClosure != null)
			postBlockingClosure.execute(componentRequestingFocus);
		else if (componentRequestingFocus != null) {
			componentRequestingFocus.requestFocusInWindow();
		}

		clearPostBlocking();
	}

	/**
	 * Applied later on the event thread; a live overlay is revalidated so the spinner's space
	 * appears or disappears in its layout.
	 */
	public void setAnimated(final boolean animated) {
		SafeRunnable run = new SafeRunnable("BlockerView.setAnimated") {
			@Override
			protected void safeRun() {
				BlockerView.this.animated = animated;

				if (null != overlay) {
					overlay.invalidate();
					overlay.validate();
					BlockerView.this.repaint();
				}
			}
		};

		SwingSafe.runLater(run);
	}

	public final boolean isAnimated() {
		return this.animated;
	}

	public final void setBanner(final String text) {
		updateMessage(text);
	}

	public final void setBannerFont(final Font font) {
		this.bannerLabel.setFont(font);
	}

	/**
	 * Swaps the button on the event thread and waits; if an overlay exists, the old button is
	 * removed and the new one added at once rather than at the end of the fade.
	 */
	public void setCancelButton(final AbstractButton cancelButton) {
		class AssignCancelButtonLogic extends SafeRunnable {
			AssignCancelButtonLogic() {
				super("setCancelButton");
			}

			@Override
			protected void safeRun() {
				if (null != BlockerView.this.cancelButton && null != overlay) {
					overlay.removeCancelButtonFromOverlay();
				}

				BlockerView.this.cancelButton = cancelButton;

				if (null != overlay) {
					overlay.addCancelButtonToOverlay();
				}
			}
		};

		final AssignCancelButtonLogic abl = new AssignCancelButtonLogic();

		SwingSafe.runWait(abl);
	}

	public void removeCancelButton() {

		class RemoveCancelButtonLogic extends SafeRunnable {
			RemoveCancelButtonLogic() {
				super("BlockerView.removeCancelButton");
			}

			@Override
			protected void safeRun() {
				if (null != cancelButton && null != overlay) {
					overlay.removeCancelButtonFromOverlay();
				}

				cancelButton = null;
			}
		};

		SwingSafe.runWait(new RemoveCancelButtonLogic());
	}

	public void setEnabled_CancelButton(final boolean enabled) {
		SafeRunnable run = new SafeRunnable("setEnabled_CancelButton") {
			@Override
			protected void safeRun() {
				if (cancelButton != null) {
					cancelButton.setEnabled(enabled);
				}
			}
		};

		SwingSafe.runWait(run);
	}

	private void applyMessage(String message) {
		SwingSafe.throwIfNotEventThread();

		this.bannerLabel.setText(message);
		this.bannerLabel.setToolTipText(message);

		if (progressListener != null)
			progressListener.updateMessage(message);
	}

	private void applyProgress(float progressPercent) {
		SwingSafe.throwIfNotEventThread();

		// The bar is shown or hidden only when its state flips, and the view is revalidated then
		// because the overlay layout depends on its visibility.
		final boolean progressHidden = !progressBar.isVisible();
		// A negative percentage hides the bar; otherwise the value is truncated to int on the
		// 0..100 bar, so 42.9 shows 42.
		if (progressPercent < 0f) {
			if (!progressHidden) {
				progressBar.setVisible(false);

				this.validate();
				this.repaint();
			}
		} else {
			progressBar.setValue((int) progressPercent);

			if (progressHidden) {
				progressBar.setVisible(true);

				this.validate();
				this.repaint();
			}
		}

		if (progressListener != null)
			progressListener.updateProgress(progressPercent);
	}

	@Override
	public final void updateMessage(String message) {
		// Only schedule a UI update when the message changed
		if (isMessageChanged(message)) {
			class ABLogic extends SafeRunnable {
				ABLogic() {
					super("BlockerView.updateMessage");
				}

				@Override
				protected void safeRun() {
					applyMessage(message);
				}
			}

			SwingSafe.runLater(new ABLogic());

			// The stored message is updated when the update is scheduled, so repeats are dropped
			// even before the earlier update has been applied.
			this.message = message;
		}
	}

	/**
	 * A null stored message counts as changed for any input, including null.
	 */
	private boolean isMessageChanged(String message) {
		return this.message == null || !this.message.equals(message);
	}

	/**
	 * progress is reset when blocking starts, so the first update of each blocking is sent.
	 */
	private boolean isProgressChanged(float progressPercent) {
		// The gap must exceed 1: going from 10 to 11 is dropped, while 10 to 11.5 is sent.
		return Math.abs(this.progress - progressPercent) > PROGRESS_THRESHOLD;
	}
	
	@Override
	public final void updateProgress(final float progressPercent) {
		// Only schedule a UI update when the progress changed noticeably
		if (isProgressChanged(progressPercent)) {
			class ABLogic extends SafeRunnable {
				ABLogic() {
					super("BlockerView.updateProgress");
				}

				@Override
				protected void safeRun() {
					applyProgress(progressPercent);
				}
			}

			SwingSafe.runLater(new ABLogic());
			
			this.progress = progressPercent;
		}
	}

	public final void updateProgress(final float progressPercent, final String message) {
		// Only schedule a UI update when the message or progress changed
		if (isMessageChanged(message) || isProgressChanged(progressPercent)) {
			class ABLogic extends SafeRunnable {
				ABLogic() {
					super("BlockerView.updateProgressAndMessage");
				}

				@Override
				protected void safeRun() {
					applyProgress(progressPercent);
					applyMessage(message);
				}
			}
			SwingSafe.runLater(new ABLogic());
			
			this.message = message;
			this.progress = progressPercent;
		}
	}

	private void clearPostBlocking() {
		this.componentRequestingFocus = null;
		this.postBlockingClosure = null;
	}

	public void setComponentRequestingFocus(final Component caller) {
		this.componentRequestingFocus = caller;
	}

	/**
	 * The closure replaces the plain focus request at the next full unblocking and receives the
	 * given component as its argument.
	 */
	public void setPostBlockingClosure(final Closure postBlockingClosure, final Component componentRequestingFocus) {
		this.componentRequestingFocus = componentRequestingFocus;
		this.postBlockingClosure = postBlockingClosure;
	}

	/**
	 * Any layout manager passed in is replaced by null, since doLayout positions content and
	 * overlay itself.
	 */
	public final void setLayout(final LayoutManager mgr) {
		// ignore
		super.setLayout(null);
	}

	/**
	 * Every add overload throws, leaving setContent and the internal overlay handling as the only
	 * ways to add children.
	 */
	public final Component add(Component comp) {
		throw new UnsupportedOperationException("Components can't be added directly to a BlockerView.  Use setContent() instead.");
	}

	public final Component add(String name, Component comp) {
		throw new UnsupportedOperationException("Components can't be added directly to a BlockerView.  Use setContent() instead.");
	}

	public final Component add(Component comp, int index) {
		throw new UnsupportedOperationException("Components can't be added directly to a BlockerView.  Use setContent() instead.");
	}

	public final void add(Component comp, Object constraints, int index) {
		throw new UnsupportedOperationException("Components can't be added directly to a BlockerView.  Use setContent() instead.");
	}

	public final void add(Component comp, Object constraints) {
		throw new UnsupportedOperationException("Components can't be added directly to a BlockerView.  Use setContent() instead.");
	}
}
