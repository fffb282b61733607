package com.ralvavia.temp_extraction.feature.library.ui.fx.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A modal window in which the user picks entries from a list. Until it is confirmed with OK, the
 * selection is empty. Show it on the JavaFX thread.
 */
abstract class ChoiceWindow<E> {
	private final List<E> choices;
	private final Window owner;
	private final List<E> selected = new ArrayList<E>();

	ChoiceWindow(Collection<E> choices, Window owner) {
		this.choices = new ArrayList<E>(choices);
		this.owner = owner;
	}

	protected abstract String title();

	protected abstract boolean multiple();

	/**
	 * Controls shown under the list, or null.
	 */
	protected Node options() {
		return null;
	}

	/**
	 * Shows the window and waits until it is closed.
	 */
	public void showdAndWait() {
		final Stage stage = new Stage();
		stage.setTitle(title());
		stage.initModality(Modality.APPLICATION_MODAL);
		if (this.owner != null)
			stage.initOwner(this.owner);

		final ListView<E> list = new ListView<E>(FXCollections.observableArrayList(this.choices));
		list.getSelectionModel().setSelectionMode(multiple() ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
		if (multiple())
			list.getSelectionModel().selectAll();
		else
			list.getSelectionModel().selectFirst();

		final Button ok = new Button("OK");
		ok.setDefaultButton(true);
		ok.setOnAction(event -> {
			this.selected.clear();
			this.selected.addAll(list.getSelectionModel().getSelectedItems());
			stage.close();
		});
		final Button cancel = new Button("Cancel");
		cancel.setCancelButton(true);
		cancel.setOnAction(event -> stage.close());

		final VBox bottom = new VBox(4);
		if (options() != null)
			bottom.getChildren().add(options());
		bottom.getChildren().add(new HBox(4, ok, cancel));
		bottom.setPadding(new Insets(4));

		final BorderPane root = new BorderPane(list);
		root.setTop(new Label(title()));
		root.setBottom(bottom);
		stage.setScene(new Scene(root, 360, 400));
		stage.showAndWait();
	}

	/**
	 * What the user picked with OK; empty after Cancel.
	 */
	protected List<E> chosen() {
		return this.selected;
	}
}
