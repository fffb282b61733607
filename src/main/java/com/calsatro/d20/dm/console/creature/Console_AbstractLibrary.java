/*
 * Base for consoles that show a filterable, sortable table of rows of type R above a toolbar of
 * actions; subclasses supply the rows, the filter test, the filter categories, the table and the
 * actions. buildContent_Initial must run first, because updateTable does nothing until the blocker
 * exists. updateTable loads rows away from the event thread into _rows, then posts a refresh back
 * to it, which sets the filter categories and rebuilds the table model from the filtered rows
 * while keeping the selected row objects selected. Filter edits rebuild from the cached _rows
 * without reloading. Static helpers turn a zipped legacy library file into a packed file with
 * renamed map and creature entries.
 */
package com.calsatro.d20.dm.console.creature;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.util.GlavBall;
import com.lorbenix.common.util.IdentityHashSet;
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
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.util.RetainListOrderComparator;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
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
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class Console_AbstractLibrary<R> extends Console_Abstract {

	/**
	 * Marks the action whose button is clicked when Delete is pressed in the table
	 */
	public interface Deleter {
	}

	/**
	 * Marks that no row is currently pressed
	 */
	protected static final int NO_ROW = -1;
	final DM _dm;
	private BlockerView _blocker;
	private MultiSortTable _table;
	final D20FilterMVC _mvcFilter;
	/**
	 * Unfiltered rows from the last successful retrieveAllRows; null before the first load, which
	 * buildFilteredRows treats as no rows.
	 */
	private List<R> _rows;
	private final FilterWriter _filterWriter;
	/**
	 * Keyed by button text; on duplicate text the first button is kept and the clash is logged, so
	 * pressButton always reaches the first one.
	 */
	private Map<String, JButton> _buttonsByText;
	/**
	 * Registry that tracks what button should responds to a delete key
	 */
	private AbstractButton _deleteButton = null;

	/**
	 * The filter and its writer are built from the concrete subclass, so each kind of console
	 * keeps its own filter.
	 */
	public Console_AbstractLibrary(DM dm) {
		_dm = dm;

		Class c = getClass();
		_mvcFilter = FilterWriter.buildFilter(dm, c);
		_filterWriter = new FilterWriter(dm, c, _mvcFilter, getName());
	}

	public final DM accessDM() {
		return _dm;
	}

	protected int defineFixedWidth() {
		return 350;
	}

	protected abstract List<R> retrieveAllRows() throws UserVisibleException;

	protected final AbstractTableModelBackedByList accessTableModel() {
		return (AbstractTableModelBackedByList) _table.getModel();
	}

	/**
	 * On the event thread the load is handed to a blocker task with its own thread; off it, rows
	 * load inline, because loadRows throws on the event thread.
	 */
	public final void updateTable() {
		if (null == _blocker)
			return;

		if (SwingUtilities.isEventDispatchThread())
			new UpdateTableTask();
		else
			loadRows();
	}

	protected final MultiSortTable accessTable() {
		return _table;
	}

	/**
	 * Scroll up the view to the top.
	 */
	public final void scrollToTopOfTable() {
		// Create a rect with at least greater than or equal to dimensions of the upper-left corner (0,0)
		Rectangle rect = new Rectangle(0, 0, 1, 1);
		_table.scrollRectToVisible(rect);
	}

	protected final BlockerView accessBlockable() {
		return _blocker;
	}

	/**
	 * Always returns a new list, so the sort in refreshTableRows never reorders _rows itself.
	 */
	private List<R> buildFilteredRows() {
		if (null == _rows) {
			return new ArrayList<R>();
		}
		if (!_mvcFilter.hasFilter()) {
			return new ArrayList<R>(_rows);
		}

		// Upper-cased once here, so every isFilterSurvivor call receives upper-case filter text.
		String filter = _mvcFilter.getFilter().toUpperCase();

		ArrayList<R> filteredRows = new ArrayList<R>();

		for (Object potentialRow : _rows) {
			R row = (R) potentialRow;
			if (isFilterSurvivor(filter, row))
				filteredRows.add(row);
		}

		return filteredRows;
	}

	/**
	 * The filter text arrives already upper-cased.
	 */
	protected abstract boolean isFilterSurvivor(String filter, R row);

	protected abstract Set<String> declareFilterCategories();

	protected final D20FilterMVC accessFilter() {
		return _mvcFilter;
	}

	protected final void assignCategoriesAndRefereshTable() {
		D20LF.swingSafe(new SafeRunnable("assignCategoriesAndRefereshTable") {

			@Override
			protected void safeRun() {
				// Skips the work when the view is no longer valid.
				if (isViewValid()) {
					assignFilterCategories();
					refreshTableRows();
				}

			}
		}, true);
	}

	private void assignFilterCategories() {
		Set<String> categories;
		// A failing subclass falls back to an empty category set, so the table refresh still goes
		// ahead.
		try {
			categories = declareFilterCategories();
		} catch (Exception e) {
			LoggingManager.severe(Console_AbstractLibrary.class, "Failed to declare filter categories", e);
			categories = new HashSet<String>();
		}

		_mvcFilter.assignCategories(categories);
	}

	protected void recognizeTableRefreshing() {
	}

	/**
	 * Reorders the table rows to sorted positions and re-applies selection thereto
	 */
	private void refreshTableRows() {
		recognizeTableRefreshing();
		AbstractTableModelBackedByList model = accessTableModel();
		List filteredRows = buildFilteredRows();
		// Sorted against the model's current list, which must happen before assignList replaces
		// that list.
		Collections.sort(filteredRows, new RetainListOrderComparator(model.accessList()));

		int[] selectedRows = _table.getSelectedModelRows();

		// Selection is held as row objects by identity, because model indices change once the new
		// list is assigned.
		IdentityHashSet selectedRowUniques = new IdentityHashSet();
		for (int i = 0; i < selectedRows.length; i++) {
			selectedRowUniques.add(model.accessRow(selectedRows[i]));
		}

		model.assignList(filteredRows);

		List<Integer> rigorousSelectedRows = new LinkedList<Integer>();
		// Each kept object maps to its new index; rows dropped by the filter lose their selection,
		// and if none survive the selection is left unset.
		for (int i = 0, len = filteredRows.size(); i < len; i++) {
			if (selectedRowUniques.contains(filteredRows.get(i)))
				rigorousSelectedRows.add(i);
		}
		if (!rigorousSelectedRows.isEmpty()) {
			int[] rigoroseSelectionArray = new int[rigorousSelectedRows.size()];
			for (int i = 0, len = rigoroseSelectionArray.length; i < len; i++) {
				rigoroseSelectionArray[i] = rigorousSelectedRows.get(i).intValue();
			}
			_table.setSelectedModelRows(rigoroseSelectionArray);
		}

		_filterWriter.restart();
		postRefresh();
	}

	protected void postRefresh() {
	}

	protected final List<R> accessRows() {
		return _rows;
	}

	/**
	 * Loads all rows off the event thread, then refreshes the table on it
	 */
	private void loadRows() {
		D20LF.throwIfEventThread(); // prevent freeze
		try {				
			// Runs on a non-event thread; the table refresh is then posted back to the event
			// thread.
			_rows = retrieveAllRows();

			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					assignCategoriesAndRefereshTable();
				}
			});
		} catch (UserVisibleException exception) {
			// On failure _rows keeps its old value and no refresh is posted.
			D20LF.Dlg.showError(_blocker, exception);
		}
	}

	@Override
	protected final JComponent buildContent_Initial() {
		JComponent content = PanelFactory.newClearPanel(new BorderLayout(0, 2));

		// Filter
		content.add(buildFilterArea(), BorderLayout.NORTH);

		// Table
		JComponent center = buildTableArea();
		content.add(center, BorderLayout.CENTER);

		// Buttons
		content.add(buildButtonBar(), BorderLayout.SOUTH);

		PanelFactory.fixWidth(content, defineFixedWidth());
		// The blocker must exist before updateTable runs, which returns early otherwise; it is
		// also what this method returns as the content.
		_blocker = D20LF.Spcl.blocker(content);

		updateTable();

		handleTableArea(center);

		return _blocker;
	}

	/**
	 * Hook for subclasses to work with the table area once it is built
	 * @param tableArea
	 */
	protected void handleTableArea(JComponent tableArea) {
		// Override by implementing console
	}

	private JComponent buildFilterArea() {
		_mvcFilter.addChangeListener(new FilterWatcher());
		return _mvcFilter.buildView();
	}

	protected abstract MultiSortTable buildContent_Table();

	private JComponent buildTableArea() {
		_table = buildContent_Table();

		_table.addKeyListener(new Typer());

		// Return
		JScrollPane sPane = LAF.Area.sPane(_table);
		sPane.setTransferHandler(new TransferHandler() {
			
		});
		return sPane;
	}

	private JComponent buildButtonBar() {
		final int vgap = 0;
		final JComponent toolbar = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, vgap));
		toolbar.setBorder(D20LF.Brdr.padded(0, 0, 2, 0));

		Action[] actions = buildConsoleActions();
		_buttonsByText = new HashMap<String, JButton>();
		// Null entries become 8-pixel gaps. A Deleter action's button becomes the one the Delete
		// key clicks, and with several the last one wins.
		for (Action action : actions) {
			if (null != action) {
				JButton button = LAF.Button.common(action);
				
				if (action instanceof Deleter)
					_deleteButton = button;

				// Registry
				String text = button.getText();
				if (!_buttonsByText.containsKey(text))
					_buttonsByText.put(text, button);
				else {
					// Avoid ambiguity
					LoggingManager.severe(Console_AbstractLibrary.class, "There is already a button with text: " + text);
				}

				toolbar.add(button);
			} else {
				toolbar.add(Box.createHorizontalStrut(8));
			}
		}
		return D20LF.Pnl.adjustable(toolbar);
	}

	/**
	 * Clicks the button with the given text
	 * 
	 * @param text
	 *            Text of the button to press
	 */
	protected final void pressButton(String text) {
		// The text must match the button's display text exactly; a miss is logged and nothing is
		// clicked.
		JButton button = _buttonsByText.get(text);
		if (null != button)
			button.doClick();
		else
			LoggingManager.severe(Console_AbstractLibrary.class, "There is no button with text: " + text);
	}

	/**
	 * @return Actions, which may be null to add a horizontal strut
	 */
	protected abstract Action[] buildConsoleActions();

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

	/**
	 * Remove any filters and clear user-made sorts
	 */
	protected void resetFilterAndSorting() {
		accessFilter().clearFilter();
		accessTable().cancelSorting();
	}

	/**
	 * @param file
	 * @return True if the file is zipped, which is the legacy format
	 */
	public static boolean isLegacy(File file) {
		// An I/O failure is logged and reported as not legacy.
		try {
			return FileLibrary.isFileZipped(file);
		} catch (IOException exception) {
			LoggingManager.warn(Console_AbstractLibrary.class, "failed to determine if file is zipped", exception);
			return false;
		}
	}

	/**
	 * Unzips into a new temp dir, renames map and creature entries, then packs the dir into a new
	 * ".d20Pro" temp file that is returned to the caller. Failures while unzipping or packing
	 * propagate. The temp dir is deleted in the finally block, or marked for deletion at exit if
	 * that fails.
	 */
	public static File convertZipToGlavBall(File legacyFile) throws IOException {

		File tempProcDir = null;

		try {
			tempProcDir = JudgeTempDir.createTempDir();

			// Unzip
			FileLibrary.ZipUtil.extractAllFilesFromArchive(legacyFile, tempProcDir);

			renameLegacyMaps(tempProcDir);

			renameLegacyCreatures(tempProcDir);

			File modernFile = File.createTempFile("Legacy", ".d20Pro");
			GlavBall.packDirToFile(tempProcDir, modernFile, new Stoppable(), null);

			return modernFile;
		} finally {
			if (null != tempProcDir) {
				try {
					// Delete Temp Dir
					FileLibrary.deleteEntireTreeOrThrow(tempProcDir);
				} catch (IOException exception) {
					LoggingManager.warn(Console_AbstractLibrary.class, "Failed to delete temp dir", exception);
					tempProcDir.deleteOnExit();
				}
			}
		}
	}

	private static void renameLegacyMaps(File directory) {
		class LegacyFilter implements FilenameFilter {

			@Override
			public boolean accept(File arg0, String fileName) {
				return fileName.endsWith("map");
			}
		}

		// Replace the legacy extension of each map with the current one
		for (File legacyMap : FileLibrary.getDirectoryContent(directory, true, new LegacyFilter())) {
			String originalName = legacyMap.getName();
			String legacyExtension = "map";
			String currentExtension = "d20_map";

			// Only the last three characters are replaced: "forest.map" becomes "forest." plus
			// "d20_map", which gives "forest.d20_map".
			String filename = originalName.substring(0, originalName.length() - legacyExtension.length())
					+ currentExtension;

			File to = new File(legacyMap.getParent(), filename);
			if (!legacyMap.renameTo(to))
				LoggingManager.warn(Console_AbstractLibrary.class, "Failed to rename: " + legacyMap);
		}
	}

	private static void renameLegacyCreatures(File directory) {
		class LegacyFilter implements FilenameFilter {

			@Override
			public boolean accept(File arg0, String fileName) {
				return fileName.endsWith("ctr");
			}
		}

		// Replace the legacy extension of each creature and move it into the creature folder
		for (File legacyCreature : FileLibrary.getDirectoryContent(directory, true, new LegacyFilter())) {
			String originalName = legacyCreature.getName();
			String legacyExtension = "ctr";
			String currentExtension = "d20_ctr";

			String filename = originalName.substring(0, originalName.length() - legacyExtension.length())
					+ currentExtension;

			// Done in two steps, renaming in place and then moving into a "creature" subfolder of
			// the same parent: "orc.ctr" becomes "orc.d20_ctr", then "creature/orc.d20_ctr". If
			// either step fails, it is logged and that file is skipped.
			File tempFile = new File(legacyCreature.getParent(), filename);
			if (!legacyCreature.renameTo(tempFile)) {
				LoggingManager.warn(Console_AbstractLibrary.class, "Failed to rename: " + legacyCreature);
				continue;
			}

			File to = new File(legacyCreature.getParent(), "creature" + File.separator + filename);
			try {
				FileLibrary.renameOrThrow(tempFile, to);
			} catch (IOException exception) {
				LoggingManager.warn(Console_AbstractLibrary.class, "Failed to move to: " + to);
				continue;
			}
		}
	}

	/**
	 * A click is passed on only when press and release land on the same model row: one click goes
	 * to processSingleClick, two to processDoubleClick, and more are ignored.
	 */
	@Deprecated
	protected abstract class AbstractMouser extends EliteMouseAdapter {

		private int _pressedRow = NO_ROW;

		@Override
		protected final void leftPressed(MouseEvent event) {
			MultiSortTable table = accessTable();
			_pressedRow = table.modelRowAtPoint(event.getPoint());
		}

		protected abstract void processSingleClick(MouseEvent event, int row, int column);

		protected void processDoubleClick(MouseEvent event, int row, int column) {
		}

		@Override
		protected final void leftReleased(MouseEvent event) {
			MultiSortTable table = accessTable();
			Point point = event.getPoint();
			int row = table.modelRowAtPoint(point);
			int column = table.columnAtPoint(point);
			try {
				if (row >= 0) {
					if (row == _pressedRow) {
						int clicks = event.getClickCount();
						if (clicks == 1) {
							processSingleClick(event, row, column);
						} else if (clicks == 2) {
							processDoubleClick(event, row, column);
						}
					}
				}
			} finally {
				// Reset in finally, so a throwing handler cannot leave a stale pressed row for the
				// next release.
				_pressedRow = NO_ROW;
			}
		}
	}

	private class Typer extends KeyPressedAdapter {

		@Override
		public void pressedDelete() {
			// Does nothing when no action was marked as a Deleter.
			if (null != _deleteButton)
				_deleteButton.doClick();
		}
	}

	/* INTERNAL CLASSES */

	private class FilterWatcher implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			// Each filter change re-filters the cached rows on the spot, with no reload.
			refreshTableRows();
		}
	}

	private class UpdateTableTask extends BlockerControl {

		private UpdateTableTask() {
			// Starts its thread from the constructor, so creating the task, as updateTable does,
			// is enough to begin loading.
			super("BuildContentTask", "Please wait...", _blocker, false);
			startThread();
		}

		@Override
		protected void work() {
			loadRows();
		}
	}
}
