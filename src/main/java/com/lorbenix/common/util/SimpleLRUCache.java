package com.lorbenix.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxCapacity entries: adding one more drops the entry that was used
 * (put or got) the longest time ago. Its iteration order runs from that entry to the newest.
 */
public class SimpleLRUCache extends LinkedHashMap {

	private static final long serialVersionUID = 1L;

	private final int maxCapacity;

	public SimpleLRUCache(int initialCapacity, int maxCapacity) {
		super(Math.max(initialCapacity, 1), 0.75f, true);
		this.maxCapacity = maxCapacity;
	}

	protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > maxCapacity;
	}
}
