package com.ralvavia.temp_extraction.plugin.feature.model.enums;

/**
 * How a pool's charges are used. The order matters: a special ability's use mode m (at will, per
 * day, per init, charge) is the constant at m + 1.
 */
public enum PoolUsageTypes {
	ON_EQUIP("On Equip"),
	AT_WILL("At Will"),
	PER_DAY("Per Day"),
	PER_INIT("Per Init"),
	CHARGE("Charge"),
	RECHARGE("Recharge"),
	AMMO("Ammunition");

	private final String name;

	PoolUsageTypes(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
