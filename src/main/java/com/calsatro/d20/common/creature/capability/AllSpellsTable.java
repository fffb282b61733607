/*
 * A Swing component that lists every spell from the app's spell binder, sorted by natural order,
 * in a two-column table. It reports a picked spell to the SpellTemplateChosen callback. A pick is
 * a single left click on the narrow "+" column or a double click on the name column. Either way,
 * the row from modelRowAtPoint indexes the model's list.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.AbstractApp;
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

public class AllSpellsTable extends JComponent {
	private final AbstractApp app;

	private final SpellTemplateChosen chosen;
	private MultiSortTable table;
	private AllSpellsTableModel model;

	public AllSpellsTable(AbstractApp app, SpellTemplateChosen chosen) {
		this.app = app;
		this.chosen = chosen;
		initialize();
	}

	private void initialize() {
		ArrayList<SpellTemplate> spells = this.app.accessBinder_Spell().accessSpells();
		// Collections.sort reorders, in place, the list that accessSpells returned.
		Collections.sort(spells);

		this.model = new AllSpellsTableModel();
		this.model.assignList(spells);

		this.table = D20LF.Tbl.common();
		this.table.setModel(this.model);
		// Column 1 only ever shows "+", so it is capped at 18 pixels.
		this.table.getColumnModel().getColumn(1).setMaxWidth(18);

		this.table.addMouseListener(new Clicker());

		JScrollPane sPane = D20LF.Spcl.sPane(this.table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		setLayout(new BorderLayout());
		add(sPane, "Center");
	}

	private void selectRow(int row) {
		SpellTemplate chosenSpell = (SpellTemplate) this.model.accessRow(row);
		this.chosen.recognizeSpellTemplateChosen(chosenSpell);
	}

	private class Clicker extends EliteMouseAdapter {

		@Override
		protected void leftClicked(MouseEvent e) {
			Point p = e.getPoint();

			int row = AllSpellsTable.this.table.modelRowAtPoint(p);
			// A negative row means the click missed every row, so it is ignored.
			if (row < 0)
				return;

			int col = AllSpellsTable.this.table.columnAtPoint(p);
			int clicks = e.getClickCount();
			// A single click on "+" picks the spell, and so does a double click on the name. Other
			// combinations, such as a single click on the name, do nothing.
			if ((col == 1) && (clicks == 1))
				AllSpellsTable.this.selectRow(row);
			else if ((col == 0) && (clicks == 2))
				AllSpellsTable.this.selectRow(row);
		}
	}

	private class AllSpellsTableModel extends AbstractTableModelBackedByList {

		@Override
		public String[] declareColumns() {
			return new String[] { "SPELL NAME", "" };
		}

		/**
		 * Column 0 shows the spell name, and any other column shows "+".
		 */
		public Object resolveValue(Object rowObject, int columnIndex) {
			if (columnIndex == 0) {
				SpellTemplate template = (SpellTemplate) rowObject;
				return template.accessName();
			}

			return "+";
		}
	}
}
