/*
 * Passes its display name, home page address and creature index address to SRDAddOn, which does
 * all the work.
 */
package com.ralvavia.plugin.srd.d20srd;

import com.ralvavia.plugin.srd.SRDAddOn;

/**
 * The d20 System Reference Document.
 */
public class D20SRDAddOn extends SRDAddOn {
	public D20SRDAddOn() {
		super("d20 SRD", "https://www.d20srd.org/", "https://www.d20srd.org/indexes/monsters.htm");
	}
}
