package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Dimension;
import java.awt.Image;

/**
 * Renders a cell holding a template (creature, item) as its image, looked up by the template's
 * image id and scaled to the cell size.
 */
public abstract class AbstractScaledIconImageIDCellRenderer<T> extends ScaledIconCellRenderer {
	private final ImageProvider imageProvider;

	public AbstractScaledIconImageIDCellRenderer(final ImageProvider imageProvider) {
		this(imageProvider, DEFAULT_SIZE);
	}

	public AbstractScaledIconImageIDCellRenderer(final ImageProvider imageProvider, final Dimension size) {
		super(size);
		this.imageProvider = imageProvider;
	}

	protected abstract Image provideImage(T template, ImageProvider imageProvider);

	@SuppressWarnings("unchecked")
	@Override
	protected Image accessImage(final Object value) {
		return provideImage((T) value, this.imageProvider);
	}
}
