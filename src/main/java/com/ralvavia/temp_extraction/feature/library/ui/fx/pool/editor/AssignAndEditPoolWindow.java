/*
 * Edits deep copies of the trigger's pools, made by serialization. The trigger changes only when
 * OK calls save, which passes a new list of the copies to the trigger and then notifies the
 * listeners. Each selection change in the pool list first writes the form back into the pool shown
 * so far, then loads the newly selected pool. The feature check boxes write straight into the pool
 * shown. Pools taken from the creature's own list are cloned as well, so the originals stay as
 * they were.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Edits the pools of a trait or item: adds pools (new ones, or copies of the creature's own
 * pools), removes them, sets a pool's name, usage type, charges and flags, and picks the features
 * it holds. The work is done on copies of the pools; OK gives them to the trigger and tells the
 * listeners, Cancel leaves the trigger as it was. Build and show it on the JavaFX thread.
 */
public class AssignAndEditPoolWindow {
	private final FeatureTrigger trigger;
	private final List<Pool> localPools;
	private final List<Feature> features;
	private final boolean readOnly;
	/**
	 * Callers add listeners through getListeners before OK is pressed; with no listeners, save
	 * only updates the trigger.
	 */
	private final List<TableUpdateRequiredListener> listeners = new ArrayList<TableUpdateRequiredListener>();
	private final Stage stage = new Stage();

	/**
	 * Working copies, kept in step with poolList's items by the add and remove handlers.
	 */
	private final List<Pool> pools = new ArrayList<Pool>();
	private ListView<Pool> poolList;
	/**
	 * The pool the form holds; keepForm writes into it, and the feature check boxes read it and
	 * change it.
	 */
	private Pool shown;
	private TextField name, total, remaining;
	private ComboBox<PoolUsageTypes> usage;
	private CheckBox consumable, fromLibrary;
	private ListView<Feature> featureList;

	/**
	 * @param localPools the creature's own pools, which may be copied onto the trigger
	 * @param features the features the pools may hold
	 * @param readOnly shows the pools without saving them
	 */
	@SuppressWarnings("unchecked")
	public AssignAndEditPoolWindow(FeatureTrigger trigger, List<Pool> localPools, List<Feature> features, AbstractApp app, boolean readOnly) {
		this.trigger = trigger;
		this.localPools = localPools;
		this.features = features;
		this.readOnly = readOnly;
		// Cloned once here, so Cancel or simply closing the window leaves the trigger's own pools
		// untouched.
		this.pools.addAll((List<Pool>) ObjectLibrary.deepCloneUsingSerialization(new ArrayList<Pool>(trigger.getPools())));
	}

	public List<TableUpdateRequiredListener> getListeners() {
		return this.listeners;
	}

	public Stage getStage() {
		return this.stage;
	}

	public void build() {
		this.poolList = new ListView<Pool>(FXCollections.observableArrayList(this.pools));
		// Each selection change goes through show, including a change to null, and show saves the
		// form before switching.
		this.poolList.getSelectionModel().selectedItemProperty().addListener((observable, was, now) -> show(now));

		ComboBox<Object> add = new ComboBox<Object>();
		add.setPromptText("Add pool");
		add.getItems().add("New pool");
		add.getItems().addAll(this.localPools);
		add.setOnAction(event -> {
			Object picked = add.getValue();
			if (picked == null)
				return;
			Pool pool;
			// A local pool is cloned each time it is picked, so picking the same pool twice gives
			// two separate pools.
			if (picked instanceof Pool) {
				pool = (Pool) ObjectLibrary.deepCloneUsingSerialization((Pool) picked);
			} else {
				pool = new Pool();
				pool.setName("New pool");
				pool.setUsageType(PoolUsageTypes.PER_DAY);
			}
			this.pools.add(pool);
			this.poolList.getItems().add(pool);
			this.poolList.getSelectionModel().select(pool);
			// Clearing the selection lets the same entry be picked again; the action this fires
			// carries a null value and returns at the check above.
			add.getSelectionModel().clearSelection();
		});
		Button remove = new Button("Remove");
		remove.setOnAction(event -> {
			Pool pool = this.poolList.getSelectionModel().getSelectedItem();
			if (pool != null) {
				// The removed pool is not saved on OK, because save passes on only what is left in
				// pools.
				this.pools.remove(pool);
				this.poolList.getItems().remove(pool);
			}
		});
		VBox left = new VBox(4, new Label("Pools"), this.poolList, new HBox(4, add, remove));
		left.setPadding(new Insets(4));

		this.name = new TextField();
		this.usage = new ComboBox<PoolUsageTypes>(FXCollections.observableArrayList(PoolUsageTypes.values()));
		this.total = new TextField();
		this.remaining = new TextField();
		this.consumable = new CheckBox("Consumable");
		this.fromLibrary = new CheckBox("Features from library");
		GridPane form = new GridPane();
		form.setHgap(4);
		form.setVgap(4);
		form.setPadding(new Insets(4));
		form.addRow(0, new Label("Name"), this.name);
		form.addRow(1, new Label("Usage"), this.usage);
		form.addRow(2, new Label("Total charges"), this.total);
		form.addRow(3, new Label("Remaining charges"), this.remaining);
		form.add(this.consumable, 1, 4);
		form.add(this.fromLibrary, 1, 5);

		this.featureList = new ListView<Feature>(FXCollections.observableArrayList(this.features));
		// Each cell's property is built from shown when the cell is filled, and show calls refresh
		// so the boxes are rebuilt for the new pool.
		this.featureList.setCellFactory(CheckBoxListCell.forListView(feature -> {
			javafx.beans.property.SimpleBooleanProperty held = new javafx.beans.property.SimpleBooleanProperty(
					this.shown != null && this.shown.containsFeature(feature));
			held.addListener((observable, was, now) -> {
				if (this.shown == null)
					return;
				// The change applies at once to the shown copy, and it reaches the trigger only
				// through save.
				if (now)
					this.shown.attachFeature(feature);
				else
					this.shown.detachFeature(feature);
			});
			return held;
		}));
		VBox right = new VBox(4, new Label("Features of the pool"), this.featureList);
		right.setPadding(new Insets(4));

		Button ok = new Button("OK");
		ok.setDefaultButton(true);
		// In read-only mode everything can still be edited, but OK is disabled, so nothing is
		// saved.
		ok.setDisable(this.readOnly);
		ok.setOnAction(event -> save());
		Button cancel = new Button("Cancel");
		cancel.setCancelButton(true);
		cancel.setOnAction(event -> this.stage.close());
		HBox buttons = new HBox(4, ok, cancel);
		buttons.setPadding(new Insets(4));

		BorderPane root = new BorderPane();
		root.setLeft(left);
		root.setCenter(form);
		root.setRight(right);
		root.setBottom(buttons);
		this.stage.setTitle("Pools of " + this.trigger.getName());
		this.stage.setScene(new Scene(root));
		// Selecting the first pool fills the form; with no pools, nothing is selected and the form
		// stays empty.
		this.poolList.getSelectionModel().selectFirst();
		this.stage.show();
	}

	/**
	 * Keeps the form's values in the pool shown, then shows the other pool.
	 */
	private void show(Pool pool) {
		// This must run before shown is replaced, or the edits in the form would be lost or
		// written into the wrong pool.
		keepForm();
		this.shown = pool;
		boolean none = pool == null;
		this.name.setText(none ? "" : pool.getName());
		this.usage.setValue(none ? null : pool.getUsageType());
		this.total.setText(none ? "" : String.valueOf(pool.getTotalCharges()));
		this.remaining.setText(none ? "" : String.valueOf(pool.getRemainingCharges()));
		this.consumable.setSelected(!none && pool.isConsumable());
		this.fromLibrary.setSelected(!none && pool.isFetchFeaturesFromLibrary());
		this.featureList.refresh();
	}

	/**
	 * Charges that are not whole numbers leave the pool's charges as they were.
	 */
	private void keepForm() {
		// Nothing to keep before any pool has been shown.
		if (this.shown == null)
			return;
		this.shown.setName(this.name.getText().trim());
		// A cleared usage box leaves the pool's usage type as it was.
		if (this.usage.getValue() != null)
			this.shown.setUsageType(this.usage.getValue());
		// Both numbers are parsed before either is set; for example, total "5" with remaining "x"
		// changes neither charge.
		try {
			Integer totalCharges = Integer.valueOf(this.total.getText().trim());
			Integer remainingCharges = Integer.valueOf(this.remaining.getText().trim());
			this.shown.setTotalCharges(totalCharges);
			this.shown.setRemainingCharges(remainingCharges);
		} catch (NumberFormatException notANumber) {
			// the charges stay
		}
		this.shown.setConsumable(this.consumable.isSelected());
		this.shown.setFetchFeaturesFromLibrary(this.fromLibrary.isSelected());
		// Refreshes the list so it shows the new name.
		this.poolList.refresh();
	}

	private void save() {
		// The form is otherwise written back only on a selection change, so the last edits to the
		// shown pool need this call.
		keepForm();
		this.trigger.setPools(new ArrayList<Pool>(this.pools));
		for (TableUpdateRequiredListener listener : this.listeners)
			listener.update(this.trigger);
		this.stage.close();
	}
}
