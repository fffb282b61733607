package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.JFXAutocompleteTextField;

import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Makes the controls of the feature workflow editor's nodes, all in one style.
 */
public final class NodeFXContentFactory {
	private NodeFXContentFactory() {
	}

	public static GridPane newGridPane() {
		GridPane grid = new GridPane();
		grid.setHgap(4);
		grid.setVgap(4);
		grid.setPadding(new Insets(4));
		return grid;
	}

	public static Label newLabel(String text) {
		return new Label(text);
	}

	public static TextField newTextField() {
		return new TextField();
	}

	public static CheckBox newCheckBox() {
		return new CheckBox();
	}

	public static <T> ComboBox<T> newCombo() {
		ComboBox<T> combo = new ComboBox<T>();
		combo.setMaxWidth(Double.MAX_VALUE);
		return combo;
	}

	/**
	 * A text field holding the text that suggests the entries (for instance script names) that
	 * start with the word being typed.
	 */
	public static JFXAutocompleteTextField newAutocompleteTextField(Set<String> entries, String text) {
		JFXAutocompleteTextField field = new JFXAutocompleteTextField(entries);
		field.setText(text);
		return field;
	}
}
