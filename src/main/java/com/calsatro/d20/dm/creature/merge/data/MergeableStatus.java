/*
 * Lists a template's status names, one row each, with a 20 by 20 icon looked up by name in the
 * app's status binder. Two lists merge as their sorted union.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20ImageEffects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

final class MergeableStatus extends MergeableBox<ArrayList<String>, String> {

	@Override
	protected List<String> buildRows(ArrayList<String> statuses) {
		// The status list itself is the row list, so its order is the display order.
		return statuses;
	}

	@Override
	protected JComponent buildRow(String effect) {
		JLabel row = buildValueRow(effect, effect);
		ImageIcon iconSource = peekApp().accessBinder_Status().accessIcon(effect);
		ImageIcon rescaledIcon = new ImageIcon(D20ImageEffects.rescale(iconSource.getImage(), 20, 20, row));
		row.setIcon(rescaledIcon);
		return row;
	}

	@Override
	ArrayList<String> peekData(CreatureTemplate template) {
		return template.getStatus();
	}

	@Override
	void pokeData(CreatureTemplate template, ArrayList<String> status) {
		template.setStatus(status);
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	@Override
	ArrayList<String> merge(ArrayList<String> source, ArrayList<String> target) {
		// The HashSet union drops duplicates. For example, source [Prone, Blind] and target
		// [Blind] give [Blind, Prone] after sorting.
		Set<String> combined = new HashSet<String>(target);
		combined.addAll(source);
		ArrayList<String> sorted = new ArrayList<String>(combined);
		Collections.sort(sorted);
		return sorted;
	}

	@Override
	public String peekTitle() {
		return "Status";
	}

}
