package com.evrenix.jfx.node;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;

/**
 * Shows an image as large as fits the region, keeping its proportions, centered.
 */
public class ImageBestFitRegion extends Region
{
	private final ImageView _view;

	public ImageBestFitRegion(final Image image)
	{
		_view = new ImageView(image);
		_view.setPreserveRatio(true);
		_view.setSmooth(true);
		getChildren().add(_view);
	}

	@Override
	protected void layoutChildren()
	{
		final Image image = _view.getImage();
		// An image that failed to load has no size, and nothing to show.
		if (null == image || image.getWidth() <= 0 || image.getHeight() <= 0)
			return;
		final double w = getWidth();
		final double h = getHeight();
		final double scale = Math.min(w / image.getWidth(), h / image.getHeight());
		final double vw = image.getWidth() * scale;
		final double vh = image.getHeight() * scale;
		_view.setFitWidth(vw);
		_view.setFitHeight(vh);
		_view.relocate((w - vw) / 2, (h - vh) / 2);
	}
}
