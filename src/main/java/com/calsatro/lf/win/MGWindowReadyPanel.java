package com.calsatro.lf.win;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.lf.event.HasChangeListeners;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.window.WinUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This subtype of JPanel is aware of other components that commonly manage it: JDialog, JFrame.
 * These components manage this panel a lot: title, initial focus, default and cancel button, background color, etc.
 * Use this class in any situation where the JPanel is basically the main content of the window. It handles a lot of logic for you.
 * Some behavior can be changed by overriding various methods. However, this class is meant to be implemented by a JPanel that
 * knows it only appears in a window and wants to centralize all of that logic to reduce the amount of code this panel needs.
 **/
public abstract class MGWindowReadyPanel extends JPanel implements ChangeListener, HasChangeListeners {
    private boolean inWindow = false;

    private boolean modal = false;

    private boolean resizable = false;

    private boolean hovering = false;

    /**
     * Captured once, when the panel is constructed; later calls to setBackground on the panel do
     * not change the window colour.
     */
    private Color windowBG = this.getBackground();

    private Border borderWindow = BorderFactory.createEmptyBorder(4, 4, 4, 4);

    private Border borderContent = BorderFactory.createLineBorder(Color.BLACK);

    private JComponent initialFocusComponent = null;

    private JButton buttonDefault = null;

    private JButton buttonCancel = null;

    private Image frameImage = null;

    private boolean routsWindowClosingToClosed = true;

    private List changeListeners;

    private boolean eventsEnabled = true;

    private boolean windowXCloseAllowed = true;

    private Object dialogCloseSource = null;

    /**
     * @param doit If TRUE, will call recognizeClosed() when receiving close event. if FALSE, will call recognizeClosing() when receiving close event.
     */
    public void setRoutsWindowClosingToClosed(boolean doit) {
        this.routsWindowClosingToClosed = doit;
    }

    public void setWindowXCloseAllowed(boolean allowed) {
        this.windowXCloseAllowed = allowed;
    }

    /**
     * Override this to specify the title for the window.
     **/
    public abstract String getTitle();

    /**
     * Override this to slap together your own content. By default this panel is the content.
     *
     * @return The component that represents the content, ready to be implemented by the window.
     * @see {@link MGFrameFactory} and {@link MGDialogFactory}
     **/
    protected Component buildEnhancedWindowContent() {
        return this;
    }

    /**
     * @return The color that this panel's window should use if it doesn't redefine this componentry.
     **/
    public final Color getWindowBG() {
        return this.windowBG;
    }

    /**
     * Redefine the color that this window's root uses.
     **/
    public final void setWindowBG(Color c) {
        this.windowBG = c;
    }

    /**
     * @return TRUE if this window should block input from another window. Default assignment is FALSE.
     * Ignored if the window is a frame.
     **/
    public final boolean isModal() {
        return modal;
    }

    /**
     * Sets the modal behavior. Default assignment is FALSE.
     **/
    public final void setModal(boolean modal) {
        this.modal = modal;
    }

    /**
     * @return TRUE if this window expects to be resizable by design. Default assignment is FALSE (not resizable).
     **/
    public final boolean isResizable() {
        return resizable;
    }

    /**
     * Sets whether this window expects to be resizable by design. Default assignment is FALSE.
     **/
    public final void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    /**
     * @return Whether the window will linger over other windows even when not active.
     */
    public final boolean isHovering() {
        return hovering;
    }

    /**
     * Some windows stay afloat (hovering) over the other windows even when other windows gain focus.
     * If this window's modal is TRUE, this is ignored.
     *
     * @param hovers Do we float over other active windows when we don't have focus.
     */
    public final void setHovering(boolean hovers) {
        this.hovering = hovers;
    }

    /**
     * @return Reference to the window's {@link #borderWindow}.
     **/
    public final Border getBorderWindow() {
        return borderWindow;
    }

    /**
     * Assign a border to the window.
     **/
    public final void setBorderWindow(Border borderWindow) {
        this.borderWindow = borderWindow;
    }

    /**
     * @return Reference to the window's {@link #borderContent}.
     **/
    public final Border getBorderContent() {
        return borderContent;
    }

    /**
     * Assign a border to the window's content only.
     **/
    public final void setBorderContent(Border borderContent) {
        this.borderContent = borderContent;
    }

    /**
     * Initial focus component specifies which component of this window will receive keyboard input when the window opens.
     * When not initialized, will check if a button is specified as the default and use that. If neither are initialized, little can be done other that hope the user clicks in the window.
     **/
    protected final void setInitialFocusComponent(JComponent actualComponent) {
        initialFocusComponent = actualComponent;
    }

    /**
     * @return The initial focus component. Available for edge cases.
     **/
    public final JComponent peekInitialFocusComponent() {
        return initialFocusComponent;
    }

    /**
     * Initialize which component is the default button that gets activated when hitting 'Enter'.
     **/
    protected final void setButton_Default(JButton button) {
        buttonDefault = button;
    }

    /**
     * Initialize which component is the cancel button that gets activated when hitting 'Esc'.
     **/
    protected final void setButton_Cancel(JButton button) {
        buttonCancel = button;
    }

    /**
     * Try to return this image for the window when building.
     *
     * @return null if not defined otherwise.
     **/
    public final Image getFrameImage() {
        return frameImage;
    }

    public final void setFrameImage(Image image) {
        this.frameImage = image;
    }

    /**
     * For the Builder implementing to assert that panel does not belong to another window.
     **/
    private void ensureNotInWindow() {
        // Checks both the flag and the real ancestor, so a panel already added to some other
        // window is rejected too.
        if (inWindow || SwingUtilities.getWindowAncestor(this) != null) {
            throw new IllegalStateException("This MGWindowReadyPanel is already part of a window");
        }
    }

    /**
     * Builds the dialog.
     *
     * @param parent The parent component of the dialog.
     **/
    public final JDialog buildDialog(Component parent) {
        ensureNotInWindow();
        JDialog dialog = buildDialogHelper(parent);
        // DO_NOTHING_ON_CLOSE leaves the close decision to WindowLogic. With HIDE or DISPOSE the
        // window would close even when allowClosingWindow() returns false.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        inWindow = true;
        dialog.addWindowListener(new WindowLogic());
        return dialog;
    }

    /**
     * Simple version for callers that have no reason to anchor against anything.
     **/
    public final JDialog buildDialog() {
        return buildDialog(null);
    }

    /**
     * Builds the JDialog from {@link #buildDialog(Component)} and makes it visible, on the event dispatch thread.
     */
    public final JDialog showDialog(final Component parent) {
        // Modal dialogs block in setVisible(true) until they close. On the event dispatch thread
        // this method therefore returns only after the dialog is dismissed.
        if(SwingUtilities.isEventDispatchThread()) {
            JDialog dialog = buildDialog(parent);
            dialog.setVisible(true);
            return dialog;
        } else {
            // The Runnable cannot assign a local variable, so the holder carries the dialog out.
            // If invokeAndWait fails, the error is logged and null is returned.
            final DialogWrapper dw = new DialogWrapper();
            
            try {
                SwingUtilities.invokeAndWait(new Runnable(){
                    @Override
                    public void run() {
                        // Re-enters this method on the event dispatch thread, which takes the
                        // first branch. The calling thread waits for it, including the whole time
                        // a modal dialog is open.
                        dw.dialog = showDialog(parent);
                    }
                });
            } catch(Exception e) {
                LoggingManager.severe(MGWindowReadyPanel.class, "Unexpected error in showDialog()",e);
            }
            
            return dw.dialog;
        }
    }

    /**
     * Presents the dialog window using an offscreen frame as its anchor.
     */
    public final JDialog showDialogAnchoredOffscreen() {
        final JFrame frame = MGDialogFactory.buildOffscreenFrame(getTitle());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JDialog dialog = buildDialog(frame);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                frame.dispose();
            }
        });
        // The frame is made visible first so that the dialog has a showing owner. It is disposed
        // by the listener above once the dialog closes.
        frame.setVisible(true);
        dialog.setVisible(true);
        return dialog;
    }

    /**
     * Builds the JDialog from {@link #buildDialog()} and makes it visible immediately.
     */
    public final JDialog showDialog() {
        JDialog dialog = buildDialog();
        dialog.setVisible(true);
        return dialog;
    }

    /**
     * Build the frame.
     **/
    public final JFrame buildFrame() {
        JFrame frame = buildFrameHelper();
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        inWindow = true;
        frame.addWindowListener(new WindowLogic());

        // Without an explicit image, the application-wide frame icon is applied.
        if (frameImage != null) frame.setIconImage(frameImage);
        else AbstractApp.applyFrameIcon(frame);

        return frame;
    }

    public final JFrame showFrame() {
        JFrame frame = buildFrame();
        WinUtil.centerWindow(frame);
        frame.setVisible(true);
        return frame;
    }

    /**
     * Override where you want to add, remove or configure something in building the dialog.
     **/
    protected JDialog buildDialogHelper(Component parent) {
        // Content is built before keystrokes are registered. Subclasses create their buttons
        // inside buildEnhancedWindowContent, and registerKeystrokes needs them.
        Component theContent = buildEnhancedWindowContent();
        prepareEnhancedWindowContent(theContent);
        // Falls back to the default button. When neither is set, null is passed and no component
        // is given initial focus.
        JComponent theInitialFocus = initialFocusComponent != null
            ? initialFocusComponent
            : buttonDefault;
        // buttonDefault and buttonCancel are read only after the content is built, so
        // setButton_Cancel calls made during the build still take effect.
        return MGDialogFactory.buildDialog(
            parent, getTitle(),
            theContent,
            buttonDefault, buttonCancel,
            theInitialFocus,
            isModal(), isResizable(),
            null, isHovering());
    }

    /**
     * Some windows do not utilize the frame logic.
     **/
    protected JFrame buildFrameHelper() {
        Component theContent = buildEnhancedWindowContent();
        prepareEnhancedWindowContent(theContent);
        return MGFrameFactory.buildFrame(getTitle(), isResizable(), theContent);
    }

    /**
     * Registers the keystrokes on the content if it is a {@link JComponent}.
     *
     * @param content
     */
    protected void prepareEnhancedWindowContent(Component content) {
        // Content that is not a JComponent gets no keystroke bindings.
        if (content instanceof JComponent) {
            registerKeystrokes((JComponent) content);
        }
    }

    protected void registerKeystrokes(JComponent content) {
        //Nothing registered by default.
        //Override me as needed.
    }

    /**
     * Tells whether the window has been constructed. Once true, usually must {@link #disposeWindow()} before anything else can be done with the window.
     **/
    public boolean isInWindow() {
        return inWindow;
    }

    /**
     * Throws an exception if not in a dialog. For operations that depend on the dialog being present.
     **/
    protected final void throwIfNotInWindow() {
        if (!isInWindow())
            throw new IllegalStateException(
                "Attempted operation is not permitted unless the panel has a window built for it");
    }

    /**
     * Mirror to the window listener.
     * This is offered as an event for the window being 'opened'. The implementation is not aware of either the window nor the type of window being built.
     **/
    protected void recognizeWindowOpened(WindowEvent e) {
        //Do nothing by default.
        //Override as needed to implement the logic yourself.
    }

    /**
     * Mirror to the window listener.
     **/
    protected void recognizeWindowClosing(WindowEvent e) {
        //Do nothing by default.
        //Override as needed to implement the logic yourself.
    }

    /**
     * Mirror to the window listener.
     **/
    protected void recognizeWindowClosed(WindowEvent e) {
        //Do nothing by default.
        //Override as needed to implement the logic yourself.
    }

    /**
     * Mirror to the window listener.
     **/
    protected void recognizeWindowActivated(WindowEvent e) {
        //Do nothing by default.
        //Override as needed to implement the logic yourself.
    }

    /**
     * Mirror to the window listener.
     **/
    protected void recognizeWindowDeactivated(WindowEvent e) {
        //Do nothing by default.
        //Override as needed to implement the logic yourself.
    }

    /**
     * Override to add conditions that MIGHT possibly block a close request.
     */
    protected boolean allowClosingWindow() {
        return true;
    }

    protected final void assignDialogCloseSource(Object source) {
        dialogCloseSource = source;
    }

    protected final void resetDialogCloseSource() {
        assignDialogCloseSource(null);
    }

    protected boolean allowClosingWindowBySpecificSource(Object source) {
        return true;
    }

    /**
     * Dispose any window this panel may have.
     * Doesn't hurt to call twice.
     **/
    public void disposeWindow() {
        // Disposal always runs on the event dispatch thread; other threads re-invoke this method
        // there and wait for it.
        if(SwingUtilities.isEventDispatchThread())
            if (!isInWindow()) {
                LoggingManager.info(MGWindowReadyPanel.class, "Aborted attempt to dispose window that has not been created");
            } else {
                // The ancestor is read before removing this panel from its parent. After the
                // removal it would no longer be found.
                Window w = SwingUtilities.getWindowAncestor(this);
                Container parent = this.getParent();

                // Detaching the panel lets it be placed in a new window later without tripping
                // ensureNotInWindow.
                if (null != parent)
                    parent.remove(this);

                if (w != null) {
                    w.dispose();
                }

                inWindow = false;
            }
        else
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        disposeWindow();
                    }
                });
            } catch (RuntimeException rte) {
                throw rte;
            } catch (Exception e) {
                LoggingManager.severe(MGWindowReadyPanel.class, "Unexpected error in disposeWindow()", e);
            }
    }

    /**
     * @param doCenter Tells the window to pack then center itself based on the last packed location.
     **/
    public void packWindow(boolean doCenter) {
        if (!isInWindow()) throw new IllegalStateException(
            "Aborted attempt to pack window that has not been created");
        Window w = SwingUtilities.getWindowAncestor(this);
        // The centre is taken before pack so the window can be re-centred on its old middle. For
        // example, a 200x100 window at (100,100) has centre (200,150); if it packs to 300x200,
        // centring puts it at (50,50).
        Point center = MGWinUtil.getCenterOfWindow(w);
        w.pack();

        if (doCenter) MGWinUtil.centerWindowAt(w, center, true);
    }

    /**
     * Override to add something specific when bad things happen
     **/
    protected void handleError(Exception e) {
        D20OKReadyPanel.handleError(this, e);
    }

    protected void handleIgnoredWindowsXClose() {
        LoggingManager.info(MGWindowReadyPanel.class, "clicking on window's X is not condoned.");
    }

    /**
     * Disabling events suppresses notification of the change listeners.
     **/
    public final void setEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    public final boolean isEventsEnabled() {
        return this.eventsEnabled;
    }

    public final void notifyChangeListeners() {
        this.notifyChangeListeners(new ChangeEvent(this));
    }

    public final void notifyChangeListeners(ChangeEvent template) {
        // A null list means no listener was ever added, or all were removed. Disabled events are
        // dropped, not queued.
        if (eventsEnabled && changeListeners != null) {
            // The iterator is fail-fast, so a listener must not add or remove listeners from
            // inside stateChanged.
            for (Iterator itr = changeListeners.iterator(); itr.hasNext(); ) {
                ((ChangeListener) itr.next()).stateChanged(template);
            }
        }
    }

    public final void addChangeListener(ChangeListener listener) {
        if (changeListeners == null) changeListeners = new ArrayList();
        // Duplicates are kept. A listener added twice is notified twice, and each remove call
        // drops one occurrence.
        changeListeners.add(listener);
    }

    public final void removeChangeListener(ChangeListener listener) {
        if (changeListeners != null) {
            changeListeners.remove(listener);

            // The list is released when empty and recreated on the next add.
            if (changeListeners.isEmpty()) {
                changeListeners = null;
            }
        }
    }

    public void stateChanged(ChangeEvent e) {
        // Forwards as a new event whose source is this panel; the incoming event is not passed on.
        notifyChangeListeners();
    }

    public ContentChangedAdapter useAsContentChangedListener() {
        return new ContentChangedAdapter() {
            protected void recognizeChange() {
                MGWindowReadyPanel.this.notifyChangeListeners();
            }
        };
    }

    public void updateTitle() {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof Frame) {
            Frame frame = (Frame) w;
            frame.setTitle(getTitle());
        } else if (w instanceof Dialog) {
            Dialog dialog = (Dialog) w;
            dialog.setTitle(getTitle());
        } else {
            // Also reached when the panel has no window, in which case w is null.
            LoggingManager.severe(MGWinUtil.class, "Invalid window to set title against: " + w);
        }
    }

    /**
     * One instance is attached to each built window. closedByClosing ties the dispose done in
     * windowClosing to the windowClosed event that follows, so exactly one of
     * recognizeWindowClosing or recognizeWindowClosed runs per close.
     */
    private class WindowLogic extends WindowAdapter {
        private boolean closedByClosing = false;

        public void windowOpened(WindowEvent evt) {
            recognizeWindowOpened(evt);
        }

        public void windowClosing(WindowEvent evt) {
            //Block clicking X unless allowed.
            if (dialogCloseSource == null && windowXCloseAllowed == false) {
                handleIgnoredWindowsXClose();
                return;
            }

            //Allow additional conditions to block closing
            if (allowClosingWindow() && allowClosingWindowBySpecificSource(dialogCloseSource)) {
                // Only one hook runs here. windowClosed then sees closedByClosing and skips
                // recognizeWindowClosed, so neither hook is called twice.
                if (routsWindowClosingToClosed) {
                    recognizeWindowClosed(evt);
                } else {
                    recognizeWindowClosing(evt);
                }

                closedByClosing = true;

                Window w = evt.getWindow();
                // The hook above may already have disposed the window, for example through
                // disposeWindow, so dispose only if it is still showing.
                if (w.isShowing()) {
                    w.dispose();
                }

            } else {
                LoggingManager.info(WindowLogic.class, "Window was not allowed to close");
            }
        }

        public void windowClosed(WindowEvent evt) {
            if (closedByClosing) {
                closedByClosing = false;
            } else if (allowClosingWindow()) {
                recognizeWindowClosed(evt);
            } else {
                LoggingManager.info(WindowLogic.class, "Window was not allowed to close");
            }
        }

        public void windowActivated(WindowEvent evt) {
            recognizeWindowActivated(evt);
        }

        public void windowDeactivated(WindowEvent evt) {
            recognizeWindowDeactivated(evt);
        }

    }
    
    private class DialogWrapper {
        private JDialog dialog;
    }
}
