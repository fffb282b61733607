package com.evrenix.jfx;

import java.net.URL;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;

import org.apache.log4j.Logger;

/**
 * Styling helpers for JavaFX nodes and scenes.
 */
public final class JFXCommon
{
	private final static Logger lg = Logger.getLogger(JFXCommon.class);

	private JFXCommon() {}

	/**
	 * Adds the style class to the node.
	 * @return  The node, for chaining
	 */
	public static <T extends Node> T style(final T node, final String styleClass)
	{
		node.getStyleClass().add(styleClass);
		return node;
	}

	/**
	 * Adds the style sheets to the scene; a missing (null) sheet is logged and skipped.
	 */
	public static void loadCSS(final Scene scene, final List<URL> sheets)
	{
		for (final URL sheet : sheets) {
			if (null == sheet) {
				lg.warn("Style sheet not found");
				continue;
			}
			scene.getStylesheets().add(sheet.toExternalForm());
		}
	}
}
