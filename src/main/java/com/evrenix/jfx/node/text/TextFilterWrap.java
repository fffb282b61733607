/*
 * Builds a filter text field stacked with a placeholder label and a reset button, whose visibility
 * follows whether the text is blank. Escape and the button both call reset, which empties the
 * field and gives it focus again. An optional key consumer sees each key press first and can
 * consume it to stop the Escape reset. Callers observe the filter through the text property.
 */
package com.evrenix.jfx.node.text;

import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.node.SimpleNodeWrap;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;

/**
 * A wrapped GUI component for typing a filter, like list selection.
 */
public class TextFilterWrap extends SimpleNodeWrap
{
	private final TextField _textFilter;
	/**
	 * Empty when the constructor got null, so the key handler needs no null check.
	 */
	private final Optional<Consumer<KeyEvent>> _typer;
	
	public TextFilterWrap() {
		this(null);
	}
	
	/**
	 * @param typer   Optional, ancillary processing for typing in the filter.
	 */
	public TextFilterWrap(final Consumer<KeyEvent> typer)
	{
		_typer = Optional.ofNullable(typer);
		// Created here rather than in buildNode, so peekTextProperty works before the node is
		// built.
		_textFilter = new TextField();
	}
	
	@Override
	protected Node buildNode()
	{
		final Label labelInert = JFXCommon.style(new Label("Type to filter"), "text-filter-inert-text");
		// Lets clicks on the placeholder fall through to the text field beneath it.
		labelInert.setMouseTransparent(true);
		final Button buttonReset = JFXCommon.style(new Button(" x "), "text-filter-reset-button");
		buttonReset.setTooltip(new Tooltip("Reset the filter"));
		buttonReset.setVisible(false);
		buttonReset.setOnAction(event -> reset());
		
		_textFilter.textProperty().addListener((observable, oldValue, newValue) -> {
			// Whitespace-only text counts as empty: "  " keeps the placeholder shown and the reset
			// button hidden.
			final boolean inert = newValue.trim().isEmpty();
			labelInert.setVisible(inert);
			buttonReset.setVisible(!inert);
		});
		
		_textFilter.setOnKeyPressed(event ->
		{
			_typer.ifPresent(typer -> typer.accept(event)); // Ancillary handling
			
			if (!event.isConsumed() && event.getCode().equals(KeyCode.ESCAPE)) {
				reset();
			}
		});
		
		StackPane.setAlignment(labelInert, Pos.CENTER_LEFT);
		StackPane.setAlignment(buttonReset, Pos.CENTER_RIGHT);
		StackPane.setMargin(buttonReset, new Insets(0, 4, 0, 0));
		// The argument order sets stacking, with the field at the bottom and the button on top so
		// it stays clickable.
		return new StackPane(_textFilter, labelInert, buttonReset);
	}
	
	public void reset() {
		_textFilter.setText("");
		_textFilter.requestFocus();
	}
	
	public StringProperty peekTextProperty() { return _textFilter.textProperty(); }
}
