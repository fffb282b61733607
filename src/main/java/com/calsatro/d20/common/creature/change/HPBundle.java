/*
 * Serializable holder of three short values (current, maximum and temporary hit points), stored in
 * a fixed array in that order.
 */
package com.calsatro.d20.common.creature.change;

import java.io.Serializable;

public class HPBundle implements Serializable{

	public HPBundle(short peekHP, short peekMax, short peekTemp) {
		this._data = new short[]{peekHP,peekMax,peekTemp};
	}
	
	final short[] _data;
	
	public short peekHP() {
		return this._data[0];
	}
	
	public short peekMax() {
		return this._data[1];
	}
	
	public short peekTemp() {
		return this._data[2];
	}
	
	/**
	 * Two bundles are equal when their arrays match position by position, so all three values must
	 * agree.
	 */
	public boolean equals(Object obj) {
		short[] otherArray = ((HPBundle)obj)._data;
		if(this._data.length!=otherArray.length) return false;
		for(int i=0;i<this._data.length;i++)
			if(this._data[i]!=otherArray[i])
				return false;
		return true;
	}
}
