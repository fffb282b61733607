package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.item.ItemTemplate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * accessItems returns the live list, so changes made by callers show up in this template.
 */
public class CreatureTemplate_Items implements Serializable {
	/**
	 * The value the class had before consumeItem, so that stored creatures still read.
	 */
	private static final long serialVersionUID = 5607319741010811191L;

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

	/**
	 * Uses up one of the item: its quantity drops by one, and at one it leaves the list. Matches
	 * with ItemTemplate.equals; false when the creature does not have it.
	 */
	public boolean consumeItem(final ItemTemplate item) {
		int index = this.items.indexOf(item);
		if (index < 0)
			return false;
		ItemTemplate held = this.items.get(index);
		int quantity = held.resolveQuantity();
		if (quantity > 1)
			held.assignQuantity(Integer.toString(quantity - 1));
		else
			this.items.remove(index);
		return true;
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
