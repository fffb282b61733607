/*
 * Merge row for the template's optional base attack bonus override, carried as text; no override
 * maps to an empty string, and an empty string maps back to none.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;

import org.apache.log4j.Logger;

public class MergeableBABOverride extends MergeableLabeledValue<String> {
	private static final Logger LOG = Logger.getLogger(MergeableBABOverride.class);

	public MergeableBABOverride() {
		super();
	}
	
	@Override
	protected String peekLabelText() {
		return "BAB Override";
	}

	@Override
	String peekData(CreatureTemplate template) {
		Integer babOverride = template.getOverrideBAB();
		return null != babOverride ? babOverride.toString() : "";
	}
	
	@Override
	void pokeData(CreatureTemplate template, String newOverride) {
		// An empty string clears the override. Text that doesn't parse as an integer is logged and
		// also clears it, so "5" sets 5 and "x" sets none.
		if(newOverride.isEmpty()) {
			template.setOverrideBAB(null);
		}else{
			try {
				Integer newValue = Integer.valueOf(newOverride);
				template.setOverrideBAB(newValue);
			}catch(Exception e) {
				LOG.warn("Failed to parse: "+newOverride);
				template.setOverrideBAB(null);
			}
		}
	}
	
	

}
