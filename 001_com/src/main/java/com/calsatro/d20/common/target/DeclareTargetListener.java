package com.calsatro.d20.common.target;

/**
 * Told when a target is declared, for instance by clicking a creature on the map.
 */
public interface DeclareTargetListener {

	void recognizeDeclareTarget(Target_Abstract target);
}
