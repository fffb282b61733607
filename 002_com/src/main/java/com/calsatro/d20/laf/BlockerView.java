/*
 * Covers a content component with a translucent overlay that takes mouse, focus and drag input
 * away from it while one or more blocking requests are open. startBlocking and stopBlocking keep a
 * nested count. The first start creates an Overlay on a higher layer, and the last stop removes it
 * and hands focus back. The Overlay fades in on a Swing timer, then reveals the banner, the cancel
 * button and an animated spinner, laid out in a centered column. Message and progress updates are
 * filtered against the last accepted values, queued to the event thread, and mirrored to an
 * optional piggy-back listener.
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
    /**
     * Progress updates within this many percentage points of the last accepted value are dropped;
     * with 40 stored, 40.8 is ignored but 41.5 goes through.
     */
    private static final float PROGRESS_EPSILON = 1.0f;

    /**
     * Alpha the overlay background fades up to; the spinner, banner and cancel button appear only
     * once it is reached.
     */
    private static final int FULL_ALPHA = 0xC0; // Opaque is 0xFF
    /**
     * Width and height in pixels of the spinner icon, also reserved above the banner when the
     * overlay lays out.
     */
    private static final int SPINNER_SIZE = 24;

    /**
     * Layer constants that represent z-ordering.
     */
    private interface Layer {
        // Lowest layer
        Integer CONTENT = 0;
        /**
         * Higher than CONTENT, so the overlay paints over the content and is the first to receive
         * input.
         */
        Integer OVERLAY = 100;
        // Highest layer
    }

    /**
     * Full-size pane over the content that absorbs mouse, focus and drop events, paints the fading
     * tint and the spinner, and hosts the banner, progress bar and cancel button. A new one is
     * built for every first block request.
     */
    private class Overlay extends JComponent implements ActionListener {
        /**
         * Created on the first paint; it ticks every 41 ms during the fade, then every 62 ms to
         * step the spinner.
         */
        private Timer timer;

        /**
         * Current tint alpha, rising from 0 to FULL_ALPHA in steps of 32.
         */
        private int alpha;
        /**
         * Top of the spinner, computed in doLayout and read in paintComponent.
         */
        private int spinnerY;

        private final RepaintingIcon_Spinner spinner;

        private Overlay() {
            // Registering listeners, even ones with no handlers, makes the overlay the target of
            // mouse events over its area, so they never reach the content below.
            MouseStopper mouseStopper = new MouseStopper();
            this.addMouseListener(mouseStopper);
            this.addMouseMotionListener(mouseStopper);
            this.addFocusListener(new FocusStopper());
            this.setFocusable(true);
            // We use the drop target class to stop drag introspection.
            new DropTarget(this, new DropStopper());
            // Each new overlay starts with the wait cursor; setBlockingCursor changes the cursor
            // of the current overlay only.
            this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

            alpha = 0x00;

            spinner = new RepaintingIcon_Spinner(SPINNER_SIZE, SPINNER_SIZE);
            spinner.setColor(foregroundColor);
            spinner.setFrameInterval(0);

            this.setLayout(new AbsoluteLayout());

            // Adding the shared label and bar moves them out of any earlier overlay, because a
            // Swing component has only one parent. Both start hidden until the fade completes or
            // progress arrives.
            if (null != bannerLabel) {
                bannerLabel.setVisible(false);
                this.add(bannerLabel);
            }

            progressBar.setVisible(false);
            this.add(progressBar);
        }

        /**
         * Called when the fade finishes or when a button is set during blocking; validate and
         * repaint follow because the children changed.
         */
        private void addCancelButtonToOverlay() {
            this.add(cancelButton);
            this.validate();
            this.repaint();
        }

        private void removeCancelButtonFromOverlay() {
            this.remove(cancelButton);
            this.validate();
            this.repaint();
        }

        /**
         * Stacks the spinner, banner, progress bar and cancel button from top to bottom. Only the
         * spinner and banner count toward the height used for vertical centering, so the bar and
         * button hang below the centered block. For example, a 400x300 overlay with a spinner and
         * a 16-pixel banner gives requiredHeight 40 and startY 150 - 20 = 130. The spinner goes at
         * 130, the banner at 156, and a progress bar at 174, centered on x 200.
         */
        @Override
        public void doLayout() {
            super.doLayout();

            Dimension overlaySize = this.getSize();
            boolean useSpinner = BlockerView.this.animated;
            // A banner counts only when it has non-empty text, whether or not it is visible yet.
            boolean useBanner = null != BlockerView.this.bannerLabel.getText() && !BlockerView.this.bannerLabel.getText().isEmpty();
            // setProgressNow turns this on with the first non-negative value and off with a
            // negative one.
            boolean useProgress = BlockerView.this.progressBar.isVisible();
            boolean useCancel = null != BlockerView.this.cancelButton;

            // Preferred sizes
            Dimension bannerDimension = BlockerView.this.bannerLabel.getPreferredSize();
            Dimension progressDimension = BlockerView.this.progressBar.getPreferredSize();
            Dimension cancelDimension = null == BlockerView.this.cancelButton ? null : BlockerView.this.cancelButton.getPreferredSize();


            // Height used to center the spinner and banner vertically:
            int requiredHeight = 0;
            if (useSpinner) {
                requiredHeight = requiredHeight + SPINNER_SIZE;
            }
            if (useBanner) {
                requiredHeight = requiredHeight + bannerDimension.height;
            }

            int startX;
            int startY = overlaySize.height / 2 - requiredHeight / 2;

            startX = overlaySize.width / 2;

            if (useSpinner) {
                spinnerY = startY;
                startY = startY + SPINNER_SIZE + 2;
            }
            if (useBanner) {
                // The banner spans the full width; the label centers its text.
                BlockerView.this.bannerLabel.setBounds(0, startY, overlaySize.width - 1, bannerDimension.height);
                // The gap below the banner is 2 pixels when a progress bar follows, otherwise 4
                // before the cancel button.
                startY = startY + bannerDimension.height + (useProgress ? 2 : 4);
            }
            if (useProgress) {
                BlockerView.this.progressBar.setBounds(startX - progressDimension.width / 2, startY, progressDimension.width, progressDimension.height);
                startY = startY + progressDimension.height + 4;
            }
            if (useCancel) {
                BlockerView.this.cancelButton.setBounds(startX - cancelDimension.width / 2, startY, cancelDimension.width, cancelDimension.height);
            }
        }

        /**
         * The timer is started on the first paint, so the fade begins only once the overlay is
         * drawn. Below FULL_ALPHA only the tint is painted.
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            if (null == timer) {
                timer = new Timer(41, this);
                timer.start();
            }

            Dimension overlaySize = this.getSize();

            if (null != backgroundColor) {
                // LAF.Colors.withAlpha receives the current fade alpha, so the tint deepens with
                // each tick.
                g.setColor(LAF.Colors.withAlpha(backgroundColor, alpha));
                g.fillRect(0, 0, overlaySize.width, overlaySize.height);
            }

            if (alpha < FULL_ALPHA) {
                return;
            }

            if (BlockerView.this.animated) {
                int spinnerX = overlaySize.width / 2 - SPINNER_SIZE / 2;
                spinner.paintIcon(this, g, spinnerX, spinnerY);
            }
        }

        /**
         * Timer tick. Six steps of 32 take alpha from 0 to 192, which equals FULL_ALPHA. After
         * about 246 ms the delay becomes 62 ms, the banner is shown and any cancel button is
         * added. Later ticks only advance the spinner frame.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if (alpha < FULL_ALPHA) {
                alpha = alpha + 32;
                if (alpha >= FULL_ALPHA) {
                    // Slow the timer down for the spinner animation.
                    timer.setDelay(62);
                    // Just finished fading in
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

        /**
         * Called after the overlay is removed; without it the timer would keep firing and
         * repainting the detached overlay.
         */
        private void stopTimer() {
            if (null != timer) {
                timer.stop();
            }
        }

        /**
         * Has no handlers; being registered is enough to absorb mouse and motion events.
         */
        private class MouseStopper extends MouseAdapter {
        }

        /**
         * Pulls focus back to the overlay when it moves to a component inside the BlockerView.
         */
        private class FocusStopper extends FocusAdapter {
            /**
             * If the container is the BlockerView, requests focus for the overlay.
             *
             * @param c container to check
             * @return true if the container is the BlockerView
             */
            private boolean isBlockerView(Container c) {
                if (c == BlockerView.this) {
                    Overlay.this.requestFocusInWindow();
                    return true;
                }
                return false;
            }

            /**
             * The walk starts at the parent of the component gaining focus and stops at the first
             * match. A null opposite component, as when focus goes to another application, is
             * ignored, and focus moving outside this view is left alone.
             */
            @Override
            public void focusLost(FocusEvent e) {
                Component c = e.getOppositeComponent();
                if (null != c) {
                    Container p = c.getParent();
                    while (null != p) {
                        if (this.isBlockerView(p)) {
                            break;
                        }
                        p = p.getParent();
                    }
                }
            }
        }

        /**
         * Rejects every drag and drop over the overlay, so dropped data cannot reach the content.
         */
        private class DropStopper extends DropTargetAdapter {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                dtde.rejectDrag();
            }

            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                dtde.rejectDrag();
            }

            public void drop(DropTargetDropEvent dtde) {
                dtde.rejectDrop();
            }
        }
    }

    /**
     * When true, the overlay paints a spinner once it has faded in.
     */
    private boolean animated;

    /**
     * Tint painted under the fade alpha; paintComponent skips the tint when this is null.
     */
    private final Color backgroundColor;
    /**
     * Used for the spinner and the banner text.
     */
    private final Color foregroundColor;


    /**
     * The content for the view when the overlay isn't present (default).
     */
    private JComponent content = null;

    /**
     * The overlay -- present only when isBlocking() is true.
     * Covers the content and any other components.
     */
    private Overlay overlay;

    /**
     * The banner -- a plain label rendered in the center of
     * the overlay.  It will be hidden at the start and revealed
     * when the fade-in is finished.
     */
    private final JLabel bannerLabel;

    /**
     * The cancel button
     */
    private AbstractButton cancelButton;

    /**
     * Shared by every overlay, with range 0 to 100; values from updateProgress are truncated to
     * int.
     */
    private final JProgressBar progressBar;

    /**
     * Number of active block requests. 0 means not blocking.
     */
    private int blockCount;


    /**
     * Component to refocus, or to pass to postBlockingClosure, when the last block ends; cleared
     * after use.
     */
    private Component componentRequestingFocus;
    private Closure postBlockingClosure;

    /**
     * Last message and progress accepted on the calling thread, used only to filter repeats; they
     * are set before the queued UI update runs.
     */
    private transient String message;
    private transient float progress;

    /**
     * Optional listener that also receives every message and progress update.
     */
    private ProgressListener piggyBackListener;

    /**
     * Every public constructor reaches this one with a new JProgressBar.
     */
    private BlockerView(final JProgressBar progressBar) {
        this.bannerLabel = new JLabel();
        this.bannerLabel.setHorizontalAlignment(SwingConstants.CENTER);

        this.progressBar = progressBar;
        this.progressBar.setMinimum(0);
        this.progressBar.setMaximum(100);
        this.progressBar.setVisible(false);

        overlay = null;
        blockCount = 0;

        boolean veryTransparent = false;
        // With veryTransparent fixed to false, the tint is black at alpha 100 and the foreground
        // is white.
        backgroundColor = veryTransparent ? null : new Color(0, 0, 0, 100);

        foregroundColor = veryTransparent ? Color.BLACK : Color.WHITE;

        this.bannerLabel.setForeground(foregroundColor);

        piggyBackListener = null;
    }

    /**
     * Installs the given component as content from the start.
     */
    public BlockerView(final JComponent expandMe) {
        this();
        setContent(expandMe);
    }

    public BlockerView() {
        this(new JProgressBar());
    }

    public BlockerView(ProgressListener listener) {
        this();
        piggyBackProgressListener(listener);
    }

    public final void piggyBackProgressListener(ProgressListener listener) {
        this.piggyBackListener = listener;
    }

    public void setBlockingCursor(Cursor blockingCursor) {
        overlay.setCursor(blockingCursor);
    }

    /**
     * Replaces the content on the CONTENT layer. super.add is required because this class's own
     * add overloads throw. Passing null just removes the current content.
     */
    public void setContent(JComponent contentComponent) {
        if (null != this.content) {
            super.remove(this.content);
        }

        this.content = contentComponent;

        if (null != contentComponent) {
            super.add(contentComponent, Layer.CONTENT);
        }

        this.validate();
        this.repaint();
    }

    /**
     * Sized after the content, because the overlay adds nothing to the size.
     */
    public Dimension getPreferredSize() {
        if (this.content != null) {
            return this.content.getPreferredSize();
        }
        return super.getPreferredSize();
    }

    /**
     * Handles layout of the content and the overlay.
     */
    public void doLayout() {
        // Content and overlay both fill the whole area; the layer, not the position, puts the
        // overlay on top.
        super.doLayout();

        Dimension panelSize = this.getSize();
        if (null != this.content) {
            content.setBounds(0, 0, panelSize.width, panelSize.height);
            content.validate();
        }

        if (null != this.overlay) {
            overlay.setBounds(0, 0, panelSize.width, panelSize.height);

            overlay.validate();
        }
    }


    public boolean isBlocking() {
        return this.blockCount > 0;
    }

    /**
     * Runs doStartBlocking through SwingSafe.runWait. Each call must be matched by one
     * stopBlocking, because the overlay stays until the count returns to zero.
     */
    public void startBlocking() {
        SwingSafe.runWait(new SafeRunnable("BlockerView.startBlocking") {
            protected void safeRun() {
                doStartBlocking();
            }
        });
    }

    private void doStartBlocking() {
        SwingSafe.throwIfNotEventThread();
        this.blockCount++;

        // Only the first request builds the overlay; nested requests just raise the count.
        // Resetting message to null makes the next updateMessage always count as a change.
        if (1 == this.blockCount) {
            // We have just started the first blocker request
            this.message = null;
            this.progress = 0;

            // Switch to the overlay
            this.overlay = this.new Overlay();
            super.add(overlay, Layer.OVERLAY);

            // If focus was inside this view, move it to the overlay
            KeyboardFocusManager KFM = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            Component focusComponent = KFM.getFocusOwner();
            // Focus moves to the overlay only when it was inside this view, so blocking does not
            // pull focus away from other panels or windows.
            if (focusComponent != null && (focusComponent == this || SwingUtilities.isDescendingFrom(focusComponent, this))) {
                overlay.requestFocusInWindow();
            }

            this.validate();
            this.repaint();
        }
    }

    public void stopBlocking() {
        class StopBlockingLogic extends SafeRunnable {
            StopBlockingLogic() {
                super("BlockerView.stopBlocking");
            }

            protected void safeRun() {
                doStopBlocking();
            }
        }

        SwingSafe.runWait(new StopBlockingLogic());
    }

    /**
     * Returns true only for the call that ends blocking. An unmatched stop logs a warning and
     * leaves the count at zero. For example, after two starts and three stops, the second stop
     * removes the overlay and the third is ignored.
     */
    private boolean doStopBlocking() {
        SwingSafe.throwIfNotEventThread();
        if (0 == this.blockCount) {
            LoggingManager.warn(BlockerView.class, "Ignoring attempt to stop blocking when not already blocking");
            return false;
        }

        // Decrement, and see whether we have hit zero yet.
        this.blockCount--;

        if (0 == this.blockCount) {
            // We are no longer blocking -- switch from the overlay to just the content.
            super.remove(overlay);

            this.validate();
            this.repaint();
            // Stop and nullify the overlay
            overlay.stopTimer();
            overlay = null;


            if (null != this.bannerLabel) {
                // Clearing the text keeps the next overlay from laying out or showing the old
                // banner.
                this.bannerLabel.setText("");
            }

            requestComponentFocus();
            return true;
        }
        return false;
    }

    /**
     * Call when unblocking UI to return focus to previously focused Component.
     */
    protected void requestComponentFocus() {
        // A closure takes priority and receives the stored component, possibly null, in place of
        // requestFocusInWindow. Either way both are cleared, so a request applies to one unblock
        // only.
        if (postBlockingClosure != null) {
            postBlockingClosure.execute(componentRequestingFocus);
        } else if (componentRequestingFocus != null) {
            componentRequestingFocus.requestFocusInWindow();
        }
        clearFocusRequest();
    }

    /**
     * Takes effect later on the event thread. During blocking the overlay is revalidated, so
     * doLayout reserves or frees the spinner's 24 pixels.
     */
    public void setAnimated(final boolean animated) {
        SwingSafe.runLater(new SafeRunnable("BlockerView.setAnimated") {
            protected void safeRun() {
                BlockerView.this.animated = animated;
                if (null != overlay) {
                    overlay.invalidate();
                    overlay.validate();
                    BlockerView.this.repaint();
                }
            }
        });
    }

    public final boolean isAnimated() {
        return this.animated;
    }

    /**
     * Goes through updateMessage, so repeating the same text is skipped.
     */
    public final void setBanner(final String msg) {
        updateMessage(msg);
    }

    public final void setBannerFont(Font f) {
        this.bannerLabel.setFont(f);
    }

    /**
     * Swaps the button on the event thread. During blocking, the old button is removed and the new
     * one added at once, even in the middle of the fade.
     */
    public void setCancelButton(final AbstractButton cancelBtn) {
        class AssignCancelButtonLogic extends SafeRunnable {
            AssignCancelButtonLogic() {
                super("setCancelButton");
            }

            protected void safeRun() {
                if (null != BlockerView.this.cancelButton && null != overlay) {
                    overlay.removeCancelButtonFromOverlay();
                }
                BlockerView.this.cancelButton = cancelBtn;
                if (null != overlay) {
                    overlay.addCancelButtonToOverlay();
                }
            }
        }

        SwingSafe.runWait(new AssignCancelButtonLogic());
    }

    public void removeCancelButton() {
        class RemoveCancelButtonLogic extends SafeRunnable {
            RemoveCancelButtonLogic() {
                super("BlockerView.removeCancelButton");
            }

            protected void safeRun() {
                if (null != cancelButton && null != overlay) {
                    overlay.removeCancelButtonFromOverlay();
                }
                BlockerView.this.cancelButton = null;
            }
        }
        SwingSafe.runWait(new RemoveCancelButtonLogic());
    }

    public void setEnabled_CancelButton(final boolean onOff) {
        SwingSafe.runWait(new SafeRunnable("setEnabled_CancelButton") {
            protected void safeRun() {
                if (null != cancelButton) {
                    cancelButton.setEnabled(onOff);
                }
            }
        });
    }

    /**
     * Must run on the event thread. Sets the label text and tooltip to the same message, then
     * forwards it to the piggy-back listener.
     */
    private void setMessageNow(String message) {
        SwingSafe.throwIfNotEventThread();

        bannerLabel.setText(message);
        bannerLabel.setToolTipText(message);

        if (null != piggyBackListener) {
            piggyBackListener.updateMessage(message);
        }
    }

    /**
     * A negative value hides the bar. Any other value is truncated to int and shows the bar; for
     * example, 42.9 sets 42. Layout and repaint run only when visibility changes, since that
     * alters doLayout's column. The piggy-back listener gets every value, negative ones included.
     */
    private void setProgressNow(float percentComplete) {
        SwingSafe.throwIfNotEventThread();

        boolean wasHidden = !progressBar.isVisible();

        if (percentComplete < 0) {
            //	special indication to hide
            if (!wasHidden) {
                progressBar.setVisible(false);

                validate();
                repaint();
            }
        } else {
            progressBar.setValue((int) percentComplete);

            if (wasHidden) {
                progressBar.setVisible(true);

                validate();
                repaint();
            }
        }

        if (null != piggyBackListener) {
            piggyBackListener.updateProgress(percentComplete);
        }
    }

    @Deprecated
    public void setBusyTimerDelay(int mS) {
    }

    /**
     * The field is updated at once while the label change is queued with SwingSafe.runLater. A
     * null stored message always counts as changed.
     */
    public final void updateMessage(final String message) {
        if (isMessageChanged(message)) {
            SwingSafe.runLater(new SafeRunnable("BlockerView.updateMessage") {
                protected void safeRun() {
                    setMessageNow(message);
                }
            });

            this.message = message;
        }
    }

    private boolean isMessageChanged(final String message) {
        return null == this.message || false == this.message.equals(message);
    }

    private boolean isProgressChanged(final float percentComplete) {
        return Math.abs(this.progress - percentComplete) > PROGRESS_EPSILON;
    }

    public final void updateProgress(final float percentComplete) {
        if (isProgressChanged(percentComplete)) {
            SwingSafe.runLater(new SafeRunnable("BlockerView.updateProgress") {
                protected void safeRun() {
                    setProgressNow(percentComplete);
                }
            });

            this.progress = percentComplete;
        }
    }

    /**
     * If either value changed, both are applied together and both stored, so a small progress step
     * is shown along with a new message.
     */
    public final void updateProgress(final float percentComplete, final String message) {
        if (isMessageChanged(message) || isProgressChanged(percentComplete)) {
            SwingSafe.runLater(new SafeRunnable("BlockerView.updateProgressAndMessage") {
                protected void safeRun() {
                    setProgressNow(percentComplete);
                    setMessageNow(message);
                }
            });

            this.message = message;
            this.progress = percentComplete;
        }
    }

    private void clearFocusRequest() {
        componentRequestingFocus = null;
        postBlockingClosure = null;
    }

    public void setComponentRequestingFocus(Component c) {
        componentRequestingFocus = c;
    }

    /**
     * The closure runs in place of the default focus request when the last block ends.
     */
    public void setPostBlockingClosure(Closure closure, Component c) {
        componentRequestingFocus = c;
        postBlockingClosure = closure;
    }

    /**
     * Any manager passed in is dropped; doLayout positions the content and overlay itself.
     */
    public final void setLayout(LayoutManager mgr) {
        super.setLayout(null); // ignore the manager - this panel handles its own layout.
    }

    /**
     * Container override.  Throws UnsupportedOperationException.
     */
    public final Component add(Component comp) {
        throw new UnsupportedOperationException("Components can't be added directly to a BlockerView."
                + "  Use setContent() instead.");
    }

    /**
     * Container override.  Throws UnsupportedOperationException instead.
     * See add(Component).
     */
    public final Component add(String name, Component comp) {
        throw new UnsupportedOperationException("Components can't be added directly to a BlockerView."
                + "  Use setContent() instead.");
    }

    /**
     * Container override.  Throws UnsupportedOperationException instead.
     * See add(Component).
     */
    public final Component add(Component comp, int index) {
        throw new UnsupportedOperationException("Components can't be added directly to a BlockerView."
                + "  Use setContent() instead.");
    }

    /**
     * Container override.  Throws UnsupportedOperationException instead.
     * See add(Component).
     */
    public final void add(Component comp, Object constraints, int index) {
        throw new UnsupportedOperationException("Components can't be added directly to a BlockerView."
                + "  Use setContent() instead.");
    }

    /**
     * Container override.  Throws UnsupportedOperationException instead.
     * See add(Component).
     */
    public final void add(Component comp, Object constraints) {
        throw new UnsupportedOperationException("Components can't be added directly to a BlockerView."
                + "  Use setContent() instead.");
    }
}
