/*
 * Shows and writes the creature's initiative override as text, with -127 read as an empty value.
 * peekData turns -127 into an empty string and any other value into decimal text. pokeData maps
 * empty text back to -127, and also falls back to -127 with a warning when the text is not a valid
 * short.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

import org.apache.log4j.Logger;

final class MergeableInitOverride extends MergeableLabeledValue<String> {

	private static final Logger LOG = Logger.getLogger(MergeableInitOverride.class);

	@Override
	protected String peekLabelText() {
		return "Init Override";
	}

	@Override
	String peekData(CreatureTemplate ct) {
		short initOverride = ct.getInitOverride();
		if (initOverride == -127)
			return "";
		else
			return Integer.toString(initOverride);
	}

	@Override
	void pokeData(CreatureTemplate ct, String value) {
		if (value.isEmpty())
			ct.setInitOverride((short) -127);
		else {
			try {
				ct.setInitOverride(Short.parseShort(value));
			} catch (Exception e) {
				LOG.warn("Failed to parse: "+ value);
				ct.setInitOverride((short) -127);
			}
		}
	}

}
