/*
 * Shows the plugins held by the DM's plugin lifecycle in a table, with a detail panel for a single
 * selection and Import and Delete buttons below. Loading, importing and deleting run as
 * BlockerControl tasks that pass the blocker view to their superclass and start from their
 * constructors. When the table selection settles, the detail view receives a map from model row to
 * plugin. Its up, down and enabled controls change the lifecycle, reload the rows and then select
 * the same plugins again. buildContent_Initial must run first, because it creates the blocker,
 * detail view, model and table that everything else uses.
 */
package com.calsatro.d20.dm.console.plugin;

import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.ralvavia.plugin.Plugin;
import com.ralvavia.plugin.PluginAbout;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.plugin.HotFactoryLocator;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.lf.D20Tumbler;
import com.calsatro.d20.common.plugin.InstalledPlugin;
import com.calsatro.d20.common.plugin.PluginLifecycle;
import com.calsatro.d20.common.plugin.PluginState;
import com.calsatro.d20.common.plugin.StoredPluginReference;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * Console for importing and deleting Plugins, and for adjusting their order and enabled state.
 */
public class Console_PluginLibrary extends Console_Abstract {
    /**
     * Records failed about-lookups at debug level and each plugin found during import at info
     * level.
     */
    private static final Logger LOG = Logger.getLogger(Console_PluginLibrary.class);

    /**
     * Passed as a key to the multi-file open dialog. Inner Action classes do not see it under this
     * simple name, because Action.NAME is inherited there and takes precedence.
     */
    private static final String NAME = "Console_PluginLibrary";

    private final DM dm;
    /**
     * Assigned in buildContent_Initial. Every task and error dialog is parented on it, so actions
     * fired before the content is built would see null.
     */
    private BlockerView blocker;

    public Console_PluginLibrary(DM dm) {
        this.dm = dm;
    }

    public String getName() {
        return "Plugins";
    }

    public void reap() {
    }

    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.HELP_ICON;
    }

    /**
     * Assigns the pluginModel and table fields as a side effect. The listener below reads
     * detailView, so detailView has to exist before any selection event fires.
     */
    private MultiSortTable buildTable() {
        pluginModel = new PluginTableModel();
        table = new MultiSortTable(pluginModel);
        LAF.Table.mold(table);
        table.setDynamicSortingEnabled(false);

        table.getColumnModel().getColumn(TableCol.COL_ENABLED).setMaxWidth(24);

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while a drag selection is still changing, so the
                // detail view is rebuilt once for each finished selection.
                if (!e.getValueIsAdjusting()) {
                    detailView.update(getSelectedPlugins());
                }
            }
        });
        return table;
    }

    /**
     * Keys each plugin by its model row, in the order the table reports the selected rows.
     * LinkedHashMap keeps that order. With no selection the map is empty, and update() then shows
     * the select prompt.
     */
    private Map<Integer, InstalledPlugin> getSelectedPlugins() {
        int[] selectedModelRows = table.getSelectedModelRows();
        Map<Integer, InstalledPlugin> map = new LinkedHashMap<Integer, InstalledPlugin>();
        for (int i = 0; i < selectedModelRows.length; i++) {
            int row = selectedModelRows[i];
            InstalledPlugin plugin = this.pluginModel.accessRow(row);
            map.put(row, plugin);
        }
        return map;
    }

    /**
     * These indices must match the order returned by declareColumns: the unnamed checkbox column,
     * then "Name".
     */
    private static class TableCol {
        private static final int COL_ENABLED = 0;
        private static final int COL_NAME = 1;
    }

    private PluginTableModel pluginModel;
    private MultiSortTable table;

    /**
     * The detail view is created before buildTable because the table's listener updates it. The
     * blocker must exist before refresh(), since RefreshLogic hands it to its superclass.
     */
    protected JComponent buildContent_Initial() {
        this.detailView = new PluginDetailView();

        JComponent upper = LAF.Area.clear(new BorderLayout(0, 2));
        upper.add(detailView, BorderLayout.NORTH);
        upper.add(LAF.Area.sPane(buildTable()), BorderLayout.CENTER);

        JComponent container = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        container.add(upper, BorderLayout.CENTER);
        container.add(buildButtonBar(), BorderLayout.SOUTH);

        this.blocker = D20LF.Spcl.blocker(container);

        refresh();
        return this.blocker;
    }

    /**
     * Each action becomes a common button. A null entry in the array becomes an 8-pixel horizontal
     * gap instead.
     */
    private JComponent buildButtonBar() {
        JComponent bucket = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
        bucket.setBorder(D20LF.Brdr.padded(0, 0, 2, 0));
        for (Action action : buildActions()) {
            if (null != action) {
                bucket.add(LAF.Button.common(action));
            } else {
                bucket.add(Box.createHorizontalStrut(8));
            }
        }
        return bucket;
    }

    private Action[] buildActions() {
        return new Action[]{new ImportAction(), new DeleteAction()};
    }

    @SuppressWarnings("unchecked")
    private class PluginTableModel extends AbstractTableModelBackedByList<InstalledPlugin> {
        /**
         * The enabled column asks the lifecycle for this plugin's state. The name column catches
         * any Throwable from the plugin's about data, so a plugin that cannot report itself shows
         * "?" without breaking rendering. Any other column also yields "?".
         */
        @Override
        public Object resolveValue(InstalledPlugin raw, int column) {
            switch (column) {
                case TableCol.COL_ENABLED:
                    PluginState state = raw.peekState(dm.peekPlugins());
                    return state.isEnabled();
                case TableCol.COL_NAME:
                    try {
                        Plugin plugin = raw.peekPlugin();
                        return plugin.aboutPlugin().getName();
                    } catch (Throwable t) {
                        LOG.debug("Failed to get plugin name", t);
                        return "?";
                    }
            }
            return "?";
        }

        public String[] declareColumns() {
            return new String[]{"", "Name"};
        }

        public Class<?> getColumnClass(int col) {
            // Reporting Boolean makes Swing render the COL_ENABLED column as a checkbox.
            if (col == TableCol.COL_ENABLED) {
                return Boolean.class;
            } else {
                return super.getColumnClass(col);
            }
        }
    }

    /**
     * Validates the selection count before delegating. For example, with max 1 and two rows
     * selected, the user sees "Select just 1 Plugin...". With the default maximum, only an empty
     * selection is rejected, with the "one or more" message.
     */
    private abstract class AbstractSelectedAction extends AbstractAction {
        public final void actionPerformed(ActionEvent ae) {
            int[] selectedModelRows = table.getSelectedModelRows();
            int max = defineMaxSelectable();
            if (selectedModelRows.length <= 0 || selectedModelRows.length > max) {
                if (1 == max) {
                    D20LF.Dlg.showError(blocker, "Select just 1 Plugin in the table and try again.");
                } else {
                    D20LF.Dlg.showError(blocker, "Select one or more Plugins in the table and try again.");
                }
            } else {
                recognizeSelected(selectedModelRows);
            }
        }

        protected int defineMaxSelectable() {
            return Integer.MAX_VALUE;
        }

        protected abstract void recognizeSelected(int[] selectedRows);
    }

    private static final class NativeFileFilter extends FileFilterForExtension {
        private NativeFileFilter() {
            super("d20_plugin", "d20Pro Plugin format");
        }
    }

    private class DeleteAction extends AbstractSelectedAction {
        private DeleteAction() {
            // NAME here resolves to the inherited Action.NAME key, so this sets the button label
            // to "Delete".
            this.putValue(NAME, "Delete");
        }

        @Override
        protected void recognizeSelected(int[] selectedRows) {
            // The row array is not passed on; the task reads the current selection itself through
            // getSelectedPlugins.
            new DeleteSelectedTask();
        }
    }

    private class DeleteSelectedTask extends BlockerControl {
        private final Collection<InstalledPlugin> selected;

        DeleteSelectedTask() {
            super(DeleteSelectedTask.class, "Deleting...", blocker);
            // Holds the values of a map built just now from the table, not a live view of the
            // table's selection.
            this.selected = getSelectedPlugins().values();
            this.startThread();
        }

        @Override
        protected void work() {
            try {
                // The selection is read when Delete was clicked, not when the task runs.
                dm.peekPlugins().remove(selected, blocker);
                // Runs only after a successful removal. On a UserVisibleException the error is
                // shown and the table is not reloaded.
                refresh();
            } catch (UserVisibleException uve) {
                D20LF.Dlg.showError(blocker, uve);
            }
        }
    }

    private class ImportAction extends AbstractAction {
        private ImportAction() {
            super("Import");
        }

        /**
         * Cancelling the file dialog ends quietly. A null or empty file array starts no task.
         */
        public void actionPerformed(ActionEvent ae) {
            FileFilterForExtension filter = new NativeFileFilter();
            try {
                File[] files = D20LF.Dlg.showFileMultiOpen(dm, (Component) ae.getSource(),
                        Console_PluginLibrary.NAME, filter.getExtension(), "Import", filter);
                if (null != files && files.length > 0) {
                    new ImportPluginsTask(files);
                }
            } catch (UserCancelledException uce) {
                return;
            }
        }
    }

    /**
     * Works in three passes over the chosen files. First it scans each file for plugins, and if
     * none are found in any file it reports an error and stores nothing. Next it shows each
     * discovered plugin's name in the blocker. Last, it stores each file's raw bytes on the DM and
     * adds the stored references to the lifecycle. Once at least one plugin is found in any file,
     * every chosen file goes through the storing pass.
     */
    private class ImportPluginsTask extends BlockerControl {
        private final File[] files;

        private ImportPluginsTask(File files[]) {
            super(ImportPluginsTask.class, "Importing...", blocker);
            this.files = files;
            this.startThread();
        }

        @Override
        protected void work() {
            List<Plugin> discoveredPlugins = new ArrayList<Plugin>();

            for (File file : files) {
                blocker.updateMessage("Importing " + file.getName() + "...");
                discoveredPlugins.addAll(PluginLifecycle.locatePlugins(new HotFactoryLocator(file)));
            }

            if (discoveredPlugins.isEmpty()) {
                D20LF.Dlg.showError(blocker, "No Plugins were found.");
                return;
            }

            for (Plugin plugin : discoveredPlugins) {
                // Each discovered plugin's message is bracketed by MinPause.quick() and conclude()
                // before the loop moves on to the next one.
                MinPause minPause = MinPause.quick();

                try {
                    // The message ends with this task's simple class name in brackets, for example
                    // "Imported: Dice [ImportPluginsTask]".
                    blocker.updateMessage("Imported: " + plugin.aboutPlugin().getName() + " [" + this.getClass().getSimpleName() + ']');
                } catch (Throwable t) {
                    LOG.debug("Failed to get plugin name", t);
                }
                LOG.info("Found plugin: " + plugin);

                minPause.conclude();
            }

            // Only references that were read and stored successfully end up here. A file that
            // fails is reported by name and skipped, and the remaining files continue.
            ArrayList<StoredPluginReference> installed = new ArrayList<StoredPluginReference>();

            for (File file : files) {
                try {
                    byte[] rawBytes = FileLibrary.getBytesFromSmallFile(file);
                    StoredPluginReference ref = new StoredPluginReference(rawBytes, false);
                    dm.addStoredPlugin(ref);
                    installed.add(ref);
                } catch (Exception e) {
                    D20LF.Dlg.showError(blocker, "Failed to import: " + file);
                }
            }

            // Lifecycle registration starts only after every file has been stored. A failure for
            // one reference is wrapped in a UserVisibleException and shown, and the loop continues
            // with the next reference.
            PluginLifecycle lifecycle = dm.peekPlugins();
            for (StoredPluginReference ref : installed) {
                try {
                    lifecycle.add(ref.peekByteKey(), ref.peekRawBytes(null), blocker);
                } catch (Exception e) {
                    D20LF.Dlg.showError(blocker, new UserVisibleException("Unexpectedly bad Plugin data", e));
                }
            }

            refresh();
        }
    }

    private PluginDetailView detailView;

    /**
     * Header row with the title label and the up/down buttons, above a row with the creator label
     * and the On/Off combo. The combo is usable only when exactly one plugin is selected.
     */
    private class PluginDetailView extends JPanel {
        private static final String SELECT_PROMPT = "Select a Plugin to see its detail";

        private final JLabel titleLabel;
        private final JLabel creatorLabel;

        private final JButton upButton;
        private final JButton downButton;

        private final JComboBox enabledCombo;

        PluginDetailView() {
            titleLabel = LAF.Label.left(SELECT_PROMPT);
            creatorLabel = LAF.Label.left("");

            upButton = D20Tumbler.buildUpButton(new UpAction());
            downButton = D20Tumbler.buildDownButton(new DownAction());

            JComponent buttonBar = LAF.Area.clear(new GridLayout(2, 1, 0, 0));
            buttonBar.add(upButton);
            buttonBar.add(downButton);

            JComponent header = LAF.Area.clear();
            header.add(titleLabel, BorderLayout.CENTER);
            header.add(buttonBar, BorderLayout.EAST);

            JComponent creatorPanel = LAF.Area.clear();
            creatorPanel.add(D20LF.Pnl.labeled("Created by :", creatorLabel));

            enabledCombo = D20LF.Spcl.combo(PluginEnabledState.values());
            enabledCombo.setEnabled(false);
            enabledCombo.addActionListener(new ToggleEnabledAction());

            creatorPanel.add(enabledCombo, BorderLayout.EAST);


            this.setLayout(new VerticalFlowLayout());
            this.add(header);
            this.add(creatorPanel);
            this.setBackground(Color.WHITE);
            this.setBorder(BorderFactory.createLoweredBevelBorder());
        }

        /**
         * The last map passed to update(), keyed by model row. It stays null until the first
         * settled selection change, and the up, down and toggle actions act on it.
         */
        private Map<Integer, InstalledPlugin> selectedPlugins;

        /**
         * Handles three cases. With exactly one plugin, it enables the combo, syncs it to the
         * stored state and shows "name vVersion", for example "Dice v2". With none, it shows the
         * select prompt. With several, it asks for one plugin and disables the combo.
         */
        void update(Map<Integer, InstalledPlugin> selectedPlugins) {
            this.selectedPlugins = selectedPlugins;

            int size = selectedPlugins.size();

            if (size == 1) {
                enabledCombo.setEnabled(true);
                InstalledPlugin selection = selectedPlugins.values().iterator().next();
                Plugin plugin = selection.peekPlugin();
                PluginState state = selection.peekState(dm.peekPlugins());
                boolean enabled = state.isEnabled();

                // setSelectedItem fires ToggleEnabledAction. The flag stops this programmatic
                // change from setting the stored state, and finally clears it even if the call
                // throws.
                updatingCombo = true;
                try {
                    enabledCombo.setSelectedItem(enabled ? PluginEnabledState.On : PluginEnabledState.Off);
                } finally {
                    updatingCombo = false;
                }

                // Any Throwable from the plugin's about data is treated as an incompatible plugin
                // rather than left to propagate.
                try {
                    PluginAbout about = plugin.aboutPlugin();

                    titleLabel.setText(about.getName() + " v" + about.getVersion());
                    creatorLabel.setText(about.getCreator());
                } catch (Throwable t) {
                    LOG.debug("Failed to get plugin about", t);
                    titleLabel.setText("Incompatible Plugin detected");
                    creatorLabel.setText("");
                }
            } else {
                enabledCombo.setEnabled(false);
                if (size == 0) {
                    titleLabel.setText(SELECT_PROMPT);
                    creatorLabel.setText("");
                } else {
                    titleLabel.setText("Select one (1) Plugin");
                    creatorLabel.setText("");
                }
            }
        }

        /**
         * The field is copied into a local first because every settled selection change reassigns
         * it. The copy keeps the set to restore after the reload.
         */
        private class UpAction extends AbstractAction {
            public void actionPerformed(ActionEvent e) {
                final Map selectedPluginsNow = selectedPlugins;
                PluginLifecycle lifecycle = dm.peekPlugins();
                // A reload and reselect happen only when moveUp reports true. Otherwise nothing is
                // refreshed.
                if (lifecycle.moveUp(selectedPluginsNow))
                    new RefreshLogic(new Runnable() {
                        public void run() {
                            reselect(selectedPluginsNow);
                        }
                    });
            }
        }

        private class DownAction extends AbstractAction {
            public void actionPerformed(ActionEvent e) {
                final Map selectedPluginsNow = selectedPlugins;
                PluginLifecycle lifecycle = dm.peekPlugins();
                // Mirrors UpAction, using moveDown on the same snapshot of the selection.
                if (lifecycle.moveDown(selectedPluginsNow))
                    new RefreshLogic(new Runnable() {
                        public void run() {
                            reselect(selectedPluginsNow);
                        }
                    });
            }
        }

        private class ToggleEnabledAction extends AbstractAction {
            public void actionPerformed(ActionEvent ae) {
                if (!updatingCombo) {
                    // The combo is enabled only for a single selection, so the first entry is the
                    // selected plugin. The stored state is set from the combo's selected value,
                    // which update() keeps in sync.
                    PluginState state = selectedPlugins.values().iterator().next().peekState(dm.peekPlugins());
                    state.setEnabled(PluginEnabledState.On == enabledCombo.getSelectedItem());

                    Map selectedPluginsNow = selectedPlugins;
                    // A full data-changed event makes JTable clear its selection, so the snapshot
                    // taken just above is used to select the same plugins again.
                    pluginModel.fireTableDataChanged();
                    reselect(selectedPluginsNow);
                }
            }

        }

        /**
         * Set only by update() around its setSelectedItem call, so ToggleEnabledAction ignores
         * changes the code makes itself.
         */
        private boolean updatingCombo = false;

        /**
         * Matches plugins by their position in the reloaded list, using contains on the map's
         * values, so rows are found after a move. For example, a plugin at row 2 moved up is found
         * at row 1, and row 1 is selected. An empty snapshot leaves the table untouched.
         */
        private void reselect(Map<Integer, InstalledPlugin> selection) {
            if (selection.isEmpty())
                return;
            Collection<InstalledPlugin> values = selection.values();
            List<Integer> indecies = new ArrayList<Integer>();
            List<InstalledPlugin> list = pluginModel.accessList();

            for (int i = 0, size = list.size(); i < size; i++) {
                InstalledPlugin plugin = list.get(i);
                if (values.contains(plugin)) {
                    Integer index = Integer.valueOf(i);
                    indecies.add(index);
                }
            }

            int[] indeciesArray = new int[indecies.size()];

            // Copies from the last index down to the first. Each slot gets the same value as a
            // forward copy, in ascending row order.
            for (int i = indeciesArray.length; i-- > 0; ) {
                indeciesArray[i] = indecies.get(i).intValue();
            }

            table.setSelectedModelRows(indeciesArray);
        }
    }

    /**
     * A basic boolean with a visual representation.
     *
     */
    private enum PluginEnabledState {
        On,
        Off;

        private static final PluginEnabledState[] ALL_STATES = {On, Off};
    }

    /**
     * work() reads the lifecycle's list, then hands it to the Swing event thread with invokeLater.
     * The model is assigned there, and the optional callback runs after it, so reselect sees the
     * new rows.
     */
    private class RefreshLogic extends BlockerControl {
        private final Runnable onDone;

        RefreshLogic() {
            this(null);
        }

        RefreshLogic(Runnable onDone) {
            super(RefreshLogic.class, "Loading Plugins...", blocker);
            this.onDone = onDone;
            startThread();
        }

        @Override
        protected void work() {
            final List rows = dm.peekPlugins().asList();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pluginModel.assignList(rows);
                    if (null != onDone) onDone.run();
                }
            });
        }
    }

    /**
     * Starts a new reload task on each call. The initial build, successful deletes and every
     * import finish with it.
     */
    public void refresh() {
        new RefreshLogic();
    }
}
