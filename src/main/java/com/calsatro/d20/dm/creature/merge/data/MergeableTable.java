/*
 * Base for sections that show their data as a table. buildContent creates the table, the model and
 * the holder panel once. Each updateContent then turns the data into a row list with
 * buildListForTable, loads the model and rebuilds the holder panel. Subclasses supply the list and
 * the model, and may hook into table setup, double-clicks and a bottom component.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.lorbenix.jadvanced.window.WinUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

abstract class MergeableTable<D, T> extends MergeableData<D> {

	protected static abstract class MergeableTableModel<T> extends AbstractTableModelBackedByList<T> {
		@Override
		protected boolean retainPreviouslySortedOrder() {
			return false;
		}
	}

	private MultiSortTable table;
	private AbstractTableModelBackedByList<T> tableModel;
	private JComponent content;

	protected AbstractTableModelBackedByList<T> peekTableModel() {
		return tableModel;
	}

	@Override
	final JComponent buildContent() {
		table = LAF.Table.common();
		tableModel = buildTableModel();
		table.setModel(tableModel);
		initializeTable(table);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					if (e.getClickCount() == 2) {
						recognizeTableDoubleClick(table);
					}
				}
			}
		});

		content = LAF.Area.clear(0, 2);
		return content;
	}

	protected void recognizeTableDoubleClick(MultiSortTable mst) {
		// Hook
	}

	protected abstract ArrayList<T> buildListForTable(D obj);

	protected void initializeTable(MultiSortTable mst) {
		// Hook
	}

	@Override
	final void updateContent(D data) {
		ArrayList<T> list = buildListForTable(data);
		tableModel.assignList(list);

		JComponent container;
		// Short lists are laid out inline with their header, and longer ones go into a vertical
		// scroll pane 120 pixels tall. With 16-pixel rows the cutoff is 120/16 = 7, so 6 rows show
		// inline and 7 scroll.
		if (list.size() < 120 / table.getRowHeight()) {
			container = LAF.Area.clear();
			container.add(table.getTableHeader(), BorderLayout.NORTH);
			container.add(table);
			PanelFactory.fixWidth(container, 10);
		} else {
			container = LAF.Area.sPaneVertical(table);
			container.setPreferredSize(new Dimension(10, 120));
		}

		// Clears the previous container so that repeated updates don't stack tables in the panel.
		content.removeAll();
		content.add(container);

		JComponent south = buildSouthContent(data);
		if (null != south)
			content.add(south, BorderLayout.SOUTH);

		WinUtil.forceValidate(content);
		content.repaint();
	}

	protected JComponent buildSouthContent(D data) {
		return null;
	}

	protected abstract AbstractTableModelBackedByList<T> buildTableModel();

	@Override
	public boolean isRevelant() {
		// The section is relevant only when the last loaded list had rows, so a skill list that is
		// wholly filtered out hides the section.
		return tableModel.getRowCount() > 0;
	}

}
