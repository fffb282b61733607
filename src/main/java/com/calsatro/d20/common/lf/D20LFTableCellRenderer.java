/*
 * Table renderer that shows Image and ImageCellWrapper values as centred icons, shows a
 * ButtonizedTableValue by copying its button's state into a toggle button, and passes other values
 * to the default label. Every component it returns then gets the selection colour, a grey stripe
 * on odd rows, or the table background. The image and button renderers are single instances that
 * are refilled on each call.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.lf.panel.CenterSingleChildArea;
import com.calsatro.lf.table.ButtonizedTableValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class D20LFTableCellRenderer extends DefaultTableCellRenderer {
	private static final Color STRIPE_BACKGROUND = new Color(220,220,220);
	private static final Color SELECTED_BACKGROUND = new Color(206, 177, 124);
	
	/**
	 * Static so other renderers can share the striping; selection wins over the stripe. Example:
	 * unselected row 3 turns grey, row 4 takes the table background.
	 */
	public static void applyBackground(Component renderer, JTable table, boolean isSelected, int row) {
		if(isSelected)
			renderer.setBackground(SELECTED_BACKGROUND);
		else if (row % 2 == 1)
			renderer.setBackground(STRIPE_BACKGROUND);
		else
			renderer.setBackground(table.getBackground());
	}

	/**
	 * One panel reused for every buttonized cell, refilled by mold.
	 */
	private final ButtonizedTableValueRenderer buttonizedRenderer = new ButtonizedTableValueRenderer();

	private final DefaultTableCellRenderer imageRenderer = new DefaultTableCellRenderer();

	public D20LFTableCellRenderer() {
		imageRenderer.setHorizontalAlignment(SwingConstants.CENTER);
	}

	protected void applyBackground(JTable table, boolean isSelected, int row) {
		applyBackground(this, table, isSelected, row);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component renderer;

		if (value instanceof Image) {
			// A new ImageIcon is built on every render call.
			imageRenderer.setIcon(new ImageIcon((Image) value));
			renderer = imageRenderer;
		} else if (value instanceof ImageCellWrapper) {
			imageRenderer.setIcon(new ImageIcon(((ImageCellWrapper) value).getImage()));
			renderer = imageRenderer;
		} else if (value instanceof ButtonizedTableValue) {
			buttonizedRenderer.mold(table, (ButtonizedTableValue) value);
			renderer = buttonizedRenderer;
		} else {
			renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}

		// Applied to whichever component is returned, including the reused ones, so the previous
		// cell's background never carries over.
		applyBackground(renderer, table, isSelected, row);
		return renderer;
	}

	private class ButtonizedTableValueRenderer extends JPanel {
		private final AbstractButton toggleButton = LAF.ToggleButton.png("?", null);

		private ButtonizedTableValueRenderer() {
			// Opaque so the background set by applyBackground is actually painted.
			this.setOpaque(true);
			this.setLayout(new BorderLayout());
			this.add(new CenterSingleChildArea(toggleButton));
		}

		/**
		 * Copies the selected state and the icon, using the source button's pressed icon as the
		 * selected icon.
		 */
		protected void mold(JTable table, ButtonizedTableValue value) {
			AbstractButton button = value.getButton();
			this.toggleButton.setSelected(button.isSelected());
			this.toggleButton.setIcon(button.getIcon());
			this.toggleButton.setSelectedIcon(button.getPressedIcon());
		}
	}
}
