/*
 * Exposes exactly one SRDPlugin, a PRDAddOn, through the Factory interface.
 */
package com.ralvavia.plugin.srd.prd;

import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.calsatro.common.plugin.Factory;

import java.util.Collections;
import java.util.List;

public class CommandFactoryImpl implements Factory<SRDPlugin> {
	@Override
	public List<SRDPlugin> getPlugins() {
		// Each call makes a fresh PRDAddOn in an unmodifiable list.
		return Collections.singletonList(new PRDAddOn());
	}
}
