/*
 * Shows one button per open map in a single column and keeps that list, the shared OpenMapMemory
 * and the map console view in step. Clicking a button goes through updateToButtonsMap, which gives
 * that map and its button's state to the console, marks the button selected, refreshes the map
 * library table and notifies listeners. applyMapMemory fills the buttons from the game's
 * OpenMapMemory, and it must run before any method that reads openMapMemory. Closing a map asks
 * whether to save, save as or discard, then removes the map's creatures from the game and selects
 * a neighbouring map. Key triggers are registered for broadcast, for closing the current map and
 * for Alt+1 to Alt+9 map switching.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.CommonKeyboardShortcuts;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.MainView;
import com.calsatro.d20.common.console.creature.CreatureConsoleGump;
import com.calsatro.d20.common.event.AbstractKeyTrigger;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapViewLabelBlankness;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.console.mapeditor.CreateMapTask;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.SwingLibrary;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.storedobject.UnknownReferenceException;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

public final class DMManyMapView extends JComponent {
    private final DM dm;

    /**
     * Buttons in display order: the index matches the panel's child order and the Alt+digit index
     * used by SwitchToMapTrigger.
     */
    private ArrayList<MapAccessButton> mapButtons;

    /**
     * Assigned only in applyMapMemory from the game model, so it is null until that runs, and
     * reset, openMapButton and accessOpenMaps would then fail.
     */
    private OpenMapMemory openMapMemory;

    private JComponent mapButtonPanel;

    /**
     * Button whose map the console is showing; null after reset, or after the selected map is
     * closed.
     */
    private MapAccessButton currentButton;

    /**
     * Notified in the order added; a listener added twice is called twice.
     */
    private final List<MapListener> listeners;

    public DMManyMapView(DM dm) {
        this.dm = dm;
        listeners = new LinkedList<>();
        // buildContent must run first because the key triggers registered next read mapButtons.
        buildContent();
        registerKeyTriggers();
    }

    public void addListener(MapListener listener) {
        listeners.add(listener);
    }

    /**
     * map is null when the last open map has been closed.
     */
    private void notifyListeners(final DMMapModel map) {
        for (MapListener curr : listeners)
            curr.mapUpdated(map);
    }

    /**
     * Selecting the button that is already current is only logged, so repeated clicks do no work.
     * Otherwise the old button is deselected before the new map, the library table and the
     * listeners are updated.
     */
    void updateToButtonsMap(MapAccessButton selectedButton) {
        if (null != currentButton && currentButton == selectedButton) {
            LoggingManager.debug(DMManyMapView.class, "Re-commit of map ignored.");
        } else {
            if (null != currentButton) {
                currentButton.setSelected(false);
            }

            if (null != selectedButton) {
                DMMapModel map = selectedButton.accessMap();
                // The console receives both the map and the state object kept by this button, so
                // each open map brings back its own state when reselected.
                dm.accessMapConsoleView().assignMapPlusState(map, selectedButton.accessState());

                currentButton = selectedButton;

                Console_MapLibrary.peek(dm).updateTable();


                // Selected only after currentButton is set, which keeps exactly one highlighted
                // button.
                selectedButton.setSelected(true);
                notifyListeners(map);
            } else
                //TODO handle this
                System.err.println("TODO commit");
        }
    }

    /**
     * Clears the buttons, the selection and the memory, and shows the welcome message. Unlike
     * removeMapButton, it does not remove creatures from the game and does not notify listeners.
     */
    public void reset() {
        mapButtons.clear();
        mapButtonPanel.removeAll();
        mapButtonPanel.validate();
        mapButtonPanel.repaint();

        currentButton = null;

        openMapMemory.reset();

        dm.accessMapConsoleView().discardMapPlusState(buildWelcomeComponent());
    }

    /**
     * Message shown while no map is open: used by reset, by closing the last map and by
     * applyMapMemory when the memory is empty.
     */
    private JComponent buildWelcomeComponent() {
        HTMLTooltip t = new HTMLTooltip();
        t.append("Welcome to d20Pro").br().br();
        t.append("To open a Map:");
        t.olOn();
        t.li().append("Click the d20 Menu button");
        t.li().append("Choose Library");
        t.li().append("Create or open a Map.");
        t.olOff();
        return new MapViewLabelBlankness(t.conclude());
    }

    /**
     * Throws IllegalStateException if no maps are open or if the button is not in the list. Shows
     * the close dialog over the app blocker view. Cancel leaves everything as it was. Save and a
     * completed SaveAs save before removal. Cancelling the SaveAs name prompt shows the close
     * dialog again through a recursive call. Discard may ask for confirmation first.
     */
    void closeMap(MapAccessButton selectedButton) {
        int count = mapButtons.size();
        if (count == 0) {
            throw new IllegalStateException("Can't discard if no current map");
        }

        for (int i = 0; i < count; i++) {
            MapAccessButton curr = mapButtons.get(i);

            if (curr == selectedButton) {
                final CloseMapWRP closer = new CloseMapWRP(selectedButton,this);

                dm.accessMenu().dismissMainMenu();
                BlockerView view = dm.accessAppBlockerView();

                closer.showDialog(view);

                CloseMapWRP.Result closerResult = closer.getResult();
                if (CloseMapWRP.Result.Cancel != closerResult) {
                    switch (closerResult) {
                        case Save: {
                            saveMap(selectedButton);
                            break;
                        }
                        case SaveAs: {
                            try {
                                saveMapAs(selectedButton);
                            } catch (UserCancelledException e) {
                                closeMap(selectedButton);
                                return;
                            }
                            break;
                        }
                        case Discard:

                            // With the confirmMapDiscard preference on, declining the confirmation
                            // returns before the button is removed.
                            if (dm.accessPreferences().accessBoolean("confirmMapDiscard")) {
                                StringBuilder message = new StringBuilder().append("The working copy of this Map");

                                // With creatures on the map, the text reads "The working copy of
                                // this Map and all Creatures on it are about to be discarded…"
                                boolean hasCreatures = !selectedButton.accessMap().getCreatures().isEmpty();
                                if (hasCreatures)
                                    message.append(" and all Creatures on it are");
                                else
                                    message.append(" is");

                                message.append(" about to be discarded. Any copy of this Map in the Library will not be affected. Are you sure you wish to discard this Map?");

                                if (!D20LF.Dlg.showConfirmation(view, message.toString() + "\n\nNote: this prompt may be suppressed in Options->Judge.")) {
                                    return;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Reached after Save, a finished SaveAs or an accepted Discard.
                    removeMapButton(selectedButton);
                }
                return;
            }
        }

        throw new IllegalStateException("Failed to discard");
    }

    /**
     * Does nothing when no map is selected.
     */
    public void saveCurrentMap() {
        if (null != currentButton) {
            saveMap(currentButton);
        }
    }

    /**
     * Looks up the map's library reference by its reference ID. If the library no longer knows the
     * ID, or the stored name or module name differs from the map's, the user is told and a new
     * library map is created from a clone. For example, an open map renamed to "Cave" whose entry
     * is still "Cave Level 1" is saved as a new map. Otherwise the map is put into the reference
     * and a background SaveMapTask commits it.
     */
    private void saveMap(MapAccessButton selectedButton) {
        DMMapModel map = selectedButton.accessMap();
        try {
            StoredMapReference ref;
            try {
                ref = dm.refreshStoredMapReference(map.getReferenceID());
            } catch (UnknownReferenceException e) {
                LoggingManager.info(DMManyMapView.class, "Map was orphaned by Library, saving as new Map");
                ref = null;
            }
            if (null == ref
                    || (!map.getName().equals(ref.getMapName()) || !map.getModuleName().equals(ref.getMapModuleName()) )
                    ) {
                D20LF.Dlg.showInfo(this, "This Map no longer exists in the Library so it will be created anew.");
                createMapCopy(map);
            } else {
                ref.assignMap(map);
                // The constructor starts the save thread, so keeping no reference is enough.
                new SaveMapTask(ref);
            }

        } catch (UserVisibleException e) {
            D20LF.Dlg.showError(this,e);
        }
    }

    /**
     * Renames the open working map itself, not only the copy: for a map named "Cave" the default
     * offered is "Copy of Cave". If the prompt throws UserCancelledException, setName is never
     * called and the name stays unchanged.
     */
    private void saveMapAs(MapAccessButton button) throws UserCancelledException {
        DMMapModel currMap = button.accessMap();

        String defaultName = "Copy of " + currMap.getName();
        currMap.setName(D20LF.Dlg.showPromptForText(dm.accessAppBlockerView(), "Map Name", defaultName, 40));

        createMapCopy(currMap);
    }

    /**
     * For each creature on the map, closes every open creature console that matches it, then
     * removes the creature from the game. A failure is logged and the loop moves on to the next
     * creature. The population-changed notice is sent once, after all creatures are handled.
     */
    private void removeCreaturesOnMap(MapAccessButton button) {
        ArrayList<AbstractCreatureInPlay> ctrsOnMap = button.accessMap().getCreatures();
        GameModel game = dm.accessGameNative();
        TabletopAndGumpView tabletop = dm.accessTabletop();

        ArrayList<TabletopGump> consoles = dm.accessMenu().retrieveGumps(CreatureConsoleGump.class);

        for (AbstractCreatureInPlay ctr : ctrsOnMap) {
            try {
                for (TabletopGump gump : consoles) {
                    CreatureConsoleGump console = (CreatureConsoleGump) gump;

                    if (console.ctr().matches(ctr)) {
                        gump.accessFrame(tabletop).closeGroupedGump(gump);
                    }
                }

                game.removeCreature((CreatureInPlay) ctr, false);
            } catch (Exception e) {
                LoggingManager.severe(DMManyMapView.class, "Unexpected exception in game.removeCreature()", e);
            }
        }

        game.notifyPopulationChanged();
    }

    /**
     * Steps run in order: the creatures first, then the list, the panel, the layout, the memory
     * and the library table, and last the choice of a new selection.
     */
    private void removeMapButton(MapAccessButton selectedButton) {
        //remove creatures
        removeCreaturesOnMap(selectedButton);

        //remove map
        int index = mapButtons.indexOf(selectedButton);
        MapAccessButton _check = mapButtons.remove(index);
        if (null == _check) {
            throw new IllegalStateException("failed to remove _button from _listMapButtons");
        }

        // Read before removal: only closing the selected map makes another map current.
        boolean isCurrent = selectedButton.isSelected();
        mapButtonPanel.remove(selectedButton);
        // Layout is redone from the enclosing MainView, so containers around the shorter button
        // column resize as well.
        Component headerContent = SwingLibrary.scanAbove(this, MainView.class);
        mapButtonPanel.invalidate();
        headerContent.validate();
        headerContent.repaint();

        openMapMemory.recognizeMapClosed(selectedButton.accessMap());


        Console_MapLibrary.peek(dm).updateTable();

        // The removed button must not stay current, whether or not another map is selected next.
        if (isCurrent || currentButton == selectedButton)
            currentButton = null;
        //discard other
        if (mapButtons.isEmpty()) {
            dm.accessMapConsoleView().discardMapPlusState(buildWelcomeComponent());
            notifyListeners(null);
        } else if (isCurrent) {
            // The previous neighbour gets the selection. Removing index 2 of four clicks the
            // button now at index 1. Removing index 0 clicks the new first button.
            if (index == 0) {
                mapButtons.get(0).doClick();
            } else {
                mapButtons.get(index - 1).doClick();
            }
        }
    }

    /**
     * The serialization deep clone shares no objects with the open working map, so later edits to
     * the open map do not change the created library copy. The CreateMapTask constructor starts
     * the work.
     */
    private void createMapCopy(DMMapModel map_to_copy) {
        //deep clone
        DMMapModel clone = (DMMapModel) ObjectLibrary.deepCloneUsingSerialization(map_to_copy);

        //work orchestration handled by worker
        new CreateMapTask(dm, clone, dm.accessAppBlockerView());
    }

    protected void buildContent() {
        mapButtons = new ArrayList<MapAccessButton>();

        // One column with any number of rows and a 2-pixel vertical gap, so buttons stack in the
        // order added.
        mapButtonPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
        mapButtonPanel.setBorder(D20LF.Brdr.padded(2));

        setLayout(new BorderLayout());
        add(mapButtonPanel, BorderLayout.CENTER);
    }

    private void registerKeyTriggers() {
        class BroadcastTrigger extends AbstractKeyTrigger {
            BroadcastTrigger() {
                super(JudgeHotKeys.Map.BROADCAST);
            }

            @Override
            protected void trigger() {
                // Passes null instead of a set of creatures that just moved.
                broadcast(null);
            }
        }
        dm.registerKeyTrigger(new BroadcastTrigger());

        class CloseMapTrigger extends AbstractKeyTrigger {
            CloseMapTrigger() {
                super(JudgeHotKeys.Map.CLOSE);
            }

            @Override
            protected void trigger() {
                if (null != currentButton) {
                    closeMap(currentButton);
                }
            }
        }
        dm.registerKeyTrigger(new CloseMapTrigger());

        // i from 0 to 8 gives the nine triggers Alt+1 to Alt+9.
        for (int i = 0; i < 9; i++) {
            dm.registerKeyTrigger(new SwitchToMapTrigger(i));
        }
    }

    /**
     * Static, so shared by every instance. Each broadcast increments it, which gives every
     * BroadcastLogic runnable a distinct name ending in 0, 1, 2 and so on.
     */
    private static long broadcastCount = 0;

    /**
     * The broadcast itself runs inside a SafeRunnable handed to SwingSafe.runWait.
     */
    public final void broadcast(final Set<Long> creaturesThatJustMoved) {
        class BroadcastLogic extends SafeRunnable {
            BroadcastLogic() {
                super(BroadcastLogic.class.getName() + broadcastCount++);
            }

            @Override
            protected void safeRun() {
                dm.accessBroadcast().broadcast(creaturesThatJustMoved);
            }
        }
        SwingSafe.runWait(new BroadcastLogic());
    }


    /**
     * Alt+digit switching: '1' + index gives '1' for index 0 and '9' for index 8. If fewer maps
     * are open than that, the key beeps and shows a system message instead of clicking.
     */
    private class SwitchToMapTrigger extends AbstractKeyTrigger {
        private final int index;

        private SwitchToMapTrigger(int index) {
            super(CommonKeyboardShortcuts.onAlt('1' + index));
            this.index = index;
        }

        @Override
        protected void trigger() {
            if (index < mapButtons.size()) {
                mapButtons.get(index).doClick();
            } else {
                D20Sound.beep();
                dm.displaySystemMessage("You do not have this many Maps open.");
            }
        }
    }

    /**
     * Blocks the app with no delay while the library reference is committed on the thread started
     * in the constructor. A failure is shown as an error dialog and is not rethrown.
     */
    private class SaveMapTask extends BlockerControl {
        private final StoredMapReference reference;


        private SaveMapTask(StoredMapReference ref) {
            super(SaveMapTask.class, "Saving " + ref.getMapName() + "...", dm.accessAppBlockerView());

            setBlockDelay(0);

            this.reference = ref;

            startThread();
        }

        @Override
        protected void work() {
            try {
                MinPause pause = MinPause.quick();

                reference.commit(true);

                pause.conclude();
            } catch (Exception e) {
                D20LF.Dlg.showError(DMManyMapView.this, "Failed to save Map.", e);
            }
        }
    }

    /**
     * Used when restoring from memory: it neither clicks nor lays out the panel, and the caller
     * does both. Each creature is stamped with the map's name and UIN, which recognizeDemand later
     * uses to find the creature's map.
     */
    private void addMapButton(DMMapModel map) {
        MapAccessButton button = new MapAccessButton(map, this);
        mapButtons.add(button);

        ArrayList<CreatureInPlay> creatures = (ArrayList) map.getCreatures();
        for (CreatureInPlay creature : creatures) {
            creature.setMapName(map.getName());
            creature.setMapUIN(map.getUIN());
        }

        mapButtonPanel.add(button);
    }

    /**
     * Records the map in memory before adding the button, then clicks it so the new map becomes
     * current.
     */
    private void openMapButton(DMMapModel map) {
        MapAccessButton button = new MapAccessButton(map, this);
        openMapMemory.recognizeMapOpen(map);
        mapButtons.add(button);
        mapButtonPanel.add(button);
        mapButtonPanel.validate();
        mapButtonPanel.validate();
        mapButtonPanel.repaint();

        button.doClick();
    }

    /**
     * Matches by identity. demandMap catches and logs the exception thrown when no button matches.
     */
    private MapAccessButton findButton(DMMapModel map) {
        for (MapAccessButton curr : mapButtons) {
            if (curr.accessMap() == map)
                return curr;
        }

        throw new IllegalArgumentException("Map " + map.getName() + " is not shown");
    }

    /**
     * Closes the first map whose reference ID matches; a null ID throws. Returning true means a
     * matching map was found and the close dialog shown, even if the user then cancelled.
     */
    public boolean closeMap(Short mapIDToClose) {
        for (MapAccessButton mapAccessButton : mapButtons) {
            Short currID = mapAccessButton.accessMap().getReferenceID();
            if (mapIDToClose.equals(currID)) {
                closeMap(mapAccessButton);
                return true;
            }
        }

        return false;//could not close the map
    }

    /**
     * Matches the reference's library ID against each open map's reference ID.
     */
    private MapAccessButton findButton(StoredMapReference ref) {
        Short mapReferenceIDToFind = ref.accessIDAsShort();

        for (MapAccessButton curr : mapButtons) {
            Short currID = curr.accessMap().getReferenceID();
            if (mapReferenceIDToFind.equals(currID))
                return curr;
        }

        throw new IllegalArgumentException("Map " + ref.getMapName() + " is not shown");
    }

    /**
     * Failures are logged, not thrown, so callers cannot tell whether the map was selected.
     */
    public void demandMap(DMMapModel map) {
        try {
            findButton(map).doClick();
        } catch (Exception e) {
            LoggingManager.severe(DMManyMapView.class, "Failed to demand: " + map, e);
        }
    }

    public void demandMap(StoredMapReference ref) {
        try {
            findButton(ref).doClick();
        } catch (Exception e) {
            LoggingManager.severe(DMManyMapView.class, "Failed to demand: " + ref, e);
        }
    }

    /**
     * Throws when no open map has the UIN, whereas accessOpenMap logs the miss and returns null.
     */
    public DMMapModel getMapByUIN(Long byUIN) {
        for (DMMapModel curr : openMapMemory.getMaps()) {
            if (curr.getUIN().equals(byUIN))
                return curr;
        }

        throw new IllegalArgumentException(byUIN + " is not an open map");
    }

    /**
     * Must be called on the event thread. The map is opened and selected before its creatures are
     * added to the game.
     */
    public void addMapToGame(DMMapModel model) {
        D20LF.throwIfNotEventThread();
        openMapButton(model);

        dm.accessGameNative().addCreaturesFromMap(model);
    }

    /**
     * Empty memory shows only the welcome message and creates no buttons. Otherwise each map gets
     * a button and a listener notice, then the remembered current map is clicked. Any exception is
     * logged and stops the loading, so some buttons may already have been added.
     */
    public void applyMapMemory() {
        this.openMapMemory = dm.accessGameNative().getMapMemory();

        if (openMapMemory.isEmpty()) {
            dm.accessMapConsoleView().accessGenericMapView().setBlankness(buildWelcomeComponent());
            return;
        }

        @SuppressWarnings("unchecked")
        ArrayList<DMMapModel> maps = openMapMemory.getMaps();
        try {
            for (DMMapModel currMap : maps) {
                addMapButton(currMap);
                notifyListeners(currMap);
            }

            demandCurrentMapButton();

            mapButtonPanel.validate();
            mapButtonPanel.validate();
            mapButtonPanel.repaint();
            dm.resetMissingImageIDs();
        } catch (Exception e) {
            LoggingManager.severe(DMManyMapView.class, "Failed to load open maps", e);
        }
    }

    /**
     * Matches with equals, not identity. Nothing is clicked if the memory has no current map or no
     * button holds an equal map.
     */
    private void demandCurrentMapButton() {
        DMMapModel currMap = openMapMemory.accessCurrentMap();
        if (currMap == null)
            return;

        for (MapAccessButton curr : mapButtons) {
            if (currMap.equals(curr.accessMap())) {
                curr.doClick();
                return;
            }
        }
    }

    /**
     * Removes the creature from every open map that holds it.
     */
    public void removeCreature(CreatureInPlay ctr) {
        for (DMMapModel map : accessOpenMaps()) {
            if (map.hasCreature(ctr))
                map.removeCreature(ctr);
        }
    }

    public ArrayList<DMMapModel> accessOpenMaps() {
        return openMapMemory.getMaps();
    }

    /**
     * Returns null and logs when no open map has the UIN.
     */
    public DMMapModel accessOpenMap(Long targetUIN) {
        for (DMMapModel curr : accessOpenMaps()) {
            if (curr.getUIN().equals(targetUIN))
                return curr;
        }

        LoggingManager.severe(DMManyMapView.class, "Failed attempt to find open map: " + targetUIN);

        return null;
    }

    public DMMapConsoleView accessConsoleView() {
        return (DMMapConsoleView) dm.accessMapConsoleView();
    }

    /**
     * Read from the console's map view, not from currentButton; null when the console has no map
     * view.
     */
    public DMMapModel accessCurrentMap() {
        GenericMapView mapView = dm.accessMapConsoleView().accessGenericMapView();
        return (null != mapView) ? (DMMapModel) mapView.accessMap() : null;
    }

    public OpenMapMemory accessOpenMapMemory() {
        return openMapMemory;
    }

    /**
     * Uses the map UIN stored on the creature, for example by addMapButton. It brings the creature
     * to the front, selects its map and centres the view on the creature. Returns false when the
     * creature has no map UIN or that map is not open.
     */
    public final boolean recognizeDemand(CreatureInPlay ctr) {
        Long targetMapUIN = ctr.getMapUIN();
        if (targetMapUIN != null) {
            DMMapModel map = accessOpenMap(targetMapUIN);

            if (null != map) {
                map.creatureToFront(ctr);
                demandMap(map);
                dm.accessMapConsoleView().refocusMap(ctr.resolveCenter());
                return true;
            } else {
                LoggingManager.severe(DMManyMapView.class, "Expected but didn't find map by name: " + targetMapUIN);
            }
        }

        return false;//Did not open map
    }

    public DM getDM() {
        return dm;
    }

    /**
     * Returns null when the referenced map is not open.
     */
    public DMMapModel accessMap(StoredMapReference ref) {
        Short mapID = ref.accessIDAsShort();

        for (MapAccessButton mapAccessButton : mapButtons) {
            DMMapModel openMap = mapAccessButton.accessMap();
            if (mapID.equals(openMap.getReferenceID()))
                return openMap;
        }

        return null;//not Found
    }

    /**
     * Compares against the map shown in the console, so it is false while no map is shown.
     */
    public boolean isMapCurrent(StoredMapReference ref) {
        DMMapModel currentMap = accessCurrentMap();
        if(null!=currentMap && ref.accessIDAsShort().equals(currentMap.getReferenceID())) {
            return true;
        }
        return false;
    }

    public boolean isMapOpen(StoredMapReference ref) {
        Short mapID = ref.accessIDAsShort();

        for (MapAccessButton mapAccessButton : mapButtons) {
            DMMapModel openMap = mapAccessButton.accessMap();
            if (mapID.equals(openMap.getReferenceID()))
                return true;
        }

        return false;
    }

    /**
     * Renames every button whose map has the reference's ID, not only the first one.
     */
    public void updateMap(StoredMapReference updatedRef) {
        Short mapID = updatedRef.accessIDAsShort();

        for (MapAccessButton mapAccessButton : mapButtons) {
            DMMapModel openMap = mapAccessButton.accessMap();
            if (mapID.equals(openMap.getReferenceID())) {
                mapAccessButton.pokeName(updatedRef.getMapName());
            }
        }
    }

    /**
     * mapUpdated receives null when the last open map closes.
     */
    public static interface MapListener {
        public void mapUpdated(DMMapModel map);
    }

}
