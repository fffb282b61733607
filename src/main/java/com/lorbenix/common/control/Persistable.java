package com.lorbenix.common.control;

import java.util.Properties;

/**
 * Something that stores its state in, and restores it from, a set of properties.
 */
public interface Persistable {

	/**
	 * Restores the state from prop.
	 */
	void refresh(Properties prop);

	/**
	 * Stores the state into prop.
	 */
	void persist(Properties prop);
}
