/*
 * Orders items by their index in a given list, placing items missing from it before or after the
 * known ones, and orders two unknown items by an optional fallback comparator or their natural
 * order.
 */
package com.calsatro.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetainListOrderComparator<T> implements Comparator<T>
{
	private Map<T, Integer> positions = new HashMap<T, Integer>();
	private Comparator<T> fallback;
	private int newItemDirection;
	
	public RetainListOrderComparator(List<T> order)
	{this(order, null);}

	public RetainListOrderComparator(List<T> order, Comparator<T> usingFallback)
	{
		if(order!=null)
		{
			// If the list has duplicates, the last index wins.
			for(int i=0, c=order.size(); i<c; i++)
				this.positions.put(order.get(i), Integer.valueOf(i));
		}
		this.fallback = usingFallback;
		this.newItemDirection = 1;
	}
	
	public void setNewItemsToTop(boolean newItemsToTop)
	{
		// With 1, a known item compares greater than an unknown one, so ascending sorts put
		// unknown items first; -1 puts them last.
		this.newItemDirection = newItemsToTop ? 1 : -1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(T a, T b)
	{
		Integer aPos = this.positions.get(a);
		Integer bPos = this.positions.get(b);
		if(aPos!=null && bPos!=null)
			return aPos.intValue() - bPos.intValue();
		if(aPos!=null)
			return this.newItemDirection;
		if(bPos!=null)
			return -this.newItemDirection;
		if(this.fallback!=null)
			return this.fallback.compare(a, b);
		if(a instanceof Comparable)
			return ((Comparable<T>)a).compareTo(b);
		// Unknown, non-comparable items without a fallback compare as equal.
		return 0;
	}
}
