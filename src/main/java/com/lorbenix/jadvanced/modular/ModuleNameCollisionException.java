package com.lorbenix.jadvanced.modular;

/**
 * A module was added under a key that another module already uses.
 */
public class ModuleNameCollisionException extends Exception {
	public ModuleNameCollisionException(String mapKey) {
		super("A module is already installed under the key: " + mapKey);
	}
}
