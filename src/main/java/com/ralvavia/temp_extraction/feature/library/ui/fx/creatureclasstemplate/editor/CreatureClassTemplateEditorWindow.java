package com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.editor;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Edits a creature class template's library entry: its name, source and product. OK saves them
 * into the template and tells the listeners; the class's rules stay as they are. Build and show
 * it on the JavaFX thread.
 */
public class CreatureClassTemplateEditorWindow {
	private final List<TableUpdateRequiredListener> listeners;
	private final CreatureClassTemplate template;
	private final Stage stage = new Stage();

	/**
	 * @param behaviors the library's feature behaviors, which the class may grant
	 * @param triggers the library's enabled traits and items, which the class may grant
	 * @param inLibrary whether the template is the library's own
	 */
	public CreatureClassTemplateEditorWindow(List<TableUpdateRequiredListener> listeners, CreatureClassTemplate template,
			List<FeatureBehavior> behaviors, List<FeatureTrigger> triggers, AbstractApp app, boolean inLibrary) {
		this.listeners = listeners;
		this.template = template;
	}

	public Stage getStage() {
		return this.stage;
	}

	public void build() {
		TextField name = new TextField(this.template.getName());
		TextField source = new TextField(this.template.getSource());
		TextField product = new TextField(this.template.getProduct());
		GridPane form = new GridPane();
		form.setHgap(4);
		form.setVgap(4);
		form.setPadding(new Insets(4));
		form.addRow(0, new Label("Name"), name);
		form.addRow(1, new Label("Source"), source);
		form.addRow(2, new Label("Module/Product"), product);
		form.addRow(3, new Label("Variant of"), new Label(String.valueOf(this.template.accessVariantOfClass())));

		Button ok = new Button("OK");
		ok.setDefaultButton(true);
		ok.setDisable(this.template.isEncrypted() || !this.template.isEditable());
		ok.setOnAction(event -> {
			this.template.setName(name.getText().trim());
			this.template.setSource(source.getText().trim());
			this.template.setProduct(product.getText().trim());
			for (TableUpdateRequiredListener listener : this.listeners)
				listener.update(this.template);
			this.stage.close();
		});
		Button cancel = new Button("Cancel");
		cancel.setCancelButton(true);
		cancel.setOnAction(event -> this.stage.close());
		HBox buttons = new HBox(4, ok, cancel);
		buttons.setPadding(new Insets(4));

		BorderPane root = new BorderPane(form);
		root.setBottom(buttons);
		this.stage.setTitle(this.template.getName());
		this.stage.setScene(new Scene(root));
		this.stage.show();
	}
}
