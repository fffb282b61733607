/*
 * Swing table over an array of spells with two columns, level and name. The inner model reads the
 * spells field directly, so each change installs a new array and then fires the matching model
 * event to keep rows in step. Selections and double-clicks map rows to model indices into that
 * array. A double left click on a selected row passes its spell to an optional listener.
 */
package com.calsatro.d20.common.game.spell;

import com.calsatro.d20.LAF;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.event.MouseEvent;

import javax.swing.table.AbstractTableModel;

public class GenericSpellTable extends MultiSortTable {
	public static class Cols {
		public static final int LEVEL = 0;
		public static final int NAME = 1;
	}

	private static final String[] COLUMN_NAMES = { "Lvl", "Spell Name" };

	/**
	 * Shared with the inner model. add and remove build new arrays, while
	 * assignSpells(GenericSpell[]) keeps the caller's array itself.
	 */
	private GenericSpell[] spells = new GenericSpell[0];
	private SpellUniverseTableModel tableModel;

	/**
	 * Narrows the level column. It reads column LEVEL, so the model must already be set.
	 */
	protected void moldTable() {
		LAF.Table.mold(this);
		getColumnModel().getColumn(Cols.LEVEL).setMaxWidth(25);
	}

	public GenericSpellTable() {
		super();
		setModel(this.tableModel = new SpellUniverseTableModel());
		moldTable();
		addMouseListener(new Clicker());
	}

	public GenericSpellTable(SpellUniverse su) {
		this();
		assignSpells(su);
	}

	private SpellActivationListener spellActivationListener;

	public void setSpellActivationListener(SpellActivationListener listener) {
		this.spellActivationListener = listener;
	}

	public void assignSpells(SpellUniverse su) {
		this.spells = su.accessFlattenedSpells();
		this.tableModel.fireTableDataChanged();
	}

	public void assignSpells(GenericSpell[] spells) {
		this.spells = spells;
		this.tableModel.fireTableDataChanged();
	}

	public GenericSpell[] accessSpells() {
		return spells;
	}

	public String[] accessSpellNames() {
		String[] names = new String[spells.length];
		for (int i = 0; i < spells.length; i++)
			names[i] = spells[i].accessName();
		return names;
	}

	/**
	 * Each selected row number indexes the spells array directly, and results follow the order
	 * that getSelectedModelRows returns.
	 */
	public GenericSpell[] accessSelectedSpells() {
		int[] selectedRows = getSelectedModelRows();
		GenericSpell[] localSpells = new GenericSpell[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++)
			localSpells[i] = spells[selectedRows[i]];
		return localSpells;
	}

	/**
	 * Matches by name through equals and removes only the first match. For [A,B,C], removing B at
	 * i=1 copies A, then shifts C into slot 1, and fires deletion of row 1. If nothing matches, it
	 * only logs.
	 */
	public void removeSpell(GenericSpell gs) {
		for (int i = 0; i < spells.length; i++) {
			if (gs.equals(spells[i])) {
				GenericSpell[] spells2 = new GenericSpell[spells.length - 1];
				if (i > 0)
					System.arraycopy(spells, 0, spells2, 0, i);
				if (i < (spells.length - 1))
					System.arraycopy(spells, i + 1, spells2, i, (spells.length - i - 1));
				spells = spells2;
				this.tableModel.fireTableRowsDeleted(i, i);
				return;
			}
		}
		LoggingManager.severe(GenericSpellTable.class, "Failed to remove nonexistent spell: " + gs);
	}

	/**
	 * Prepends, so every existing row moves down by one. Adding D to [A,B] gives [D,A,B] and an
	 * insert event for row 0.
	 */
	public void addSpell(GenericSpell gs) {
		GenericSpell[] spells2 = new GenericSpell[spells.length + 1];
		spells2[0] = gs;
		System.arraycopy(spells, 0, spells2, 1, spells.length);
		spells = spells2;
		tableModel.fireTableRowsInserted(0, 0);
	}

	private class SpellUniverseTableModel extends AbstractTableModel {
		public final int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		public final int getRowCount() {
			return spells.length;
		}

		public final String getColumnName(int columnIndex) {
			return COLUMN_NAMES[columnIndex];
		}

		/**
		 * Column indices follow Cols, and the level is returned boxed as a Byte.
		 */
		public final Object getValueAt(int rowIndex, int columnIndex) {
			GenericSpell gs = spells[rowIndex];
			switch (columnIndex) {
				case Cols.LEVEL:
					return new Byte(gs.accessLevel());
				case Cols.NAME:
					return gs.accessName();
				default:
					throw new ArrayIndexOutOfBoundsException("column " + columnIndex + " not recognized");
			}
		}
	}

	private class Clicker extends EliteMouseAdapter {
		@Override
		public void leftPressed(MouseEvent e) {
			// Acts only when a listener is set and the press is a double or later click. A
			// selected row of -1 means nothing is selected.
			if (spellActivationListener != null)
				if (e.getClickCount() >= 2) {
					int sel = getSelectedModelRow();
					if (sel != -1)
						spellActivationListener.recognizeSpellActivated(spells[sel]);
				}
		}
	}
}
