package com.calsatro.d20.common.util;

/**
 * An entity known by a UIN; it matches another when it stands for the same entity.
 */
public interface Matchable {

	long getUIN();

	boolean matches(Matchable entity);
}
