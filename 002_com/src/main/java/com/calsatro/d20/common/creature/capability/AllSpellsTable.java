/*
 * Shows every spell template from the app's spell binder in a two-column table and reports the one
 * the user picks. Rows are sorted once when the table is built. A single click on the narrow "+"
 * column, or a double click on the name column, hands that row's SpellTemplate to the
 * SpellTemplateChosen callback given at construction.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.AbstractApp;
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

public class AllSpellsTable extends JComponent
{
	private final AbstractApp app;
	/**
	 * Receives each picked spell. In the freeform spell editor it adds the spell to the level tab
	 * that is currently selected.
	 */
	private final SpellTemplateChosen chosen;

	private MultiSortTable table;
	private AllSpellsTableModel model;

	public AllSpellsTable(AbstractApp app, SpellTemplateChosen chosen)
	{
		this.app = app;
		this.chosen = chosen;

		buildLayout();
	}

	private void buildLayout()
	{
		ArrayList universe = this.app.accessBinder_Spell().accessSpells();
		// Sorts the binder's list by the templates' natural ordering before it becomes the model's
		// row list.
		Collections.sort(universe);

		this.model = new AllSpellsTableModel();
		this.model.assignList(universe);

		this.table = D20LF.Tbl.common();
		this.table.setModel(this.model);
		// Caps the "+" column at 18 pixels so it acts as a small add button beside the name.
		this.table.getColumnModel().getColumn(1).setMaxWidth(18);
		this.table.addMouseListener(new Clicker());

		JScrollPane spane = D20LF.Spcl.sPane(this.table, 20, 31);

		this.setLayout(new BorderLayout());
		this.add(spane, BorderLayout.CENTER);
	}

	private void activateRow(int row)
	{
		SpellTemplate spell = (SpellTemplate) this.model.accessRow(row);
		this.chosen.recognizeSpellTemplateChosen(spell);
	}

	private class AllSpellsTableModel extends AbstractTableModelBackedByList
	{
		public String[] declareColumns()
		{return new String[] {"SPELL NAME", ""};}

		public Object resolveValue(Object row, int columnIndex)
		{
			if (columnIndex == 0)
				return ((SpellTemplate) row).accessName();
			else 
				return "+";
		}
	}
	
	private class Clicker extends EliteMouseAdapter
	{
		protected void leftClicked(MouseEvent evt)
		{
			Point clicked = evt.getPoint();
			int row = AllSpellsTable.this.table.modelRowAtPoint(clicked);
			// A negative row means the click fell outside any row, so nothing is picked.
			if (row >= 0)
			{
				int col = AllSpellsTable.this.table.columnAtPoint(clicked);
				int clickCount = evt.getClickCount();
				
				if (col == 1 && clickCount == 1)
					AllSpellsTable.this.activateRow(row);
				else if(col == 0 && clickCount == 2)
					AllSpellsTable.this.activateRow(row);
			}
		}
	}
}
