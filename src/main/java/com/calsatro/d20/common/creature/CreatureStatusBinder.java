/*
 * Sets up a zipped image binder named "status" with 32-pixel icons and standard sizing turned on,
 * and exposes the shared "more" icon through a static accessor.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.ZippedImageBinder;

import javax.swing.ImageIcon;

public class CreatureStatusBinder extends ZippedImageBinder {
	private static final ImageIcon MORE_ICON = LAF.Icons.MORE;

	private static final String BINDER_NAME = "status";

	public static final int ICON_DIM = 32;

	public CreatureStatusBinder() {
		super(BINDER_NAME, ICON_DIM);
	}

	@Override
	protected boolean ensureStandardSize() {
		return true;
	}

	public static ImageIcon getMoreStatusIcon() {
		return MORE_ICON;
	}
}
