/*
 * Passes its display name, home page address and creature index address to SRDAddOn, which does
 * the loading, searching and creature reading.
 */
package com.ralvavia.plugin.srd.prd;

import com.ralvavia.plugin.srd.SRDAddOn;

/**
 * The Pathfinder Reference Document.
 */
public class PRDAddOn extends SRDAddOn {
	public PRDAddOn() {
		super("Pathfinder PRD", "https://paizo.com/pathfinderRPG/prd/", "https://paizo.com/pathfinderRPG/prd/bestiary/monsterIndex.html");
	}
}
