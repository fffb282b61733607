/*
 * Static helpers that build JavaFX scenes and controls for Swing JFXPanels, and open links in the
 * system browser. pokeScene and pokeTransparentScene give JFXThread.runSafe a task that builds the
 * content, wraps it in a Scene, applies the stylesheet list from peekCSS through loadCSS, and sets
 * it on the panel. Each nested holder returns a new control passed to JFXCommon.style with a fixed
 * style name, so appearance rests on d20pro.css.
 */
package com.calsatro.d20;

import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.util.BrowserLauncher;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

import org.apache.log4j.Logger;

/**
 * Methods to support the JavaFX to Swing transition.
 *
 */
public class JFXLAF {

	private static final Logger lg = Logger.getLogger(JFXLAF.class);

	private JFXLAF() {
		// prevent instantiation
	}

	public static Scene loadCSS(Scene scene) {
		// Returns the scene it was given, so pokeScene can style a new Scene inline.
		JFXCommon.loadCSS(scene, peekCSS());
		return scene;
	}

	public static List<URL> peekCSS() {
		// The name is resolved relative to this class's package, so the file must sit beside
		// JFXLAF on the classpath; if it is absent, the single element is null.
		return Collections.singletonList(JFXLAF.class.getResource("d20pro.css"));
	}

	public static void pokeScene(JFXPanel jfx, Supplier<Parent> content) {
		// content.get() runs inside this task rather than in the caller, and every call builds a
		// new Scene for the panel.
		JFXThread.runSafe(() -> {
			// Keeps the JavaFX runtime alive after its last window closes, so later embedded
			// scenes can still be shown.
			Platform.setImplicitExit(false);
			Scene scene = loadCSS(new Scene(content.get()));
			jfx.setScene(scene);
		});
	}

	/**
	 * As pokeScene, with a transparent fill, so the Swing side shows through where the content
	 * paints nothing.
	 */
	public static void pokeTransparentScene(JFXPanel jfx, Supplier<Parent> content) {
		JFXThread.runSafe(() -> {
			Platform.setImplicitExit(false);
			Scene scene = loadCSS(new Scene(content.get()));
			scene.setFill(Color.TRANSPARENT);
			jfx.setScene(scene);
		});
	}

	public static void redirectURLToOS(String url) {
		try {
			BrowserLauncher.openURL(url);
		} catch (Exception e) {
			// Any failure is logged and swallowed, so callers get no signal that the browser did
			// not open.
			lg.error("Failed to open URL: " + url, e);
		}
	}

	public static class Bttn {
		public static class Sty {
			public static final String MINI_X = "minix";
			public static final String TABLE = "button-table";

			public static Button folder() {
				return icon("folder");
			}
		}

		public static Button normal() {
			Button button = new Button();
			// Every button from styled, icon and Sty.folder gets this hand cursor, since they all
			// go through normal.
			button.setCursor(Cursor.HAND);
			return button;
		}

		public static Button styled(String style) {
			return JFXCommon.style(normal(), style);
		}

		public static Button icon(String name) {
			// For example icon("folder") asks for style "button-folder", which is what Sty.folder
			// returns.
			return styled("button-" + name);
		}

		public static Button undecorate(Button button) {
			// setStyle replaces any inline style already on the button; this one clears the
			// background and border and removes the padding.
			button.setStyle("-fx-region-background: null; -fx-border-style: null; -fx-padding: 0;");
			return button;
		}
	}

	public static class TgglBttn {
		public static class Sty {
			public static final ToggleButton lock() {
				return TgglBttn.styled("togglebutton-lock");
			}
		}

		public static ToggleButton normal() {
			ToggleButton button = new ToggleButton();
			button.setCursor(Cursor.HAND);
			return button;
		}

		public static ToggleButton styled(String style) {
			return JFXCommon.style(normal(), style);
		}

		public static ToggleButton icon(String name) {
			// Uses the same "button-" prefix as Bttn.icon, while Sty.lock passes
			// "togglebutton-lock" to styled directly.
			return styled("button-" + name);
		}
	}

	public static class Pn {
		public static BorderPane borderPane() {
			return JFXCommon.style(new BorderPane(), "pane");
		}

		/**
		 * The buttons in a row, wrapping when the strip is too narrow.
		 */
		public static FlowPane buttonStrip(Node... buttons) {
			// Gaps of 4 separate the buttons both across and between wrapped rows, and the padding
			// adds 4 on every side.
			FlowPane strip = JFXCommon.style(new FlowPane(4, 4, buttons), "button-strip");
			strip.setPadding(new Insets(4));
			return strip;
		}

		public static class Grd {
			public static GridPane normal() {
				GridPane grid = JFXCommon.style(new GridPane(), "pane");
				grid.setHgap(4);
				grid.setVgap(4);
				return grid;
			}
		}
	}

	public static class Lbl {
		public static class Sty {
			public static Label sectionHeader(String text) {
				return JFXCommon.style(new Label(text), "label-section-header");
			}
		}
	}

	public static class TxtField {
		public static TextField defaultStyle() {
			return JFXCommon.style(new TextField(), "text-field-default");
		}
	}

	public static class Combo {
		public static <T> ComboBox<T> defaultStyle() {
			// T is inferred from the call site, so one method serves combo boxes of any item type.
			return JFXCommon.style(new ComboBox<T>(), "combo-box-default");
		}
	}

	public static class Tabs {
		public static TabPane defaultStyle() {
			return JFXCommon.style(new TabPane(), "tab-pane-default");
		}
	}
}
