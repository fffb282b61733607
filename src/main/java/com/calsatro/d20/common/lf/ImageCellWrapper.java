/*
 * Pairs an image with an optional, changeable tooltip so table cells can render it and supply
 * hover text through TooltipProvider. LOCKED and UNLOCKED are shared instances for lock-state
 * columns. UNLOCKED uses a freshly created 16x16 ARGB image in place of an icon.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.lf.ui.TooltipProvider;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Image;

import javax.swing.ImageIcon;

public final class ImageCellWrapper implements TooltipProvider {
	public static final ImageCellWrapper LOCKED = new ImageCellWrapper(
			LAF.Icons.LOCKED, "This Content is locked");
	public static final ImageCellWrapper UNLOCKED = new ImageCellWrapper(
			new ImageIcon(JAdvImageFactory.newImageARGB(16, 16)),
			"This Content is unlocked");

	private final Image image;
	/**
	 * Not final: setTooltip can replace the text later, and provideTooltip returns whatever is
	 * current. Because LOCKED and UNLOCKED are shared, changing their text affects every cell that
	 * uses them.
	 */
	private String tooltip;

	public ImageCellWrapper(Image image) {
		this(image, null);
	}

	public ImageCellWrapper(Image image, String tooltip) {
		this.image = image;
		this.tooltip = tooltip;
	}

	public ImageCellWrapper(ImageIcon icon) {
		// The icon is unwrapped to its Image, so only the image is kept.
		this(icon.getImage(), null);
	}

	public ImageCellWrapper(ImageIcon icon, String tooltip) {
		this(icon.getImage(), tooltip);
	}

	public Image getImage() {
		return image;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	@Override
	public String provideTooltip() {
		return tooltip;
	}
}
