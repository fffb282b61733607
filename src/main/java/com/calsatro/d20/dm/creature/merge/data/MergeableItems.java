/*
 * Presents a creature's items in a three-column table of icon, name line and info, and merges two
 * item lists. initializeTable sets up the picture column and row height. buildListForTable copies
 * the container's item list for the model. merge starts from the injected items and appends any
 * base items that no unclaimed injected item equals.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Items;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.lf.ScaledIconByItemImageIDCellRenderer;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;

import java.util.ArrayList;

import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

final class MergeableItems extends MergeableTable<CreatureTemplate_Items, ItemTemplate> {

	private static final Logger LOG = Logger.getLogger(MergeableItems.class);

	@Override
	protected void initializeTable(MultiSortTable table) {
		{
			// The icon renderer is built at size 22, the column is capped at 23 pixels, and rows
			// are set to 23 pixels below.
			ScaledIconByItemImageIDCellRenderer renderer = new ScaledIconByItemImageIDCellRenderer(peekApp().accessImageProvider(), 22);
			TableColumn col = table.getColumnModel().getColumn(ItemTableModel.Col.PIC);
			col.setCellRenderer(renderer);
			col.setMaxWidth(23);
		}

		table.setRowHeight(23);
	}

	@Override
	protected ArrayList<ItemTemplate> buildListForTable(CreatureTemplate_Items containerObject) {
		return new ArrayList<ItemTemplate>(containerObject.accessItems());
	}

	@Override
	protected AbstractTableModelBackedByList<ItemTemplate> buildTableModel() {
		return new ItemTableModel();
	}

	@Override
	CreatureTemplate_Items peekData(CreatureTemplate ct) {
		return ct.getItems();
	}

	@Override
	void pokeData(CreatureTemplate ct, CreatureTemplate_Items d) {
		ct.setItems(d);
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	/**
	 * Here injected items come first and are all kept, and matching uses equals on whole items;
	 * each injected item absorbs at most one equal base item, so base [Rope, Rope] with injected
	 * [Rope] yields [Rope, Rope].
	 */
	@Override
	CreatureTemplate_Items merge(CreatureTemplate_Items base, CreatureTemplate_Items injected) {
		ArrayList<ItemTemplate> baseItems = base.accessItems();

		ArrayList<ItemTemplate> injectedItems = injected.accessItems();

		final int INJECTED_SIZE = injectedItems.size();
		boolean[] keepers = new boolean[INJECTED_SIZE];

		ArrayList<ItemTemplate> additions = new ArrayList<ItemTemplate>();

		for (ItemTemplate baseItem : baseItems) {

			boolean found = false;
			for (int i = 0; i < INJECTED_SIZE; i++) {
				ItemTemplate injectedItem = injectedItems.get(i);

				if (!keepers[i] && baseItem.equals(injectedItem)) {
					LOG.debug("Absorbing: " + baseItem + " at index: " + i);
					keepers[i] = true;
					found = true;
					break;
				}
			}
			if (!found) {

				// baseItem is culprit
				additions.add(baseItem);
			}

		}

		// The injected list is copied before appending, so the list returned by
		// injected.accessItems() is not changed.
		ArrayList<ItemTemplate> injectedItemsClone = new ArrayList<ItemTemplate>(injectedItems);
		injectedItemsClone.addAll(additions);

		CreatureTemplate_Items result = new CreatureTemplate_Items();
		result.assignItems(injectedItemsClone);
		return result;
	}

	@Override
	public String peekTitle() {
		return "Items";
	}

	private static class ItemTableModel extends MergeableTableModel<ItemTemplate> {

		@Override
		public String[] declareColumns() {
			return new String[] { "", "Item Name", "Info" };
		}

		@Override
		public Object resolveValue(ItemTemplate item, int col) {
			// Col.PIC returns the item itself for the icon renderer on that column to draw;
			// unknown columns show "?".
			switch (col) {
			case Col.NAME:
				return buildName(item);
			case Col.INFO:
				return buildInfo(item);
			case Col.PIC:
				return item;

			default:
				return "?";
			}
		}

		private String buildName(ItemTemplate item) {
			StringBuilder builder = new StringBuilder();

			// A null or empty quantity prints as 1, so a 2.5-weight rope reads "1 Rope | 2.5
			// weight"; zero or negative weight leaves out the weight part.
			String quantity = item.accessQuantity();
			if (null != quantity && !quantity.isEmpty())
				builder.append(quantity);
			else
				builder.append('1');//null quantity is assumed to always be 1

			builder.append(' ').append(item.accessName());

			float weight = item.accessWeight();
			if (weight > 0.0f)
				builder.append(" | ").append(weight).append(" weight");

			return builder.toString();
		}

		private String buildInfo(ItemTemplate item) {
			return item.accessInfo();
		}


		/**
		 * Indices follow the order of declareColumns, with the unnamed picture column first.
		 */
		private interface Col {
			public static final int PIC = 0;
			public static final int NAME = 1;
			public static final int INFO = 2;
		}

	}

}
