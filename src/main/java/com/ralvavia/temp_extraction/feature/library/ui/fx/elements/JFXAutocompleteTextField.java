/*
 * Watches the text and, after each change, takes the word that ends at the caret, meaning the run
 * of Java identifier characters just before it. It then fills a menu below the field with up to
 * ten known entries that start with that word, ignoring case. Picking one replaces everything from
 * the word's start up to the current caret with the entry and puts the caret after it. Any change
 * of focus hides the menu.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.elements;

import java.util.Set;
import java.util.TreeSet;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;

/**
 * A text field that, while a word is typed, offers the known entries starting with it in a menu
 * below; picking one puts it in place of the word.
 */
public class JFXAutocompleteTextField extends TextField {
	private static final int MAX_SHOWN = 10;

	/**
	 * Case-insensitive ordering makes entries that differ only in case count as one, and it lists
	 * suggestions alphabetically.
	 */
	private final Set<String> entries = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	private final ContextMenu suggestions = new ContextMenu();

	public JFXAutocompleteTextField(Set<String> entries) {
		if (entries != null)
			this.entries.addAll(entries);
		textProperty().addListener((observable, was, now) -> suggest());
		focusedProperty().addListener((observable, was, now) -> this.suggestions.hide());
	}

	private void suggest() {
		String text = getText() == null ? "" : getText();
		int caret = Math.min(getCaretPosition(), text.length());
		int start = caret;
		// For example, with text "cast fir" and the caret at the end, the scan stops at the space,
		// so start is 5 and word is "fir".
		while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1)))
			start--;
		String word = text.substring(start, caret);
		this.suggestions.getItems().clear();
		if (word.isEmpty()) {
			this.suggestions.hide();
			return;
		}
		// The menu items run later, so each one keeps the word's start as it was when it was
		// built.
		final int from = start;
		for (String entry : this.entries) {
			if (this.suggestions.getItems().size() == MAX_SHOWN)
				break;
			// Only an exact match is skipped, so word "fire" hides entry "fire" but still offers
			// "Fire".
			if (entry.regionMatches(true, 0, word, 0, word.length()) && !entry.equals(word)) {
				MenuItem item = new MenuItem(entry);
				item.setOnAction(event -> {
					String current = getText();
					int end = Math.min(getCaretPosition(), current.length());
					setText(current.substring(0, from) + entry + current.substring(end));
					positionCaret(from + entry.length());
				});
				this.suggestions.getItems().add(item);
			}
		}
		if (this.suggestions.getItems().isEmpty())
			this.suggestions.hide();
		else if (!this.suggestions.isShowing() && getScene() != null)
			this.suggestions.show(this, javafx.geometry.Side.BOTTOM, 0, 0);
	}
}
