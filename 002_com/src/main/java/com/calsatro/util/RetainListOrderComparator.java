/*
 * Orders elements by their index in a given list. Unlisted elements go to one end, ordered among
 * themselves by an optional delegate, then by natural order, else as equal.
 */
package com.calsatro.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetainListOrderComparator<T> implements Comparator<T> {

	private Map<T, Integer> positions = new HashMap<>();

	private Comparator<T> delegate;

	private int newItemOrder;

	public RetainListOrderComparator(List<T> list) {
		this(list, null);
	}

	public RetainListOrderComparator(List<T> list, Comparator<T> delegate) {
		if (list != null) {
			int i = 0, n = list.size();
			while (i < n) {
				// A duplicate element keeps the index of its last occurrence.
				positions.put(list.get(i), i);
				++i;
			}
		}
		this.delegate = delegate;
		this.newItemOrder = 1;
	}

	public void setNewItemsToTop(boolean value) {
		this.newItemOrder = value ? 1 : -1;
	}

	@Override
	public int compare(T o1, T o2) {
		Integer pos1 = positions.get(o1);
		Integer pos2 = positions.get(o2);

		if (pos1 != null && pos2 != null) {
			return pos1 - pos2;
		} else if (pos1 != null) {
			return newItemOrder;
		} else if (pos2 != null) {
			return -newItemOrder;
		}

		if (this.delegate != null)
			return delegate.compare(o1, o2);

		if (o1 instanceof Comparable<?>)
			return ((Comparable<T>) o1).compareTo(o2);

		return 0;
	}
}
