/*
 * Builds the editing panel for a feature node: name, publisher, cost, level, action-word flag and
 * text, and type. Each control is loaded from the node's data model and written back by a listener
 * on every change. createView first attaches seven output connectors to the model, three of them
 * limited to a single link. It then sizes the node 320 wide by 275 high and fills a seven-row
 * grid.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

public class FeatureNodeSkin extends CustomFlowNodeSkin {


    /**
     * Constructor.
     *
     * @param skinFactory the skin factory that creates this skin
     * @param model       the model
     * @param controller  the flow controller
     */
    public FeatureNodeSkin(FXSkinFactory skinFactory, VNode model, VFlow controller) {
        super(skinFactory, model, controller);
    }

    @Override
    public Pane createView() {

        initConnectors();
        getModel().setHeight(275);
        getModel().setWidth(320);
        GridPane gridPane = NodeFXContentFactory.newGridPane();

        // NAME
        Label nameLabel = NodeFXContentFactory.newLabel("Name: ");
        TextField name = NodeFXContentFactory.newTextField();
        name.setText((String) getDataModel().getValue(FEATURE_NAME_PROPERTY));
        // The text is set before the listener is attached, so loading the stored name does not
        // write it back.
        name.textProperty().addListener((observable, oldValue, newValue) -> getDataModel().addPair(FEATURE_NAME_PROPERTY, newValue));
        gridPane.add(nameLabel, 0, 0);
        gridPane.add(name, 1, 0);

        // PUBLISHER
        Label pubLabel = NodeFXContentFactory.newLabel("Publisher: ");
        TextField publisher = NodeFXContentFactory.newTextField();
        publisher.setText((String) getDataModel().getValue(FEATURE_PUBLISHER_PROPERTY));
        publisher.textProperty().addListener((observable, oldValue, newValue) -> getDataModel().addPair(FEATURE_PUBLISHER_PROPERTY, newValue));
        gridPane.add(pubLabel, 0, 1);
        gridPane.add(publisher, 1, 1);

        // COST
        Label costLabel = NodeFXContentFactory.newLabel("Cost: ");
        TextField cost = NodeFXContentFactory.newTextField();
        // String.valueOf lets a numeric value display and turns a missing entry into the text
        // "null". The listener then stores whatever is typed, so the entry becomes a String.
        cost.setText(String.valueOf(getDataModel().getValue(FEATURE_COST_PROPERTY)));
        cost.textProperty().addListener((observable, oldValue, newValue) -> getDataModel().addPair(FEATURE_COST_PROPERTY, newValue));
        gridPane.add(costLabel, 0, 2);
        gridPane.add(cost, 1, 2);

        // LEVEL
        Label levelLabel = NodeFXContentFactory.newLabel("Level: ");
        TextField level = NodeFXContentFactory.newTextField();
        level.setText(String.valueOf(getDataModel().getValue(FEATURE_LEVEL_PROPERTY)));
        level.textProperty().addListener((observable, oldValue, newValue) -> getDataModel().addPair(FEATURE_LEVEL_PROPERTY, newValue));
        gridPane.add(levelLabel, 0, 3);
        gridPane.add(level, 1, 3);

        // ACTION WORD
        Label useActionLabel = NodeFXContentFactory.newLabel("Use action word: ");
        CheckBox useActionCheck = NodeFXContentFactory.newCheckBox();
        // the flag is stored as "1"/"0" below, so "1" must read back as selected
        useActionCheck.setSelected(Boolean.valueOf(String.valueOf(getDataModel().getValue(FEATURES_USE_ACTIONWORD_PROPRERTY))) || "1".equals(String.valueOf(getDataModel().getValue(FEATURES_USE_ACTIONWORD_PROPRERTY))));
        useActionCheck.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // newValue can be unboxed directly because selectedProperty is a boolean property
                // and never reports null.
                if(newValue){
                    getDataModel().addPair(FEATURES_USE_ACTIONWORD_PROPRERTY, "1");
                }else{
                    getDataModel().addPair(FEATURES_USE_ACTIONWORD_PROPRERTY, "0");
                }
            }
        });
        Label actionLabel = NodeFXContentFactory.newLabel("Action word: ");
        TextField action = NodeFXContentFactory.newTextField();
        action.setText(String.valueOf(getDataModel().getValue(FEATURE_ACTIONWORD_PROPERTY)));
        action.textProperty().addListener((observable, oldValue, newValue) -> getDataModel().addPair(FEATURE_ACTIONWORD_PROPERTY, newValue));
        // The checkbox and the action word take rows 4 and 5, which is why the type combo goes on
        // row 6.
        gridPane.add(useActionLabel, 0, 4);
        gridPane.add(useActionCheck, 1, 4);
        gridPane.add(actionLabel, 0, 5);
        gridPane.add(action, 1, 5);

        // FEATURE TYPE
        Label featureType = NodeFXContentFactory.newLabel("Type: ");
        // This is the private no-argument getComboBox below, which is tied to the feature type
        // keys.
        ComboBox<String> typeBox = getComboBox();
        gridPane.add(featureType, 0,6);
        gridPane.add(typeBox, 1,6);


        return gridPane;
    }

    private void initConnectors() {
        // Each output uses one title string as both type and local id; the attack skin's input
        // uses the same ATTACK_NODE string.
        Connector effect = getModel().addOutput(EFFECT_NODE);
        effect.setLocalId(EFFECT_NODE);

        Connector map = getModel().addOutput(MAP_TEMPLATE_NODE);
        map.setLocalId(MAP_TEMPLATE_NODE);

        Connector duration = getModel().addOutput(DURATION_NODE);
        duration.setLocalId(DURATION_NODE);
        // Duration accepts only one link. Log entry and description below get the same limit,
        // while the effect, map template, save and attack outputs keep the library default.
        duration.setMaxNumberOfConnections(1);

        Connector savingThrow = getModel().addOutput(SAVING_THROW_NODE);
        savingThrow.setLocalId(SAVING_THROW_NODE);

        Connector attack = getModel().addOutput(ATTACK_NODE);
        attack.setLocalId(ATTACK_NODE);

        Connector logEntry = getModel().addOutput(LOG_ENTRY_NODE);
        logEntry.setLocalId(LOG_ENTRY_NODE);
        logEntry.setMaxNumberOfConnections(1);

        Connector descriptionEntry = getModel().addOutput(DESCRIPTION_NODE);
        descriptionEntry.setLocalId(DESCRIPTION_NODE);
        descriptionEntry.setMaxNumberOfConnections(1);
    }

    /**
     * Fills the combo from the List under EFFECT_AVAILABLE_TRIGGER_PROPERTY through a raw cast. It
     * then selects the string stored under FEATURE_TYPE_PROPERTY and writes each later choice back
     * under that key.
     */
    private ComboBox<String> getComboBox() {
        List<String> possible = (List) getDataModel().getValue(EFFECT_AVAILABLE_TRIGGER_PROPERTY);
        ComboBox<String> featureType = NodeFXContentFactory.newCombo();
        // Items must be in place before select, so that a stored type present in the list is
        // matched on load.
        featureType.getItems().addAll(possible);
        featureType.getSelectionModel().select((String) getDataModel().getValue(FEATURE_TYPE_PROPERTY));
        // The listener is attached after the initial select, so loading the stored type does not
        // write it back.
        featureType.valueProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> getDataModel().addPair(FEATURE_TYPE_PROPERTY, (String) newValue));

        return featureType;
    }

}
