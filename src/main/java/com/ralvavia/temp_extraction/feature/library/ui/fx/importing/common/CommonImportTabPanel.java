package com.ralvavia.temp_extraction.feature.library.ui.fx.importing.common;

import java.util.List;

import javafx.scene.Node;

/**
 * A tab of an import window: the entries offered for import, of which the user picks some.
 */
public interface CommonImportTabPanel<T> {
	Node build();

	List<T> getSelected();
}
