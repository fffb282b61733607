/*
 * Keeps a MultiSortTable's tooltip and cursor in step with the cell under the mouse. decorate adds
 * one motion listener; on each move it finds the row and the column and passes both to setTooltip
 * and setCursorFor. The tooltip text is chosen by the value's type in a fixed order, and the
 * cursor comes from a CursorProvider or else is the default.
 */
package com.calsatro.lf.table;

import com.calsatro.lf.ui.CursorProvider;
import com.calsatro.lf.ui.TooltipProvider;
import com.lorbenix.jadvanced.table.specialcontent.SpecialTableContent;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Icon;
import javax.swing.JComponent;

public class TableTooltipAndCursorDecorator {
	private interface Cursors{
		public static final Cursor DEFAULT = new Cursor(Cursor.DEFAULT_CURSOR);
	}
	
	private static void setTooltip(MultiSortTable table, int row, int column){
		// Outside any cell the tooltip is cleared.
		if(row <= -1 || column <= -1){
			table.setToolTipText(null);
			return;
		}
		
		Object valueAt = table.getValueAt(row, column);
		
		// A null value leaves the previous tooltip in place instead of clearing it.
		if(valueAt == null)
			return;
		
		String tooltip;
		// Order matters: SpecialTableContent wins over every other type, and a JComponent or Icon
		// yields an empty string, which clears the tooltip even if the value is also a
		// TooltipProvider.
		if(valueAt instanceof SpecialTableContent)
			tooltip = ((SpecialTableContent)valueAt).asString(table, row, column);
		else if(valueAt instanceof JComponent || valueAt instanceof Icon)
			tooltip = "";
		else if (valueAt instanceof TooltipProvider)
			tooltip = ((TooltipProvider)valueAt).provideTooltip();
		else if(valueAt instanceof String)
			tooltip = (String)valueAt;
		else if(valueAt instanceof Double)
			tooltip = ((Double)valueAt).toString();
		else if(valueAt instanceof Image)
			tooltip = null;
		else
			tooltip = valueAt.toString();
		
		// Null or empty text clears the tooltip.
		if(tooltip == null || tooltip.length() <= 0){
			table.setToolTipText(null);
			return;
		}
		
		/*Set a throwaway value first so the real text always counts as a change.
		 */
		table.setToolTipText(Double.toString(Math.random()));
		table.setToolTipText(tooltip);
	}
	
	private static void setCursorFor(MultiSortTable table, int row, int column){
		Cursor c = Cursors.DEFAULT;
		// The default cursor is used outside cells and for values without a CursorProvider.
		if(row > -1 && column > -1){
			
			Object valueAt = table.getValueAt(row, column);
			
			if(valueAt instanceof CursorProvider)
				c = ((CursorProvider)valueAt).provideCursor();
			
		}
		 
		// The cursor is set on every move, so leaving a hand-cursor cell restores the default.
		table.setCursor(c);
	}
	
	public static void decorate(final MultiSortTable table){
		
		table.addMouseMotionListener(new MouseMotionAdapter() {
			
			@Override
			public void mouseMoved(final MouseEvent e) {
                final int row = table.actualRowAtPoint(e.getPoint());
			    // The column comes from the x position in the column model, which is a view index,
			    // as JTable.getValueAt expects.
			    final int column = table.getColumnModel().getColumnIndexAtX(e.getX());
			    TableTooltipAndCursorDecorator.setTooltip(table, row, column);
				TableTooltipAndCursorDecorator.setCursorFor(table, row, column);
			}
		});
	}
}
