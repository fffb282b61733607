package com.evrenix.jfx.window;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * A window with content above an OK and a Cancel button. OK runs saveLogic, which closes the
 * window when it is done; Cancel closes it at once. Build it on the JavaFX thread.
 */
public abstract class FXOkCancelWindowTemplate extends Stage
{
	protected Node content;

	private final BorderPane _root;
	private final Button _buttonOK;
	private final Button _buttonCancel;

	protected FXOkCancelWindowTemplate()
	{
		_buttonOK = new Button("OK");
		_buttonOK.setDefaultButton(true);
		_buttonOK.setOnAction(event -> saveLogic());
		_buttonCancel = new Button("Cancel");
		_buttonCancel.setCancelButton(true);
		_buttonCancel.setOnAction(event -> closeWindow());

		final HBox buttons = new HBox(4, _buttonOK, _buttonCancel);
		buttons.setAlignment(Pos.CENTER_RIGHT);
		buttons.setPadding(new Insets(4));

		_root = new BorderPane();
		_root.setBottom(buttons);
		setScene(new Scene(_root));
	}

	public void setContent(final Node node)
	{
		content = node;
		_root.setCenter(node);
	}

	public void setDisableButtons(final boolean disable)
	{
		_buttonOK.setDisable(disable);
		_buttonCancel.setDisable(disable);
	}

	/**
	 * Saves what the user chose; called when OK is pressed.
	 */
	protected abstract void saveLogic();

	public void closeWindow()
	{
		close();
	}
}
