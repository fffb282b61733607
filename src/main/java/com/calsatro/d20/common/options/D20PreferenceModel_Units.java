/*
 * Converts map squares to displayed distance by keeping a multiplier and a suffix: Feet uses 5 and
 * an apostrophe, Meters 2 and "m", Natural 1 and no suffix. The mode itself is not stored;
 * accessMode infers it from the multiplier and suffix pair.
 */
package com.calsatro.d20.common.options;

public class D20PreferenceModel_Units {
	public static final String MODES [] = {"Feet", "Meters", "Natural"};
	private static final String MODE_FEET = "Feet";
	private static final String MODE_METERS = "Meters";
	private static final String MODE_NATURAL = "Natural";
	private double multiplier;
	private String shorthand;
	
	public static String defaultMode(){
		return MODE_FEET;
	}
	public D20PreferenceModel_Units(){
		assignMode(defaultMode());
	}
	
	public void assignMode(String mode){
		if(MODE_METERS.equals(mode)){
			multiplier = 2.0;
			shorthand = "m";
		} else if(MODE_NATURAL.equals(mode)){
			multiplier = 1.0;
			shorthand = "";
		}else{ //default..
			multiplier = 5.0;
			shorthand = "'";
		}
	}
	
	public String accessMode(){
		// A pair matching neither Meters nor Natural, as the setters can leave, is reset to Feet
		// values as a side effect of this read.
		if(2.0==multiplier && "m".equals(shorthand))
			return MODE_METERS;
		if(1.0==multiplier && "".equals(shorthand))
			return MODE_NATURAL;
		
		//defaults
		multiplier = 5.0;
		shorthand = "'";
		
		return MODE_FEET;
	}
	
	/**
	 * For 3 squares, Feet gives "15'" and Meters gives "6m".
	 */
	public String formatUnits(int squares){
		StringBuffer sb = new StringBuffer();
		sb.append(fromSquaresToUnits(squares));
		sb.append(getShorthand());
		return sb.toString();
	}

	public int fromSquaresToUnits(int squares){
		return (int)(squares * getMultiplier());
	}
	
	public int fromUnitsToSquares(int units){
		// The cast truncates toward zero, so 7 feet gives 7 / 5.0 = 1.4, which becomes 1 square.
		return (int)(units / getMultiplier());
	}

	public double getMultiplier(){
		return multiplier;
	}
	
	public String getShorthand(){
		return shorthand;
	}

	@Deprecated
	public void setMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}

	@Deprecated
	public void setShorthand(String string) {
		this.shorthand = string;
	}
}
