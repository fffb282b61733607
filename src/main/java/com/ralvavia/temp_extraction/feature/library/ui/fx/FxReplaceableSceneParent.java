package com.ralvavia.temp_extraction.feature.library.ui.fx;

import javafx.scene.Parent;

/**
 * A JavaFX console whose scene can show another view (an editor) for a while, and be blocked
 * while a window it opened is busy.
 */
public interface FxReplaceableSceneParent {
	/**
	 * Shows the parent in place of the console's own view until restoreParent.
	 */
	void setTempParent(Parent parent);

	void restoreParent();

	void addBlocking();

	void removeBlocking();
}
