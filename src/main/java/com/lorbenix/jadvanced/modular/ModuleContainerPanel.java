package com.lorbenix.jadvanced.modular;

import com.lorbenix.common.control.Mappable;
import com.lorbenix.common.control.Permanent;
import com.lorbenix.common.control.Persistable;
import com.lorbenix.common.control.PromptBeforeExit;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.color.ColorUtil;
import com.lorbenix.jadvanced.modular.control.BehaviorNotInstalledException;
import com.lorbenix.jadvanced.modular.control.DefaultBehaviorControl;
import com.lorbenix.jadvanced.modular.control.ModuleBehaviorController;
import com.lorbenix.jadvanced.modular.control.ModuleDesktopManager;
import com.lorbenix.jadvanced.modular.control.ProportionalBehaviorControl;
import com.lorbenix.jadvanced.modular.control.TabPaneBehaviorControl;
import com.lorbenix.jadvanced.modular.control.WindowsBehaviorControl;
import com.lorbenix.jadvanced.modular.event.ModuleChangedEvent;
import com.lorbenix.jadvanced.modular.event.ModuleChangedListener;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * A Panel containing management controls for individual modules. Each module is
 * tracked and related to an internal frame for display within this desktop
 * pane.
 * 
 * <p>
 * <i>ModuleContainerPanel </i> maintains a behavior controller object that
 * controls the desktop behavior for the modules. Modules can be dismissed and
 * demanded. Dismissed modules are "hidden" from the user, but can be demanded
 * back to normal status. Most of the layout behavior for each installed module
 * (moving, resizing, layout, etc.) depends on the behavior controller.
 * 
 * <p>
 * Most of the code here handles the need to keep the currently active behavior
 * controller informed of any important state changes.
 * 
 * @see ModuleDefinition
 * @see #getActiveModule()
 * @see #getDemandableModules()
 */
public class ModuleContainerPanel extends JDesktopPane implements Persistable {
    /**
     * Constant null that addModule compares keys against.
     */
    private static final String nullKey = null;

    private ModuleBehaviorController behaviorController;

    private ModuleDesktopManager desktopManager;

    /**
     * Module definitions by map key, in insertion order, with the most recently added or demanded
     * last.
     */
    private Map modules;

    /**
     * Frames under the same keys and in the same order as the module map.
     */
    private Map frames;

    /**
     * Behavior controllers by their own map key; exactly one of them is behaviorController.
     */
    private Map behaviors;

    private Map closeAdapters;

    private boolean closeEnabled;

    private boolean maximizeEnabled;

    private ArrayList activityListeners;

    private Map managers;

    private String banner;

    private Font bannerFont = new Font("Courier", Font.BOLD, 32);

    private Color bannerColor = Color.LIGHT_GRAY;

    private Image wallpaper;

    /**
     * Create the space for the modules. Installs the default, windows, tab pane
     * and proportional behaviors and makes the default behavior active.
     * 
     * @see DefaultBehaviorControl
     */
    public ModuleContainerPanel() {
        setForeground(Color.black);
        setBackground(Color.lightGray);

        desktopManager = new ModuleDesktopManager(true);
        setDesktopManager(desktopManager);
        modules = new LinkedHashMap();
        frames = new LinkedHashMap();
        closeAdapters = new HashMap();
        behaviors = new HashMap();
        closeEnabled = true;
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                layoutIcons();
                // Any resize lays out icons again and lets the active behavior react to the new
                // size.
                behaviorController.recognizeView(ModuleContainerPanel.this);
            }
        });

        // default behavior
        DefaultBehaviorControl dflt = new DefaultBehaviorControl();
        addModuleBehavior(dflt);
        addModuleBehavior(new WindowsBehaviorControl());
        addModuleBehavior(new TabPaneBehaviorControl());
        addModuleBehavior(new ProportionalBehaviorControl());
        // The default behavior is made active without recognizeView, since no frames exist yet.
        behaviorController = dflt;
        activityListeners = new ArrayList();
        managers = new HashMap();
    }

    /**
     * Lines up the desktop icons of iconified frames in rows along the bottom
     * of the pane, starting a new row when an icon would not fit.
     */
    private void layoutIcons() {
        Iterator it = frameIterator();
        JInternalFrame frame = null;
        JInternalFrame.JDesktopIcon icon = null;
        int x = 0;
        int y = 0;
        int row = 1;
        int col = 0;
        int width = 0;
        int height = 0;
        // The whole pane, from the origin, against which each icon's bounds are tested.
        Rectangle mgrBound = new Rectangle(new Point(x, y), getSize());
        Rectangle iconBound = null;

        while (it.hasNext()) {
            frame = (JInternalFrame) it.next();
            // Closed frames are skipped, and open frames that are not iconified take no slot.
            if (!frame.isClosed()) {
                if (frame.isIcon()) {
                    icon = frame.getDesktopIcon();
                    width = icon.getWidth();
                    height = icon.getHeight();
                    // The column offset uses the width of the icon being placed. With icons 160
                    // wide on a pane 500 wide, columns 0, 1 and 2 sit at x 0, 160 and 320. A
                    // fourth at 480 would not fit, so it starts row 2 at x 0.
                    x = col * width;
                    // Row 1 rests on the bottom edge, and each further row sits one icon height
                    // higher.
                    y = getHeight() - row * height;
                    iconBound = new Rectangle(new Point(x, y), icon
                            .getPreferredSize());
                    // The fit test uses the icon's preferred size, while placement uses its
                    // current size.
                    if (!mgrBound.contains(iconBound)) {
                        row++;
                        col = 0;
                        x = col * width;
                        y = getHeight() - row * height;
                    }

                    icon.setLocation(new Point(x, y));
                    col++;
                }
            }
        }
    }

    public ModuleContainerPanel(ModuleBehaviorController controller) {
        this();
        // The controller is registered but not activated. If its key matches a built-in one, it
        // replaces that entry.
        addModuleBehavior(controller);
    }

    /**
     * Get the currently active module definition, or null if no module is
     * active.
     * 
     * @return the active module's definition or null if none is active
     * @see #demandModule(String, boolean)
     * @see javax.swing.JDesktopPane#getSelectedFrame()
     */
    public ModuleDefinition getActiveModule() {
        JInternalFrame frame = getSelectedFrame();
        if (frame != null) {
            Set<String> keys = frames.keySet();
            Iterator it = keys.iterator();
            String key = null;
            while (it.hasNext()) {
                key = (String) it.next();
                // Linear search over the frame map; the first key whose frame equals the selected
                // one wins.
                if (((JInternalFrame) frames.get(key)).equals(frame))
                    return (ModuleDefinition) modules.get(key);
            }
        }

        return null;
    }

    /**
     * Set whether a user can move a module over the desktop. Passes the
     * preference on to the ModuleDesktopManager.
     * 
     * @param enable
     *            true enables dragging modules on the pane, false disables
     * @see ModuleDesktopManager#setDraggingEnabled(boolean)
     */
    public void setModuleDragEnabled(boolean enable) {
        desktopManager.setDraggingEnabled(enable);
    }

    /**
     * Set whether the user can close modules.
     * 
     * @param enable
     *            true enables user close control, false disables
     */
    public void setModuleCloseEnabled(boolean enable) {
        // Remembered so frames created later get the same closable setting.
        closeEnabled = enable;
        Iterator it = frameIterator();
        while (it.hasNext()) {
            ((JInternalFrame) it.next()).setClosable(enable);
        }
    }

    /**
     * Set whether the user can maximize modules.
     * 
     * @param enable
     *            true enables use on the maximize feature, false disables
     */
    public void setModuleMaximizeEnabled(boolean enable) {
        // Maximize starts disabled, since the constructor never sets this field.
        maximizeEnabled = enable;
        Iterator iter = frameIterator();
        while (iter.hasNext()) {
            ((JInternalFrame) iter.next()).setMaximizable(enable);
        }
    }

    /**
     * Generate and configure the internal frame necessary to contain the
     * module's views and interactions with the user.
     * 
     * @param def
     *            the module defintion for which we want to create a frame
     * @return the module's frame
     */
    protected ModuleFrame createFrame(ModuleDefinition def) {
        ModuleFrame frame = new ModuleFrame(def);

        def.addModuleChangedListener(new ModuleNameTracker(frame));

        frame.pack();
        // Modules marked ModuleDefProperty_FixedSize cannot be resized.
        frame.setResizable(!(def instanceof ModuleDefProperty_FixedSize));
        frame.setClosable(closeEnabled);
        frame
                .setMaximizable(maximizeEnabled
                        && !(def instanceof ModuleDefProperty_IgnoreMaximize));
        try {
            // A new frame starts closed, so the first demandModule adds it to the pane and runs
            // takeActionOnDemand.
            frame.setClosed(true);
            frame.setSelected(true);
        } catch (PropertyVetoException pve) {
        }
        frame.addInternalFrameListener(new IFActivatedAdapter(def));

        // We want to customize the behavior on close.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        IFCloseAdapter closeAdapter = new IFCloseAdapter(def, frame);
        frame.addInternalFrameListener(closeAdapter);
        // The adapter is kept under the module key and dropped again in deleteModule.
        closeAdapters.put(def.getMapKey(), closeAdapter);
        return frame;
    }

    /**
     * Extract those frames that are open and not iconified in the pane.
     * 
     * @param excludeModal
     *            if true, frames of modules marked with
     *            ModuleDefProperty_IgnoreCascadeAndTile are returned as well;
     *            if false, they are left out
     * @return collection of frames visible to the user
     */
    protected Collection getOpenFrames(boolean excludeModal) {
        ArrayList vStrip = new ArrayList(frames.size());

        ModuleFrame mf;
        Iterator it = frameIterator();
        while (it.hasNext()) {
            mf = (ModuleFrame) it.next();
            if (!mf.isClosed() && !mf.isIcon()) {
                if (excludeModal
                        || !(mf.definition instanceof ModuleDefProperty_IgnoreCascadeAndTile))
                    vStrip.add(mf);
            }
        }

        return vStrip;
    }

    /**
     * Registers a module behavior with the pane under its map key. Multiple
     * behaviors are possible per container panel; only one is active at a
     * time.
     * 
     * @param mbc
     *            a valid module behavior controller for the subject matter of
     *            the body panel
     * @see #setModuleBehavior(String)
     */
    public void addModuleBehavior(ModuleBehaviorController mbc) {
        behaviors.put(mbc.getMapKey(), mbc);
    }

    /**
     * Sets the current behavior set. Throws an exception if not found. The
     * current behavior's internal state data is cleaned up first, then the new
     * behavior controller is installed and handed all frames of the pane.
     * 
     * @see ModuleBehaviorController#recognizeReset()
     * @see ModuleBehaviorController#recognizeView(ModuleContainerPanel)
     * @exception BehaviorNotInstalledException
     *                no behavior was added under the given key
     */
    public void setModuleBehavior(String mapKey)
            throws BehaviorNotInstalledException {
        if (!behaviors.containsKey(mapKey))
            throw new BehaviorNotInstalledException(mapKey);

        // Set the new observer.
        try {
            // The old controller clears its own state before it is replaced. The new one first
            // sees the pane, then gets every frame below in map order, oldest first.
            behaviorController.recognizeReset();
            behaviorController = (ModuleBehaviorController) behaviors
                    .get(mapKey);
            behaviorController.recognizeView(this);
        } catch (NullPointerException npe) {
            // A NullPointerException from reset or view is reported as an IllegalStateException
            // naming the key. If recognizeView threw it, behaviorController already refers to the
            // new controller.
            throw new IllegalStateException(
                    "Behavior requested ("
                            + mapKey
                            + ") is not in valid state.");
        }

        // Import the lost module data.
        String key;
        JInternalFrame frame;
        Iterator it = frames.keySet().iterator();
        while (it.hasNext()) {
            key = (String) it.next();
            frame = (JInternalFrame) frames.get(key);
            behaviorController.addModule(key, frame);
        }
    }

    /**
     * Produce a collection of the keys of the behavior controllers assigned to
     * the panel.
     * 
     * @return collection of behavior keys maintained in the panel
     * @see #addModuleBehavior(ModuleBehaviorController)
     */
    public Collection getModuleBehaviorKeys() {
        // A copy, so changes by the caller do not touch the registered behaviors.
        return new ArrayList(behaviors.keySet());
    }

    /**
     * Returns the key of the currently installed behavior controller.
     * 
     * @return map key of the active behavior
     */
    public String getInstalledBehaviorKey() {
        return behaviorController.getMapKey();
    }

    /**
     * Add a new module to the container. A frame is created for it, the module
     * is added to the module table and also passed on to the behavior
     * controller. Must be called on the event dispatch thread.
     * 
     * @exception ModuleNameCollisionException
     *                indicates attempt to add module with existing ID key
     * @see #createFrame(ModuleDefinition)
     * @see ModuleDefinition#getName()
     * @see ModuleBehaviorController#addModule(String, JInternalFrame)
     */
    public void addModule(ModuleDefinition moddef)
            throws ModuleNameCollisionException {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException(
                    "addModule failed: not in SwingThread!");
        String key = moddef.getMapKey();

        // Compared against the null constant, so only a null key is rejected here.
        if (key == nullKey)
            throw new IllegalArgumentException(
                    "Aborted attempt to add module with null key");

        // Don't allow name collisions.
        if (modules.containsKey(key))
            throw new ModuleNameCollisionException(key);

        ModuleFrame frame = createFrame(moddef);

        // Use the module's icon if it provides one.
        Icon icon = moddef.getIcon(new Dimension(16, 16));
        if (icon != null)
            frame.setFrameIcon(icon);

        // Map the new module.
        modules.put(key, moddef);
        frames.put(key, frame);

        // The behavior controller learns of the module only after both maps hold it.
        behaviorController.addModule(moddef.getMapKey(), frame);
    }

    /**
     * Obtain a module definition for the specified key.
     * 
     * @param mapKey
     *            module key for lookup
     * @return module definition for the module of the specified key
     * @exception ModuleNotInstalledException
     *                indicates attempt to access non-existing module key
     */
    public ModuleDefinition accessModule(String mapKey)
            throws ModuleNotInstalledException {
        ModuleDefinition moddef = ((ModuleDefinition) modules.get(mapKey));
        // A key with no module, null included, throws instead of returning null.
        if (moddef == null)
            throw new ModuleNotInstalledException(mapKey);
        return moddef;
    }

    /**
     * Access to tracked modules as defined in an ArrayList.
     * 
     * @return list of module definitions, most recently added or demanded
     *         first
     */
    public ArrayList getModules() {
        ArrayList list = new ArrayList(modules.values());
        // The map runs oldest first, so reversing puts the most recently added or demanded module
        // first.
        Collections.reverse(list);
        return list;
    }

    /**
     * Access to ordered module keys.
     * 
     * @return list of module keys, most recently added or demanded first
     */
    public ArrayList getModuleKeys() {
        ArrayList keys = new ArrayList(modules.keySet());
        Collections.reverse(keys);
        return keys;
    }

    /**
     * Collects the modules whose frames are currently open in the pane.
     * 
     * @return list of module definitions with open frames
     * @see #accessModule(String)
     * @see ModuleFrame#isClosed()
     */
    public Collection getDemandableModules() {
        ArrayList list = new ArrayList();
        Iterator it = getModules().iterator();
        Mappable module;
        while (it.hasNext()) {
            module = (Mappable) it.next();
            try {
                if (!getModuleFrame(module.getMapKey()).isClosed())
                    list.add(module);
            } catch (ModuleNotInstalledException e) {
            }
        }
        return list;
    }

    /**
     * Place a module key at the end of the module and frame maps. Both maps keep
     * insertion order, from the first module added to the most recent one, so
     * the last entry is the "top" module.
     * 
     * @param mapKey
     */
    private void moveModuleToEnd(String mapKey) {
        // LinkedHashMap keeps a key's original position when put is called on an existing key, so
        // the entry is removed and put again to move it to the end. Both maps are moved together
        // so they keep the same order. Callers check the key first; an unknown key would be put
        // back mapped to null.
        modules.put(mapKey, modules.remove(mapKey));
        frames.put(mapKey, frames.remove(mapKey));
    }

    /**
     * Obtain the internal frame associated with the module identified by the
     * given module key.
     * 
     * @param mapKey
     *            module key for lookup
     * @return the internal frame contained on behalf of the specified module
     *         key.
     * @exception ModuleNotInstalledException
     *                indicates use of a bad module key
     */
    public JInternalFrame getModuleFrame(String mapKey)
            throws ModuleNotInstalledException {
        verifyModuleInstalled(mapKey);
        return (JInternalFrame) frames.get(mapKey);
    }

    /**
     * Throws exception if key not installed. Always succeeds otherwise.
     * 
     * @param mapKey
     *            module to verify
     * @exception ModuleNotInstalledException
     *                module with given key was not installed in the pane
     */
    protected void verifyModuleInstalled(String mapKey)
            throws ModuleNotInstalledException {
        if (!isModuleInstalled(mapKey))
            throw new ModuleNotInstalledException(mapKey);
    }

    /**
     * Checks whether a module with the given key is installed.
     * 
     * @return true if module installed, false otherwise
     */
    public boolean isModuleInstalled(String mapKey) {
        return modules.containsKey(mapKey);
    }

    /**
     * Convenience calls demandModule(mapKey, true).
     * 
     * @exception ModuleNotInstalledException
     *                user attempts module access with bad key
     * @see #demandModule(String, boolean)
     */
    public void demandModule(String mapKey) throws ModuleNotInstalledException {
        demandModule(mapKey, true);
    }

    /**
     * Brings the given module's frame into the pane, selects it and moves it
     * to the front, then informs the behavior controller and the activity
     * listeners. Must be called on the event dispatch thread.
     * 
     * @param mapKey key of the module to demand
     * @param makeVisible if false, the frame is not explicitly made visible
     * @exception ModuleNotInstalledException
     *                user attempts module access with bad key
     * @see #moveModuleToEnd(String)
     * @see #getActiveModule()
     */
    public void demandModule(final String mapKey, boolean makeVisible)
            throws ModuleNotInstalledException {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException(
                    "demandModule failed: not in SwingThread!");

        // Show the module and update our tracked modules.
        JInternalFrame frame = getModuleFrame(mapKey);

        // A closed frame goes back into the pane and the module may react.
        if (frame.isClosed()) {
            // Only a closed frame is put back into the pane, so takeActionOnDemand runs once per
            // reopening, not on every demand.
            add(frame);
            ModuleDefinition moddef = accessModule(mapKey);
            if (moddef instanceof ModuleDefProperty_TakeActionOnDemand) {
                ((ModuleDefProperty_TakeActionOnDemand) moddef)
                        .takeActionOnDemand();
            }
        }

        try {
            // An iconified frame is restored before it is selected and brought to the front.
            if (frame.isIcon())
                frame.setIcon(false);
            frame.setSelected(true);
            frame.setClosed(false);
            if (makeVisible)
                frame.setVisible(true);
            frame.toFront();
        } catch (PropertyVetoException exc) {
            // A veto is only printed. The controller, the map order and the listeners are still
            // updated.
            exc.printStackTrace();
        }

        // Make sure that the behavior and the listeners note the new activity.
        behaviorController.demandModule(mapKey);
        moveModuleToEnd(mapKey);
        fireModuleDemanded(mapKey);
    }

    /**
     * Lets the module take its action on dismiss. If the module does not allow
     * being dismissed, the exception is passed on to the caller; other
     * exceptions are logged.
     * 
     * @param mapKey
     *            applied key to mapped module
     * @exception UserVisibleException
     *                exception communicating action not allowed from user
     * @see ModuleDefProperty_TakeActionOnDismiss#takeActionOnDismiss()
     */
    public void throwIfDismissModuleNotAllowed(String mapKey)
            throws UserVisibleException {
        // An unknown key gives null, which is no dismiss-action module, so the method returns
        // quietly.
        ModuleDefinition moddef = (ModuleDefinition) modules.get(mapKey);
        if (moddef instanceof ModuleDefProperty_TakeActionOnDismiss) {
            try {
                ((ModuleDefProperty_TakeActionOnDismiss) moddef)
                        .takeActionOnDismiss();
            } catch (UserVisibleException uve) {
                // Refusals reach the caller. Any other failure is only logged and does not stop
                // the dismiss.
                throw uve;
            } catch (Exception exc) {
                LoggingManager
                        .severe(
                                moduleContainerPanelClass == null ? moduleContainerPanelClass = loadClass("com.lorbenix.jadvanced.modular.ModuleContainerPanel")
                                        : moduleContainerPanelClass,
                                "Unexpected exception in takeActionOnDismiss()",
                                exc);
            }
        }
    }

    /**
     * Dismisses the module only if its takeActionOnDismiss() does not refuse.
     * 
     * @param mapKey
     *            applied key to mapped module
     * @exception UserVisibleException
     *                exception communicating action not allowed from user
     * @exception ModuleNotInstalledException
     *                attempts module key with no installed module
     * @see ModuleDefProperty_TakeActionOnDismiss#takeActionOnDismiss()
     */
    public void dismissModuleOrThrow(String mapKey)
            throws UserVisibleException, ModuleNotInstalledException {
        throwIfDismissModuleNotAllowed(mapKey);
        dismissModule(mapKey, false);
    }

    /**
     * The given module is scrubbed from the viewable set of installed modules.
     * Exceptions from the module's takeActionOnDismiss() are logged and
     * otherwise ignored.
     * 
     * <p>
     * The frame is removed from the pane, hidden and closed; it can be demanded
     * again later. Afterwards, focus moves on to the next frame and the
     * activity listeners are notified. Must be called on the event dispatch
     * thread.
     * 
     * @param mapKey
     *            applied key to mapped mouble
     * @exception ModuleNotInstalledException
     *                attempts module key with no installed module
     * @see ModuleDefProperty_TakeActionOnDismiss#takeActionOnDismiss()
     */
    public void dismissModule(String mapKey) throws ModuleNotInstalledException {
        dismissModule(mapKey, true);
    }

    private void dismissModule(String mapKey, boolean takeAction)
            throws ModuleNotInstalledException {
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException(
                    "dismissModule failed: not in SwingThread!");

        // For an unknown key the map returns null, so no dismiss action runs; getModuleFrame then
        // throws ModuleNotInstalledException.
        ModuleDefinition moddef = ((ModuleDefinition) modules.get(mapKey));
        if (takeAction && moddef instanceof ModuleDefProperty_TakeActionOnDismiss) {
            try {
                ((ModuleDefProperty_TakeActionOnDismiss) moddef)
                        .takeActionOnDismiss();
            } catch (Exception exc) {
                LoggingManager
                        .severe(
                                moduleContainerPanelClass == null ? moduleContainerPanelClass = loadClass("com.lorbenix.jadvanced.modular.ModuleContainerPanel")
                                        : moduleContainerPanelClass,
                                "Unexpected exception in takeActionOnDismiss()",
                                exc);
            }
        }

        // Remove the frame from the pane and close it.
        JInternalFrame frame = getModuleFrame(mapKey);
        remove(frame);
        // The frame is hidden before giveNextFrameFocus runs. That method skips invisible frames,
        // so focus cannot return to the frame being dismissed.
        frame.setVisible(false);
        try {
            if (!frame.isClosed()) {
                IFCloseAdapter adapter = ((IFCloseAdapter) closeAdapters
                        .get(mapKey));
            }
            // Marking the frame closed makes a later demandModule add it back to the pane.
            frame.setClosed(true);
        } catch (PropertyVetoException pve) {
        }

        giveNextFrameFocus();

        // Update UI
        repaint();
        fireModuleDismissed(mapKey);
    }

    /**
     * Removes the specified module from the panel. The module is dismissed,
     * its frame disposed, and its key maps removed here and in the behavior
     * controller.
     * 
     * @param mapKey
     *            applied key to mapped module
     * @exception ModuleNotInstalledException
     *                attempts module key with no installed module
     * @see ModuleDefProperty_TakeActionOnDismiss#takeActionOnDismiss()
     */
    private void deleteModule(String mapKey)
            throws ModuleNotInstalledException {
        // The module is dismissed first, so the dismiss listeners run while every map still holds
        // the key. The caller has already run its dismiss action.
        dismissModule(mapKey, false);
        JInternalFrame frame = (JInternalFrame) frames.remove(mapKey);
        if (frame != null)
            frame.dispose();
        else
            LoggingManager
                    .severe(
                            moduleContainerPanelClass == null ? moduleContainerPanelClass = loadClass("com.lorbenix.jadvanced.modular.ModuleContainerPanel")
                                    : moduleContainerPanelClass,
                            "Failed to dispose deleted module's frame");

        // Finally, do remove the key maps.
        closeAdapters.remove(mapKey);
        modules.remove(mapKey);
        // The behavior controller is told last, after the key is gone from all maps here.
        behaviorController.deleteModule(mapKey);
    }

    /**
     * Centers a given module's frame within this panel.
     * 
     * @param mapKey
     * @exception ModuleNotInstalledException
     *                key did not map to installed module
     * @see PanelFactory#getLocationIfCenteredWithin
     */
    public void centerModule(String mapKey) throws ModuleNotInstalledException {
        JInternalFrame centerMe = getModuleFrame(mapKey);
        centerMe
                .setLocation(PanelFactory.getLocationIfCenteredWithin(centerMe,
                        this));
    }

    /**
     * Gives focus to the first visible, non-iconified frame, most recently
     * added or demanded first. If no frame qualifies, the selected frame is
     * cleared.
     */
    private void giveNextFrameFocus() {
        if (!modules.isEmpty()) {
            // Keys come most recent first, so the latest visible, non-iconified module gets focus.
            ArrayList list = getModuleKeys();

            JInternalFrame next = null;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                try {
                    next = getModuleFrame((String) it.next());
                    if (!next.isVisible() || next.isIcon())
                        continue;

                    giveFrameFocus(next);
                    return;
                } catch (ModuleNotInstalledException mne) {
                    LoggingManager
                            .severe(
                                    moduleContainerPanelClass == null ? moduleContainerPanelClass = loadClass("com.lorbenix.jadvanced.modular.ModuleContainerPanel")
                                            : moduleContainerPanelClass,
                                    "giveNextFrameFocus encountered bad key",
                                    mne);
                }
            }
        }
        // Reached when there are no modules or none is visible and not iconified.
        setSelectedFrame(null);
    }

    /**
     * Give a frame focus. The frame is brought to the front and selected; the
     * focus request for its content pane is made later through invokeLater.
     * 
     * @param frame
     *            the frame to request focus for
     */
    private void giveFrameFocus(JInternalFrame frame) {
        frame.toFront();
        setSelectedFrame(frame);
        try {
            frame.setSelected(true);
        } catch (Exception exc) {
        }

        // The runnable reads the selected frame when it runs, which may no longer be the frame
        // passed in. The focus request goes to whichever frame is selected then.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JInternalFrame frame = getSelectedFrame();
                if (frame != null)
                    frame.getContentPane().requestFocus();
            }
        });
    }

    /***************************************************************************
     * maximizeModule Method Maximizes the Passed ModuleName Frame.
     **************************************************************************/
    public void maximizeModule(String mapKey)
            throws ModuleNotInstalledException {
        ModuleDefinition moddef = (ModuleDefinition) modules.get(mapKey);
        if (moddef == null)
            throw new ModuleNotInstalledException(mapKey);
        // The frame map holds every key of the module map, so this lookup is never null once the
        // module check passed.
        JInternalFrame imf = (JInternalFrame) frames.get(mapKey);
        Dimension resize = getSize();
        // The size is clamped to the pane and the frame centered. A 1000 by 400 frame in an 800 by
        // 600 pane ends up 800 by 400 at (0, 100).
        if (moddef instanceof ModuleDefProperty_IgnoreMaximize) {
            Dimension dim = imf.getSize();
            dim.width = Math.min(dim.width, resize.width);
            dim.height = Math.min(dim.height, resize.height);
            imf.setBounds((resize.width / 2) - (dim.width / 2), (resize.height / 2)
                    - (dim.height / 2), dim.width + 1, dim.height + 1);
            imf.setSize(dim.width, dim.height);
        } else {
            // Other modules fill the whole pane from the origin.
            imf.setBounds(0, 0, resize.width, resize.height);
        }
        imf.validate();
    }

    /**
     * Called when a user action was refused, for instance when a module does
     * not allow being closed. The exception's message is logged at info level.
     * Subclasses may override this to show the message to the user.
     * 
     * @param uve
     *            exception with user visible (programmable) message
     */
    protected void recognizeUserVisibleException(final UserVisibleException uve) {
        LoggingManager
                .info(
                        moduleContainerPanelClass == null ? moduleContainerPanelClass = loadClass("com.lorbenix.jadvanced.modular.ModuleContainerPanel")
                                : moduleContainerPanelClass,
                        uve.getMessage());
    }

    /**
     * Tiles all open, non-iconified module frames (except those marked with
     * ModuleDefProperty_IgnoreCascadeAndTile) side by side or one above the
     * other. Each frame gets an equal share of the pane; the last one also
     * takes the remainder.
     * 
     * @param horizontalFlow
     *            sets direction of tile, if false, then vertical
     */
    public void recognizeTile(boolean horizontalFlow) {
        Collection cascade = getOpenFrames(false);

        // The guard for no frames also keeps the divisions below from dividing by zero.
        int len = cascade.size();
        if (len == 0)
            return;

        Dimension area = getSize();

        // Offset of the next frame.
        int cc = 0;

        if (horizontalFlow) {
            // Split the width into equal parts.
            int tileX = area.width / len;
            Iterator it = cascade.iterator();
            JInternalFrame frame;
            int w;
            while (it.hasNext()) {
                frame = (JInternalFrame) it.next();
                w = tileX;
                // The last frame also takes the remainder. For a width of 1000 and 3 frames, tileX
                // is 333, offsets are 0, 333 and 666, and the last width is 334, ending exactly at
                // 1000.
                if (!it.hasNext())
                    w += area.width % len;
                frame.setBounds(cc, 0, w, area.height);
                frame.validate();
                cc += tileX;
            }
        } else {
            // Split the height into equal parts.
            int tileY = area.height / len;
            Iterator it = cascade.iterator();
            JInternalFrame frame;
            int h;
            while (it.hasNext()) {
                frame = (JInternalFrame) it.next();
                h = tileY;
                if (!it.hasNext())
                    h += area.height % len;
                frame.setBounds(0, cc, area.width, h);
                frame.validate();
                cc += tileY;
            }
        }
    }

    /**
     * Cascades all open, non-iconified module frames (except those marked with
     * ModuleDefProperty_IgnoreCascadeAndTile) diagonally across the pane, all
     * with the same size.
     */
    public void recognizeCascade() {
        Collection cascade = getOpenFrames(false);

        int dimAmt = 26;
        int placeAt = 13;
        int len = cascade.size();
        if (len == 0)
            return;

        Dimension area = getSize();

        Iterator it = cascade.iterator();
        // All frames share one size, shrunk by 26 per frame. For an 800 by 600 pane and 3 frames,
        // each is 721 by 521, placed at 13, 39 and 65.
        Dimension dim = new Dimension((area.width - len * dimAmt) - 1,
                (area.height - len * dimAmt) - 1);
        JInternalFrame frame;
        while (it.hasNext()) {
            frame = (JInternalFrame) it.next();
            frame.setBounds(placeAt, placeAt, dim.width, dim.height);
            frame.validate();
            placeAt += dimAmt;
        }
    }

    /**
     * Sets the banner text drawn in the middle of the pane and repaints.
     * 
     * @param banner
     *            the banner text, or null for none
     */
    public void setBanner(String banner) {
        this.banner = banner;
        repaint();
    }

    /**
     * Sets the font of the banner text.
     * 
     * @param font
     *            desireable text banner font
     */
    public void setBannerFont(Font font) {
        // Takes effect on the next repaint; no repaint is requested here.
        bannerFont = font;
    }

    /**
     * Sets the color of the banner text.
     * 
     * @param bColor
     *            color of the displayable banner text
     * 
     */
    public void setBannerColor(Color bColor) {
        // Takes effect on the next repaint; no repaint is requested here.
        bannerColor = bColor;
    }

    /**
     * Sets the image drawn centered on the pane and repaints.
     * 
     * @param image
     *            the wallpaper image, or null for none
     */
    public void setWallpaper(Image image) {
        wallpaper = image;
        repaint();
    }

    /**
     * Paint the wallpaper and the banner to the panel.
     * 
     * @param g
     *            the graphics instance of this panel
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (wallpaper != null) {
            Dimension d = getSize();
            // Image.getWidth and getHeight return -1 while the size is unknown. This panel is the
            // observer and is repainted once the image loads.
            int x = d.width / 2 - wallpaper.getWidth(this) / 2;
            int y = d.height / 2 - wallpaper.getHeight(this) / 2;
            g.drawImage(wallpaper, x, y, this);
        }
        if (banner != null) {
            Dimension d = getSize();
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(bannerColor);
            g2.setFont(bannerFont);
            FontMetrics fm = g2.getFontMetrics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // The text is centered horizontally. Its baseline sits the font's maximum descent
            // below the vertical middle.
            g2
                    .drawString(banner, d.width / 2 - fm.stringWidth(banner)
                            / 2, d.height / 2 + fm.getMaxDescent());
            // Antialiasing is switched off again so the hint does not carry over to later painting
            // with this Graphics.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
        }
    }

    /**
     * Restores the behavior, background, frame bounds and open modules from
     * the given properties.
     */
    public void refresh(Properties prop) {
        try {
            // A missing behavior entry passes null, which is not a registered key, so the
            // exception is swallowed and the current behavior stays installed.
            setModuleBehavior(prop.getProperty(Prop.BEHAVIOR_KEY));
        } catch (BehaviorNotInstalledException e) {
        }

        try {
            // Any failure reading or converting the stored color leaves the background unchanged.
            setBackground(ColorUtil.getColor(prop.getProperty(Prop.BACKGROUND_KEY)));
        } catch (Exception e) {
        }

        String key;
        JInternalFrame frame;
        // Iterate a copy: demanding a module reorders the frame map.
        Iterator it = new ArrayList(frames.keySet()).iterator();
        // Modules are demanded in map order, oldest first. Each demand moves its module to the
        // end, so the reopened modules keep their relative order and the last one ends up on top.
        while (it.hasNext()) {
            key = (String) it.next();
            frame = (JInternalFrame) frames.get(key);
            try {
                // If any of the four bound entries is missing, getProperty returns null and
                // parseInt throws NumberFormatException, so that frame keeps its current bounds.
                frame.setBounds(Integer.parseInt(prop.getProperty(key
                        + Prop.X_SUFFIX)), Integer.parseInt(prop
                        .getProperty(key + Prop.Y_SUFFIX)), Integer
                        .parseInt(prop.getProperty(key + Prop.W_SUFFIX)),
                        Integer.parseInt(prop.getProperty(key + Prop.H_SUFFIX)));
                frame.validate();
            } catch (NumberFormatException e) {
            }

            // new Boolean(String) is true only for "true", ignoring case, so a missing or
            // unreadable ".closed" entry counts as open and the module is demanded.
            if (!(new Boolean(prop.getProperty(key + Prop.CLOSED_SUFFIX))
                    .booleanValue())) {
                try {
                    demandModule(key);
                } catch (ModuleNotInstalledException e2) {
                }
            }
        }
    }

    /**
     * Saves the behavior key, background color, and each frame's closed state
     * and bounds.
     */
    public void persist(Properties prop) {
        // The active behavior's key, read back by refresh through setModuleBehavior.
        prop.setProperty(Prop.BEHAVIOR_KEY, getInstalledBehaviorKey());
        prop.setProperty(Prop.BACKGROUND_KEY, ColorUtil
                .getRGB(getBackground()));

        String key;
        JInternalFrame frame;
        Rectangle dim;
        Iterator it = frames.keySet().iterator();
        while (it.hasNext()) {
            key = (String) it.next();
            frame = (JInternalFrame) frames.get(key);
            dim = frame.getBounds();
            // Entries are the module key plus a suffix. For a key "k" they are "k.closed", "k.x",
            // "k.y", "k.w" and "k.h".
            prop.setProperty(key + Prop.CLOSED_SUFFIX, String.valueOf(frame
                    .isClosed()));
            prop
                    .setProperty(key + Prop.X_SUFFIX, String.valueOf(dim.x));
            prop
                    .setProperty(key + Prop.Y_SUFFIX, String.valueOf(dim.y));
            prop.setProperty(key + Prop.W_SUFFIX, String.valueOf(dim.width));
            prop.setProperty(key + Prop.H_SUFFIX, String.valueOf(dim.height));
        }
    }

    /**
     * A single entry point for anything that wishes to keep up with the inner
     * frames inside the ModuleContainerPanel.
     */
    private Iterator frameIterator() {
        // Frames come in map order, oldest added or demanded first.
        return frames.values().iterator();
    }

    /**
     * Subscribes a listener that is told when a module's frame is demanded or
     * activated, and when it is dismissed from the pane.
     * 
     * @param activityListener
     *            new listener to subscribe to events related to module
     *            demand / dismiss
     */
    public void addModuleFrameActivityListener(
            ModuleFrameActivityListener activityListener) {
        activityListeners.add(activityListener);
    }

    /**
     * Simply removes that listener passed in to the method.
     * 
     * @see ModuleContainerPanel#addModuleFrameActivityListener(ModuleFrameActivityListener)
     */
    public void removeModuleFrameActivityListener(
            ModuleFrameActivityListener activityListener) {
        activityListeners.remove(activityListener);
    }

    /**
     * The list is iterated directly, in subscription order. A listener must not add or remove
     * listeners from within its callback.
     */
    private void fireModuleDemanded(String mapKey) {
        Iterator it = activityListeners.iterator();
        while (it.hasNext()) {
            ((ModuleFrameActivityListener) it.next())
                    .recognizeModuleFrameDemanded(mapKey);
        }
    }

    private void fireModuleDismissed(String mapKey) {
        Iterator it = activityListeners.iterator();
        while (it.hasNext()) {
            ((ModuleFrameActivityListener) it.next())
                    .recognizeModuleFrameDismissed(mapKey);
        }
    }

    /**
     * The manager is bound to this pane and becomes an activity listener. A manager with the same
     * key replaces the earlier map entry.
     */
    public void registerModuleDefManager(AbstractModuleDefManager manager) {
        manager.assignModuleContainerPanel(this);
        addModuleFrameActivityListener(manager);
        managers.put(manager.accessManagerKey(), manager);
    }

    public AbstractModuleDefManager accessModuleDefManager(String mapKey)
            throws IllegalArgumentException {
        AbstractModuleDefManager manager = (AbstractModuleDefManager) managers
                .get(mapKey);
        // An unknown key is reported as IllegalArgumentException instead of returning null.
        if (manager == null)
            throw new IllegalArgumentException(
                    "Expected AbstractModuleDefManager not found for key : "
                            + mapKey);
        return manager;
    }

    /******************************************************************************
     * Class ModuleFrame
     * 
     * Purpose ---------- The container's primary view to the contents provided
     * via module definitions.
     *****************************************************************************/
    private static class ModuleFrame extends JInternalFrame {
        private ModuleDefinition definition;

        private ModuleFrame(ModuleDefinition def) {
            // The title starts as the module's name and ModuleNameTracker keeps it in step.
            super(def.getName());
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(def.getContent(), BorderLayout.CENTER);
            definition = def;
        }
    }

    /******************************************************************************
     * Class ModuleNameTracker
     * 
     * Purpose ---------- Keeps the frame title in step with the module's name.
     *****************************************************************************/
    private class ModuleNameTracker implements ModuleChangedListener {
        private JInternalFrame frame;

        private ModuleNameTracker(JInternalFrame iFrame) {
            frame = iFrame;
        }

        public void moduleChanged(ModuleChangedEvent evt) {
            // The event source is taken to be the module definition this tracker was registered
            // on.
            frame.setTitle(((ModuleDefinition) evt.getSource()).getName());
        }
    }

    /******************************************************************************
     * Class IFCloseAdapter
     * 
     * Purpose ---------- This handles close confirmation. Modules whose
     * definition implements Permanent are dismissed on close; all others are
     * deleted.
     *****************************************************************************/
    private class IFCloseAdapter extends InternalFrameAdapter {
        private JInternalFrame frame;

        private ModuleDefinition definition;

        private boolean closingManually;

        public IFCloseAdapter(ModuleDefinition definition, JInternalFrame frame) {
            closingManually = false;
            this.definition = definition;
            this.frame = frame;
        }

        public void internalFrameClosing(InternalFrameEvent evt) {
            // While the flag is set, the next closing event is consumed and the flag is cleared,
            // so that close does nothing else.
            if (closingManually) {
                closingManually = false;
                return;
            }

            String mapKey = definition.getMapKey();

            try {
                throwIfDismissModuleNotAllowed(mapKey);
            } catch (UserVisibleException uve) {
                // A refusal is passed to recognizeUserVisibleException and the frame stays open.
                recognizeUserVisibleException(uve);
                return;
            }

            try {
                if (definition instanceof PromptBeforeExit) {
                    // Might veto for various reasons...
                    if (!((PromptBeforeExit) definition).allowExit()) {
                        // allowExit returning false keeps the frame open. A
                        // UserCancelledException, caught below, has the same effect.
                        return;
                    }
                }

                // Provide correct data management even during user close.
                try {
                    closingManually = true;
                    // Permanent modules are only dismissed and can be demanded again. All others
                    // are deleted from every map and their frames disposed.
                    if (definition instanceof Permanent) {
                        // Hide - this module might be demanded later.
                        dismissModule(definition.getMapKey(), false);
                    } else {
                        deleteModule(definition.getMapKey());
                    }
                } catch (ModuleNotInstalledException mnie) {
                    mnie.printStackTrace();
                }
            } catch (UserCancelledException uce) {
            }
        }

        /**
         * Marks the next close request as one already being handled, so it is
         * skipped once.
         */
        public void setClosingFrameManually(boolean allow) {
            closingManually = allow;
        }

        /**
         * Tells whether the next close request will be skipped.
         */
        public boolean getClosingFrameManually() {
            return closingManually;
        }
    }

    /***************************************************************************
     * Class IFActivatedAdapter Purpose ----------
     * 
     * Notifies the activity listeners when a frame is activated by some means
     * other than demandModule.
     **************************************************************************/
    private class IFActivatedAdapter extends InternalFrameAdapter {
        private ModuleDefinition definition;

        private IFActivatedAdapter(ModuleDefinition def) {
            definition = def;
        }

        /**
         * This also fires when demandModule selects a frame that was not selected, so listeners
         * can be told twice about one demand.
         */
        public void internalFrameActivated(InternalFrameEvent evt) {
            fireModuleDemanded(definition.getMapKey());
        }
    }

    /**
     * Put in this class holding the keys used to interact with the
     * implementation of the ModuleContainerPanel interface.
     */
    private static class Prop {
        private static final String CLOSED_SUFFIX = ".closed";

        private static final String X_SUFFIX = ".x";

        private static final String Y_SUFFIX = ".y";

        private static final String W_SUFFIX = ".w";

        private static final String H_SUFFIX = ".h";

        private static final String BEHAVIOR_KEY = "behavior";

        private static final String BACKGROUND_KEY = "background";
    }

    // Utilities

    static Class moduleContainerPanelClass;

    /**
     * Loads the class used as the logging source. Callers cache it in moduleContainerPanelClass on
     * first use. A missing class surfaces as NoClassDefFoundError.
     */
    static Class loadClass(String sclass) {
        try {
            return Class.forName(sclass);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
