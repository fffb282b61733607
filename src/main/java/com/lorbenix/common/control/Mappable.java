package com.lorbenix.common.control;

/**
 * Something that is kept in a map under its own key.
 */
public interface Mappable {

	String getMapKey();
}
