/*
 * Shows one level's known spell names in a two-column table for the spell editor and lets the user
 * add and remove them. The list passed in is sorted in place and becomes the model's row list.
 * addSpell appends names, and a single click on the "-" column or a double click on the name
 * removes the row.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.spell.SpellTemplate;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class SpellsKnownTable extends JComponent
{
	private MultiSortTable table;
	private SpellsKnownTableModel model;

	public SpellsKnownTable(ArrayList spells)
	{buildLayout(spells);}
	
	private void buildLayout(ArrayList spells)
	{
		// Sorts the caller's list itself, so the caller sees the new order.
		Collections.sort(spells);

		this.model = new SpellsKnownTableModel();
		this.model.assignList(spells);

		this.table =D20LF.Tbl.common();
		this.table.setModel(this.model);
		this.table.getColumnModel().getColumn(1).setMaxWidth(18);
		this.table.addMouseListener(new Clicker());

		JScrollPane spane = D20LF.Spcl.sPane(this.table, 20, 31);

		this.setLayout(new BorderLayout());
		this.add(spane, BorderLayout.CENTER);
	}
	
	private class SpellsKnownTableModel extends AbstractTableModelBackedByList
	{
		public String[] declareColumns()
		{return new String[] {"SPELL NAME", ""};}

		public Object resolveValue(Object row, int columnIndex)
		{
			if (columnIndex == 0)
				return row;
			else 
				return "-";
		}
	}

	public void addSpell(SpellTemplate spell)
	{
		this.model.accessList().add(spell.accessName());
		// The new name goes at the end without re-sorting, so a full data-changed event redraws
		// the table.
		this.model.fireTableDataChanged();
	}

	private void removeRow(int row)
	{
		this.model.accessList().remove(row);
		// The row comes from modelRowAtPoint, so it indexes the model list directly.
		this.model.fireTableRowsDeleted(row, row);
	}
	
	private class Clicker extends EliteMouseAdapter
	{
		protected void leftClicked(MouseEvent evt)
		{
			Point clicked = evt.getPoint();
			int row = SpellsKnownTable.this.table.modelRowAtPoint(clicked);
			if(row >= 0)
			{
				int col = SpellsKnownTable.this.table.columnAtPoint(clicked);
				int clickCount = evt.getClickCount();
				
				if(col == 1 && clickCount == 1)
					SpellsKnownTable.this.removeRow(row);
				else if(col == 0 && clickCount == 2)
					SpellsKnownTable.this.removeRow(row);
			}
		}
	}
}
