/*
 * Shows a template's money with one row per coin name in D20Rules.Money.NAMES, and merges two
 * templates by keeping the larger amount of each coin. The data is an Integer array indexed by
 * coin number, read through getMoney and written through setMoney.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

final class MergeableMoney extends MergeableBox<Integer[], MoneyRow> {

	private static final int moneyCount = D20Rules.Money.NAMES.length;

	@Override
	protected List<MoneyRow> buildRows(Integer[] data) {
		List<MoneyRow> rows = new ArrayList<MoneyRow>(moneyCount);
		for (int b = 0; b < moneyCount; b++) {
			rows.add(new MoneyRow((byte) b, data));
		}
		return rows;
	}

	@Override
	protected JComponent buildRow(MoneyRow row) {
		Integer amount = row._amount;
		// A zero amount yields no row, so only the coins the creature carries are listed.
		if (amount == 0)
			return null;

		return buildLabeledValueRow(row._name, amount.toString(), row);
	}

	@Override
	Integer[] peekData(CreatureTemplate template) {
		Integer[] moneys = new Integer[moneyCount];
		for (int b = moneyCount; b-- > 0;) {
			moneys[b] = template.getMoney((byte) b);
		}
		return moneys;
	}

	@Override
	void pokeData(CreatureTemplate template, Integer[] moneys) {
		for (int b = moneyCount; b-- > 0;) {
			template.setMoney((byte) b, moneys[b]);
		}
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	@Override
	Integer[] merge(Integer[] source, Integer[] target) {
		Integer[] preferred = new Integer[moneyCount];
		for (int b = moneyCount; b-- > 0;) {
			// Takes the larger amount per coin. For example, source {5, 0} and target {3, 7} give
			// {5, 7}, and ties take the target's value.
			preferred[b] = source[b] > target[b] ? source[b] : target[b];
		}

		return preferred;
	}

	@Override
	public String peekTitle() {
		return "Money";
	}

}
