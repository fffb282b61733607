/*
 * Pairs a money kind's full name with the amount read from the array at index mip. toString shows
 * only the amount.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.D20Rules;

final class MoneyRow {
	final String _name;
	Integer _amount;

	MoneyRow(byte mip, Integer[] array) {
		_name = D20Rules.Money.getFullName(mip);
		this._amount = array[mip];
	}

	@Override
	public String toString() {
		return this._amount.toString();
	}
}
