/*
 * Builds a stack of four product-selection slots, pre-filled from the model's featured product
 * IDs, and writes the chosen IDs back into that list. The constructor reads `getFeatured()` once;
 * any slot beyond the list's size starts with a null reference. `commit` first checks that every
 * slot holds a product and only then clears and refills the list, so a failed check leaves the
 * list untouched.
 */
package com.calsatro.d20.common.live.content.manage;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class FeaturedArea extends JComponent {

	private static final Logger LOG = Logger.getLogger(FeaturedArea.class);

	/**
	 * Fixed slot count: a featured list longer than four shows only its first four entries, and
	 * `commit` leaves exactly four.
	 */
	private static final int SLOT_COUNT = 4;

	private final MarketplaceModel _model;

	private final List<SelectedProductArea> _areas;

	FeaturedArea(MarketplaceModel model) {
		_model = model;
		setBorder(D20LF.Brdr.titled("Featured Products"));
		List<Integer> features = model.getFeatured();
		int featureCount = features.size();

		_areas = new ArrayList<SelectedProductArea>(SLOT_COUNT);
		// Zero rows with one column gives a single column that grows with each added slot, with a
		// 2-pixel vertical gap.
		setLayout(new GridLayout(0, 1, 0, 2));
		for (int i = 0; i < SLOT_COUNT; i++) {
			Integer ref = null;
			if (i < featureCount) {
				ref = features.get(i);
			}
			// Slot labels are 1-based, so index 0 becomes "Slot 1".
			SelectedProductArea area = new SelectedProductArea("Slot " + Integer.toString(i + 1), ref, _model);
			add(area.buildView());

			_areas.add(area);
		}
	}

	void commit(MarketplaceModel model) throws UserVisibleException {
		for (SelectedProductArea area : _areas) {
			if (null == area.peekProduct()) {
				throw new UserVisibleException("Please select all " + SLOT_COUNT + " selected Products");
			}
		}
		// The list that `getFeatured` returns is cleared and refilled in place; no new list is set
		// on the model.
		List<Integer> features = model.getFeatured();
		features.clear();
		for (SelectedProductArea area : _areas) {
			features.add(Integer.valueOf(area.peekProduct().getId()));
		}
	}

}
