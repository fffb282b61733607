package com.lorbenix.jadvanced.modular;

/**
 * A module that acts when its closed frame is shown again.
 */
public interface ModuleDefProperty_TakeActionOnDemand {
	void takeActionOnDemand();
}
