package com.calsatro.d20.common.lf;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell as a centred check box, with the common row stripes and selection colour.
 */
public class D20LFCheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {

	public D20LFCheckBoxCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setOpaque(true);
	}

	/**
	 * Whether the value shows as checked; here, a Boolean that is true.
	 */
	protected boolean isSelected(Object value) {
		return Boolean.TRUE.equals(value);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		setSelected(isSelected(value));
		D20LFTableCellRenderer.applyBackground(this, table, isSelected, row);
		return this;
	}
}
