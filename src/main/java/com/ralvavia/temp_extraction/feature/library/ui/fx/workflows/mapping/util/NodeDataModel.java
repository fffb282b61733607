package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a node of the feature workflow editor holds, by the keys of NodeDataKeys. It is the
 * value object of the node.
 */
public class NodeDataModel {
	private final Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * The value under the key, or null.
	 */
	public Object getValue(String key) {
		return this.values.get(key);
	}

	public void addPair(String key, Object value) {
		this.values.put(key, value);
	}
}
