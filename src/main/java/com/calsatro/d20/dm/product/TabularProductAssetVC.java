/*
 * Base view for a product asset held as a list of rows in a table. Subclasses supply the table
 * model, a way to list available items and a filter that drops items already present. Add... loads
 * items on a blocker thread and opens a picker dialog, whose selection goes through addRows.
 * Remove deletes the selected rows. Both notify action listeners.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

abstract class TabularProductAssetVC<T> extends ProductAssetVC<List<T>> {
	private final MultiSortTable table = LAF.Table.common();
	private final AbstractTableModelBackedByList<T> tableModel;

	private BlockerView blocker;

	/**
	 * buildTableModel is called from this constructor, before any subclass field initializers have
	 * run, so implementations must not rely on their own instance fields.
	 */
	protected TabularProductAssetVC() {
		this.tableModel = buildTableModel();

		table.setModel(tableModel);
	}

	protected abstract AbstractTableModelBackedByList<T> buildTableModel();

	/**
	 * Subclasses may override this to wrap the default Add and Remove buttons, as the RES view
	 * does.
	 */
	protected JComponent buildContent_Console() {
		JComponent panel = LAF.Area.clear(2, 0);
		panel.add(LAF.Button.common(new NewAction()));
		panel.add(LAF.Button.common(new DeleteAction()), BorderLayout.EAST);
		return panel;
	}

	@Override
	protected final JComponent buildContent_Initial() {
		JComponent master = LAF.Area.clear(0, 2);
		master.add(buildContent_Console(), BorderLayout.NORTH);
		master.add(LAF.Area.sPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

		// The blocker wraps the whole view and is used later by the Add and Remove actions, so
		// this method must run before either action is triggered.
		blocker = LAF.Area.blocker(master);
		return blocker;
	}

	/**
	 * Must run on the event thread. Rows are compared with equals and skipped if already present,
	 * but the change event and listener notification fire even when nothing new was added.
	 */
	protected void addRows(List<T> rowsToAdd) {
		SwingSafe.throwIfNotEventThread();

		List<T> list = tableModel.accessList();
		for (T rowVal : rowsToAdd) {
			if (!list.contains(rowVal)) {
				list.add(rowVal);
			}
		}

		tableModel.fireTableDataChanged();
		notifyActionListeners(new ActionEvent(this, 0, "add"));
	}

	@Override
	final void initAdditional(DM dm, ProductBlueprintModel modelRef) throws UserVisibleException {
		final List<T> data = readFromBlueprint(dm, modelRef);
		// The blueprint is read on the calling thread, and the list is handed to the table model
		// on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				tableModel.assignList(data);
			}
		});
	}

	protected abstract List<T> availableItems(DM dm) throws UserVisibleException;

	protected abstract List<T> removeSuperfluousItems(List<T> available, List<T> existing);

	/**
	 * Returns a copy, so callers can change it without touching the table.
	 */
	protected final List<T> peekItems() {
		return new ArrayList<>(tableModel.accessList());
	}

	@Override
	final boolean isEmpty() {
		return tableModel.accessList().isEmpty();
	}

	@Override
	final int size() {
		return tableModel.accessList().size();
	}

	private class DeleteAction extends AbstractAction {
		DeleteAction() {
			super("Remove");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Deletes from the end of the selection array backwards. For selected model rows 1 and
			// 3, index 3 goes first, so index 1 still names the same item.
			int[] rows = table.getSelectedModelRows();
			if (rows.length > 0) {
				List<T> list = tableModel.accessList();
				int r = rows.length;
				while (r-- > 0) {
					list.remove(rows[r]);
				}

				tableModel.fireTableDataChanged();
				notifyActionListeners(e);
			} else {
				D20LF.Dlg.showInfo(blocker, "Please select at least one " + peekType() + " to delete.");
			}
		}
	}

	/**
	 * Picker dialog with its own table model from buildTableModel, so it uses the same columns as
	 * the main table. Double-clicking a row acts like pressing OK.
	 */
	class AddRowsWRP extends D20OKCancelReadyPanel {
		private final MultiSortTable rowsTable = LAF.Table.common();
		private final AbstractTableModelBackedByList<T> rowsModel;

		AddRowsWRP(List<T> rows) {
			this.rowsModel = buildTableModel();

			this.rowsTable.setModel(rowsModel);

			rowsModel.assignList(rows);

			rowsTable.addMouseListener(new EliteMouseAdapter() {
				@Override
				public void mousePressed(MouseEvent event) {
					if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2) {
						doClick_OK();
					}
				}
			});

			setLayout(new BorderLayout());
			add(LAF.Area.sPane(rowsTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		}

		@Override
		public String getTitle() {
			return "Add " + peekType() + 's';
		}

		@Override
		protected void recognizePressedOK() throws Exception {
			// Selected model rows are mapped to their items and passed to addRows, which also
			// removes duplicates.
			int[] selectedRows = this.rowsTable.getSelectedModelRows();
			if (selectedRows.length == 0) {
				throw new UserVisibleException("Please select at least one " + peekType() + '.');
			}

			List<T> rowArray = rowsModel.accessList();
			List<T> arrayOfSelected = new ArrayList<>(selectedRows.length);
			for (int r = 0; r < selectedRows.length; r++) {
				arrayOfSelected.add(rowArray.get(selectedRows[r]));
			}

			addRows(arrayOfSelected);
		}
	}

	private class NewAction extends AbstractAction {
		NewAction() {
			super("Add...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			//noinspection InnerClassTooDeeplyNested
			class NewLogic extends BlockerControl {
				NewLogic() {
					super(NewLogic.class, "Loading items...", TabularProductAssetVC.this.blocker);
					startThread();
				}

				@Override
				protected void work() {
					try {
						List<T> items = removeSuperfluousItems(availableItems(TabularProductAssetVC.this.peekDM()), tableModel.accessList());

						// The filtered list is copied into a final local so the Runnable can
						// capture it.
						final List<T> fItems = new ArrayList<>(items);

						//noinspection InnerClassTooDeeplyNested
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								new AddRowsWRP(fItems).showDialog(TabularProductAssetVC.this.getView());
							}
						});
					} catch (UserVisibleException x) {
						// On failure the picker is not shown; only the error dialog appears.
						D20LF.Dlg.showError(TabularProductAssetVC.this.getView(), "Failed to access " + peekType(), x);
					}
				}
			}

			new NewLogic();
		}
	}

}
