package com.calsatro.d20.common.game.creatureclass;

/**
 * A creature class that no installed rules content defines.
 */
public class CreatureClassNotInstalledException extends Exception {

	public CreatureClassNotInstalledException(String className) {
		super(className + " is not installed");
	}
}
