package com.calsatro.d20.common.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Reverses the natural order, so the highest value comes first.
 */
public class BackwardsComparator implements Comparator<Object>, Serializable {

	@SuppressWarnings("unchecked")
	public int compare(Object a, Object b) {
		return ((Comparable<Object>) b).compareTo(a);
	}
}
