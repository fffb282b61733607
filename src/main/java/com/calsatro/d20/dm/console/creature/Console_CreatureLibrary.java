/*
 * Runs the start-menu console that lists stored creature templates in a sortable, filterable table
 * and lets the user create, import, export, copy, delete and edit them. Table gestures (clicks,
 * drags, file drops) and toolbar actions hand the real work to BlockerControl tasks, which run on
 * a background thread while a blocker view shows a message and then refresh the table. Two pieces
 * of state are shared across these paths: openEditDialogs, which tracks open editors by creature
 * short id, and copiedReferences, a pending selection applied once after the next refresh. Public
 * static helpers unpack creatures from a GlavBall archive into the DM and fill ResExportables for
 * export.
 */
package com.calsatro.d20.dm.console.creature;

import com.ralvavia.plugin.api.ImportCreaturePlugin;
import com.ralvavia.plugin.api.ImportMessageLog;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.plugin.Factory;
import com.calsatro.common.plugin.HotFactoryLocator;
import com.calsatro.common.util.FileFilterForExtension;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MarketplaceContentLibrary;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplateFactory;
import com.calsatro.d20.common.lf.FileDropper;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.DMCreatureImportServices;
import com.calsatro.d20.dm.console.ExportSelectedTask;
import com.calsatro.d20.dm.console.ImageToolsAction;
import com.calsatro.d20.dm.creature.CreatureTemplateTransferable;
import com.calsatro.d20.dm.creature.EditCreatureView;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.portable.D20PortableExport_Creatures;
import com.calsatro.d20.dm.portable.DecisionVC_AcceptUploadedCreature;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.res.server.ResExportables;
import com.calsatro.res.server.ResWiring;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.dnd.DnDDragAdapter;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * <p>Used from the start menu to browse stored
 * creatures.</p>
 */
public class Console_CreatureLibrary extends Console_AbstractLibrary<StoredCreatureTemplateReference> {

    /**
     * Label for the delete action, set as its Action.NAME.
     */
    private static final String DELETE_NAME = "Delete";

    /**
     * Relative path, so java.io.File resolves it against the process working directory; import
     * plugin jars are looked for here.
     */
    private static final String PLUGIN_DIR = "judge/plugins";

    /**
     * Stays null when the plugin directory could not be created; ImportCreatureAction checks for
     * null and then offers only the native importer.
     */
    private final HotFactoryLocator<ImportCreaturePlugin> pluginLocator;

    /**
     * Plugins found by the last scan that reported changed jars; it is reused unchanged when a
     * later scan reports no change, and it never holds the native importer.
     */
    private final List<ImportCreaturePlugin> plugins;

    /**
     * Maps a creature's short id to its open edit dialog. EditCreatureTask adds the entry after
     * showing the dialog and UpdatingEditCreatureView removes it on close; openEditor uses it to
     * raise an existing editor, and delete refuses any creature found here.
     */
    private final Map<Short, JDialog> openEditDialogs = new HashMap<Short, JDialog>();

    /**
     * References to select in the table after the next refresh
     */
    private Set<StoredCreatureTemplateReference> copiedReferences;

    /**
     * If the plugin directory cannot be ensured, the IOException is logged rather than thrown, so
     * the console is still built, just without a plugin locator.
     */
    public Console_CreatureLibrary(DM dm) {
        super(dm);

        this.plugins = new ArrayList<ImportCreaturePlugin>();

        boolean dirExists = false;
        try {
            FileLibrary.ensurePathExists(new File(PLUGIN_DIR));
            dirExists = true;
        } catch (IOException e) {
            LoggingManager.severe(Console_CreatureLibrary.class, "Failed to ensure plugin dir", e);
        }

        this.pluginLocator = dirExists ? new HotFactoryLocator<ImportCreaturePlugin>(PLUGIN_DIR) : null;
    }

    public String getName() {
        return "Creature Library";
    }

    @Override
    protected MultiSortTable buildContent_Table() {
        // The table and its columns come from StoredCreatureTableModel; listeners are attached
        // here before it is returned to the base class.
        MultiSortTable table = StoredCreatureTableModel.buildTable(accessDM());

        // Mouser opens an editor only from specific columns; see processSingleClick and
        // processDoubleClick.
        table.addMouseListener(new Mouser());

        // Dragging a row offers a copy of its creature; Dragger resolves the row under the drag
        // origin.
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
                table, DnDConstants.ACTION_COPY, new Dragger());

        return table;
    }

    @Override
    protected void handleTableArea(JComponent tablePanel) {
        // Each drop of files onto the table area starts a DropImportTask, which imports the files
        // on its own worker thread.
        FileDropper fileDrop = new FileDropper(tablePanel) {
            @Override
            protected void handleDrop(List<File> fileList) throws Exception {
                new DropImportTask(fileList);
            }
        };
    }

    @Override
    protected Action[] buildConsoleActions() {
        return new Action[]{
                new CreateCreatureAction(),
                new ImageToolsAction(accessDM(), "CTR"),
                new ImportCreatureAction(),
                new ExportSelectedAction(),
                new CopySelectedAction(),
                null,
                new DeleteSelectedAction()
        };
    }

    /**
     * Keys by the template's short id, so at most one tracked editor per creature: a second open
     * request raises the existing dialog instead of loading again.
     */
    private void openEditor(StoredCreatureTemplateReference template) {
        JDialog optionalEditor = openEditDialogs.get(template.accessIDAsShort());
        if (null == optionalEditor) {
            new EditCreatureTask(template);
        } else {
            optionalEditor.toFront();
        }
    }

    /**
     * Rejects a ball with no entries at all, then imports only entries whose key starts with
     * "creature" and ends with ".d20_ctr"; for example "creature_7.d20_ctr" is imported while
     * "image.png" is skipped. A failure on one entry is logged and shown, and the loop continues,
     * so the returned list holds just the creatures that were stored, in the ball's key order. A
     * ball whose entries all fail the name test yields an empty list without any error.
     */
    public static ArrayList<StoredCreatureTemplateReference> extractCreaturesFromBall(DM dm, JComponent blockable,
                                                                                      GlavBall ball, ResWiring rewire, boolean markEncrypted)
            throws UserVisibleException {
        ArrayList<StoredCreatureTemplateReference> creatureList = new ArrayList<StoredCreatureTemplateReference>();

        List<String> fileList = ball.getFileKeys();
        if (fileList.isEmpty())
            throw new UserVisibleException("This file does not appear to be a valid .d20_ctr file.  If you are "
                    + "starting with an image file, please click Create instead.");

        for (String file : fileList) {
            if (file.startsWith("creature") && file.endsWith(".d20_ctr"))
                try {
                    StoredCreatureTemplateReference newRef = importCreature(dm, ball, file, rewire,
                            markEncrypted);
                    creatureList.add(newRef);
                } catch (Exception e) {
                    String msg = "Failed to import Creature: " + file;

                    LoggingManager.severe(Console_CreatureLibrary.class, msg, e);
                    D20LF.Dlg.showError(blockable, msg);
                }
        }

        return creatureList;
    }

    /**
     * Parses the entry's XML and casts it to CreatureTemplate, so an entry of another type fails
     * here and is reported by the caller's catch. The encrypted flag can only be turned on:
     * markEncrypted true forces it, false keeps whatever the creature already had.
     */
    private static StoredCreatureTemplateReference importCreature(
            DM dm, GlavBall ball, String file, ResWiring wiring, boolean markEncrypted)
            throws Exception {

        CreatureTemplate creature = (CreatureTemplate) XML.fromXML(ball.unpackToMemory(file));

        creature.setEncrypted(markEncrypted || creature.isEncrypted());

        // Rewiring happens before the reference is built and stored, so the stored creature
        // carries the rewired data.
        DecisionVC_AcceptUploadedCreature.rewireCreature(creature, wiring);

        StoredCreatureTemplateReference newRef = new StoredCreatureTemplateReference(creature);
        dm.addStoredCreature(newRef);

        return newRef;
    }

    /**
     * Wraps the whole list in one D20PortableExport_Creatures entry keyed by its category, then
     * lets ExportSelectedTask add the per-creature items to the same exportables.
     */
    public static void populateExportablesForCreature(List<CreatureTemplate> creatureList,
                                                      ResExportables exportables) {
        D20PortableExport_Creatures creatures = new D20PortableExport_Creatures();
        creatures.addCreatures(creatureList);
        exportables.put(creatures.getCategory(), creatures);

        ExportSelectedTask.populateCreatureItems(creatureList, exportables);
    }


    // -------------------------------------------------------- //
    // ---------------- Console_AbstractLibrary --------------- //
    // -------------------------------------------------------- //

    @Override
    protected List retrieveAllRows() throws UserVisibleException {
        // Rows are the DM's stored creature references; filtering and category lookup below work
        // on this list.
        return accessDM().accessStoredCreatures();
    }

    @Override
    public void reap() {
    }

    @Override
    protected boolean isFilterSurvivor(String category,
                                       StoredCreatureTemplateReference survivor) {
        return StoredCreatureTableModel.isFilterSurvivor(category, survivor);
    }

    @Override
    protected Set declareFilterCategories() {
        // Categories are derived from the current rows, so they follow whatever the last retrieval
        // returned.
        List<StoredCreatureTemplateReference> rows = accessRows();
        return StoredCreatureTableModel.declareFilterCategories(rows);
    }

    /**
     * Held until the next postRefresh; null means nothing to select.
     */
    private void setPendingSelection(Set<StoredCreatureTemplateReference> selection) {
        copiedReferences = selection;
    }

    @Override
    protected void postRefresh() {
        // Matches rows by Set.contains, so it depends on the references' equals and hashCode. The
        // loop walks from the last row down, so indices come out descending: with five rows and
        // copies at 1 and 3, the array becomes [3, 1]. If no row matches, an empty array is
        // passed. The field is cleared at the end so later refreshes leave the user's selection
        // alone.
        if (null != copiedReferences) {
            List<Integer> selectedIndices = new ArrayList<Integer>();
            List<StoredCreatureTemplateReference> rows = accessTableModel().accessList();
            int i = rows.size();
            while (i-- > 0)
                if (copiedReferences.contains(rows.get(i)))
                    selectedIndices.add(i);

            // Copies the boxed indices into the int array in the same order they were collected.
            int[] arr = new int[selectedIndices.size()];
            i = arr.length;
            while (i-- > 0)
                arr[i] = selectedIndices.get(i);

            MultiSortTable table = accessTable();
            table.setSelectedModelRows(arr);
            table.scrollSelectionToVisible();
            copiedReferences = null;
        }
    }


    // -------------------------------------------------------- //
    // --------------------- Common Use ----------------------- //
    // -------------------------------------------------------- //

    public static void refresh(DM dm, Set<StoredCreatureTemplateReference> selection) {
        // Looks up the console instance registered with the library menu, so it affects that
        // shared instance rather than creating one; passing null selection refreshes without
        // selecting anything.
        Console_CreatureLibrary console = dm.accessMenu().accessLibrary().accessConsole(Console_CreatureLibrary.class);
        console.setPendingSelection(selection);
        console.refresh();
    }

    @Override
    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.LIBRARY_ICON;
    }

    /**
     * Same lookup as refresh, without changing selection or refreshing.
     */
    public static Console_CreatureLibrary peek(DM dm) {
        return dm.accessMenu().accessLibrary().accessConsole(Console_CreatureLibrary.class);
    }


    // -------------------------------------------------------- //
    // ---------------------- Listeners ----------------------- //
    // -------------------------------------------------------- //

    private class Dragger extends DnDDragAdapter {
        /**
         * Loaded when the gesture is recognized and read later by getTransferable; null when the
         * drag started off any row or loading failed, in which case no transferable is offered.
         */
        private CreatureTemplate creature;

        @Override
        public void dragGestureRecognized(DragGestureEvent dge) {
            final Point xyPoint = dge.getDragOrigin();
            // A negative index means the drag began outside every row.
            final int modelIndex = accessTable().modelRowAtPoint(xyPoint);
            if (modelIndex >= 0) {
                StoredCreatureTemplateReference template = (StoredCreatureTemplateReference) accessTableModel()
                        .accessRow(modelIndex);
                try {
                    creature = template.accessObject(true);
                } catch (Exception e) {
                    creature = null;
                    String msg = "Failed to access creature";
                    LoggingManager.warn(Dragger.class, msg, e);
                    D20LF.Dlg.showError(accessBlockable(), msg);
                }
            } else {
                creature = null;
            }

            // The adapter is called in every case; with creature null the drag ends up with
            // nothing to transfer.
            super.dragGestureRecognized(dge);
        }

        @Override
        public Transferable getTransferable() {
            if (creature == null)
                return null;

            // The drop target receives a clone, so changes made there are made to a separate
            // object from the one loaded for the drag.
            return new CreatureTemplateTransferable((CreatureTemplate) creature.clone());
        }
    }

    private class Mouser
            extends AbstractMouser {
        private Mouser() {
            super();
        }

        /**
         * The row index is a model index, so it names the same creature whatever sorting the view
         * applies.
         */
        private void openRow(int row) {
            StoredCreatureTemplateReference template = (StoredCreatureTemplateReference) accessTableModel()
                    .accessRow(row);

            openEditor(template);
        }

        @Override
        protected void processSingleClick(MouseEvent e, int row, int col) {
            // Only the picture column reacts to a single click; clicks elsewhere do nothing here.
            if (col == StoredCreatureTableModel.Cols.PIC) {
                openRow(row);
            }
        }

        @Override
        protected void processDoubleClick(MouseEvent e, int row, int col) {
            // Double clicks open the editor only on the name or module column.
            if ((col == StoredCreatureTableModel.Cols.NAME) || (col == StoredCreatureTableModel.Cols.MODULE)) {
                openRow(row);
            }
        }

    }

    private class CreateCreatureAction extends AbstractAction {
        private CreateCreatureAction() {
            super("Create");
        }

        /**
         * Clears filter and sorting, then hands a new template named "Unknown" to
         * CreateCreatureTask, which does the creation work.
         */
        public void actionPerformed(ActionEvent ae) {
            resetFilterAndSorting();

            new CreateCreatureTask(accessDM(), CreatureTemplateFactory.create("Unknown"), accessBlockable(), true, false);
        }
    }

    private class ImportCreatureAction extends AbstractAction {
        private ImportCreatureAction() {
            super("Import");
        }

        /**
         * Each press rescans the plugin directory but rebuilds the cached list only when jars
         * changed. The native importer is always offered first, followed by cached plugins; if the
         * locator is null only the native one is offered. A null choice from the dialog means the
         * user backed out, and nothing is imported.
         */
        public void actionPerformed(ActionEvent ae) {
            List<ImportCreaturePlugin> scanned = new ArrayList<ImportCreaturePlugin>();

            if (null == pluginLocator) {
                D20LF.Dlg.showInfo(accessBlockable(), "Plugin system not available.");
            } else {
                LoggingManager.info(ImportCreatureAction.class, "Creature Import is scanning for plugins...");
                boolean updated = pluginLocator.scanForJarChanges();
                if (updated) {
                    // Cleared before refilling, so plugins from removed or replaced jars drop out
                    // of the list.
                    plugins.clear();
                    for (Factory<ImportCreaturePlugin> f : pluginLocator.getFactories()) {
                        plugins.addAll(f.getPlugins());
                    }
                }
                LoggingManager.info(ImportCreatureAction.class, "Located " + plugins.size() + " plugins.");
            }

            DM dm = accessDM();
            // A fresh native importer is built each time, bound to the current DM.
            scanned.add(new ImportCreaturePlugin_Native(dm));
            scanned.addAll(plugins);

            ChoosePluginWRP wrapper = new ChoosePluginWRP(dm, scanned);
            wrapper.showDialog(accessBlockable());
            ImportCreaturePlugin selectedPlugin = wrapper.getChosen();

            if (null != selectedPlugin) {
                resetFilterAndSorting();
                // The module name may be null, which ImportCreatureTask takes as keep each
                // creature's own module name.
                new ImportCreatureTask(selectedPlugin, wrapper.peekOverriddenModuleName());
            }
        }
    }

    /**
     * Fields are assigned before startThread because work runs on the started thread and reads
     * both of them.
     */
    private class ImportCreatureTask extends BlockerControl {
        private final ImportCreaturePlugin plugin;

        private final String moduleOverride;

        private ImportCreatureTask(ImportCreaturePlugin plugin, String overriddenModuleName) {
            super(ImportCreatureTask.class.getName(), "Importing...", accessBlockable(), false);
            this.plugin = plugin;
            this.moduleOverride = overriddenModuleName;

            startThread();
        }

        /**
         * Returns the module name shared by every creature, or an empty string as soon as one
         * differs: ["A", "A"] gives "A", ["A", "B"] gives "". The list must be non-empty, since
         * the first next() throws on an empty one.
         */
        @Deprecated
        private String commonModuleName(List<CreatureTemplate> creatures) {
            Iterator<CreatureTemplate> iter = creatures.iterator();
            String current = iter.next().getModuleName();
            while (iter.hasNext()) {
                String candidate = iter.next().getModuleName();
                if (!current.equals(candidate))
                    return "";
            }
            return current;
        }


        // -------------------------------------------------------- //
        // ------------------------ Worker ------------------------ //
        // -------------------------------------------------------- //

        @Override
        protected void work() {
            try {
                // Plugin messages collect in this log; when it is not empty the user must confirm
                // before anything is stored, and declining returns with nothing added.
                ImportMessageLog importLog = new ImportMessageLog();

                DMCreatureImportServices services = new DMCreatureImportServices(accessDM());
                List<CreatureTemplate> values = plugin.importCreatures(services, importLog);

                if (!importLog.isEmpty()) {
                    boolean go = D20LF.Dlg.showConfirmation(accessBlockable(), importLog.formatLog());
                    if (!go)
                        return;
                }

                // The override is applied to every returned template before any of them is stored.
                if (null != moduleOverride) {
                    for (CreatureTemplate t : values)
                        t.setModuleName(moduleOverride);
                }

                services.addCreatures(values);
            } catch (AbstractMethodError e) {
                LoggingManager.warn(ImportCreatureTask.class, "Invalid plugin", e);
                D20LF.Dlg.showError(accessBlockable(), "This plugin is not compatible with this version of d20Pro.  " +
                        "Please recompile it using the latest API and try again.");
            } catch (OutOfMemoryError oom) {
                MarketplaceContentLibrary.showOutOfMemoryOnImport(accessBlockable(), oom);
            } catch (Throwable t) {
                D20LF.Dlg.showError(accessBlockable(),
                        new UserVisibleException("This plugin is invalid.  Please recompile it using the latest API and try again.",
                                t));
            }
        }
    }

    /**
     * Asks with the count, for example "Copy 3 creatures?", and starts copying only on
     * confirmation.
     */
    private class CopySelectedAction extends AbstractSelectedAction {
        private CopySelectedAction() {
            super();
            putValue(Action.NAME, "Copy");
        }

        @Override
        protected void recognizeSelected(int[] selected) {
            boolean confirmed = D20LF.Dlg.showConfirmation(accessBlockable(),
                    new StringBuilder().append("Copy ")
                            .append(selected.length)
                            .append(" creatures?")
                            .toString());

            if (confirmed)
                new CopySelectedTask(selected);
        }
    }

    /**
     * Loads the creature on the worker thread, then builds and shows the editor on the event
     * thread; the dialog is registered in openEditDialogs only after showDialog returns.
     */
    private class EditCreatureTask extends BlockerControl {
        private final StoredCreatureTemplateReference templateRef;

        private EditCreatureTask(StoredCreatureTemplateReference template) {
            super("EditCreatureTask", "Loading...", accessBlockable(), false);

            this.templateRef = template;

            startThread();
        }


        // -------------------------------------------------------- //
        // ------------------------ Worker ------------------------ //
        // -------------------------------------------------------- //

        @Override
        protected void work() {
            try {
                final CreatureTemplate creature = this.templateRef.accessObject(true);

                Runnable edt = new Runnable() {
                    public void run() {
                        try {
                            // The editor works on a CreatureInPlay around the loaded creature and
                            // keeps the stored reference so closing can save back to it.
                            UpdatingEditCreatureView wrp =
                                    new UpdatingEditCreatureView(accessDM(),
                                            new CreatureInPlay(creature),
                                            EditCreatureTask.this.templateRef);
                            JDialog dialog = wrp.showDialog(accessDM().accessAppBlockerView());

                            openEditDialogs.put(EditCreatureTask.this.templateRef.accessIDAsShort(), dialog);
                        } catch (Exception e) {
                            String msg = "Failed to edit creature";
                            LoggingManager.warn(EditCreatureTask.class, msg, e);
                            D20LF.Dlg.showError(accessBlockable(), msg);
                        }
                    }
                };

                // Swing components must be created and shown on the event dispatch thread, so the
                // dialog work is posted there instead of running on the worker.
                SwingUtilities.invokeLater(edt);
            } catch (Exception e) {
                String msg = "Failed to edit creature";
                LoggingManager.warn(EditCreatureTask.class, msg, e);
                D20LF.Dlg.showError(accessBlockable(), msg);
            }
        }
    }

    private class UpdatingEditCreatureView extends EditCreatureView {
        private final StoredCreatureTemplateReference reference;

        private UpdatingEditCreatureView(DM dm, CreatureInPlay creature, StoredCreatureTemplateReference reference) {
            super(dm, creature, "Library");

            this.reference = reference;
        }

        /**
         * Saving starts only when the edit was not cancelled, but the dialog entry is removed in
         * both cases so the creature can be reopened or deleted.
         */
        @Override
        protected void recognizeWindowClosed(WindowEvent e) {
            if (!isCancelled())
                new UpdateCreatureTask(this.reference);

            openEditDialogs.remove(this.reference.accessIDAsShort());
        }
    }

    private class UpdateCreatureTask extends BlockerControl {
        private final StoredCreatureTemplateReference reference;

        private UpdateCreatureTask(StoredCreatureTemplateReference reference) {
            super("UpdateCreatureTask", "Saving...", accessBlockable(), false);

            this.reference = reference;

            startThread();
        }


        // ------------------------------------------------------- //
        // ------------------------ Worker ------------------------ //
        // ------------------------------------------------------- //

        @Override
        protected void work() {
            try {
                // The reference is synced with the edited template before commit, so what gets
                // written is the edited state.
                this.reference.syncWithTemplate();
                this.reference.commit(true);

                Runnable edt = new Runnable() {
                    public void run() {
                        // The table refresh is posted to the event thread after the save finishes.
                        assignCategoriesAndRefereshTable();
                    }
                };

                SwingUtilities.invokeLater(edt);
            } catch (Exception e) {
                String msg = "Failed to update creature";
                LoggingManager.warn(UpdateCreatureTask.class, msg, e);
                D20LF.Dlg.showError(accessBlockable(), msg);
            }
        }
    }

    /**
     * Reads selected model rows and passes them on only when there is at least one and no more
     * than defineMaxSelectable allows; otherwise it shows an error whose text depends on the
     * limit. With the default limit an empty selection gives "Select one or more Creatures"; a
     * limit of 1 gives "Select just 1 Creature".
     */
    private abstract class AbstractSelectedAction extends AbstractAction {
        @Override
        public final void actionPerformed(ActionEvent e) {
            int[] rows = accessTable().getSelectedModelRows();

            int maxRows = defineMaxSelectable();
            if (rows.length > 0 && rows.length <= maxRows) {
                recognizeSelected(rows);
            } else {
                if (1 == maxRows)
                    D20LF.Dlg.showError(accessBlockable(), "Select just 1 Creature in the table and try again.");
                else
                    D20LF.Dlg.showError(accessBlockable(), "Select one or more Creatures in the table and try again.");
            }
        }

        /**
         * Default limit lets any non-empty selection through; subclasses may lower it.
         */
        protected int defineMaxSelectable() {
            return Integer.MAX_VALUE;
        }

        protected abstract void recognizeSelected(int[] rows);
    }

    private class ExportSelectedAction extends AbstractSelectedAction {
        private ExportSelectedAction() {
            super();
            putValue(Action.NAME, "Export");
        }

        /**
         * Checks the selection from last to first; the first locked creature found stops the whole
         * export with an error, so the task starts only when none is locked.
         */
        @Override
        protected void recognizeSelected(int[] selected) {
            // SPEC only allow exporting if none of the creatures are encrypted
            AbstractTableModelBackedByList list = accessTableModel();
            int len = selected.length;
            while (len-- > 0) {
                int rowAmongSelected = selected[len];

                StoredCreatureTemplateReference ref = (StoredCreatureTemplateReference) list.accessRow(rowAmongSelected);

                if (ref.isEncrypted()) {
                    D20LF.Dlg.showError(accessBlockable(), "Locked Creatures may not be exported. " +
                            "Please deselect any Creatures that are locked and try again.");
                    return;
                }
            }

            new ExportSelectedCreaturesTask(selected);
        }
    }

    private class ExportSelectedCreaturesTask extends ExportSelectedTask<CreatureTemplate, StoredCreatureTemplateReference> {
        private ExportSelectedCreaturesTask(int[] selected) {
            // The extension and prefix match what extractCreaturesFromBall filters on when reading
            // a ball back ("creature" keys ending in ".d20_ctr").
            super(accessDM(), accessBlockable(), selected, "Creature", "d20_ctr", "creature");
        }

        @Override
        protected String deriveName(CreatureTemplate itemInBall) {
            return itemInBall.getName();
        }

        @Override
        protected AbstractTableModelBackedByList peekTableModel() {
            return accessTableModel();
        }

        @Override
        protected void populateExportables(List<CreatureTemplate> creatureList, ResExportables
                exportables) {
            populateExportablesForCreature(creatureList, exportables);
        }

        @Override
        protected FileFilterForExtension peekFilter() {
            // Reuses the native importer's file filter for the export file choice.
            return new ImportCreaturePlugin_Native.NativeFileFilter();
        }

        @Override
        protected boolean hasExportables() {
            return true;
        }
    }

    private class DeleteSelectedAction extends AbstractSelectedAction implements Console_AbstractLibrary.Deleter {
        private DeleteSelectedAction() {
            super();
            putValue(Action.NAME, DELETE_NAME);
        }

        /**
         * Clears any pending selection first, then refuses the whole delete if any selected
         * creature has an open editor, naming the first one found. The prompt names a single
         * creature, as in "Delete 'Goblin'?", or counts several, as in "Delete 3 creatures?".
         */
        @Override
        protected void recognizeSelected(int[] selected) {
            // \todo Verify that the Creatures aren't in the Scene (and that they are not a Storyline named-actor)

            copiedReferences = null;

            AbstractTableModelBackedByList tableModel = accessTableModel();
            for (int row : selected) {
                StoredCreatureTemplateReference ref = (StoredCreatureTemplateReference) tableModel.accessRow(row);

                if (openEditDialogs.containsKey(ref.accessIDAsShort())) {
                    D20LF.Dlg.showError(accessBlockable(), "The creature '" + ref.getCreatureName()
                            + "' is currently open for editing and cannot be deleted. Please close the edit dialog and then delete.");
                    return;
                }
            }

            StringBuffer sb = new StringBuffer("Delete ");

            if (selected.length == 1)
                sb
                        .append('\'')
                        .append(((StoredCreatureTemplateReference) tableModel.accessRow(selected[0])).getCreatureName())
                        .append('\'');
            else
                sb.append(selected.length).append(" creatures");

            sb.append('?');

            boolean go = D20LF.Dlg.showConfirmation(accessBlockable(), sb.toString());
            if (go)
                new DeleteSelectedCreaturesTask(selected);
        }
    }

    private class DeleteSelectedCreaturesTask extends BlockerControl {
        private final int[] rows;

        private DeleteSelectedCreaturesTask(int[] rows) {
            super("DeleteSelectedCreaturesTask", "Saving...", accessBlockable(), false);

            this.rows = rows;

            startThread();
        }


        // ------------------------------------------------------- //
        // ------------------------ Worker ------------------------ //
        // ------------------------------------------------------- //

        @Override
        protected void work() {
            // Every selected row is resolved to its reference before anything is deleted, so the
            // model row indices still point at the chosen creatures when they are read.
            int len = rows.length;

            ArrayList<StoredCreatureTemplateReference> refs = new ArrayList<StoredCreatureTemplateReference>(len);

            AbstractTableModelBackedByList tableModel = accessTableModel();
            for (int i = 0; i < rows.length; i++) {
                refs.add((StoredCreatureTemplateReference) tableModel.accessRow(rows[i]));
            }

            try {
                // All references go to the stored object manager in one batch call under the
                // "creature" type.
                accessDM().accessStoredObjManager().batchDeleteAndRemove("creature", refs);
            } catch (Exception e) {
                String msg = "Failed to delete one or more of the selected Creatures.";
                LoggingManager.warn(DeleteSelectedCreaturesTask.class, msg, e);
                D20LF.Dlg.showError(accessBlockable(), msg);
            }

            // The table is updated whether or not the batch call failed, so it shows what remains
            // stored.
            updateTable();
        }
    }

    private class CopySelectedTask extends BlockerControl {
        private final int[] rows;

        private CopySelectedTask(int[] rows) {
            super("CopySelectedTask", "Copying...", accessBlockable(), false);
            this.rows = rows;
            startThread();
        }

        /**
         * Each selected creature is loaded, deep-cloned and stored as a new reference; a failure
         * on one row is reported and the rest continue. The copies become the pending selection,
         * so postRefresh selects them after updateTable.
         */
        @Override
        protected void work() {
            final Set<StoredCreatureTemplateReference> copies = new HashSet<StoredCreatureTemplateReference>();

            for (int i = 0; i < rows.length; i++) {
                StoredCreatureTemplateReference srcRef =
                        (StoredCreatureTemplateReference) accessTableModel().accessRow(rows[i]);
                try {
                    CreatureTemplate srcCreature = srcRef.accessObject(true);

                    // Cloning by serialization gives the copy its own object graph, sharing no
                    // mutable parts with the source.
                    CreatureTemplate clonedCreature = (CreatureTemplate)
                            ObjectLibrary.deepCloneUsingSerialization(srcCreature);

                    StoredCreatureTemplateReference clonedRef =
                            new StoredCreatureTemplateReference(clonedCreature);

                    accessDM().addStoredCreature(clonedRef);

                    // saving gives the reference its id, which its hash code follows
                    copies.add(clonedRef);
                } catch (UserVisibleException uve) {
                    D20LF.Dlg.showError(accessBlockable(), uve);
                } catch (Exception e) {
                    String msg = "Failed to copy creature: " + srcRef.getCreatureName();
                    LoggingManager.warn(CopySelectedTask.class, msg, e);
                    D20LF.Dlg.showError(accessBlockable(), msg);
                }
            }

            setPendingSelection(copies);
            updateTable();
            scrollToTopOfTable();
        }
    }

    /**
     * Imports dropped files one at a time with the native importer; unlike ImportCreatureTask
     * there is no log confirmation and no module override.
     */
    private class DropImportTask extends BlockerControl {
        private final List<File> files;

        DropImportTask(List<File> files) {
            super(DropImportTask.class, "Importing...", accessBlockable());

            this.files = files;

            startThread();
        }


        // ------------------------------------------------------- //
        // ------------------------ Worker ------------------------ //
        // ------------------------------------------------------- //

        @Override
        protected void work() {
            DMCreatureImportServices services = new DMCreatureImportServices(accessDM());

            ImportCreaturePlugin_Native plugin = new ImportCreaturePlugin_Native(accessDM());
            BlockerView dlgBlocker = accessBlockable();

            for (File file : files) {
                // The blocker message names the current file, for example "Importing
                // orc.d20_ctr...".
                dlgBlocker.updateMessage("Importing " + file.getName() + "...");

                try {
                    List<CreatureTemplate> importedCreatures = plugin.importd20Pro(services, file);

                    services.addCreatures(importedCreatures);
                } catch (Exception e) {
                    // A failed file is reported with its absolute path and the loop moves on to
                    // the next file.
                    D20LF.Dlg.showError(dlgBlocker, "Failed to import: " + file.getAbsolutePath(), e);
                }
            }
        }
    }

}
