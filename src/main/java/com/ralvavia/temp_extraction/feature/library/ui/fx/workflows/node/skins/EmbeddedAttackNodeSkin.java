/*
 * Builds the editing panel for an attack node in the workflow graph: a seven-row grid of labelled
 * controls. Each control starts from the node's data model, and its listener writes every change
 * straight back under the matching key. Before laying out the grid, createView registers one input
 * connector and one damage output on the model. The input shares the ATTACK_NODE id with the
 * feature skin's attack output. Combo rows come from the inherited getComboBox, which is given an
 * options key and a selection key.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.JFXAutocompleteTextField;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class EmbeddedAttackNodeSkin extends CustomFlowNodeSkin {

    /**
     * Constructor.
     *
     * @param skinFactory the skin factory that creates this skin
     * @param model       the model
     * @param controller  the flow controller
     */
    public EmbeddedAttackNodeSkin(FXSkinFactory skinFactory, VNode model, VFlow controller) {
        super(skinFactory, model, controller);
    }

    @Override
    public Pane createView() {
        // Connectors go onto the VNode model, not into the returned pane.
        initConnectors();
        // Height is set on the model, while width is bounded only by the grid's 300 minimum.
        getModel().setHeight(320);
        GridPane gridPane = NodeFXContentFactory.newGridPane();
        gridPane.setMinWidth(300);

        // TO HIT
        Label tohitLabel = NodeFXContentFactory.newLabel("To Hit: ");
        // Suggestions are the Set stored under AUTOCOMPLETE_SCRIPTS, and the starting text is the
        // current to-hit string. A value of any other class under either key throws
        // ClassCastException while the view is built.
        JFXAutocompleteTextField tohit = NodeFXContentFactory.newAutocompleteTextField((Set<String>) getDataModel().getValue(AUTOCOMPLETE_SCRIPTS), (String) getDataModel().getValue(ATTACK_TO_HIT_VALUE_PROPERTY));
        // Every keystroke rewrites the stored to-hit value, so the model tracks the field's full
        // text.
        tohit.textProperty().addListener((observable, oldValue, newValue) -> getDataModel().addPair(ATTACK_TO_HIT_VALUE_PROPERTY, newValue));
        gridPane.add(tohitLabel, 0, 0);
        gridPane.add(tohit, 1, 0);

        // NAME
        Label nameLabel = NodeFXContentFactory.newLabel("Name: ");
        TextField name = NodeFXContentFactory.newTextField();
        // setText runs before the listener is added, so loading the name does not echo it back
        // into the model.
        name.setText((String) getDataModel().getValue(ATTACK_NAME_PROPERTY));
        name.textProperty().addListener((observable, oldValue, newValue) -> getDataModel().addPair(ATTACK_NAME_PROPERTY, newValue));
        gridPane.add(nameLabel, 0, 1);
        gridPane.add(name, 1, 1);
        // CRIT
        Label CritLabel = NodeFXContentFactory.newLabel("Crit: ");
        HBox critBox = new HBox();
        // Threat and multiplier share one grid cell, each bound to its own option key and
        // selection key.
        ComboBox<String> threatCombo = getComboBox(ATTACK_CRIT_THREAT_AVAIL_PROPERTY, ATTACK_CRIT_THREAT_PROPERTY);
        ComboBox<String> multCombo = getComboBox(ATTACK_CRIT_MULT_AVAIL_PROPERTY, ATTACK_CRIT_MULT_PROPERTY);
        critBox.getChildren().addAll(new Node[]{threatCombo, multCombo});
        gridPane.add(CritLabel, 0, 2);
        gridPane.add(critBox, 1, 2);

        // TYPE
        Label typeLabel = NodeFXContentFactory.newLabel("Type: ");
        HBox typeBox = new HBox();
        ComboBox<String> toHitTypeCombo = getComboBox(ATTACK_TO_HIT_TO_DAMAGE_AVAIL_TYPES_PROPERTY, ATTACK_TO_HIT_TYPE_PROPERTY);
        // This combo uses the same options key as the to-hit combo but a different selection key,
        // so the to-hit type and the to-damage type can differ.
        ComboBox<String> toDmfTypeCombo = getComboBox(ATTACK_TO_HIT_TO_DAMAGE_AVAIL_TYPES_PROPERTY, ATTACK_TO_DAMAGE_TYPE_PROPERTY);
        typeBox.getChildren().addAll(new Node[]{toHitTypeCombo, toDmfTypeCombo});
        gridPane.add(typeLabel, 0, 3);
        gridPane.add(typeBox, 1, 3);

        // VS
        Label vsLabel = NodeFXContentFactory.newLabel("Vs: ");
        ComboBox<String> vsCombo = getComboBox(ATTACK_AVAILT_VS_DEFENCE_PROPERTY, ATTACK_VS_DEFENCE_PROPERTY);
        gridPane.add(vsLabel, 0, 4);
        gridPane.add(vsCombo, 1, 4);

        // ATTACK TYPE
        Label attackTypeLabel = NodeFXContentFactory.newLabel("Cascade: ");
        ComboBox<String> attackTypeCombo = getComboBox(ATTACK_AVAIL_CASCADE_PROPERTY, ATTACK_CASCADE_PROPERTY);
        gridPane.add(attackTypeLabel, 0, 5);
        gridPane.add(attackTypeCombo, 1, 5);

        // STYLE
        Label styleLabel = NodeFXContentFactory.newLabel("Style: ");
        ComboBox<String> styleCombo = getComboBox(ATTACK_AVAIL_STYLE_PROPERTY, ATTACK_STYLE_PROPERTY);
        gridPane.add(styleLabel, 0, 6);
        gridPane.add(styleCombo, 1, 6);

        return gridPane;
    }

    private void initConnectors() {
        // Type and local id are both ATTACK_NODE, the same string FeatureNodeSkin uses for its
        // attack output.
        Connector feature = getModel().addInput(ATTACK_NODE);
        feature.setLocalId(ATTACK_NODE);

        // This output is typed ATTACK_DAMAGE_NODE but identified by ATTACK_DAMAGE_LIST_PROPERTY,
        // so a lookup by local id has to use the list key.
        Connector value = getModel().addOutput(ATTACK_DAMAGE_NODE);
        value.setLocalId(ATTACK_DAMAGE_LIST_PROPERTY);
    }

}
