/*
 * A layered Swing panel that holds one content component and, while blocked, lays a translucent
 * overlay over it. The overlay catches mouse events, pulls back focus that moves into the panel,
 * rejects drops, and paints a banner message, an optional progress bar and an optional spinner.
 * startBlocking and stopBlocking nest through a counter: only the first start adds the overlay and
 * only the matching last stop removes it. Progress and message updates may arrive on any thread
 * through the ProgressListener methods; they are filtered against the last values sent, then
 * applied on the event dispatch thread by small Runnables that set shared fields and repaint only
 * the changed region.
 */
package com.lorbenix.jadvanced.blockable;

import com.calsatro.common.control.event.ProgressListener;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.MousePopupAdapter;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class BlockablePanel extends JLayeredPane implements ProgressListener
{
    /**
     * Layer order puts the overlay above the content and the cancel button above the overlay, so
     * the button stays visible and clickable while everything else is blocked.
     */
    private static final Integer CONTENT_LAYER = 0;
    private static final Integer BLOCKING_LAYER = 100;
    private static final Integer CANCEL_LAYER = 200;

    /**
     * Measured in percentage points with a strict comparison: if the last value was 40, then 40.8
     * and 41 are dropped and 41.5 is sent.
     */
    private static final float PROGRESS_TOLERANCE = 1;
    // Any progress update that does not differ from the last one issued by this amount [as a percentage] will be discarded.
    private Timer busyTimer;
    private boolean animated;
    private String banner;
    private Color overlayColor;
    private Color bannerColor;
    private Font bannerFont;
    /**
     * Sentinel stored in progress meaning no progress bar is painted.
     */
    private static final int NO_VALUE = -1;
    private static final Dimension PROGRESS_BAR_SIZE = new Dimension(100,12);
    /**
     * With a bar height of 12 this is 21, the distance of the bar's centre above the panel's
     * centre.
     */
    private static final int PROGRESS_OFFSET = 15 + PROGRESS_BAR_SIZE.height/2;
    /**
     * Fraction from 0 to 1 (a percent of 45 is stored as 0.45), or NO_VALUE; reset to NO_VALUE by
     * the final stopBlocking.
     */
    private float progress;
    /**
     * In radians; -PI/2 points the spinner hand straight up because screen y grows downward.
     */
    private double spinnerAngle;
    private int spinnerRadius = 15;
    private JComponent content;
    private AlphaPanel overlay;
    private AbstractButton cancelButton;
    private Component focusComponent;
    private boolean debugGraphics = false;
    /**
     * Nesting depth of startBlocking calls not yet matched by stopBlocking.
     */
    private int blockCount;
    /**
     * Last message and progress passed in by callers, written on the calling thread and used only
     * for filtering; lastProgress starts at 0, so a first update must differ from 0 by more than
     * the tolerance.
     */
    private transient String lastMessage;
    private transient float lastProgress;

    public BlockablePanel()
    {
        super();
        // The overlay must exist before the resize listener is added, because layoutOverlay sets
        // its bounds.
        overlay = new AlphaPanel();
        addComponentListener(new ContentConformer());
        blockCount = 0;
        // Alpha 100 of 255 dims the content to roughly 39 percent black.
        overlayColor = new Color(0, 0, 0, 100);
        bannerColor = Color.WHITE;
        bannerFont = new Font("Dialog", Font.PLAIN, 10);
        progress = NO_VALUE;
        spinnerAngle = -Math.PI/2;
        busyTimer = buildTimer();
        // Routed through updateMessage, so the banner becomes an empty string, at once on the
        // event dispatch thread or later through invokeLater.
        setBanner(null);
    }

    /**
     * Overridable so subclasses can supply another timer. The initial delay of 0 makes the first
     * tick fire as soon as the timer starts.
     */
    protected Timer buildTimer()
    {
        Timer timer = new Timer(200, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // At the default 200 ms delay, 0.2 rad per tick turns the hand once in about 31
                // ticks, roughly 6.3 seconds.
                spinnerAngle += 0.2;
                Dimension dim = overlay.getSize();
                int x = dim.width/2;
                int y = dim.height/2;
                // Repaints only the spinner's square: for a 400x300 overlay with radius 15 that is
                // (185,160,31,31), matching the oval drawn at Y+10 in paintBlocking.
                overlay.repaint(x - spinnerRadius, y+10, 2*spinnerRadius+1, 2*spinnerRadius+1);
            }
        });
        timer.setInitialDelay(0);
        return timer;
    }

    public void setDebugGraphics(boolean isDebug)
    {
        debugGraphics = isDebug;
    }

    /**
     * Changes the spinner tick interval, and with it the rotation speed.
     */
    public void setBusyTimerDelay(int delay)
    {
        busyTimer.setDelay(delay);
    }

    public void setBlockingCursor(Cursor cursor)
    {
        // Replaces the wait cursor that the overlay sets by default.
        overlay.setCursor(cursor);
    }

    public void setContent(JComponent panel)
    {
        if (content != null)
        {
            // super is used here and below because this class's own add overloads throw; removing
            // the old content keeps at most one component on CONTENT_LAYER.
            super.remove(content);
        }
        content = panel;
        super.add(content, CONTENT_LAYER);
        Dimension dim = getSize();
        content.setBounds(0, 0, dim.width, dim.height);
        content.validate();
    }

    public Dimension getPreferredSize()
    {
        if (content != null)
        {
            // Once content is set, its preferred size becomes the panel's.
            return content.getPreferredSize();
        }
        return super.getPreferredSize();
    }

    public void setPreferredSize(Dimension d)
    {
        if (content != null)
        {
            // Sets both, so the value holds whether or not content is set later.
            content.setPreferredSize(d);
        }
        super.setPreferredSize(d);
    }

    /**
     * Stretches content and overlay to the panel's full size; the overlay gets its bounds even
     * while not added, so it is already sized when startBlocking adds it.
     */
    private void layoutOverlay()
    {
        Dimension panelD = getSize();
        if (content != null)
        {
            content.setBounds(0, 0, panelD.width, panelD.height);
            content.validate();
        }
        overlay.setBounds(0, 0, panelD.width, panelD.height);
        positionCancelButton();
        repaint();
    }

    private void positionCancelButton()
    {
        if (cancelButton != null)
        {
            Point location = PanelFactory.getLocationIfCenteredWithin(cancelButton, this);
            // Puts the button 50 pixels above the position PanelFactory computes for centring it
            // in this panel.
            location.y -= 50;
            cancelButton.setLocation(location);
        }
    }

    public void validate()
    {
        // Child bounds must be set before the normal validation runs, because the layout is null.
        layoutOverlay();
        super.validate();
    }

    public boolean isBlocking()
    {
        return blockCount > 0;
    }

    public void startBlocking()
    {
        // Only the transition from 0 to 1 adds the overlay; nested calls just deepen the count.
        blockCount++;
        if (blockCount == 1)
        {
            super.add(overlay, BLOCKING_LAYER);
            // Takes focus away from the content; FocusStopper then keeps it on the overlay.
            overlay.requestFocus();
            // If animation is switched on later while blocking, setAnimated starts the timer
            // instead.
            if (isAnimated())
            {
                busyTimer.start();
            }
            if (cancelButton != null)
            {
                cancelButton.setVisible(true);
            }
            repaint();
        }
    }

    public void stopBlocking()
    {
        if (blockCount == 0)
        {
            // Unbalanced calls fail here instead of letting the count go negative.
            throw new IllegalStateException("This panel is not currently blocking.");
        }
        blockCount--;
        if (blockCount == 0)
        {
            super.remove(overlay);
            // Resetting progress and the spinner angle means the next block starts with no bar and
            // the hand pointing up.
            progress = NO_VALUE;
            if (isAnimated())
            {
                busyTimer.stop();
            }
            spinnerAngle = -Math.PI/2;
            if (cancelButton != null)
            {
                cancelButton.setVisible(false);
            }
            // Focus goes to the component registered through setComponentRequestingFocus, which is
            // then cleared, so each registration applies to one unblock only.
            requestComponentFocus();
            repaint();
        }
    }

    protected void requestComponentFocus()
    {
        if (focusComponent != null)
        {
            focusComponent.requestFocus();
            resetComponentRequestingFocus();
        }
    }

    /**
     * While blocking, starts or stops the timer at once; otherwise only records the flag for the
     * next startBlocking.
     */
    public void setAnimated(boolean isTrue)
    {
        if (blockCount > 0)
        {
            if (isTrue)
            {
                if (!busyTimer.isRunning())
                {
                    busyTimer.start();
                }
                repaint();
            }
            else
            {
                if (busyTimer.isRunning())
                {
                    busyTimer.stop();
                    repaint();
                }
            }
        }
        animated = isTrue;
    }

    public final boolean isAnimated()
    {
        return animated;
    }

    public final void setBanner(String banStr)
    {
        // Goes through the same duplicate filter and thread dispatch as progress messages.
        updateMessage(banStr);
    }

    public final void setBannerFont(Font font)
    {
        bannerFont = font;
    }

    public void setCancelButton(AbstractButton button)
    {
        // Called off the event dispatch thread, the method re-invokes itself there with
        // invokeAndWait, so the caller waits until the swap is done.
        if (SwingUtilities.isEventDispatchThread())
        {
            if (cancelButton != null)
            {
                super.remove(cancelButton);
            }
            cancelButton = button;
            if (cancelButton != null)
            {
                // The layout is null, so the button needs an explicit size; it stays hidden until
                // blocking starts, and the start and stop methods toggle its visibility.
                cancelButton.setSize(cancelButton.getPreferredSize());
                if (!isBlocking())
                {
                    cancelButton.setVisible(false);
                }
                super.add(cancelButton, CANCEL_LAYER);
                positionCancelButton();
            }
            // With null, the old button is only removed, and the repaint clears the area it
            // occupied.
            if (button == null)
            {
                repaint();
            }
        }
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        setCancelButton(button);
                    }
                });
            }
            catch (Exception ex)
            {
                // Failures of invokeAndWait are logged, not rethrown; the class used to label the
                // log entry is loaded by name once and cached in blockablePanelClass.
                LoggingManager.warn(blockablePanelClass == null ? blockablePanelClass=loadClass("com.lorbenix.jadvanced.blockable.BlockablePanel") : blockablePanelClass, "Error setting cancel button", ex);
            }
        }
    }

    public void removeCancelButton()
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            if (cancelButton != null)
            {
                super.remove(cancelButton);
            }
            cancelButton = null;
            repaint();
        }
        else
        {
            try
            {
                // Same pattern as setCancelButton: run on the event dispatch thread and wait for
                // it.
                SwingUtilities.invokeAndWait(new Runnable()
                                             {
                                                 public void run()
                                                 {
                                                     removeCancelButton();
                                                 }
                                             });
            }
            catch (Exception ex)
            {
                LoggingManager.warn(blockablePanelClass == null ? blockablePanelClass=loadClass("com.lorbenix.jadvanced.blockable.BlockablePanel") : blockablePanelClass, "Error removing cancel button", ex);
            }
        }
    }


    //**************************************
    // ProgressListener Interface
    //**************************************
    public final void updateMessage(String message)
    {
        // A null message always passes, because either lastMessage is null or it does not equal
        // null.
        if (lastMessage == null || !lastMessage.equals(message))
        {
            HelperUpdateMessage helper = new HelperUpdateMessage(message);
            if (SwingUtilities.isEventDispatchThread())
            {
                helper.run();
            }
            else
            {
                SwingUtilities.invokeLater(helper);
            }
            // Recorded on the caller's thread right away, so repeated calls are filtered even
            // before the queued helper has run.
            lastMessage = message;
        }
    }

    public final void updateProgress(float value)
    {
        // Example: with lastProgress at 40, a value of 41.5 is sent and becomes the new reference,
        // so 42 is then dropped.
        if (Math.abs(lastProgress - value) > PROGRESS_TOLERANCE)
        {
            HelperUpdateProgress helper = new HelperUpdateProgress(value);
            if (SwingUtilities.isEventDispatchThread())
            {
                helper.run();
            }
            else
            {
                SwingUtilities.invokeLater(helper);
            }
            lastProgress = value;
        }
    }

    public final void updateProgress(float percentDone, String message)
    {
        // One Runnable applies both values in a single step; if only the message changed, the
        // progress is still reapplied, e.g. from (40, "a") the call (40.5, "b") sets progress to
        // 0.405 and lastProgress to 40.5.
        boolean doUpdateMessage = lastMessage == null || !lastMessage.equals(message);
        boolean doUpdateProgress = Math.abs(lastProgress - percentDone) > PROGRESS_TOLERANCE;
        if (doUpdateMessage || doUpdateProgress)
        {
            HelperUpdateProgressAndMessage helper = new HelperUpdateProgressAndMessage(message, percentDone);
            if (SwingUtilities.isEventDispatchThread())
            {
                helper.run();
            }
            else
            {
                SwingUtilities.invokeLater(helper);
            }
            lastMessage = message;
            lastProgress = percentDone;
        }
    }

    //**************************************
    // Other Methods
    //**************************************
    void resetComponentRequestingFocus()
    {
        focusComponent = null;
    }

    public void setComponentRequestingFocus(Component componentRequestingFocus)
    {
        // Stored until the final stopBlocking hands it focus.
        focusComponent = componentRequestingFocus;
    }

    //**************************************
    // Variant Layout Policy
    //**************************************
    // This panel only manages the content component, the overlay panel and an
    // optional cancel button, so layout will always be absolute.
    public final void setLayout(LayoutManager manager)
    {
        // The argument is ignored, so the bounds set by layoutOverlay are never overridden.
        super.setLayout(null);
    }

    public final Component add(Component c)
    {
        // All add overloads reject callers; children enter only through setContent, startBlocking
        // and setCancelButton, which call super.add.
        throw new UnsupportedOperationException("Components can't be added directly to a BlockablePanel.  Use setContent() instead.");
    }

    public Component add(String name, Component c)
    {
        throw new UnsupportedOperationException("Components can't be added directly to a BlockablePanel.  Use setContent() instead.");
    }

    public Component add(Component comp, int index)
    {
        throw new UnsupportedOperationException("Components can't be added directly to a BlockablePanel.  Use setContent() instead.");
    }

    public void add(Component comp, Object constraints, int index)
    {
        throw new UnsupportedOperationException("Components can't be added directly to a BlockablePanel.  Use setContent() instead.");
    }

    public void add(Component comp, Object constraints)
    {
        throw new UnsupportedOperationException("Components can't be added directly to a BlockablePanel.  Use setContent() instead.");
    }

    //**************************************
    // Inner Classes for Drawing
    //**************************************
    private class AlphaPanel extends JComponent
    {
        private AlphaPanel()
        {
            super();

            // Non-opaque, so the content below is painted first and the translucent fill dims it.
            setOpaque(false);

            // Having a mouse listener makes Swing deliver mouse events to the overlay rather than
            // to the content beneath it.
            addMouseListener(new MouseStopper());
            addFocusListener(new FocusStopper());
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            new DropTarget(this, new DropStopper());
        }

        public void paint(Graphics g)
        {
            paintBlocking((Graphics2D)g);
            // Outlines each clip region in red, showing what every partial repaint covered.
            if (debugGraphics)
            {
                Rectangle r = g.getClipBounds();
                g.setColor(Color.RED);
                g.drawRect(r.x, r.y, r.width, r.height);
            }
        }

        protected void paintBlocking(Graphics2D g)
        {
            // Only the clip area is filled, because banner, progress and spinner updates repaint
            // small rectangles.
            final Rectangle BOUNDS = g.getClipBounds();
            final Dimension PANEL = getSize();
            final int X = PANEL.width / 2;
            final int Y = PANEL.height / 2;
            g.setColor(overlayColor);
            g.fillRect(BOUNDS.x, BOUNDS.y, BOUNDS.width, BOUNDS.height);
            JAdvImageFactory.setAA(true);
            JAdvImageFactory.paintLabel(g, X, Y, banner, bannerFont, bannerColor);
            // The progress bar and spinner below are drawn in the banner colour.
            g.setColor(bannerColor);

            if (progress != NO_VALUE)
            {
                paintBlocking_PercentComplete(g, X, Y - PROGRESS_OFFSET);
            }
            if (isAnimated())
            {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setStroke(new BasicStroke(2));
                // The circle's top edge lies 10 pixels below the centre, so its middle is (X,
                // Y+10+r); the hand runs from there at spinnerAngle, e.g. to (X, Y+10) at -PI/2.
                g.drawOval(X - spinnerRadius, Y + 10, 2*spinnerRadius, 2*spinnerRadius);
                g.drawLine(X, Y + 10 + spinnerRadius,
                           (int)(X + spinnerRadius * Math.cos(spinnerAngle)),
                           (int)(Y + 10 + spinnerRadius + spinnerRadius * Math.sin(spinnerAngle)));
            }
        }



        /**
         * Draws a 100x12 bar centred on (X, Y). The fill is inset 2 pixels and spans 98*progress
         * pixels, at least 1: 0.5 gives 49, and 0 still shows a 1-pixel sliver.
         */
        protected void paintBlocking_PercentComplete(Graphics2D g, int X, int Y)
        {
            int startx = X - PROGRESS_BAR_SIZE.width/2;
            int stopx = startx + PROGRESS_BAR_SIZE.width;
            int starty = Y - PROGRESS_BAR_SIZE.height/2;
            g.drawRect(startx, starty, PROGRESS_BAR_SIZE.width+1, PROGRESS_BAR_SIZE.height+1);//+1 because it grows down to the right.
            g.fillRect(startx+2, starty+2, Math.max((int)((stopx-startx-2)*progress), 1), PROGRESS_BAR_SIZE.height-2);
        }
    }

    //**************************************
    // Runnables for Threadsafe State Changes
    //**************************************

    
    private class HelperUpdateProgressAndMessage implements Runnable
    {
        private String message;
        private float progressValue;
        private HelperUpdateProgressAndMessage(String theMessage, float theValue)
        {
            super();
            message = theMessage;
            progressValue = theValue;
        }
        /**
         * Applies the new banner, treating null as empty; while blocking it repaints the wider of
         * the old and new label rectangles, and then it always applies progress and repaints the
         * bar.
         */
        public void run()
        {
            String oldMessage = banner;
            if (message == null)
            {
                banner = "";
            }
            else
            {
                banner = message;
            }

            if (isBlocking())
            {
                // Center point of the panel
                Dimension d = getSize();
                final int CX = d.width / 2;
                final int CY = d.height / 2;
                // Redraw rectangle from the wider of the two
                Rectangle oldRect = JAdvImageFactory.getLabelRect(CX, CY, oldMessage, bannerFont);
                Rectangle newRect = JAdvImageFactory.getLabelRect(CX, CY, banner, bannerFont);
                //todo: Make this the convex hull, that would contain both rectangles, i.e. +Y
                overlay.repaint(oldRect.width > newRect.width ? oldRect : newRect);
            }

            // Converts percent to the fraction paintBlocking_PercentComplete multiplies by, e.g.
            // 73 to 0.73.
            progress = progressValue / 100;
            // Center point of the progress bar
            Dimension d = getSize();
            final int CX = d.width / 2;
            final int CY = (d.height / 2) - PROGRESS_OFFSET;
            // For a 400x300 panel this is (150,123,102,14), which covers the bar outline of
            // width+2 by height+2.
            overlay.repaint(CX - PROGRESS_BAR_SIZE.width/2, CY - PROGRESS_BAR_SIZE.height/2, PROGRESS_BAR_SIZE.width + 2, PROGRESS_BAR_SIZE.height + 2);
        }
    }


    private class HelperUpdateProgress implements Runnable
    {
        private float progressValue;
        private HelperUpdateProgress(float theValue)
        {
            super();
            progressValue = theValue;
        }
        /**
         * Stores progress and repaints only the bar's rectangle, the same area the combined helper
         * uses.
         */
        public void run()
        {
            progress = progressValue / 100;
            // Center point of the progress bar
            Dimension d = getSize();
            final int CX = d.width / 2;
            final int CY = (d.height / 2) - PROGRESS_OFFSET;
            overlay.repaint(CX - PROGRESS_BAR_SIZE.width/2, CY - PROGRESS_BAR_SIZE.height/2, PROGRESS_BAR_SIZE.width + 2, PROGRESS_BAR_SIZE.height + 2);
        }
    }

    private class HelperUpdateMessage implements Runnable
    {
        private String message;
        private HelperUpdateMessage(String theMessage)
        {
            super();
            message = theMessage;
        }
        /**
         * Swaps in the new banner, treating null as empty, and while blocking repaints only the
         * label area.
         */
        public void run()
        {
            String oldMessage = banner;
            if (message == null)
            {
                banner = "";
            }
            else
            {
                banner = message;
            }

            if (isBlocking())
            {
                // Center point of the panel
                Dimension d = getSize();
                final int CX = d.width / 2;
                final int CY = d.height / 2;
                // Redraw rectangle from the wider of the two
                Rectangle newRect = JAdvImageFactory.getLabelRect(CX, CY, banner, bannerFont);
                // With no previous banner there is nothing old to clear, so only the new label's
                // rectangle is repainted.
                if (oldMessage == null)
                {
                    overlay.repaint(newRect);
                }
                else
                {
                    Rectangle oldRect = JAdvImageFactory.getLabelRect(CX, CY, oldMessage, bannerFont);
                    //todo: Make this the convex hull, that would contain both rectangles
                    overlay.repaint(oldRect.width > newRect.width ? oldRect : newRect);
                }
            }
        }
    }

    //**************************************
    // Listeners
    //**************************************
    private class ContentConformer extends ComponentAdapter
    {

        /**
         * Keeps content and overlay matched to the panel on every resize and recentres the cancel
         * button.
         */
        public void componentResized(ComponentEvent e)
        {
            layoutOverlay();
        }
    }

    private class PopupMenuProvider extends MousePopupAdapter
    {
        private boolean obsolete;
        public void setIsObsolete(boolean isObsolete)
        {
            obsolete = isObsolete;
        }
        /**
         * Returns a new one-item menu on each call.
         */
        protected JPopupMenu buildPopupMenu()
        {
            JPopupMenu menu = new JPopupMenu();
            menu.add(new JMenuItem("VV"));
            return menu;
        }
    }

    private class KeyStopper implements KeyListener
    {
        /**
         * Consumes every key event it receives.
         */
        public void keyTyped(KeyEvent e)
        {
            e.consume();
        }

        public void keyPressed(KeyEvent e)
        {
            e.consume();
        }

        public void keyReleased(KeyEvent e)
        {
            e.consume();
        }
    }

    private class MouseStopper implements MouseListener
    {
        /**
         * Consumes every mouse event the overlay receives.
         */
        public void mouseClicked(MouseEvent e)
        {
            e.consume();
        }

        public void mousePressed(MouseEvent e)
        {
            e.consume();
        }

        public void mouseReleased(MouseEvent e)
        {
            e.consume();
        }

        public void mouseEntered(MouseEvent e)
        {
            e.consume();
        }

        public void mouseExited(MouseEvent e)
        {
            e.consume();
        }
    }

    private class FocusStopper implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
        }

        public void focusLost(FocusEvent e)
        {
            // Focus that moves to something whose ancestor chain, starting at its parent, reaches
            // this panel is taken back by the overlay; focus moving outside the panel, or to no
            // component at all, is left alone.
            Component newFocus = e.getOppositeComponent();
            if (newFocus != null)
            {
                // If focus is lost to anything inside this panel, just get it back!
                Component ancestor = newFocus.getParent();
                while (ancestor != null)
                {
                    if (ancestor == BlockablePanel.this)
                    {
                        overlay.requestFocus();
                        return;
                    }
                    ancestor = ancestor.getParent();
                }
            }
        }
    }

    private class DropStopper extends DropTargetAdapter
    {
        /**
         * Rejects drags as they enter or move over the overlay, and any drop on it.
         */
        public void dragEnter(DropTargetDragEvent dtde)
        {
            dtde.rejectDrag();
        }

        public void dragOver(DropTargetDragEvent dtde)
        {
            dtde.rejectDrag();
        }

        public void drop(DropTargetDropEvent dtde)
        {
            dtde.rejectDrop();
        }
    }
    static Class blockablePanelClass;
    /**
     * Turns a missing class into NoClassDefFoundError, which callers need not catch.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
