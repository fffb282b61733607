/*
 * Shows a scrollable two-column table of spell names, where the second column is a narrow "-" cell
 * that acts as a remove control. The given list is sorted and handed to a list-backed table model.
 * addSpell appends a name and removeSpell deletes a row, and each one notifies the table so it
 * repaints. A mouse listener removes a row on a single left click in the second column or a double
 * left click in the first.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.spell.SpellTemplate;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class SpellsKnownTable extends JComponent{

	private SpellsKnownTableModel model;
	private MultiSortTable table;
	
	public SpellsKnownTable(ArrayList spells){
		build(spells);
	}
	
	private void build(final ArrayList spells) {		
		// Sorting happens only here, so the elements must be mutually comparable, and names added
		// later by addSpell go to the end of the model list rather than into sorted position.
		Collections.sort(spells);		
		this.model = new SpellsKnownTableModel();		
		this.model.assignList(spells);
		
		this.table = D20LF.Tbl.common();		
		this.table.setModel(this.model);
		// Column 1 holds only the "-" remove marker, so it is capped at 18 pixels and the name
		// column takes the remaining width.
		this.table.getColumnModel().getColumn(1).setMaxWidth(18);
		this.table.addMouseListener(new Clicker());
		
		JScrollPane pane = D20LF.Spcl.sPane(this.table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		setLayout(new BorderLayout());
		add(pane, BorderLayout.CENTER);		
	}
	
	public void addSpell(SpellTemplate template) {
		// The list holds spell names, not templates.
		this.model.accessList().add(template.accessName());
		// The whole table is refreshed, not just the appended row.
		this.model.fireTableDataChanged();
	}
	
	private void removeSpell(int rowIndex) {
		this.model.accessList().remove(rowIndex);
		this.model.fireTableRowsDeleted(rowIndex, rowIndex);
	}
	
	private class Clicker extends EliteMouseAdapter{
		
		protected void leftClicked(MouseEvent e) {
			Point eventPoint = e.getPoint();
			// The index is used directly against the model list in removeSpell; a click outside
			// any row gives a negative value and is ignored below.
			int modelIndex = SpellsKnownTable.this.table.modelRowAtPoint(eventPoint);
			
			if(modelIndex>=0) {
				
				int columnIndex = SpellsKnownTable.this.table.columnAtPoint(eventPoint);
				int clickCount = e.getClickCount();
				
				if(columnIndex==1 && clickCount==1) {
					removeSpell(modelIndex);
				} else if(columnIndex==0 && clickCount==2) {
					removeSpell(modelIndex);					
				}
			}		
		}	
	}	
	
	private class SpellsKnownTableModel extends AbstractTableModelBackedByList{
		
		public String[] declareColumns() {
			return new String[]{"SPELL NAME", ""};
		}

		public Object resolveValue(Object rowObject, int column) {			
			switch(column) {				
				case 0:
					return rowObject;				
				default:
					return "-";				
			}
		}			
	}	
}
