package com.lorbenix.jadvanced.modular.control;

/**
 * Frames keep the size and place they are given; a demanded frame comes to the front.
 */
public class DefaultBehaviorControl extends AbstractBehaviorControl {
	public String getMapKey() {
		return "Default";
	}
}
