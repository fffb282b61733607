/*
 * Edits the set of rules in a product blueprint using one check box per key in
 * ProductBlueprintModel.KEYS. Loading ticks the boxes named in the blueprint; saving writes the
 * names of the ticked boxes back as a new set. isEmpty and size count ticked boxes.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

final class RulesProductAssetVC extends ProductAssetVC<Set<String>> {
	/**
	 * A LinkedHashMap keeps the boxes in KEYS order, which is the order the panel lays them out.
	 */
	private final Map<String, JCheckBox> boxes = new LinkedHashMap<>();

	RulesProductAssetVC() {
		final ActionListener wrp = useAsActionListener();

		for (String rule : ProductBlueprintModel.KEYS) {
			JCheckBox box = LAF.Check.common(rule);
			boxes.put(rule, box);

			// Every toggle is forwarded to this view's action listeners, so other views can react
			// to rule changes.
			box.addActionListener(wrp);
		}
	}

	@Override
	void initAdditional(DM dm, ProductBlueprintModel model) throws UserVisibleException {
		final Set<String> selectedRules = readFromBlueprint(dm, model);
		// The selection is applied later on the event thread; boxes are only ever ticked here,
		// never cleared.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (String rule : selectedRules) {
					boxes.get(rule).setSelected(true);
				}
			}
		});
	}

	@Override
	protected Set<String> readFromBlueprint(DM dm, ProductBlueprintModel model) throws UserVisibleException {
		return model.getRules();
	}

	@Override
	protected void writeToBlueprint(ProductBlueprintModel model) {
		// A fresh set is built on each write, so unticked rules drop out of the blueprint.
		Set<String> rules = new HashSet<>();
		for (Map.Entry<String, JCheckBox> entry : boxes.entrySet()) {
			if (entry.getValue().isSelected()) {
				rules.add(entry.getKey());
			}
		}
		model.setRules(rules);
	}

	@Override
	boolean isEmpty() {
		for (JCheckBox box : boxes.values()) {
			if (box.isSelected()) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected JComponent buildContent_Initial() {
		JComponent panel = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
		panel.setBorder(D20LF.Brdr.padded(2));

		for (JCheckBox box : boxes.values()) {
			panel.add(box);
		}

		return LAF.Area.sPane(LAF.Area.Hugging.top(panel));
	}

	@Override
	protected String peekType() {
		return "Rule";
	}

	@Override
	int size() {
		int ret = 0;
		for (JCheckBox box : boxes.values()) {
			if (box.isSelected()) {
				ret++;
			}
		}
		return ret;
	}
}
