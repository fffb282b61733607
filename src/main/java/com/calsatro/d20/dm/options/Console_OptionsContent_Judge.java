/*
 * Builds the Judge tab of the options console: a campaign header with game-log and folder buttons,
 * a two-column grid of command buttons, the custom defense editor, and a scrolling column of
 * preference controls. Each checkbox comes from a BasicPreferenceToggleAction subclass that pairs
 * a label with a preference key, while the two combo boxes write straight into the DM preferences
 * and save them at once. The dm reference is shared by every inner action. The
 * autoReactFogOfWarAction field lets the prompt-FoW toggle enable or disable the auto-react
 * checkbox built just after it.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.command.CommandAsAction;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.options.BasicPreferenceToggleAction;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.command.DMSaveGameAndMapsCommand;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.MinPause;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class Console_OptionsContent_Judge extends TabbedStackContent {
    private final DM dm;
    /**
     * Assigned in buildOptionsPane and later read by PromptFogOfWarAction.performAdditional, so it
     * stays null until the options pane has been built.
     */
    private AutoReactFogOfWarAction autoReactFogOfWarAction;

    public Console_OptionsContent_Judge(DM dm) {
        this.dm = dm;
    }

    public String getName() {
        return "Judge";
    }

    /**
     * Stacks header, buttons and custom defense editor at the top, then puts the options pane in
     * CENTER so it takes whatever height is left and scrolls inside it.
     */
    @Override
    public JComponent buildContent() {
        JComponent top = Box.createVerticalBox();
        top.add(buildCampaignHeader());
        top.add(Box.createVerticalStrut(4));
        top.add(buildActionButtons());
        top.add(Box.createVerticalStrut(8));
        top.add(buildCustomDefensePanel());

        top.setBorder(D20LF.Brdr.padded(2));

        final JComponent content = PanelFactory.newClearPanel(new BorderLayout(0, 8));
        content.add(top, BorderLayout.NORTH);
        content.add(buildOptionsPane(), BorderLayout.CENTER);
        return content;
    }

    /**
     * Reads the campaign name once when the tab is built, so a later rename is not reflected until
     * the content is rebuilt.
     */
    private JComponent buildCampaignHeader() {
        {
            final String name = this.dm.accessCampaignConcrete().accessCampaignName();

            final JLabel cNameLabel = D20LF.L.labelCommon_Left(name);
            D20LF.F.goBold(cNameLabel);
            // The full name is repeated as tooltip text on the bold label.
            cNameLabel.setToolTipText(name);

            class ShowGameLogAction extends AbstractAction {
                ShowGameLogAction() {
                    putValue(SHORT_DESCRIPTION, "Ask the operating system to view the complete game log history in a browser.");
                }

                public void actionPerformed(ActionEvent ae) {
                    try {
                        // The log is expected as Game.html directly inside the campaign's game
                        // folder; isFile is false both when it is missing and when that path is a
                        // directory, and either case shows the empty-history message instead of
                        // opening a browser.
                        final File gameLog = new File(Console_OptionsContent_Judge.this.dm.accessCampaignConcrete().getGameFolder(), "Game.html");
                        if (gameLog.isFile())
                            BrowserLauncher.openURL(gameLog);
                        else
                            D20LF.Dlg.showInfo(Console_OptionsContent_Judge.this.dm.accessFrame(), "Your game log history is empty.");
                    } catch (BrowserLauncher.BrowserNotAvailbleException bnae) {/* show error*/
                        // Only a missing browser is reported; the dialog is parented on the DM
                        // frame rather than the button.
                        D20LF.Dlg.showError(Console_OptionsContent_Judge.this.dm.accessFrame(), bnae);
                    }
                }
            }

            class ShowInFolderAction extends AbstractAction {

                ShowInFolderAction() {
                    putValue(SHORT_DESCRIPTION, "Ask the operating system to show the folder containing this Campaign");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    File root = dm.accessCampaignConcrete().getRoot();
                    // Desktop.getDesktop and open sit in one try so that an unsupported desktop, a
                    // missing folder or an I/O failure all end in the same error dialog naming the
                    // absolute path.
                    try {
                        Desktop.getDesktop().open(root);
                    } catch (Exception exes) {
                        D20LF.Dlg.showError(dm.accessFrame(),
                                "Failed to show Campaign folder: " + root.getAbsolutePath(),
                                exes);
                    }
                }
            }

            // One row of two icon buttons with a 2 pixel gap, log viewer first and folder second.
            JComponent buttons = LAF.Area.clear(new GridLayout(1, 2, 2, 0));
            buttons.add(LAF.Button.icon(LAF.Icons.loadList(), new ShowGameLogAction()));
            buttons.add(LAF.Button.icon(LAF.Icons.loadFolder(), new ShowInFolderAction()));

            final JComponent header = LAF.Area.clear();
            header.add(D20LF.Pnl.labeled("Campaign:", cNameLabel));
            // The buttons are placed at EAST of the header so they stay at its right edge beside
            // the campaign label.
            header.add(buttons, BorderLayout.EAST);

            return header;
        }
    }

    /**
     * The combo lists DamageReveal.CHOICES and starts on the stored damage reveal value; the HTML
     * tooltip describes each choice.
     */
    private JComponent buildDamageRevealPanel() {
        final JComboBox comboReveal = D20LF.Spcl.combo(DamageReveal.CHOICES);
        // The stored value is selected before the listener is attached, so building the panel does
        // not fire DamageRevealAction and trigger a broadcast and save.
        comboReveal.setSelectedItem(this.dm.accessPreferences().accessDamageReveal());
        comboReveal.addActionListener(new DamageRevealAction());
        final HTMLTooltip tt = new HTMLTooltip();
        tt.append("Controls how Creature damage is revealed.<ul>");
        tt.li().bold("All").append(" - all Creatures will show their damage on both the Judge and all Players");
        tt.li().bold("Team + dead and dying").append(" - same as below but also show damage for dead and dying Creatures");
        tt.li().bold("Player owned and team").append(" - show damage for only Creatures owned by a particular Player");
        tt.br().append("or Creatures on the same team as a Creature owned by that Player.");
        tt.li().bold("Player owned").append(" - show damage only for Creature owned by the particular Player.");
        tt.li().bold("Judge only").append(" - show damage only to the Judge.");
        tt.li().bold("None").append(" - no Creatures will show damage to either the Judge or Players.");
        tt.append("</ul>");
        comboReveal.setToolTipText(tt.toString());
        return D20LF.Pnl.labeled("Damage Reveal", comboReveal);
    }

    private JComponent buildOptionsPane() {
        // A single-column GridLayout gives each control one row of equal height, in the order they
        // are added.
        JComponent options = PanelFactory.newClearPanel(new GridLayout(0, 1));

        options.add(buildDamageRevealPanel());
        options.add(new ToggleAutoBroadcastAction().wrapInCheck());

        PromptFogOfWarAction promptFowAction = new PromptFogOfWarAction();
        options.add(promptFowAction.wrapInCheck());

        autoReactFogOfWarAction = new AutoReactFogOfWarAction();
        options.add(autoReactFogOfWarAction.wrapInCheck());

        options.add(new ShowRotateArrowAction().wrapInCheck());
        options.add(new ShowRotatePicAction().wrapInCheck());
        options.add(new InvertRotateAction().wrapInCheck());

        options.add(new ToggleInitAutosaveAction().wrapInCheck());

        options.add(new ToggleConfirmMapDiscardAction().wrapInCheck());
        options.add(new ToggleConfirmPolygonDeleteAction().wrapInCheck());
        options.add(new ToggleConfirmTileDeleteAction().wrapInCheck());
        options.add(new ToggleConfirmDownloadedContentDeleteAction().wrapInCheck());

        options.add(buildTrustedPlayerDelayPanel());

        options.add(new ToggleUseNewMarketplaceAction().wrapInCheck());

        {
            // Sets the starting state only: when the prompt checkbox begins unchecked, the
            // auto-react checkbox is disabled; later clicks are handled by
            // PromptFogOfWarAction.performAdditional.
            if (!promptFowAction.peekCheck().isSelected())
                autoReactFogOfWarAction.peekCheck().setEnabled(false);
        }

        // Vertical scrolling only; with horizontal scrolling off, the width of the options is
        // bounded by the tab.
        final JScrollPane pane = LAF.Area.sPane(PanelFactory.newHuggingPanelN(options), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setBorder(null);
        return pane;
    }

    private JComponent buildTrustedPlayerDelayPanel() {
        // Index i holds i seconds, so the 31 entries run from 0 to 30; for example choices[5] is
        // 5.
        final Integer[] choices = new Integer[31];
        for (int i = 0; i < choices.length; i++)
            choices[i] = i;

        final JComboBox comboDelay = D20LF.Spcl.combo(choices);
        comboDelay.setToolTipText("Number of seconds to wait");
        // Selected before the listener is added so that showing the stored delay does not save
        // preferences.
        comboDelay.setSelectedItem(this.dm.accessPreferences().peekTrustedPlayerDelay());
        comboDelay.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cast relies on the combo holding only the Integer choices above; each change
                // is written and saved immediately.
                Console_OptionsContent_Judge.this.dm.accessPreferences().pokeTrustedPlayerDelay((Integer) comboDelay.getSelectedItem());
                Console_OptionsContent_Judge.this.dm.savePreferences();
            }
        });

        final JComponent panel = Box.createHorizontalBox();
        // The trusted-players checkbox and its delay combo share one horizontal row, with a 2
        // pixel strut between them.
        panel.add(new ToggleTrustedPlayersAction().wrapInCheck());
        panel.add(Box.createHorizontalStrut(2));
        panel.add(comboDelay);

        return panel;
    }

    /**
     * Wraps the save command so it can be used as a button action, and gives it a tooltip naming
     * its F2 shortcut.
     */
    private JComponent buildActionButtons() {
        final CommandAsAction actionSave = new CommandAsAction(new DMSaveGameAndMapsCommand(this.dm));
        actionSave.putValue(Action.SHORT_DESCRIPTION, "Saves all game state for this Campaign (F2)");

        // Two columns with rows added as needed; the six actions fill three rows in array order:
        // IP address and Save, Synchronize and Reset, Refresh and Process Images.
        final JComponent buttons = PanelFactory.newClearPanel(new GridLayout(0, 2, 2, 2));
        final Action[] actions = new Action[]{new GetIPAddressAction(), actionSave,
                new SynchronizeMapViewAction(), new ResetGameAction(),
                new RefreshResAction(), new ConvertImageAction()};
        for (int i = 0; i < actions.length; i++) {
            buttons.add(LAF.Button.common(actions[i]));
        }

        return buttons;
    }

    /**
     * CustomDefenseMVC.access returns the single instance kept in the preferences, and the
     * listener saves preferences on every change to it.
     */
    private JComponent buildCustomDefensePanel() {
        CustomDefenseMVC cdMVC = CustomDefenseMVC.access(this.dm);
        cdMVC.addChangeListener(new UpdateCustomAction());
        return cdMVC.buildView();
    }

    /**
     * Blocking background task for the resource rescan; creating one starts it, so each
     * construction performs one refresh.
     */
    private class RefreshResTask extends BlockerControl {

        private RefreshResTask() {
            super(RefreshResTask.class.getName(),
                    "Refreshing resources...",
                    Console_OptionsContent_Judge.this.dm.accessAppBlockerView(),
                    false);
            // A block delay of 0 is set before startThread so the blocker view is applied from the
            // start of the work.
            setBlockDelay(0);
            startThread();
        }

        protected void work() {
            MinPause pause = new MinPause(1000);

            try {
                // A failed scan is only logged; recognizeResourceRefresh still runs afterwards, so
                // the DM is notified even when scanning threw.
                dm.accessRES().scanAllForChanges();
            } catch (IOException ioex) {
                LoggingManager.severe(RefreshResAction.class, "Failed to refresh res", ioex);
            }

            // The MinPause is created before the scan and concluded after this call, so its timing
            // brackets both steps.
            dm.recognizeResourceRefresh();

            pause.conclude();
        }
    }

    private class RefreshResAction extends AbstractAction {

        private RefreshResAction() {
            super("Refresh Resources");

            // The tooltip shows the resource directory's absolute path as it was when the button
            // was built.
            HTMLTooltip tt = new HTMLTooltip();
            tt.append("Scans the ")
                    .bold(dm.accessCampaignConcrete().getRES().getAbsolutePath());
            tt.br().append(" directory for new graphics");
            putValue(SHORT_DESCRIPTION, tt.toString());
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // No reference is kept; the task runs on its own thread once constructed.
            new RefreshResTask();
        }
    }

    private class ResetGameAction extends AbstractAction {
        private ResetGameAction() {
            super("Reset Game");
            putValue(SHORT_DESCRIPTION, "Resets ALL game state for this Campaign");
        }

        public void actionPerformed(ActionEvent evt) {
            // The dialog parent is the event source cast to JComponent, so this action must be
            // fired from a component. The game is reset before the maps, and neither happens
            // unless the user confirms.
            if (D20LF.Dlg.showConfirmation((JComponent) evt.getSource(), "Reset will remove all creatures and close all maps without saving changes.  Are you sure you wish to reset?")) {
                Console_OptionsContent_Judge.this.dm.accessGameNative().reset();
                Console_OptionsContent_Judge.this.dm.accessMaps().reset();
            }
        }
    }

    private class SynchronizeMapViewAction extends AbstractAction {
        private SynchronizeMapViewAction() {
            super("Synchronize View");
            putValue(SHORT_DESCRIPTION, "Recenter all Player maps according to Judge map (F3)");
        }

        public void actionPerformed(ActionEvent evt) {
            // Pushes the Judge's map focus to the Players, the same operation the tooltip assigns
            // to F3.
            Console_OptionsContent_Judge.this.dm.synchronizePlayerMapFocus();
        }
    }

    private class GetIPAddressAction extends AbstractAction {

        private GetIPAddressAction() {
            super("Get IP Address");
            putValue(SHORT_DESCRIPTION, "Attempts to determine IP address by querying www.whatismyip.com");
        }

        public void actionPerformed(ActionEvent evt) {
            // Opens the IP lookup dialog relative to the clicked component, which again must be a
            // JComponent.
            new WhatIsMyIPAddressWRP(Console_OptionsContent_Judge.this.dm).showDialog((JComponent) evt.getSource());
        }
    }

    /**
     * <p>This class repackages the change notification
     * from the MVC into a save 'request'.</p>
     */
    private class UpdateCustomAction extends ContentChangedAdapter {
        /**
         * Because CustomDefenseMVC is stored in the preferences under its PREF_KEY, saving the
         * preferences here persists each edit of the custom defense fields.
         */
        @Override
        protected void recognizeChange() {
            Console_OptionsContent_Judge.this.dm.savePreferences();
        }
    }

    private class AutoReactFogOfWarAction extends AbstractRotateShowAction {
        private AutoReactFogOfWarAction() {
            // Bound to the autoAcceptFogOfWar key; as an AbstractRotateShowAction it also
            // refreshes the map view through the inherited performAdditional.
            super(Console_OptionsContent_Judge.this.dm, "Auto show reactive FoW Regions", "autoAcceptFogOfWar");
            putValue(SHORT_DESCRIPTION, "When selected, FoW regions will automatically be shown without prompt. The above option must also be selected to enable this one.");
        }
    }

    private class PromptFogOfWarAction extends AbstractRotateShowAction {
        private PromptFogOfWarAction() {
            super(Console_OptionsContent_Judge.this.dm, "FoW Regions react to Players", "promptFogOfWar");
            putValue(SHORT_DESCRIPTION, "When selected, the Judge will be prompted to show the map as Players' Minis enter areas of the map hidden by FoW.");
        }

        /**
         * Overrides the map refresh with enabling the auto-react checkbox, so this toggle keeps
         * the two checkboxes in step but does not refresh the map view.
         */
        protected void performAdditional(boolean isSelected) {
            autoReactFogOfWarAction.peekCheck().setEnabled(isSelected);
        }
    }

    private class InvertRotateAction extends AbstractRotateShowAction {
        private InvertRotateAction() {
            super(Console_OptionsContent_Judge.this.dm, "Invert rotation picture", "invertedRotate");
            putValue(SHORT_DESCRIPTION, "Global toggle whether to rotate Creature pictures by 180 degrees");
        }
    }

    private class ShowRotateArrowAction extends AbstractRotateShowAction {
        private ShowRotateArrowAction() {
            super(Console_OptionsContent_Judge.this.dm, "Show rotated Creature arrow", "showRotatedArrow");
            putValue(SHORT_DESCRIPTION, "Global toggle whether to render a directional arrow on a rotated Creature");
        }
    }

    private class ShowRotatePicAction extends AbstractRotateShowAction {
        private ShowRotatePicAction() {
            super(Console_OptionsContent_Judge.this.dm, "Show rotated Creature picture", "showRotatedPic");
            putValue(SHORT_DESCRIPTION, "Global toggle whether to draw Creature pictures that rotate");
        }
    }

    /**
     * Base for the display toggles whose change needs a redraw: the title and preference key go to
     * BasicPreferenceToggleAction, and the performAdditional hook refreshes the map view.
     */
    private class AbstractRotateShowAction extends BasicPreferenceToggleAction {
        private AbstractRotateShowAction(AbstractApp app, String title, String key) {
            super(app, title, key);
        }

        protected void performAdditional(boolean isSelected) {
            Console_OptionsContent_Judge.this.dm.accessMapView().refresh();
        }
    }

    private class DamageRevealAction implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            // The selected choice is cast to String, so DamageReveal.CHOICES must hold strings.
            final String selected = (String) ((JComboBox) evt.getSource()).getSelectedItem();
            // Stored under the damageReveal key, the value the combo reads back through
            // accessDamageReveal when the panel is built.
            Console_OptionsContent_Judge.this.dm.accessPreferences().assignObject("damageReveal", selected);
            // The Judge's map view is updated and repainted first, then the game and map are
            // broadcast to Players, and the preferences are saved last.
            final DMMapView mapView = (DMMapView) Console_OptionsContent_Judge.this.dm.accessMapView();
            mapView.assignShowDamage(selected);
            mapView.repaint();
            Console_OptionsContent_Judge.this.dm.broadcastGameAndMap();
            Console_OptionsContent_Judge.this.dm.savePreferences();
        }
    }

    private class ToggleUseNewMarketplaceAction extends BasicPreferenceToggleAction {

        private ToggleUseNewMarketplaceAction() {
            super(Console_OptionsContent_Judge.this.dm, "New Marketplace Experience", "useNewMarketplace");
            putValue(SHORT_DESCRIPTION, "Whether to show the new d20Pro Marketplace interface or the original one.");
        }
    }

    private class ToggleTrustedPlayersAction extends BasicPreferenceToggleAction {
        private ToggleTrustedPlayersAction() {
            super(Console_OptionsContent_Judge.this.dm, "I trust my Players not to cheat", "trustedPlayers");
            putValue(SHORT_DESCRIPTION, "Whether to suppress certain Judge prompts that occur in response to Players' actions.");
        }
    }

    /**
     * <p>This action toggles if a confirmation needs to be made
     * when the Judge deletes a Tile rendered on the open map.</p>
     */
    private class ToggleConfirmTileDeleteAction extends BasicPreferenceToggleAction {
        private ToggleConfirmTileDeleteAction() {
            super(Console_OptionsContent_Judge.this.dm, "Prompt before deleting a Tile", "confirmTileDelete");
            putValue(SHORT_DESCRIPTION, "Whether to show a confirmation dialog when deleting a Tile on the open Map");
        }
    }

    /**
     * <p>This action toggles if a confirmation needs to be made
     * when the Judge deletes a Polygon rendered on the open map.</p>
     */
    private class ToggleConfirmPolygonDeleteAction extends BasicPreferenceToggleAction {
        private ToggleConfirmPolygonDeleteAction() {
            super(Console_OptionsContent_Judge.this.dm, "Prompt before deleting a Polygon", "confirmPolygonDelete");
            putValue(SHORT_DESCRIPTION, "Whether to show a confirmation dialog when deleting a Fog of War Polygon on the open Map");
        }
    }

    /**
     * <p>This action toggles if a confirmation needs to be made
     * when the Judge discards a Map.</p>
     */
    private class ToggleConfirmMapDiscardAction extends BasicPreferenceToggleAction {
        private ToggleConfirmMapDiscardAction() {
            super(Console_OptionsContent_Judge.this.dm, "Prompt before discarding a Map", "confirmMapDiscard");
            putValue(SHORT_DESCRIPTION, "Whether to show a confirmation dialog when discarding a Map");
        }
    }

    /**
     * <p>This action toggles if a confirmation needs to be made
     * when the Judge deletes downloaded content.</p>
     */
    private class ToggleConfirmDownloadedContentDeleteAction extends BasicPreferenceToggleAction {
        private ToggleConfirmDownloadedContentDeleteAction() {
            super(Console_OptionsContent_Judge.this.dm, "Prompt before deleting downloaded Content", "confirmDlcDelete");
            putValue(SHORT_DESCRIPTION, "Whether to show a confirmation dialog when deleting downloaded Content");
        }
    }

    private class ToggleInitAutosaveAction extends BasicPreferenceToggleAction {
        private ToggleInitAutosaveAction() {
            super(Console_OptionsContent_Judge.this.dm, "Quick Save every initiative change", "autoSaveOnInit");
            putValue(SHORT_DESCRIPTION, "Whether to automatically Quick Save every time a Creature goes in initiative");
        }
    }

    private class ToggleAutoBroadcastAction extends BasicPreferenceToggleAction {
        private ToggleAutoBroadcastAction() {
            // Bound to the autoBroadcast key; unchecking it switches the Judge to a Decision
            // prompt when a Player connects.
            super(Console_OptionsContent_Judge.this.dm, "Broadcast game when a Player connects", "autoBroadcast");
            putValue(SHORT_DESCRIPTION, "Whether to automatically broadcast the game state when a Player connects.  When this options if off the Judge will get a Decision prompt to broadcast the game.");
        }
    }

    private class ConvertImageAction extends AbstractAction {
        private ConvertImageAction() {
            super("Process Images...");
            putValue(SHORT_DESCRIPTION, "Launches a utility window for processing images in a variety of ways");
        }

        public void actionPerformed(ActionEvent evt) {
            // Opens the bulk image dialog relative to the clicked component.
            new BulkImageWRP(Console_OptionsContent_Judge.this.dm).showDialog((JComponent) evt.getSource());
        }
    }
}
