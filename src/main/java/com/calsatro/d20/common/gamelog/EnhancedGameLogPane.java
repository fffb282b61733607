/*
 * Renders game log entries into a read-only styled text pane inside a vertical scroll pane,
 * filtered by a per-view subscription model of channels. As an Observer it either appends the
 * newest entry or clears the pane and replays every entry; processEntry drops unsubscribed types
 * and has each token of an entry render itself into this pane, with line breaks around it. The
 * text pane records when the user drags the scrollbar, and until that is reset, updates keep the
 * view at the bottom. A popup menu offers create, edit, clear, refresh and participant-list
 * actions; editing swaps the gump body for a form that works on a serialized copy of the gump's
 * model and copies it back only when OK passes its checks.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.BodyReplacer;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.common.util.RESImageUpdateListener;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.MousePopupAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Observes the game log, where the notification argument chooses append or full replay, and
 * rebuilds everything when images are reported updated.
 */
public class EnhancedGameLogPane extends JComponent implements Observer, RESImageUpdateListener {
    /**
     * Keys under which initStyles registers styles on the document; appendText inserts its line
     * breaks and tabs with the standard one.
     */
    public static final String STANDARD_STYLE = "standard";
    public static final String BOXEDTEXT_STYLE = "boxedtext";

    private final GameLogTextPane gameLogTextPane;
    private StyledDocument document = null;
    private final JScrollPane scrollPane;
    /**
     * A single 1x1 rectangle, reset and reused by each scroll call rather than allocated per call.
     */
    private final Rectangle scrollBounds = new Rectangle();
    private final ImageProvider imageProvider;
    /**
     * Points at the entry being processed while its tokens render, and is readable and settable
     * through the accessors below.
     */
    private GameLogEntry renderingToken = null;

    private final AbstractApp app;
    private final EnhancedGameLogGump gump;
    private final EnhancedGameLogSubscriptionModel storageModel;
    private GameLog gameLog = null;
    private boolean initialScroll = true;

    public EnhancedGameLogPane(final AbstractApp app, final EnhancedGameLogGump gump, final EnhancedGameLogSubscriptionModel model) {
        // Only the model is checked; app and gump are dereferenced later without checks.
        if (null == model) {
            throw new NullPointerException("null model not allowed");
        }
        this.app = app;
        this.gump = gump;
        setLayout(new BorderLayout());

        // Captured once, so update and the rebuild read entries from this log, not from the
        // Observable passed to update.
        gameLog = this.app.accessGameLog();

        imageProvider = app.accessImageProvider();

        this.gameLogTextPane = new GameLogTextPane();

        gameLogTextPane.addMouseListener(new Popup());
        gameLogTextPane.setOpaque(false);//Transparent
        gameLogTextPane.setEditable(false);

        // Must come before initStyles, which adds its styles to this document.
        document = gameLogTextPane.getStyledDocument();

        initStyles();

        this.storageModel = model;

        scrollPane = LAF.Area.sPane(gameLogTextPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Lets the text pane see scrollbar adjustments so a drag marks that the user has taken
        // control of scrolling.
        scrollPane.getVerticalScrollBar().addAdjustmentListener(gameLogTextPane);
    }

    @Override
    public void update(final Observable o, Object arg) {
        // The argument must be a Boolean or null, or the cast throws ClassCastException.
        final Boolean wipeAll = (Boolean) arg;
        // Only an explicit FALSE appends just the newest entry. Null or TRUE clears the document
        // and replays every entry in the log.
        if (null != wipeAll && false == wipeAll) {
            final GameLogEntry theLatestEntry = gameLog.getLastEntryAdded();
            processEntry(theLatestEntry);
        } else {
            gameLogTextPane.setText("");
            for (final GameLogEntry entry : gameLog.accessEntries()) {
                processEntry(entry);
            }
        }

        if (null != scrollPane) {
            pushScrollerToButton();

            if (!gameLogTextPane.userTakenControl()) {
                JScrollBar scroller = scrollPane.getVerticalScrollBar();
                // Pins the view to the bottom unless the user dragged the bar; e.g. maximum 1000
                // and bar height 200 gives value 800, and the scrollbar model limits the value to
                // maximum minus visible amount.
                scroller.setValue(scroller.getMaximum() - scroller.getHeight());
            }
        }
    }

    public EnhancedGameLogSubscriptionModel accessStorageModel() {
        return storageModel;
    }

    /**
     * Adds every known channel to this pane's model (the set ignores ones already present), then
     * saves all storage models through the app's storage manager.
     */
    public void subscribeToAll() {
        for (int i = 0; i < GameLogEntry.Type.CHANNELS.length; i++) {
            final String channel = GameLogEntry.Type.CHANNELS[i];
            storageModel.addChannel(channel);
        }
        app.accessGameLogStorageManager().saveGameLogStorageModels();
    }

    /**
     * Leaves the model with no channels and saves it; the OK check that needs one channel is not
     * applied on this path.
     */
    public void subscribeToNone() {
        for (int i = 0; i < GameLogEntry.Type.CHANNELS.length; i++) {
            final String channel = GameLogEntry.Type.CHANNELS[i];
            storageModel.removeChannel(channel);
        }
        app.accessGameLogStorageManager().saveGameLogStorageModels();
    }

    public GameLogEntry getEntryRenderingToken() {
        return renderingToken;
    }

    public void setEntryRenderingToken(final GameLogEntry entry) {
        renderingToken = entry;
    }

    public ImageProvider getImageProvider() {
        return imageProvider;
    }

    public StyledDocument getDocument() {
        return document;
    }

    public GameLogTextPane getGameLogTextPane() {
        return gameLogTextPane;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * Three steps: if the view already ends at the bottom (value + visible == maximum, e.g. 400 +
     * 100 == 500), scroll a 1x1 rectangle just below the viewport into view; if the pane has no
     * height yet but holds text, move the caret to the last character; then, unless the user
     * dragged the bar, force the bar to the bottom.
     */
    public void updateScroller() {
        JScrollBar verticalBar = scrollPane.getVerticalScrollBar();
        final int pos = verticalBar.getValue() + verticalBar.getVisibleAmount();
        if (verticalBar.getMaximum() == pos) {
            scrollBounds.setBounds(0, gameLogTextPane.getHeight() + verticalBar.getValue(), 1, 1);
            gameLogTextPane.scrollRectToVisible(scrollBounds);
        }
        if (gameLogTextPane.getHeight() == 0 && document.getLength() > 0) {
            gameLogTextPane.setCaretPosition(document.getLength() - 1);
        }
        if (!gameLogTextPane.userTakenControl()) {
            verticalBar.setValue(verticalBar.getMaximum() - verticalBar.getHeight());
        }
    }

    /**
     * Does only the bottom-following step of updateScroller: it scrolls further only when the view
     * already ends at the bottom, and never moves the caret or overrides a user drag.
     */
    public void pushScrollerToButton() {
        if (initialScroll) {
            initialScroll = false;
        }
        JScrollBar verticalBar = scrollPane.getVerticalScrollBar();
        final int pos = verticalBar.getValue() + verticalBar.getVisibleAmount();
        if (verticalBar.getMaximum() == pos) {
            scrollBounds.setBounds(0, gameLogTextPane.getHeight() + verticalBar.getValue(), 1, 1);
            gameLogTextPane.scrollRectToVisible(scrollBounds);
        }
    }

    /**
     * Entries with a null type are always shown; a typed entry is shown only if the model matches
     * its type, ignoring case.
     */
    protected void processEntry(GameLogEntry theLatestEntry) {
        // Set before the filter, so a skipped entry still becomes the current rendering token.
        renderingToken = theLatestEntry;

        if (null != renderingToken.getType() && !storageModel.isSubscribedTo(renderingToken.getType())) {
            // User is not interested in this entry
            return;
        }

        // An entry with an outline starts on a new line indented by one tab and gets an extra line
        // break after it, leaving a blank line below.
        if (theLatestEntry.getOutline() != null) {
            appendText("\n\t");

        }
        GameLogEntryToken[] tokens = theLatestEntry.getTokens();
        for (int i = 0; i < tokens.length; i++) {
            // Tokens render in array order, each given this pane to write into.
            tokens[i].render(EnhancedGameLogPane.this);
        }
        if (theLatestEntry.getOutline() != null) {
            appendText("\n");
        }
        // Every shown entry ends with a line break so the next one starts on its own line.
        appendText("\n");
    }

    private void appendText(String text) {
        try {
            // Always appends at the document end; if insertion fails the text is dropped and only
            // a warning is logged.
            document.insertString(document.getLength(), text, document.getStyle(STANDARD_STYLE));
        } catch (BadLocationException e) {
            LoggingManager.warn(EnhancedGameLogPane.class, "Couldn't add [" + text + "] to JTextPane.");
        }
    }

    private void initStyles() {
        // Both styles inherit the default style, take the text pane's own font family and use
        // white text so they read on the transparent pane; the boxed style is also bold.
        Style regularfont = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        Style style = document.addStyle(STANDARD_STYLE, regularfont);
        gameLogTextPane.setName("GameLogBody");
        String fontFamily = gameLogTextPane.getFont().getFamily();
        StyleConstants.setFontFamily(style, fontFamily);
        StyleConstants.setForeground(style, Color.WHITE);

        Style boxedText = document.addStyle(BOXEDTEXT_STYLE, regularfont);
        StyleConstants.setBold(boxedText, true);
        StyleConstants.setForeground(boxedText, Color.WHITE);
        StyleConstants.setFontFamily(boxedText, fontFamily);
    }

    public JScrollPane getScroller() {
        return scrollPane;
    }

    public JTextPane getTextPane() {
        return gameLogTextPane;
    }

    public final ImageProvider accessImageProvider() {
        return imageProvider;
    }

    /**
     * Full rebuild: empty the pane, have every token of every entry clear its styles for this
     * pane, replay all entries through the subscription filter, then move the caret to the end,
     * reset user control and push the scrollbar to the bottom.
     */
    @Override
    public void recognizeUpdatedImage() {
        LoggingManager.debug(EnhancedGameLogPane.class, "Enter");
        gameLogTextPane.setText("");
        Collection colEntries = gameLog.accessEntries();
        for (Iterator iter = colEntries.iterator(); iter.hasNext(); ) {
            GameLogEntry entry = (GameLogEntry) iter.next();
            GameLogEntryToken[] arEntryToken = entry.getTokens();
            for (int i = 0; i < arEntryToken.length; i++) {
                GameLogEntryToken token = arEntryToken[i];
                // All tokens are cleared in this first pass before any token renders in the second
                // pass.
                token.clearStyles(this);
            }
        }
        // One try covers the whole loop, so an exception from any entry stops the replay of all
        // later entries and is logged as severe.
        try {
            for (Iterator iter = colEntries.iterator(); iter.hasNext(); ) {
                GameLogEntry entry = (GameLogEntry) iter.next();
                processEntry(entry);
            }
        } catch (Exception e) {
            LoggingManager.severe(EnhancedGameLogPane.class, "Failed to process entry", e);
        }
        if (document.getLength() > 0) {
            gameLogTextPane.setCaretPosition(document.getLength() - 1);
        }
        // Resetting the drag flag lets the bottom scroll below and later updates follow new text
        // again.
        gameLogTextPane.userRelinguishesControl();
        if (scrollPane == null) {
            if (LoggingManager.isLoggingEnabled(EnhancedGameLogPane.class, 30000)) {
                LoggingManager.debug(EnhancedGameLogPane.class, "ScrollPane not valid.");
            }
        } else {
            JScrollBar scroller = scrollPane.getVerticalScrollBar();
            scroller.setValue(scroller.getMaximum() - scroller.getHeight());
        }
        gameLogTextPane.repaint();
        gameLogTextPane.validate();
    }

    /**
     * Called by Popup each time a popup is requested, so a fresh menu and fresh actions are made
     * for the given gump each time.
     */
    JPopupMenu buildPopup(final EnhancedGameLogGump gump) {
        final JPopupMenu menu = D20LF.Mn.popup();
        menu.add(D20LF.Mn.menuItem(new AddGumpAction()));
        menu.add(D20LF.Mn.menuItem(new ShowConfigurationAction(gump)));
        menu.addSeparator();
        menu.add(D20LF.Mn.menuItem(new ClearLogAction()));
        menu.add(D20LF.Mn.menuItem(new RefreshLogAction()));
        menu.addSeparator();
        menu.add(D20LF.Mn.menuItem(new ToggleParticipantsAction(gump)));
        return menu;
    }

    public AbstractAction getNewTabAction() {
        return new AddGumpAction();
    }

    /**
     * Acts as a toggle: while the original body shows, the subscription form replaces it;
     * otherwise the body is restored, which closes an open form without applying it.
     */
    public void displaySubscriptionPanel(final EnhancedGameLogGump gump) {
        if (gump.accessBody().isOriginalContent()) {
            gump.accessBody().substituteBody(new SubscriptionOptionsArea(gump));
        } else {
            gump.accessBody().restoreBody();
        }
    }

    /**
     * Empties only the displayed text; refreshLog then replays every entry still in the game log,
     * so the log itself is not changed.
     */
    void clearLog() {
        gameLogTextPane.setText("");
        gameLogTextPane.setCaretPosition(0);
        gameLogTextPane.userRelinguishesControl();
        refreshLog();
    }

    public void refreshLog() {
        recognizeUpdatedImage();
    }

    private class Popup extends MousePopupAdapter {
        @Override
        protected javax.swing.JPopupMenu buildPopupMenu() {
            return EnhancedGameLogPane.this.buildPopup(EnhancedGameLogPane.this.gump);
        }
    }

    /**
     * Subscription editing form placed in the gump body: a name field, one checkbox per channel,
     * and OK/Cancel buttons.
     */
    private static class SubscriptionOptionsArea extends JComponent implements BodyReplacer {
        private final EnhancedGameLogGump gump;
        private final EnhancedGameLogSubscriptionModel model;
        private final JTextField nameField;
        private final Color textColor = Color.LIGHT_GRAY;

        private SubscriptionOptionsArea(final EnhancedGameLogGump gump) {
            this.gump = gump;

            // The deep copy keeps checkbox toggles and Cancel from touching the gump's model; only
            // OK copies the edits back through mimic.
            this.model = (EnhancedGameLogSubscriptionModel) ObjectLibrary.deepCloneUsingSerialization(gump._model);

            this.nameField = D20LF.T.field(model.getName(), 12);

            final JComponent namePanel = PanelFactory.newClearPanel();
            namePanel.add(nameField);

            final JComponent channelBox = Box.createVerticalBox();

            final JCheckBox[] checks = new JCheckBox[GameLogEntry.Type.CHANNELS.length];

            for (int i = 0; i < checks.length; i++) {
                final String channel = GameLogEntry.Type.CHANNELS[i];

                final JComponent p = PanelFactory.newClearPanel();
                p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));

                final JCheckBox check = D20LF.Bttn.check(channel);
                checks[i] = check;
                // The listener is added before setSelected, which does not fire action events, so
                // setting the initial state does not toggle the model.
                check.addActionListener(new ToggleSubscriptionAction(channel));
                check.setSelected(model.isSubscribedTo(channel));
                check.setForeground(textColor);

                final JLabel label = channelLabel(channel);
                // The tooltip repeats the channel description so it stays readable if the label is
                // cut short.
                label.setToolTipText(label.getText());
                label.setForeground(textColor);
                D20LF.F.goBold(label);

                final JComponent cp = PanelFactory.newClearPanel(new BorderLayout(0, 0));
                cp.add(check, BorderLayout.WEST);
                cp.add(label, BorderLayout.CENTER);
                channelBox.add(cp);
            }

            PanelFactory.matchSize(checks);

            final JComponent channelListPanel = PanelFactory.newClearPanel();
            // Only the channel list scrolls, vertically and only when needed.
            channelListPanel.add(LAF.Area.sPane(PanelFactory.newHuggingPanelN(channelBox), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

            final JComponent buttonPanel = PanelFactory.newClearPanel(new FlowLayout());
            buttonPanel.add(LAF.Button.ok(new UpdateGumpAction()));
            buttonPanel.add(LAF.Button.cancel(new CancelUpdateAction()));

            setLayout(new BorderLayout(0, 0));

            final JComponent namePaneWrapper = PanelFactory.newClearPanel();
            namePaneWrapper.add(D20LF.L.header("SUBSCRIPTION NAME"), BorderLayout.NORTH);
            namePaneWrapper.add(namePanel, BorderLayout.CENTER);
            namePaneWrapper.setBorder(D20LF.Brdr.padded(0, 0, 7, 0));

            final JComponent channelListPanelWrapper = PanelFactory.newClearPanel();
            channelListPanelWrapper.add(D20LF.L.header("SUBSCRIBED CHANNELS"), BorderLayout.NORTH);
            channelListPanelWrapper.add(channelListPanel, BorderLayout.CENTER);

            add(namePaneWrapper, BorderLayout.NORTH);
            add(channelListPanelWrapper, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);
        }

        private JLabel channelLabel(final String channel) {
            return D20LF.L.labelCommon_Left(GameLogEntry.Type.getDescription(channel));
        }

        @Override
        public JComponent provideContent() {
            return this;
        }

        private class ToggleSubscriptionAction extends AbstractAction {
            private final String channel;

            public ToggleSubscriptionAction(final String channel) {
                this.channel = channel;
            }

            /**
             * Flips membership from the model's current state rather than the checkbox's; the two
             * agree because each box starts from the model.
             */
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (model.isSubscribedTo(channel)) {
                    model.removeChannel(channel);
                } else {
                    model.addChannel(channel);
                }
            }
        }

        private class CancelUpdateAction extends AbstractAction {
            private CancelUpdateAction() {
                putValue(SHORT_DESCRIPTION, "Cancel these changes");
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Discards the copy; the gump's model keeps its earlier state.
                gump.accessBody().restoreBody();
            }
        }

        private class UpdateGumpAction extends AbstractAction {
            private UpdateGumpAction() {
                putValue(SHORT_DESCRIPTION, "Apply these changes");
            }

            /**
             * Refuses a model with no channels; compares the trimmed name (e.g. "  Combat "
             * becomes "Combat") with the current one and checks the storage manager only if it
             * changed, keeping the form open on a clash; then copies the copy into the gump's
             * model, refreshes the pane, closes the form and updates the tabs.
             */
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (!model.isSubscribedToAny()) {
                    D20LF.Dlg.showError(SubscriptionOptionsArea.this, "Please select at least 1 channel and try again.");
                    return;
                }

                final String name = nameField.getText().trim();
                if (!name.equals(model.getName())) {
                    if (gump.accessGameLogStorageManager().isSubscriptionNameOccupied(name)) {
                        nameField.requestFocus();
                        D20LF.Dlg.showError(nameField, "This name is already taken by another Subscription.  Please try again.");
                        return;
                    }
                    model.setName(name);
                }
                // Copies the name and a new set of channels into the gump's model.
                gump._model.mimic(model);

                // Rebuilding applies the new channel filter to the entries already shown.
                gump.accessGameLogPane().refreshLog();
                gump.accessBody().restoreBody();

                gump.accessFrame().updateTabs();
            }
        }
    }

    private class ShowConfigurationAction extends AbstractAction {
        private final EnhancedGameLogGump gump;

        public ShowConfigurationAction(final EnhancedGameLogGump gump) {
            super("Edit Subscription");
            this.gump = gump;
            putValue(SHORT_DESCRIPTION, "Edits the active Subscription");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            displaySubscriptionPanel(gump);
        }
    }

    private class AddGumpAction extends AbstractAction {
        private AddGumpAction() {
            super("Create Subscription Tab");
            putValue(SHORT_DESCRIPTION, "Create a new Subscription");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The new gump comes from the storage manager, and the form opens on that gump's own
            // pane, not on this one.
            final EnhancedGameLogGump gump = EnhancedGameLogPane.this.gump.accessGameLogStorageManager().spawnAndReturnNewGump();
            gump.accessGameLogPane().displaySubscriptionPanel(gump);
        }
    }

    private class ClearLogAction extends AbstractAction {
        private ClearLogAction() {
            super("Clear Log...");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // After confirmation, clears the app's game log and adds a single entry recording the
            // clear before the frame walks its grouped gumps.
            if (D20LF.Dlg.showConfirmation(scrollPane, "Are you sure you wish to clear all game logs?")) {
                app.accessGameLog().clear();
                final GameLogEntry entry = GameLogTokenFactory.buildLoggedCleared();
                app.accessGameLog().addEntry(entry);
                gump.accessFrame().walkGroupedGumps(gump);
            }
        }
    }

    private class RefreshLogAction extends AbstractAction {
        private RefreshLogAction() {
            super("Refresh Log...");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            refreshLog();
        }
    }

    private class ToggleParticipantsAction extends AbstractAction {
        private final EnhancedGameLogGump gump;

        private ToggleParticipantsAction(final EnhancedGameLogGump gump) {
            super("Toggle Player List");
            this.gump = gump;
            putValue(SHORT_DESCRIPTION, "Toggles whether the participants are displayed");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Flips the participant panel between shown and hidden.
            gump.accessParticipatePanel().setVisible(!gump.accessParticipatePanel().isVisible());
        }
    }

    /**
     * Text pane with a flag that turns on when the user drags the bar and stays on until
     * userRelinguishesControl resets it, which the rebuild and clearLog do.
     */
    class GameLogTextPane extends JTextPane implements AdjustmentListener, AbstractApp.SurrendersSpecialKeyEvents {
        private boolean userControl = false;

        private GameLogTextPane() {
        }

        @Override
        public void adjustmentValueChanged(final AdjustmentEvent e) {
            // Only events marked as still adjusting, such as a thumb drag, set the flag; setValue
            // calls from this class do not mark the value as adjusting.
            if (e.getValueIsAdjusting()) {
                userControl = true;
            }
        }

        public boolean userTakenControl() {
            return userControl;
        }

        public void userRelinguishesControl() {
            userControl = false;
        }
    }
}
