package com.calsatro.d20.dm.dlc.jfx;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Node;

/**
 * Static helpers for the marketplace's JavaFX nodes.
 */
final class JFXUtil {
	private JFXUtil() {
	}

	static void throwIfNotApplicationThread() throws IllegalStateException {
		if (!Platform.isFxApplicationThread())
			throw new IllegalStateException("Aborted because this operation must be performed in the FX Application thread");
	}

	static void throwIfApplicationThread() throws IllegalStateException {
		if (Platform.isFxApplicationThread())
			throw new IllegalStateException("Aborted because this operation must NOT be performed in the FX Application thread");
	}

	/**
	 * Runs once, the first time the node is laid out with a non-empty size; at once if it already
	 * has one.
	 */
	static void setOnFirstSized(final Node node, final Runnable runnable) {
		if (isSized(node.getLayoutBounds())) {
			runnable.run();
			return;
		}

		node.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
			@Override
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
				if (isSized(newValue)) {
					node.layoutBoundsProperty().removeListener(this);
					runnable.run();
				}
			}
		});
	}

	private static boolean isSized(Bounds bounds) {
		return bounds.getWidth() > 0 && bounds.getHeight() > 0;
	}
}
