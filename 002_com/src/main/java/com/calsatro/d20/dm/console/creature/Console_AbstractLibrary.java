/*
 * Shows a list of rows of some type R in a sortable table, with a text filter above it and a row
 * of action buttons below it. Building the content wraps all three in a blocker view and starts a
 * load. retrieveAllRows runs off the event thread and its result is kept whole in _rows. Then, on
 * the event thread, the filter categories are set and the table model is refilled with the rows
 * that pass isFilterSurvivor. A filter change reruns only that filtering step, keeping the current
 * order and selection. Static helpers turn a zipped legacy library into a packed temporary file.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.IdentityHashSet;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.lf.D20FilterMVC;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeTempDir;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.SafeRunnable;
import com.lorbenix.common.util.RetainListOrderComparator;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.lorbenix.jadvanced.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * R is the row type; the selection is carried across refreshes by object identity, not equals.
 */
public abstract class Console_AbstractLibrary<R> extends Console_Abstract {

   final DM _dm;

   /**
    * Null until buildContent_Initial runs, and updateTable does nothing while it is null.
    */
   private BlockerView _blocker;
   /**
    * Set by buildTablePanel; the table accessors assume the content has been built.
    */
   private MultiSortTable _table;

   /**
    * Built from the concrete subclass's class in the constructor, so each library console gets its
    * own filter; the same filter is handed to _filterWriter.
    */
   final D20FilterMVC _mvcFilter;

   /**
    * Full range of rows, kept in memory for filtering.
    */
   private List<R> _rows;
   /**
    * Restarted at the end of every table refresh.
    */
   private final FilterWriter _filterWriter;

   /**
    * Buttons keyed by their displayed text for pressButton; when two buttons share a text, only
    * the first one is kept here.
    */
   private Map<String, JButton> _buttons;

   /**
    * Constructing one is enough to run loadRows on the task's own thread, while the blocker shows
    * "Please wait...".
    */
   private class UpdateTableTask extends BlockerControl {

      private UpdateTableTask() {
         super("BuildContentTask", "Please wait...", Console_AbstractLibrary.this._blocker, false);
         startThread();
      }

      @Override
      protected void work() {
         Console_AbstractLibrary.this.loadRows();
      }
   }

   /**
    * Each filter change refilters the rows already held in memory; it does not call
    * retrieveAllRows again.
    */
   private class FilterWatcher implements ChangeListener {
      @Override
      public void stateChanged(ChangeEvent arg0) {
         Console_AbstractLibrary.this.refreshTableRows();
      }
   }

   /**
    * Marker for an action whose button the Delete key should click.
    */
   public interface Deleter {
   }

   /**
    * Sentinel meaning no row, used by AbstractMouser between a press and its release.
    */
   protected static final int NO_ROW = -1;

   /**
    * Delete on the table clicks the Deleter button if one exists, and otherwise does nothing.
    */
   private class Typer extends KeyPressedAdapter {

      @Override
      public void pressedDelete() {
         if (null != _deleteButton)
            _deleteButton.doClick();
      }
   }

   private AbstractButton _deleteButton = null;

   public Console_AbstractLibrary(DM dm) {
      _dm = dm;
      Class c = getClass();
      _mvcFilter = FilterWriter.buildFilter(dm, c);

      _filterWriter = new FilterWriter(dm, c, _mvcFilter, getName());
   }

   public final DM accessDM() {
      return _dm;
   }

   /**
    * Width in pixels passed to PanelFactory.fixWidth for the whole content; subclasses may
    * override it.
    */
   protected int defineFixedWidth() {
      return 350;
   }

   /**
    * Called by loadRows off the event thread; a UserVisibleException is shown as an error over the
    * blocker, and _rows keeps its previous value.
    */
   protected abstract List<R> retrieveAllRows() throws UserVisibleException;

   protected final AbstractTableModelBackedByList accessTableModel() {
      return (AbstractTableModelBackedByList) _table.getModel();
   }

   /**
    * On the event thread the load is handed to a background UpdateTableTask so the UI stays
    * responsive; on any other thread loadRows runs right here and blocks the caller until
    * retrieval finishes.
    */
   public final void updateTable() {
      if (null != _blocker) {
         if (SwingUtilities.isEventDispatchThread()) {
            new UpdateTableTask();
         } else loadRows();
      }
   }

   protected final MultiSortTable accessTable() {
      return _table;
   }

   /**
    * A 1x1 rectangle at the origin scrolls the view to the first row.
    */
   public final void scrollToTopOfTable() {
      _table.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
   }

   protected final BlockerView accessBlockable() {
      return _blocker;
   }

   /**
    * Always returns a new list so the caller can sort it without reordering _rows. It is empty
    * before the first load, a copy of every row when there is no filter, and otherwise the
    * surviving rows in _rows order.
    */
   private List<R> filteredRows() {
      if (null == _rows)
         return new ArrayList<>();

      if (!_mvcFilter.hasFilter())
         return new ArrayList<>(_rows);

      String filter = _mvcFilter.getFilter();
      ArrayList<R> simonSays = new ArrayList<>();

      for (R row : _rows)
         if (isFilterSurvivor(filter, row))
            simonSays.add(row);

      return simonSays;
   }

   /**
    * Only called when the filter has text, once per loaded row, with that text.
    */
   protected abstract boolean isFilterSurvivor(String filter, Object row);

   /**
    * An exception thrown here is logged and treated as an empty set of categories.
    */
   protected abstract Set<String> declareFilterCategories();

   protected final D20FilterMVC accessFilter() {
      return _mvcFilter;
   }

   /**
    * The work is skipped if the view is no longer valid when it runs.
    */
   protected final void assignCategoriesAndRefereshTable() {
      D20LF.swingSafe(new SafeRunnable("assignCategoriesAndRefereshTable") {
         @Override
         protected void safeRun() {
            if (isViewValid()) {
               assignFilterCategories();
               refreshTableRows();
            }
         }
      }, true);
   }

   /**
    * Categories are sorted case-insensitively before being set, e.g. {"undead", "Beast", "dragon"}
    * becomes Beast, dragon, undead.
    */
   private void assignFilterCategories() {
      Set<String> categories;
      try {
         categories = declareFilterCategories();
      } catch (Exception e) {
         LoggingManager.severe(Console_AbstractLibrary.class, "Failed to declare filter categories", e);
         categories = new HashSet<>();
      }

      String[] cats = categories.toArray(new String[categories.size()]);
      Arrays.sort(cats, String.CASE_INSENSITIVE_ORDER);
      _mvcFilter.assignCategories(cats);
   }

   /**
    * Hook run at the start of every refresh, before the model changes.
    */
   protected void recognizeTableRefreshing() {
   }

   /**
    * Refills the model with the filtered rows, sorted by their position in the model's current
    * list so the displayed order carries over. Selected objects are captured before assignList
    * replaces the list and then found again by identity. Example: if A at model row 0 and D at row
    * 3 are selected and the filter leaves [B, D], then D is selected at row 1 and A drops out.
    */
   private void refreshTableRows() {
      recognizeTableRefreshing();

      AbstractTableModelBackedByList model = accessTableModel();

      List<R> rows = filteredRows();

      // keep the current table order for rows that survive the filter
      Collections.sort((List) rows, new RetainListOrderComparator((List) model.accessList()));

      // These must be read before assignList, because the model indices refer to the old list.
      int[] original = _table.getSelectedModelRows();
      IdentityHashSet<R> selectedValues = new IdentityHashSet<>();
      for (int ii = 0; ii < original.length; ++ii)
         selectedValues.add(model.accessRow(original[ii]));

      @SuppressWarnings("unchecked")
      List<Object> single = (List) rows;
      model.assignList(single);

      // New model indices of the previously selected objects that survived.
      List<Integer> newlySelectedOrNull = new LinkedList<>();
      int count = rows.size();
      for (int ii = 0; ii < count; ++ii) {
         R element = rows.get(ii);

         if (selectedValues.contains(element))
            newlySelectedOrNull.add(ii);
      }

      // If no selected row survived, setSelectedModelRows is not called at all.
      if (!newlySelectedOrNull.isEmpty()) {
         int[] modelRows = new int[newlySelectedOrNull.size()];
         for (int ii = modelRows.length - 1; ii >= 0; --ii) {
            int here = (Integer) newlySelectedOrNull.get(ii);
            modelRows[ii] = here;
         }

         _table.setSelectedModelRows(modelRows);
      }

      _filterWriter.restart();

      postRefresh();
   }

   protected void postRefresh() {
   }

   /**
    * Returns the full unfiltered list held in the field, or null before the first load.
    */
   protected final List<R> accessRows() {
      return _rows;
   }

   /**
    * Throws if called on the event thread. The model update is posted back to the event thread
    * because _table must only be touched there.
    */
   private void loadRows() {
      D20LF.throwIfEventThread();

      try {
         _rows = retrieveAllRows();

         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               assignCategoriesAndRefereshTable();
            }
         });
      } catch (UserVisibleException e) {
         D20LF.Dlg.showError(_blocker, e);
      }
   }

   /**
    * The order matters: _blocker must be assigned before updateTable, which does nothing while it
    * is null. The blocker, not the bare content, is what gets returned.
    */
   @Override
   protected final JComponent buildContent_Initial() {
      JComponent filter = buildFilterPanel();
      JComponent table = buildTablePanel();
      JComponent buttons = buildButtonPanel();
      JComponent content = PanelFactory.newClearPanel(new BorderLayout(0, 2));
      content.add(filter, BorderLayout.NORTH);
      content.add(table, BorderLayout.CENTER);
      content.add(buttons, BorderLayout.SOUTH);
      PanelFactory.fixWidth(content, defineFixedWidth());

      _blocker = D20LF.Spcl.blocker(content);

      updateTable();

      return _blocker;
   }

   private JComponent buildFilterPanel() {
      // A new watcher is added on each call, so this is built once per console.
      _mvcFilter.addChangeListener(new FilterWatcher());
      return _mvcFilter.buildView();
   }

   protected abstract MultiSortTable buildContent_Table();

   private JComponent buildTablePanel() {
      _table = buildContent_Table();
      _table.addKeyListener(new Typer());
      return LAF.Area.sPane(_table);
   }

   /**
    * A null entry in the actions becomes an 8-pixel gap. A duplicate text is logged but its button
    * is still shown. If several actions are Deleters, the last one gets the Delete key.
    */
   private JComponent buildButtonPanel() {
      JComponent panel = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
      panel.setBorder(D20LF.Brdr.padded(0, 0, 2, 0));

      Action[] actions = buildConsoleActions();
      _buttons = new HashMap<>();
      for (Action a : actions)
         if (null != a) {
            JButton b = LAF.Button.common(a);

            if (a instanceof Deleter)
               _deleteButton = b;

            String text = b.getText();
            if (!_buttons.containsKey(text))
               _buttons.put(text, b);
            else
               LoggingManager.severe(Console_AbstractLibrary.class, "There is already a button with text: " + text);

            panel.add(b);
         } else
            panel.add(Box.createHorizontalStrut(8));

      return panel;
   }

   /**
    * Finds a button by its exact displayed text; an unknown text is logged and nothing is clicked.
    */
   protected final void pressButton(String text) {
      JButton b = _buttons.get(text);
      if (null != b)
         b.doClick();
      else LoggingManager.severe(Console_AbstractLibrary.class, "There is no button with text: " + text);
   }

   protected abstract Action[] buildConsoleActions();

   /**
    * Reloads every row through retrieveAllRows, not just the filter.
    */
   @Override
   public void refresh() {
      updateTable();
   }

   @Override
   public JComponent declareInitialFocus() {
      return _mvcFilter.declareInitialFocus();
   }


   @Override
   public Icon defineStartMenuIcon() {
      return LAF.StartMenu.LIBRARY_ICON;
   }

   protected void resetFilterAndSorting() {
      accessFilter().clearFilter();
      accessTable().cancelSorting();
   }

   /**
    * A zipped file counts as legacy; if the check itself fails, it is logged and the file is
    * treated as not legacy.
    */
   public static boolean isLegacy(File file) {
      try {
         return FileLibrary.isFileZipped(file);
      } catch (IOException ioe) {
         LoggingManager.warn(Console_AbstractLibrary.class, "failed to determine if file is zipped", ioe);
         return false;
      }
   }

   /**
    * Extracts into a temporary directory, renames map and creature entries, and packs the result
    * into a new temporary file ending in ".d20Pro" that the caller then owns. Extraction or
    * packing failures propagate, but the temporary directory is removed in every case, falling
    * back to deleteOnExit if that deletion fails.
    */
   public static File convertZipToGlavBall(File legacy) throws IOException {
      File tempDir = null;
      try {
         tempDir = JudgeTempDir.createTempDir();
         FileLibrary.ZipUtil.extractAllFilesFromArchive(legacy, tempDir);

         renameLegacyMaps(tempDir);
         moveLegacyCreatures(tempDir);

         File out = File.createTempFile("Legacy", ".d20Pro");

         Stoppable stopper = new Stoppable();
         GlavBall.packDirToFile(tempDir, out, stopper, null);
         return out;
      } finally {
         if (null != tempDir)
            try {
               FileLibrary.deleteEntireTreeOrThrow(tempDir);
            } catch (IOException ioe) {
               LoggingManager.warn(Console_AbstractLibrary.class, "Failed to delete temp dir", ioe);
               tempDir.deleteOnExit();
            }
      }
   }

   /**
    * The match is on "map" with no dot, so "cave.map" becomes "cave." + "d20_map" =
    * "cave.d20_map". A failed rename is logged and the remaining files are still processed.
    */
   private static void renameLegacyMaps(File dir) {
      class LegacyFilter implements FilenameFilter {
         public boolean accept(File dir1, String name) {
            return name.endsWith("map");
         }
      }

      List<File> legacyMaps = FileLibrary.getDirectoryContent(dir, true, new LegacyFilter());

      for (File legacyMap : legacyMaps) {
         String name = legacyMap.getName();
         String bye = "map";
         String butBefore = name.substring(0, name.length() - bye.length());
         String hello = butBefore + "d20_map";
         if (!legacyMap.renameTo(new File(legacyMap.getParent(), hello)))
            LoggingManager.warn(Console_AbstractLibrary.class, "Failed to rename: " + legacyMap);
      }
   }

   /**
    * A name ending in "ctr" is first renamed in place, e.g. "goblin.ctr" becomes "goblin.d20_ctr",
    * and then moved into a "creature" folder under the same parent. If the move fails, the file
    * stays renamed in its original folder.
    */
   private static void moveLegacyCreatures(File dir) {
      class LegacyFilter implements FilenameFilter {
         public boolean accept(File dir1, String name) {
            return name.endsWith("ctr");
         }
      }

      List<File> legacyCreatures = FileLibrary.getDirectoryContent(dir, true, new LegacyFilter());

      for (File legacyCreature : legacyCreatures) {
         String name = legacyCreature.getName();
         String bye = "ctr";
         String butBefore = name.substring(0, name.length() - bye.length());
         String hello = butBefore + "d20_ctr";
         File renamed = new File(legacyCreature.getParent(), hello);
         if (legacyCreature.renameTo(renamed)) {
            File moveTo = new File(legacyCreature.getParent(), "creature" + File.separator + hello);

            try {
               FileLibrary.renameOrThrow(renamed, moveTo);
            } catch (IOException e) {
               LoggingManager.warn(Console_AbstractLibrary.class, "Failed to move to: " + moveTo);
            }
         } else LoggingManager.warn(Console_AbstractLibrary.class, "Failed to rename: " + legacyCreature);
      }
   }

   /**
    * A click only counts if the press and the release land on the same model row.
    */
   @Deprecated
   protected abstract class AbstractMouser extends EliteMouseAdapter {

      private int _pressedRow = NO_ROW;

      @Override
      protected final void leftPressed(MouseEvent event) {
         Point p = event.getPoint();
         _pressedRow = accessTable().modelRowAtPoint(p);
      }

      protected abstract void processSingleClick(MouseEvent event, int row, int column);

      protected void processDoubleClick(MouseEvent event, int row, int column) {
      }

      @Override
      protected final void leftReleased(MouseEvent event) {
         MultiSortTable table = accessTable();
         Point p = event.getPoint();
         int row = table.modelRowAtPoint(p);
         int column = table.columnAtPoint(p);

         try {
            // A release off every row or on a different row is ignored, as are click counts above
            // two. The finally block clears the pressed row so a stale press can never pair with a
            // later release.
            if (0 > row || row != _pressedRow)
               return;

            int clickCount = event.getClickCount();
            if (clickCount == 1)
               processSingleClick(event, row, column);
            else if (clickCount == 2)
               processDoubleClick(event, row, column);

         } finally {
            _pressedRow = NO_ROW;
         }
      }
   }
}
