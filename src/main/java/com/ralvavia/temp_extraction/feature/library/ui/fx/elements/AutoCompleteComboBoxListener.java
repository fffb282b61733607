package com.ralvavia.temp_extraction.feature.library.ui.fx.elements;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Makes an editable combo box narrow its list, as the user types, to the items that start with
 * the typed text (ignoring case), and open the list while there are any.
 */
public class AutoCompleteComboBoxListener<T> {
	private final ComboBox<T> comboBox;
	private final List<T> all;

	public AutoCompleteComboBoxListener(ComboBox<T> comboBox) {
		this.comboBox = comboBox;
		this.all = new ArrayList<T>(comboBox.getItems());
		comboBox.addEventHandler(KeyEvent.KEY_RELEASED, this::typed);
	}

	private void typed(KeyEvent event) {
		KeyCode code = event.getCode();
		if (code == KeyCode.UP || code == KeyCode.DOWN || code == KeyCode.ENTER || code == KeyCode.TAB || code == KeyCode.ESCAPE)
			return;
		String text = this.comboBox.getEditor().getText();
		List<T> matching = new ArrayList<T>();
		for (T item : this.all)
			if (String.valueOf(item).regionMatches(true, 0, text, 0, text.length()))
				matching.add(item);
		int caret = this.comboBox.getEditor().getCaretPosition();
		this.comboBox.setItems(FXCollections.observableArrayList(matching));
		this.comboBox.getEditor().setText(text);
		this.comboBox.getEditor().positionCaret(caret);
		if (matching.isEmpty())
			this.comboBox.hide();
		else
			this.comboBox.show();
	}
}
