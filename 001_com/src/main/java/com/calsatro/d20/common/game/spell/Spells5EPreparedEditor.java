package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.LAF;
import com.calsatro.lf.table.MultiSortTable;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.table.AbstractTableModel;

/**
 * Picks the spells prepared for the day the fifth-edition way: any spells of the universe, up to
 * a number of leveled spells (level 1 and up) and a number of cantrips (level 0), rather than a
 * slot per spell level.
 */
public class Spells5EPreparedEditor extends JComponent {
	private static final String[] COLUMNS = { "Prepared", "Spell", "Level" };

	private final GenericSpell[] spells;
	private final Set<String> chosen = new HashSet<String>();
	private final int maxLeveled;
	private final int maxCantrips;
	private final boolean readOnly;
	private final PreparedModel model = new PreparedModel();

	/**
	 * Chosen names the universe does not hold are dropped.
	 */
	public Spells5EPreparedEditor(SpellUniverse universe, String[] chosenNames, int maxLeveled, int maxCantrips, boolean readOnly) {
		this.spells = universe.accessFlattenedSpells();
		this.maxLeveled = maxLeveled;
		this.maxCantrips = maxCantrips;
		this.readOnly = readOnly;
		for (String name : chosenNames)
			if (universe.hasSpell(name))
				this.chosen.add(name);

		MultiSortTable table = LAF.Table.common();
		table.setModel(this.model);
		setLayout(new BorderLayout());
		add(table.getTableHeader(), BorderLayout.NORTH);
		add(table, BorderLayout.CENTER);
	}

	/**
	 * The prepared spells, in the universe's order.
	 */
	public String[] accessSpellsChosen() {
		List<String> names = new ArrayList<String>();
		for (GenericSpell spell : this.spells)
			if (this.chosen.contains(spell.accessName()))
				names.add(spell.accessName());
		return names.toArray(new String[0]);
	}

	public void refresh() {
		this.model.fireTableDataChanged();
	}

	private int countChosen(boolean cantrips) {
		int count = 0;
		for (GenericSpell spell : this.spells)
			if (this.chosen.contains(spell.accessName()) && (spell.accessLevel() == 0) == cantrips)
				count++;
		return count;
	}

	private class PreparedModel extends AbstractTableModel {
		public int getRowCount() {
			return spells.length;
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 0 ? Boolean.class : column == 2 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			GenericSpell spell = spells[row];
			switch (column) {
			case 0:
				return chosen.contains(spell.accessName());
			case 1:
				return spell.accessName();
			default:
				return (int) spell.accessLevel();
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 0 && !readOnly;
		}

		/**
		 * Preparing a spell beyond the limit for its kind (leveled or cantrip) is refused.
		 */
		@Override
		public void setValueAt(Object value, int row, int column) {
			GenericSpell spell = spells[row];
			if (Boolean.TRUE.equals(value)) {
				boolean cantrip = spell.accessLevel() == 0;
				if (countChosen(cantrip) >= (cantrip ? maxCantrips : maxLeveled)) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				chosen.add(spell.accessName());
			} else
				chosen.remove(spell.accessName());
			fireTableRowsUpdated(row, row);
		}
	}
}
