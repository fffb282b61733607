/*
 * Layered pane holding the tabletop content at the default layer, with gump frames stacked on
 * higher layers above it. Requests to show a gump go through demandGumpInternal, which picks a
 * frame (the gump's own, or one already holding its group), raises it with demandFrame, activates
 * the gump and notifies activity listeners. Layers are kept compact so a raised frame sits one
 * above the rest. Toggling either raises a frame or, if it is already topmost, destroys it. Gump
 * lookup is delegated to the application's menu.
 */
package com.calsatro.lf.gump;

import com.calsatro.d20.common.AbstractApp;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

public final class TabletopAndGumpView extends JLayeredPane {
    private final ArrayList<TabletopGumpActivityListener> activityListeners;

    private final JComponent tabletopContent;

    private final AbstractApp app;

    public TabletopAndGumpView(AbstractApp app, JComponent tabletopContent) {
        this.app = app;
        this.tabletopContent = tabletopContent;
        this.activityListeners = new ArrayList<TabletopGumpActivityListener>();

        // With no layout manager, children keep the bounds they are given, so the tabletop content
        // is resized by LayoutResizer instead.
        setLayout(null);
        add(tabletopContent, DEFAULT_LAYER);

        addComponentListener(new LayoutResizer());
    }

    public AbstractApp accessApp() {
        return app;
    }

    public void addTabletopGumpActivityListener(TabletopGumpActivityListener listener) {
        this.activityListeners.add(listener);
    }

    public void notifyListenersGumpAdded(TabletopGump gump) {
        for (TabletopGumpActivityListener listener : activityListeners) {
            listener.recognizeGumpAdded(gump);
        }
    }

    public void notifyListenersGumpRemoved(TabletopGump gump) {
        for (TabletopGumpActivityListener listener : activityListeners) {
            listener.recognizeGumpRemoved(gump);
        }
    }

    /**
     * Exposes the protected processMouseEvent so other components can forward mouse events to this
     * pane.
     */
    public void routeMouseEvent(MouseEvent ev) {
        processMouseEvent(ev);
    }

    public void removeGumpFrame(TabletopGumpFrame gumpFrame) {
        // The frame is marked inactive before removal, and the repaint clears the area it covered.
        gumpFrame.assignActive(false);
        remove(gumpFrame);
        repaint();
    }

    public boolean demandFrame(TabletopGumpFrame frame) {
        return demandFrame(frame, true);
    }

    /**
     * Returns true only when the frame was newly added. A frame not yet present goes one layer
     * above the highest. A present but lower frame is raised the same way and the layers are
     * compacted, so with frames at 1, 2 and 3 and the target at 1, it goes to 4 and ends at 3. A
     * frame already topmost is only repainted.
     */
    public boolean demandFrame(TabletopGumpFrame frame, boolean promptForContent) {
        boolean added = false;
        final int highest = highestLayer();
        if (!frame.isOnTabletop()) {
            add(frame, new Integer(highest + 1));
            validate();

            added = true;
        } else if (getLayer(frame) != highest) {
            setLayer(frame, highest + 1);

            reassignLayers();

            TabletopGump activeGump = frame.accessActiveGump();
            activeGump.activate();
        }

        repaint();

        return added;
    }

    public boolean isFrameTopmost(TabletopGumpFrame frame) {
        return getLayer(frame) == highestLayer();
    }

    public TabletopGump retrieveGump(final Class<? extends TabletopGump> gumpClass) {
        // Strategy that accepts any gump of the given class.
        class Fido implements GumpRetrieverStrategy {
            public boolean wantsGump(TabletopGump gump) {
                return true;
            }

            public Class[] allowedGumps() {
                return new Class[]{gumpClass};
            }
        }

        return retrieveGump(new Fido());
    }

    public TabletopGump retrieveGump(GumpRetrieverStrategy strategy) {
        return app.accessMenu().retrieveGump(strategy);
    }

    private static boolean isSameGroup(final String groupName, TabletopGump gump) {
        boolean sameGroup = gump instanceof GroupableGump
                && groupName.equals(((GroupableGump) gump).defineGroup());
        return sameGroup;
    }

    public void demandGump(TabletopGump gump) {
        demandGumpInternal(gump, true);
    }

    public void supplyGump(TabletopGump gump) {
        demandGumpInternal(gump, false);
    }

    public boolean toggleGump(Class<? extends TabletopGump> gumpClass) {
        TabletopGump gump = retrieveGump(gumpClass);
        return toggleGump(gump);
    }

    /**
     * A frame on the tabletop but beneath another is brought forward rather than closed; only a
     * topmost frame is destroyed. A null gump produces a user message and a hint and returns
     * false.
     */
    public boolean toggleGump(TabletopGump gump) {
        if (null != gump) {
            final TabletopGumpFrame frame = gump.accessFrame(app.accessTabletop());
            final boolean removeThenAdd;
            if (frame.isOnTabletop()) {
                if (isFrameTopmost(frame))
                    removeThenAdd = false;
                else
                    removeThenAdd = true;
            } else {
                removeThenAdd = true;
            }
            if (removeThenAdd) {
                demandGump(gump);
            } else {
                frame.selfDestruct();
            }
            return true;
        } else {
            app.displaySystemMessage("The requested Window is not currently relevant.");
            app.triggerHint("gump_not_yet_relevant");
            return false;
        }
    }

    /**
     * assumeTabOrGroup is true from demandGump and false from supplyGump, and it is passed only to
     * addGump when the gump joins a group's frame.
     */
    private void demandGumpInternal(TabletopGump gump, boolean assumeTabOrGroup) {
        if (null == gump) {
            LoggingManager.severe(TabletopAndGumpView.class, "Ignoring attempt to demand null gump",
                    new Exception("stack trace marker"));
            return;
        }
        TabletopGumpFrame frame = null;
        boolean focusRequested = false;

        if (gump instanceof GroupableGump) {
            GroupableGump groupable = (GroupableGump) gump;
            final String groupName = groupable.defineGroup();

            final ArrayList<TabletopGump> allGumps = app.accessMenu().accessAllGumps();
            // First look for this exact instance among the menu's gumps and reuse its frame.
            seek_tab:
            {
                for (TabletopGump existingGump : allGumps) {
                    if (gump == existingGump) {
                        TabletopGumpFrame targetFrame = existingGump.accessFrame(this);
                        targetFrame.demandGump(existingGump);
                        frame = targetFrame;
                        break seek_tab;
                    }
                }
            }
            // Otherwise, join the frame of the first gump in the same group as a new tab, and
            // request focus for it.
            seek_group:
            {
                if (null == frame) {
                    for (TabletopGump existingGump : allGumps) {
                        if (isSameGroup(groupName, existingGump)) {
                            TabletopGumpFrame targetFrame = existingGump.accessFrame(this);
                            GroupableGump intendedTab = (GroupableGump) gump;
                            targetFrame.addGump(intendedTab, assumeTabOrGroup);
                            frame = targetFrame;
                            focusRequested = true;
                            break seek_group;
                        }
                    }
                }
            }
        }
        if (null == frame) {
            // A gump getting its first frame here asks for focus; one already framed does not,
            // unless its frame is newly added below.
            focusRequested = !gump.isInFrame();
            frame = gump.accessFrame(this);
        }

        final boolean added = demandFrame(frame);

        focusRequested = focusRequested || added;

        // Position adjustment, listener notification and activation run on every demand, even for
        // a frame that was already topmost.
        frame.pushGumpAwayFromSafeZones();

        notifyListenersGumpAdded(gump);

        gump.activate();
        frame.assignActive(true);

        if (focusRequested) {
            final JComponent primaryFocusTarget = gump.declarePrimaryFocus();
            if (null != primaryFocusTarget) {
                primaryFocusTarget.requestFocus();
            }
        }
    }

    // Compacts the frame layers so they run consecutively from 1 upward.
    private void reassignLayers() {

        // Indexed by layer, so the array needs one slot more than the highest layer in use.
        TabletopGumpFrame[] proxy = new TabletopGumpFrame[highestLayer() + 1];

        // Only frames are collected; the tabletop content and other children are skipped.
        Component[] components = getComponents();
        for (int index = components.length - 1; index >= 0; index--)
            if (components[index] instanceof TabletopGumpFrame) {
                TabletopGumpFrame frame = (TabletopGumpFrame) components[index];
                int layer = getLayer(frame);
                proxy[layer] = frame;
            }

        int nextLayer = 1;
        for (int iter = 0; iter < proxy.length; iter++)
            if (null != proxy[iter]) {
                // Frames are renumbered consecutively from 1, so layers 1, 3 and 4 become 1, 2
                // and 3. The relative order is kept, and layer 0 holds no frame.
                setLayer(proxy[iter], nextLayer++);
            }
    }

    public void sizeTabletopContent() {
        this.tabletopContent.setSize(getSize());
    }

    public TabletopGumpPersistModel accessFramesPersistModel() {
        return app.accessFramesPersistModel();
    }

    /**
     * Asks every frame on the pane, and no other child, to bring its gump into view.
     */
    public void forceGumpsIntoView() {
        for (Component component : getComponents()) {
            if (component instanceof TabletopGumpFrame) {
                ((TabletopGumpFrame) component).forceGumpIntoView();
            }
        }
    }

    /**
     * Keeps the tabletop content the same size as the pane whenever the pane is resized.
     */
    private class LayoutResizer extends ComponentAdapter {
        public void componentResized(ComponentEvent e) {
            sizeTabletopContent();
        }
    }
}
