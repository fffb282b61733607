package com.calsatro.d20.common.print;

import com.calsatro.d20.common.creature.CreatureTemplate;

/**
 * Renders one value of a creature into a print template, in place of its placeholder.
 */
public interface CreaturePrintStrategy {

	/**
	 * The placeholder this strategy fills, such as "${ER}".
	 */
	String defineKey();

	String parseValue(CreatureTemplate template);
}
