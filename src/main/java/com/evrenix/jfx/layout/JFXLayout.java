package com.evrenix.jfx.layout;

import javafx.scene.Node;

/**
 * Places children from a pane's layoutChildren.
 */
public final class JFXLayout
{
	private JFXLayout() {}

	/**
	 * Fills the area from the pane's origin.
	 */
	public static void layoutInArea(final Node node, final double width, final double height)
	{
		layoutInArea(node, 0, 0, width, height);
	}

	public static void layoutInArea(final Node node, final double x, final double y, final double width, final double height)
	{
		node.resizeRelocate(x, y, width, height);
	}
}
