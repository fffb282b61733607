package com.calsatro.d20.common.game.trait;

import com.calsatro.common.ObjectLibrary;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

/**
 * A trait of a creature (an ancestry, class or general feature) that can trigger features.
 */
public class GenericTrait extends FeatureTrigger {

	/**
	 * The key under which a creature keeps the trait: its source and name, so that traits of the
	 * same name from different sources stay apart.
	 */
	public static String makeKey(GenericTrait trait) {
		return trait.getSource() + ':' + trait.getName();
	}

	/**
	 * A deep copy, which a creature can change without touching the original.
	 */
	public GenericTrait makeCopy() {
		return (GenericTrait) ObjectLibrary.deepCloneUsingSerialization(this);
	}
}
