package com.calsatro.d20.dm.console.createmap;

/**
 * Representation of the zoom level ratio
 * using a double
 */
@Deprecated
final class ZoomLevel {
	/**
	 * A value of 0.5 is 50%, a value of 1 is 100%, and a value of 2 is 200%
	 */
	final double _factor;

	/**
	 * Constructs the ZoomLevel using a decimal where:<br>
	 * <code>1 == 100%</code><br>
	 * <code>2 == 200%</code><br>
	 * <code>0.50 == 50%</code>
	 * @param decimal
	 */
	ZoomLevel(double decimal) {
		_factor = decimal;
	}

	@Override
	public String toString() {
		// The cast truncates, so 0.333 shows as "33%".
		return Integer.toString((int) (_factor * 100)) + "%";
	}

	@Override
	public boolean equals(Object obj) {
		return this._factor == ((ZoomLevel) obj)._factor;
	}
}
