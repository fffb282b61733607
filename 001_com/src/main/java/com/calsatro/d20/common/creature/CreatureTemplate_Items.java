package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.item.ItemTemplate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * accessItems returns the live list, so changes made by callers show up in this template.
 */
public class CreatureTemplate_Items implements Serializable {

	private ArrayList<ItemTemplate> items = new ArrayList<ItemTemplate>();

	public ArrayList<ItemTemplate> accessItems() {
		return this.items;
	}

	public void assignItems(ArrayList<ItemTemplate> items) {
		this.items = items;
	}

	public void addItem(final ItemTemplate item) {
		this.items.add(item);
	}

	/**
	 * Matches with ItemTemplate.equals. It throws rather than returning null when the item is
	 * absent.
	 */
	public ItemTemplate removeItem(final ItemTemplate item) {
		if (this.items.remove(item))
			return item;
		throw new IllegalArgumentException("Attempted to take item "+item.accessName()+" that didn't exist");
	}

	@Deprecated
	public void setItems(ArrayList<ItemTemplate> items) {
		this.items = items;
	}

	@Deprecated
	public ArrayList<ItemTemplate> getItems() {
		return this.items;
	}

}
