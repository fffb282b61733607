/*
 * Compares with Long.compare, so no subtraction can overflow and equal UINs give zero.
 */
package com.calsatro.d20.common.game;

import java.util.Comparator;

/**
 * Orders creatures by ascending UIN.
 */
public class CreatureByUINComparator implements Comparator<AbstractCreatureInPlay> {

	@Override
	public int compare(AbstractCreatureInPlay a, AbstractCreatureInPlay b) {
		return Long.compare(a.getUIN(), b.getUIN());
	}
}
