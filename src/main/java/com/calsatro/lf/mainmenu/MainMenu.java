/*
 * Builds the application's start menu and keeps the registry of tabletop gumps that the menu
 * offers as buttons. The constructor creates the fixed gumps from what the app defines. initialize
 * then registers them, together with the first initial game log gump, and subscribes to tabletop
 * activity so the registry follows later additions and removals. buildContent must run before the
 * menu is toggled or dismissed, because setExpanded uses the panel it creates. Every expansion
 * rebuilds the button list from the registry, and changes in the game model refresh or close the
 * creature console gumps.
 */
package com.calsatro.lf.mainmenu;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.CreatureConsoleGump;
import com.calsatro.d20.common.decision.DecisionGump;
import com.calsatro.d20.common.extensions.ExtensionsGump;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GameModelListener;
import com.calsatro.d20.common.gamelog.EnhancedGameLogGump;
import com.calsatro.d20.common.gamelog.EnhancedGameLogSubscriptionModel;
import com.calsatro.d20.common.gamelog.EnhancedGameParticipantPanel;
import com.calsatro.d20.common.init.RosterGump;
import com.calsatro.d20.common.lf.BuildsContent;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.calsatro.d20.common.lf.StartMenuButton;
import com.calsatro.d20.common.library.FixedTabGump;
import com.calsatro.d20.common.library.FixedTabGumpSection;
import com.calsatro.d20.common.options.OptionsGump;
import com.calsatro.d20.common.options.dice.CoreDiceGump;
import com.calsatro.d20.common.options.dice.CustomDiceGump;
import com.calsatro.d20.common.util.WebHelpAction;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.AvoidMainMenu;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.GumpRetrieverStrategy;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpActivityListener;
import com.calsatro.lf.gump.TabletopGumpFrame;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.jadvanced.panel.ClearPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Its buildContent returns the whole collapsible menu component, which the caller places over the
 * tabletop.
 */
public final class MainMenu implements BuildsContent {
    /**
     * Tool group titles that get fixed hotkeys in the constructor; any other title from
     * defineTools gets no hotkey.
     */
    public final static String TOOL_NAME_GAME = "Game Tools";
    public final static String TOOL_NAME_DRAW = "Draw Tools";

    private final AbstractApp<?> app;

    private JComponent content;

    private final RosterGump roster;
    private final FixedTabGump library;
    /**
     * Not final because accessRulesLibrary builds it on first use.
     */
    private FixedTabGump rulesLibrary;
    /**
     * Keyed by tool group title, in the order in which defineTools' map iterates its entries.
     */
    private final Map<String, FixedTabGump> tools;
    private final CoreDiceGump coreDice;
    private final CustomDiceGump customDice;
    private final DecisionGump decisionGump;
    private final OptionsGump optionsGump;
    private final ExtensionsGump extensionsGump;
    private JComponent menuBody;
    private final JComponent buttonPanel;
    /**
     * The registry of gumps, keyed by group name, with null as the key for ungrouped gumps; the
     * adapter removes a group's list once it is empty.
     */
    private final LinkedHashMap<String, ArrayList<TabletopGump>> gumpsByGroup;
    private final GumpActivityAdapter activityAdapter;
    /**
     * Holds menuBody and startMenuPanel, which are shown or hidden together on every expand or
     * collapse.
     */
    private final ArrayList<JComponent> hideableComponents;

    /**
     * Filled only by initialize and read by recallPreviouslyActiveGumps; unlike gumpsByGroup, it
     * is not updated when a gump is removed.
     */
    private final ArrayList<TabletopGump> allGumps;
    private final AbstractTabletopGump[] additionalGumps;
    private final JComponent startMenuPanel = LAF.Menu.startMenu();
    private final EnhancedGameParticipantPanel participantPanel;
    private final Extensions extensions;

    private JButton mainButton;
    private JComponent extensionsButtonContent;
    private boolean expanded;

    public MainMenu(AbstractApp<?> app, Extensions extensions) {
        this.app = app;
        this.extensions = extensions;

        // One participant panel, shared by every game log gump that buildGameLogGump creates.
        this.participantPanel = new EnhancedGameParticipantPanel(this.app.accessParticipants(), this.app.accessGameLogInputController().showNetworkBusy());

        this.allGumps = new ArrayList<>();

        // Zero rows and one column give a single column that grows by one row per added button.
        this.buttonPanel = PanelFactory.newClearPanel(new GridLayout(0, 1));
        this.buttonPanel.setBorder(D20LF.Brdr.padded(1));
        this.hideableComponents = new ArrayList<>();
        this.gumpsByGroup = new LinkedHashMap<>();

        FixedTabGumpSection[] sections = app.defineLibrary();
        // When the app defines no library sections, no Library gump exists: initialize skips it
        // and accessLibrary returns null.
        this.library = null == sections ? null : new FixedTabGump("Library", JudgeHotKeys.Gump.LIBRARY, sections);

        Map<String, FixedTabGumpSection[]> incomingTools = app.defineTools();
        this.tools = new LinkedHashMap<>();
        for (Map.Entry<String, FixedTabGumpSection[]> toolEntry : incomingTools.entrySet()) {
            String title = toolEntry.getKey();
            KeyStroke hotkey;
            // For example, "Draw Tools" gets DRAW_TOOLS, "Game Tools" gets GAME_TOOLS, and a title
            // such as "Maps" gets a null hotkey.
            if (TOOL_NAME_DRAW.equals(title))
                hotkey = JudgeHotKeys.Gump.DRAW_TOOLS;
            else if (TOOL_NAME_GAME.equals(title))
                hotkey = CommonHotKeys.Gump.GAME_TOOLS;
            else
                hotkey = null;
            this.tools.put(title, new FixedTabGump(title, hotkey, toolEntry.getValue()));
        }

        this.coreDice = new CoreDiceGump(app);
        this.customDice = new CustomDiceGump(app);
        this.decisionGump = new DecisionGump(app);
        this.optionsGump = new OptionsGump(app.buildOptionsConsole());
        this.extensionsGump = new ExtensionsGump(app);
        this.activityAdapter = new GumpActivityAdapter();
        this.roster = new RosterGump(app);
        this.additionalGumps = app.defineAdditionalGumps();

        // Each of the three model events re-runs updateCreatureConsoles, so console gumps follow
        // changes in actives, init mode and population.
        GameModelListener gumpUpdater = new GumpUpdaterWhenModelChanges();
        // The cast throws ClassCastException if the game returned by the app is not an
        // AbstractGameModel.
        AbstractGameModel game = (AbstractGameModel) this.app.accessGame();
        game.addGameModelListener(gumpUpdater);
    }

    public void assignNetworkBusy(String name, boolean networkBusy) {
        this.participantPanel.assignNetworkBusy(name, networkBusy);
    }

    public EnhancedGameLogGump buildGameLogGump(EnhancedGameLogSubscriptionModel model) {
        return new EnhancedGameLogGump(app, model, participantPanel);
    }

    /**
     * Updates each registered console whose creature still exists and closes the others in their
     * frames; the loop runs over the fresh list from retrieveGumps, so registry changes caused by
     * closing cannot disturb it.
     */
    public void updateCreatureConsoles() {
        List<TabletopGump> consoleGumps = retrieveGumps(CreatureConsoleGump.class);
        for (TabletopGump gump : consoleGumps) {
            CreatureConsoleGump console = (CreatureConsoleGump) gump;
            if (console.existsInGame())
                console.update();
            else
                console.accessFrame().closeGroupedGump(console);
        }
    }

    public final CoreDiceGump accessCoreDice() {
        return this.coreDice;
    }

    public final CustomDiceGump accessCustomDice() {
        return this.customDice;
    }

    public final DecisionGump accessDecisionGump() {
        return this.decisionGump;
    }

    /**
     * The gump of the rules library consoles, made on first use; null when the app defines none.
     * It has no entry in the menu.
     */
    public final FixedTabGump accessRulesLibrary() {
        // Only a non-null result is cached, so when the app defines no rules library it is asked
        // again on every call.
        if (null == this.rulesLibrary) {
            FixedTabGumpSection[] sections = app.defineRulesLibrary();
            if (null != sections)
                this.rulesLibrary = new FixedTabGump("Rules Library", null, sections);
        }
        return this.rulesLibrary;
    }

    public final FixedTabGump accessLibrary() {
        return this.library;
    }

    /**
     * Returns null for a group name that defineTools did not supply.
     */
    public final FixedTabGump accessTools(String toolGroupName) {
        return this.tools.get(toolGroupName);
    }

    public final OptionsGump accessOptions() {
        return this.optionsGump;
    }

    public final ExtensionsGump accessExtensions() {
        return this.extensionsGump;
    }

    /**
     * The first initial game log gump supplies the frame through accessFrame, and each later one
     * is placed in that same frame without being shown. Only the first is demanded and added to
     * allGumps; with gumps A, B and C, A's frame receives B and C, and only A is demanded.
     */
    private void initInitialGumps() {
        TabletopAndGumpView tabletop = app.accessTabletop();
        TabletopGumpFrame demandedFrame = null;
        boolean demandTopOnly = true;
        for (EnhancedGameLogGump gumpToAdd : app.accessGameLogStorageManager().accessInitialGumps()) {
            if (null == demandedFrame) {
                demandedFrame = gumpToAdd.accessFrame(tabletop);
            } else {
                gumpToAdd.assignFrame(demandedFrame);
                demandedFrame.addGump(gumpToAdd, false);
            }

            if (demandTopOnly) {
                demandedFrame.demandGump(gumpToAdd);
                allGumps.add(gumpToAdd);
                demandTopOnly = false;
            }
        }
    }

    /**
     * Call once, after construction. A second call would add duplicates to allGumps, though the
     * adapter's contains check keeps them out of gumpsByGroup. The custom dice gump is not
     * registered here.
     */
    public void initialize() {
        initInitialGumps();

        if (null != this.library)
            allGumps.add(this.library);

        for (FixedTabGump gp : tools.values())
            allGumps.add(gp);
        allGumps.add(this.coreDice);
        allGumps.add(this.decisionGump);

        allGumps.add(this.optionsGump);
        if (ExtensionsGump.areExtensionsPresent())
            allGumps.add(this.extensionsGump);
        allGumps.add(this.roster);

        //Other additional gumps
        if (null != additionalGumps)
            for (AbstractTabletopGump g : additionalGumps)
                allGumps.add(g);

        //Hook up for callbacks
        for (TabletopGump g : allGumps)
            activityAdapter.recognizeGumpAdded(g);

        // Registered after the manual registration above, so that later tabletop events keep
        // gumpsByGroup current.
        app.accessTabletop().addTabletopGumpActivityListener(activityAdapter);
    }

    /**
     * Looks up each gump's persisted frame model by its resolved title and demands only the gumps
     * saved as active; gumps with no saved model are left alone.
     */
    public void recallPreviouslyActiveGumps() {
        TabletopAndGumpView tabletop = app.accessTabletop();
        for (TabletopGump gump : allGumps) {
            String title = TabletopGumpFrame.resolveTitle(gump);
            TabletopGumpModel model = app.accessFramesPersistModel().accessModel(title);
            //Only trigger activity if there is evidence from previous session
            if (null != model && model.isActive())
                tabletop.demandGump(gump);
        }
    }

    public JButton accessMainButton() {
        return this.mainButton;
    }

    /**
     * menuBody has to exist before menuPanel is assembled, and menuPanel has to exist before
     * setExpanded(false) runs at the end.
     */
    public JComponent buildContent() {
        this.menuBody = buildMenuBody();
        this.hideableComponents.add(this.menuBody);

        this.mainButton = LAF.Button.png("startMenu", new MainMenuAction());

        final JComponent mainPanel = PanelFactory.newClearPanel();
        mainPanel.add(mainButton, BorderLayout.WEST);

        // The extension content is optional; when it is absent, or the extension returns null,
        // only the main button sits in the top row.
        if (null != this.extensions)
            this.extensionsButtonContent = this.extensions.buildContent_AgainstMainButton();

        if (null != extensionsButtonContent)
            mainPanel.add(extensionsButtonContent);

        // Must be assigned before setExpanded, which dereferences menuPanel.
        this.menuPanel = new MainMenuPanel();
        this.menuPanel.add(mainPanel, BorderLayout.NORTH);
        this.menuPanel.add(menuBody, BorderLayout.SOUTH);

        hideableComponents.add(startMenuPanel);
        this.menuPanel.add(startMenuPanel);

        this.content = new MainMenuContent();
        this.content.add(this.menuPanel, BorderLayout.CENTER);

        // Collapsing here hides the body, the start menu panel and any extension content, so the
        // size set below fits the collapsed menu.
        setExpanded(false);
        // Content is sized by hand here, once collapsed, and refreshSize sizes it again after each
        // toggle.
        this.content.setSize(this.content.getPreferredSize());

        // Empty listener so mouse events over the menu are not passed through
        this.content.addMouseListener(new MouseAdapter() {
        });

        return this.content;
    }

    /**
     * An empty subclass that gives the outer menu container its own type.
     */
    public static class MainMenuContent extends ClearPanel {
    }

    /**
     * The box lays out its children from top to bottom in the order they are added, so the app's
     * optional content comes above the button panel whatever constraint is passed.
     */
    private JComponent buildMenuBody() {
        final Box base = Box.createVerticalBox();

        JComponent custom = app.buildContent_MainMenu();
        if (null != custom)
            base.add(custom, BorderLayout.NORTH);

        app.accessOptionsControlPanel();
        base.add(this.buttonPanel);

        return base;
    }

    /**
     * Set by buildContent and used by setExpanded on every toggle.
     */
    private MainMenuPanel menuPanel;

    private class MainMenuAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Uses the visibility of startMenuPanel as the current state; setExpanded keeps it
            // equal to the expanded field.
            boolean isMainMenuVisible = isMainMenuVisible();
            setExpanded(!isMainMenuVisible);

            refreshSize();
        }
    }

    private boolean isMainMenuVisible() {
        return startMenuPanel.isVisible();
    }

    /**
     * Resizes content to its preferred size, then validates the parent and repaints. This needs
     * content to have a parent already, because getParent would otherwise return null.
     */
    private void refreshSize() {
        content.setSize(content.getPreferredSize());
        content.getParent().validate();
        content.repaint();
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Only expanding rebuilds the buttons; collapsing just hides them. Example: with null mapped
     * to Options, Roster and an AvoidMainMenu gump X, and "Consoles" mapped to c1 and c2, the list
     * is Options, Roster and c1, sorted, followed by Help.
     */
    private void setExpanded(boolean b) {
        this.expanded = b;

        if (b) {
            //Build the buttons
            buttonPanel.removeAll();

            ArrayList<TabletopGump> orderedGumps = new ArrayList<>();
            String group;
            for (Iterator<String> i = gumpsByGroup.keySet().iterator(); i.hasNext();) {
                group = i.next();
                ArrayList<TabletopGump> subGumps = gumpsByGroup.get(group);
                if (null == group) {
                    for (TabletopGump gump : subGumps)
                        if (!(gump instanceof AvoidMainMenu))
                            orderedGumps.add(gump);
                } else {
                    // One button stands for the whole group; get(0) is safe because the adapter
                    // never leaves an empty list in the map.
                    orderedGumps.add(subGumps.get(0));
                }
            }
            // Relies on TabletopGump's natural ordering to order the buttons.
            java.util.Collections.sort(orderedGumps);

            for (TabletopGump gump : orderedGumps)
                buttonPanel.add(new StartMenuButton(new DemandGumpAction(gump), gump));

            // Added after sorting, so Help is always the last button.
            buttonPanel.add(new StartMenuButton(new WebHelpAction(), LAF.StartMenu.HELP_ICON));
        }

        for (JComponent comp : hideableComponents) {
            comp.setVisible(b);
        }

        this.menuPanel.setExpanded(b);

        if (null != extensionsButtonContent)
            extensionsButtonContent.setVisible(b);
    }

    public static class MainMenuPanel extends D20TintPanel {
        /**
         * Alpha is 200 out of 255, so the tabletop shows faintly through the expanded menu.
         */
        private static final Color TINT_COLOR = new Color(10, 66, 110, 200);
        private static final Color BORDER_COLOR = LAF.Menu.START_MN_BORDER;

        private MainMenuPanel() {
            super(TINT_COLOR);
        }

        /**
         * When collapsed, the panel has no tint and a one-pixel padded border; when expanded, it
         * has the tint and a line border.
         */
        private void setExpanded(boolean expanded) {
            this.assignTintColor(expanded ? TINT_COLOR : null);
            this.setBorder(expanded ? BorderFactory.createLineBorder(BORDER_COLOR) : D20LF.Brdr.padded(1));
        }
    }

    private class GumpActivityAdapter implements TabletopGumpActivityListener {
        /**
         * Non-groupable gumps map to the null key, the ungrouped bucket.
         */
        private String groupOf(TabletopGump gump) {
            String subOrdinateTo;
            if ((gump instanceof GroupableGump))
                subOrdinateTo = ((GroupableGump) gump).defineGroup();
            else
                subOrdinateTo = null;
            return subOrdinateTo;
        }

        /**
         * Rejects null and creates the group's list on first use. The contains check means that a
         * gump registered by initialize and then reported again by the tabletop still appears only
         * once.
         */
        @Override
        public void recognizeGumpAdded(TabletopGump gump) {
            if (null == gump)
                throw new IllegalArgumentException("null gump not allowed");

            String key = groupOf(gump);
            ArrayList<TabletopGump> groupedGumps = gumpsByGroup.get(key);
            if (null == groupedGumps) {
                groupedGumps = new ArrayList<>();
                gumpsByGroup.put(key, groupedGumps);
            }

            if (!groupedGumps.contains(gump))
                groupedGumps.add(gump);
        }

        /**
         * Game log gumps also drop their image update listener and stored model. The method throws
         * if the group or the gump is not registered, and it removes a group whose list becomes
         * empty.
         */
        @Override
        public void recognizeGumpRemoved(TabletopGump gump) {
            if (gump instanceof EnhancedGameLogGump) {
                EnhancedGameLogGump gameLog = (EnhancedGameLogGump) gump;
                app.removeRESImageUpdateListener(gameLog.accessGameLogPane());
                app.accessGameLogStorageManager().removeModel(gameLog.accessModel());
            }

            String key = groupOf(gump);
            ArrayList<TabletopGump> groupedGumps = gumpsByGroup.get(key);
            if (null == groupedGumps)
                throw new IllegalArgumentException("unrecognized key: " + key);

            boolean removed = groupedGumps.remove(gump);
            if (!removed)
                throw new IllegalArgumentException("unrecognized gump: " + gump);

            if (groupedGumps.isEmpty())
                gumpsByGroup.remove(key);
        }

    }

    /**
     * Its name is the gump's resolved title and its tooltip is the gump's hotkey text, if it has
     * one; when run, it collapses the menu before demanding the gump.
     */
    public class DemandGumpAction extends AbstractAction {
        private final TabletopGump gump;

        private DemandGumpAction(TabletopGump gump) {
            super(TabletopGumpFrame.resolveTitle(gump));
            final KeyStroke stroke = gump.accessHotKey();
            if (null != stroke)
                putValue("ShortDescription", LAF.getAccText(stroke));
            this.gump = gump;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            dismissMainMenu();
            app.accessTabletop().demandGump(gump);
        }
    }

    /**
     * Matches subclasses too through isAssignableFrom, and returns a new list in group order, then
     * in registration order within each group.
     */
    public ArrayList<TabletopGump> retrieveGumps(Class<?> gumpClass) {
        ArrayList<TabletopGump> discoveredModels = new ArrayList<>();
        for (Iterator<ArrayList<TabletopGump>> g = gumpsByGroup.values().iterator(); g.hasNext(); )
            for (TabletopGump gump : g.next())
                if (gumpClass.isAssignableFrom(gump.getClass()))
                    discoveredModels.add(gump);
        return discoveredModels;
    }

    /**
     * Returns the first registered gump whose class is assignable to any allowed class and that
     * the strategy wants, or null if none qualifies; an empty allowed array always gives null.
     */
    public TabletopGump retrieveGump(GumpRetrieverStrategy approach) {
        boolean allowed = false;
        Class<?>[] classArray = approach.allowedGumps();
        Class<?> star = null;
        for (Iterator<ArrayList<TabletopGump>> g = gumpsByGroup.values().iterator(); g.hasNext(); ) {
            for (TabletopGump gump : g.next()) {
                allowed = false;
                star = gump.getClass();
                for (Class<?> clay : classArray)
                    if (clay.isAssignableFrom(star)) {
                        allowed = true;
                        break;
                    }
                if (allowed)
                    if (approach.wantsGump(gump)) {
                        return gump;
                    }
            }
        }
        return null;
    }

    /**
     * Returns a new flattened copy, so callers can change it without touching the registry.
     */
    public ArrayList<TabletopGump> accessAllGumps() {
        ArrayList<TabletopGump> all = new ArrayList<>();
        for (ArrayList<TabletopGump> selectGroup : gumpsByGroup.values())
            all.addAll(selectGroup);
        return all;
    }

    /**
     * Supplies content placed beside the main button; it may be null, and it is visible only while
     * the menu is expanded.
     */
    public static interface Extensions {
        JComponent buildContent_AgainstMainButton();
    }

    /**
     * Does nothing when the menu is already collapsed.
     */
    public void dismissMainMenu() {
        if (isMainMenuVisible()) {
            setExpanded(false);
            refreshSize();
        }
    }

    /**
     * getBounds is relative to content's parent, so the point must be in the parent's coordinates.
     */
    public boolean isOverMainMenu(Point point) {
        return content.getBounds().contains(point);
    }

    /**
     * Kept registered with the game model for the life of the menu, as set up in the constructor.
     */
    private class GumpUpdaterWhenModelChanges implements GameModelListener {
        @Override
        public void activesChanged(AbstractGameModel conn) {
            updateCreatureConsoles();
        }

        @Override
        public void initModeChanged(AbstractGameModel conn) {
            updateCreatureConsoles();
        }

        @Override
        public void populationChanged(AbstractGameModel conn) {
            updateCreatureConsoles();
        }

    }

}
