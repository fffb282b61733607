package com.calsatro.d20.dm.console.mapwizard;

/**
 * Holds a zoom factor, labelled as "2x" or ".5x", and compares two levels by exact factor.
 */
final class ZoomLevel {
	final double _factor;
	
	ZoomLevel(double d) {
		_factor = d;
	}
	
	@Override
	public String toString() {
		if( _factor >= 1 ) {
			// Factors of 1 or more are truncated, so 1.5 shows as "1x".
			return Integer.toString((int)_factor) + "x";
		}
		
		String str = Double.toString(_factor);
		//Drop the leading zero
		str = str.substring(1);
		
		return str + "x";
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ZoomLevel && _factor == ((ZoomLevel)obj)._factor;
	}
}
