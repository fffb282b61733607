package com.calsatro.d20.common.creature.view.trait.table;

import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.lf.table.AbstractTableModelBackedByFilteredList;

/**
 * The traits of a creature: sync state, equip state, level, name, category, source and an info
 * cell. The filter is a category; a trait shows when its category is the filter.
 */
public class EditTraitsTableModel<T extends GenericTrait> extends AbstractTableModelBackedByFilteredList<T> {
	private static final String[] COLUMNS = { "", "", "Lvl", "Name", "Category", "Source", "" };

	@Override
	public String[] declareColumns() {
		return COLUMNS;
	}

	/**
	 * The sync and equip columns are blank; their renderers colour them.
	 */
	@Override
	public Object resolveValue(T trait, int column) {
		switch (column) {
		case 2:
			return trait.getLevel();
		case 3:
			return trait.getName();
		case 4:
			return trait.getTab();
		case 5:
			return trait.getSource();
		case 6:
			return "?";
		default:
			return "";
		}
	}

	@Override
	protected boolean acceptsFilter(T trait, String category) {
		return category.equals(trait.getTab());
	}
}
