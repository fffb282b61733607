/*
 * Shows a dialog that lists several matching users in a sortable table and lets the operator pick
 * one. OK is enabled only while exactly one row is selected, and double-clicking a row presses OK.
 * After the dialog closes, peekSelected turns the selection back into its UserRecord.
 */
package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class MultipleMatchingRecordsWRP extends D20OKCancelReadyPanel {
	private final MultiSortTable _table;

	MultipleMatchingRecordsWRP(List<UserRecord> records) {
		_table = LAF.Table.common();

		UserRecordTableModel model = new UserRecordTableModel();
		{
			model.accessList().addAll(records);
		}
		_table.setModel(model);

		// Column 2 is the User ID column in UserRecordTableModel.
		_table.getColumnModel().getColumn(2).setMaxWidth(100);

		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Re-evaluated on every selection change, so clearing the selection or selecting
				// several rows disables OK again.
				boolean selected = _table.getSelectedModelRows().length == 1;
				MultipleMatchingRecordsWRP.this.setEnabled_OK(selected);
			}
		});
		setEnabled_OK(false);

		_table.addMouseListener(new EliteMouseAdapter() {
			@Override
			protected void leftClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					MultipleMatchingRecordsWRP.this.doClick_OK();
			}
		});

		JScrollPane pane = LAF.Area.sPane(_table, 20, 31);

		setLayout(new BorderLayout());
		add(pane);
	}

	@Override
	public String getTitle() {
		return "Choose User";
	}

	UserRecord peekSelected() throws UserVisibleException {
		// Uses model rows rather than view rows, so the index stays correct after the table is
		// sorted. Any count other than one raises a UserVisibleException.
		int[] selectedRows = _table.getSelectedModelRows();
		if (selectedRows.length != 1)
			throw new UserVisibleException("Preventing somehow allowed multiple selection");

		UserRecordTableModel model = (UserRecordTableModel) _table.getModel();
		return model.accessRow(selectedRows[0]);
	}

}
