/*
 * Table model that lists a creature's declared attacks in three columns: to-hit, name and damage.
 * The attack formats each cell, using the app passed in. The constructor copies the attacks
 * resolved for the creature into a new list before handing it to the base model. applyLAF narrows
 * the to-hit column of a table that uses this model.
 */
package com.calsatro.d20.common.creature.view.attack.declare;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.lf.table.MultiSortTable;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumnModel;

public class AttacksTableModel extends AbstractTableModelBackedByList {
	private static String NONE = "-";

	private final AbstractApp app;

	public AttacksTableModel(AbstractApp app, AbstractCreatureInPlay creature) {
		this.app = app;

		List<DeclaredCreatureAttack> contains = new ArrayList<>();
		// The attacks are copied into an ArrayList, so the model holds its own list rather than
		// the iterable that resolveAllAttacks returns.
		for (DeclaredCreatureAttack attack : creature.resolveAllAttacks(app))
			contains.add(attack);
		assignList(contains);
	}

	/**
	 * These indices must match the order of the names in COLUMNS.
	 */
	private static final class Cols {
		private static final int
				TO_HIT = 0,
				NAME = 1,
				DAMAGE = 2;
	}

	private static final String[] COLUMNS = {"TOHIT", "NAME", "DAMAGE"};

	@Override
	public String[] declareColumns() {
		return COLUMNS;
	}

	@Override
	public Object resolveValue(Object source, int column) {
		DeclaredCreatureAttack attack = (DeclaredCreatureAttack) source;

		switch (column) {
			case Cols.TO_HIT:
				return attack.formatToHit(this.app);
			case Cols.NAME:
				return attack.formatName();
			case Cols.DAMAGE:
				return attack.formatDamage(this.app);
		}

		// Any column index other than the three known ones gives an empty string.
		return "";
	}

	public static void applyLAF(MultiSortTable table) {
		final TableColumnModel columnModel = table.getColumnModel();
		// Caps the to-hit column at 32 pixels; the other columns keep the table's default sizing.
		columnModel.getColumn(Cols.TO_HIT).setMaxWidth(32);
	}
}
