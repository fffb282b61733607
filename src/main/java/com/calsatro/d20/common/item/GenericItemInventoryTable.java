package com.calsatro.d20.common.item;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.lf.ScaledIconCellRenderer;
import com.calsatro.lf.table.MultiSortTable;

import java.awt.Dimension;
import java.util.List;

import javax.swing.table.TableColumn;

/**
 * Table of item templates (image, name, description, quantity, weight) in the common look, with
 * the item images scaled to the rows. Model rows here are rows of the model's filtered list.
 */
public class GenericItemInventoryTable extends MultiSortTable {
	private static final int ICON_SIZE = 24;

	public GenericItemInventoryTable(GenericItemInventoryTableModel model) {
		super(model);
		LAF.Table.mold(this);
		setRowHeight(ICON_SIZE);
		TableColumn imageColumn = getColumnModel().getColumn(GenericItemInventoryTableModel.Cols.IMAGE);
		imageColumn.setCellRenderer(new ScaledIconCellRenderer(new Dimension(ICON_SIZE, ICON_SIZE)));
		imageColumn.setMaxWidth(ICON_SIZE + 4);
	}

	public GenericItemInventoryTableModel accessModel() {
		return (GenericItemInventoryTableModel) getModel();
	}

	/**
	 * Shows these items instead of the current ones.
	 */
	public void refreshItems(List<ItemTemplate> items) {
		accessModel().assignList(items);
	}

	/**
	 * Appends the items to the shown ones.
	 */
	public void addItems(ItemTemplate[] items) {
		accessModel().newItems(items);
	}

	public ItemTemplate[] accessSelected(int[] modelRows) {
		return accessModel().accessItems(modelRows);
	}
}
