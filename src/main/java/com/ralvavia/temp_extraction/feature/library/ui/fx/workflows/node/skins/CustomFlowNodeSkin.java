package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataKeys;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.mapping.util.NodeDataModel;
import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.util.NodeFXContentFactory;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXFlowNodeSkinBase;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;

/**
 * The window of a node of the feature workflow editor, showing the view its subclass builds. The
 * view edits the node's data model, which is the node's value object.
 */
public abstract class CustomFlowNodeSkin extends FXFlowNodeSkinBase implements NodeDataKeys {

	public CustomFlowNodeSkin(FXSkinFactory skinFactory, VNode model, VFlow controller) {
		super(skinFactory, model, controller);
	}

	/**
	 * The controls of the node.
	 */
	public abstract Pane createView();

	@Override
	public void updateView() {
		super.updateView();
		getNode().setContentPane(createView());
	}

	/**
	 * The node's data model; a node without one gets an empty one.
	 */
	protected NodeDataModel getDataModel() {
		Object value = getModel().getValueObject().getValue();
		if (!(value instanceof NodeDataModel)) {
			value = new NodeDataModel();
			getModel().getValueObject().setValue(value);
		}
		return (NodeDataModel) value;
	}

	/**
	 * A combo box offering the values listed under availableKey, showing and setting the value
	 * under selectedKey.
	 */
	@SuppressWarnings("unchecked")
	protected ComboBox<String> getComboBox(String availableKey, String selectedKey) {
		ComboBox<String> combo = NodeFXContentFactory.newCombo();
		List<String> available = (List<String>) getDataModel().getValue(availableKey);
		if (available != null)
			combo.getItems().addAll(available);
		combo.getSelectionModel().select((String) getDataModel().getValue(selectedKey));
		combo.valueProperty().addListener((observable, was, now) -> getDataModel().addPair(selectedKey, now));
		return combo;
	}
}
