/*
 * Renders table cells with one shared background scheme. An `Image` or `ImageCellWrapper` is drawn
 * by a separate centered label renderer, and a `ButtonizedTableValue` is drawn by a panel holding
 * a toggle button that mirrors the value's own button. Any other value goes to the default
 * renderer. Whichever component is picked then gets its background from `applyBackground`. The
 * image renderer and the button panel are single reused instances, so each call overwrites the
 * icon and state left by the previous cell.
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
	private static final Color ALTERNATE_ROW_COLOR = new Color(220, 220, 220);
	
    private static final Color SELECTED_COLOR = new Color(206, 177, 124);

    /**
     * Static so other renderers can share the striping. Selection wins over striping. For example,
     * unselected row 3 gets the alternate color and unselected row 0 gets the table's own
     * background.
     */
    public static void applyBackground(Component cell, JTable table, boolean isSelected, int row) {
    	if (isSelected)
        	cell.setBackground(SELECTED_COLOR);
        else if (row % 2 == 1)
        	cell.setBackground(ALTERNATE_ROW_COLOR);
        else
        	cell.setBackground(table.getBackground());
    }

	private final ButtonizedTableValueRenderer buttonizedRenderer = new ButtonizedTableValueRenderer();
	
	public D20LFTableCellRenderer() {
		// The `imageRenderer` field is declared further down, but field initializers run before
		// the constructor body, so it is already set here.
		this.imageRenderer.setHorizontalAlignment(SwingConstants.CENTER);
	}
	
    protected void applyBackground(JTable table, boolean isSelected, int row) {
    	applyBackground(this, table, isSelected, row);
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    	
    	final Component cell;
    	if(value instanceof Image) {
    		// A new `ImageIcon` is wrapped around the image on every render call.
    		imageRenderer.setIcon(new ImageIcon((Image) value));
    		cell = imageRenderer;
    	} else if(value instanceof ImageCellWrapper) {
    		imageRenderer.setIcon(new ImageIcon(((ImageCellWrapper) value).getImage()));
    		cell = imageRenderer;
    	} else if (value instanceof ButtonizedTableValue) {
			buttonizedRenderer.mold(table, (ButtonizedTableValue)value);
    		cell = buttonizedRenderer;
    	} else
    		cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    	
    	// Runs after `super.getTableCellRendererComponent`, so it replaces whatever background the
    	// default renderer chose.
    	applyBackground(cell, table, isSelected, row);
        	
        return cell;
    }

	private final DefaultTableCellRenderer imageRenderer = new DefaultTableCellRenderer();

	private class ButtonizedTableValueRenderer extends JPanel {

		private final AbstractButton button;

		private ButtonizedTableValueRenderer() {
			super();
			//FRAGILE //ASSUMES No Toggle, No Pressed, No Disabled. //Just selection alternatives
			this.button = LAF.ToggleButton.png("?", null);
			setOpaque(true);
			this.setLayout(new BorderLayout());
			this.add(new CenterSingleChildArea(button));
		}

		/**
		 * Copies the source button's selection and icons onto the one shared display button, so a
		 * painted cell matches its value's button.
		 */
		protected void mold(JTable table, ButtonizedTableValue value) {
			AbstractButton source = value.getButton();
			button.setSelected(source.isSelected());
			button.setIcon(source.getIcon());
			// The source's pressed icon is what this button shows while selected.
			button.setSelectedIcon(source.getPressedIcon());
		}
		
	}

}
