/*
 * Names the color roles of the game log with built-in defaults, and lets a properties file in the
 * fixed preference folder override any of them by constant name. Overrides only apply after
 * initialize: if the file is missing it writes every default to it and keeps the built-ins,
 * otherwise each constant with a readable six-digit hex value goes into a static map that getColor
 * checks first. applyColor sets the color on text tokens and leaves other token kinds alone.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public enum GameLogColors{

	DEFAULT			(Color.LIGHT_GRAY),
	
	JUDGE			(Color.RED),
	TELL			(Color.YELLOW),
	OOC				(new Color(173,255,47)),
	INFO			(Color.ORANGE),

	SYSTEM			(Color.RED),
	TELL_ERROR		(new Color(255,239,213)),
	
	DIE_TOTAL		(Color.CYAN),
	INDIVIDUAL_DIE	(Color.GRAY),
	
	DAMAGE			(Color.YELLOW),
	HEALING			(Color.GREEN),
	NEUTRAL			(Color.WHITE)
	
	;
	
	private final Color color;
	/**
	 * Keyed by constant name; a constant with no entry here falls back to its built-in color.
	 */
	private static Map<String, Color> overrides = new HashMap<String, Color>();
	private static final GameLogColors[] ORDERED_VALUES = { DEFAULT, JUDGE, TELL, OOC, INFO, SYSTEM, TELL_ERROR,
		DIE_TOTAL, INDIVIDUAL_DIE, DAMAGE, HEALING, NEUTRAL };
	
	GameLogColors(Color color){
		this.color=color;
	}
	
	public Color getColor(){
		Color override = overrides.get(this.toString());
		if(null!=override)
			return override;
		return color;
	}
	
	private static File overrideFile(AbstractApp app){
		return new File(app.getFixedPrefFolder(), "gamelogcolors.txt");
	}
	
	public static void initialize(AbstractApp app){
		File overrideFile = overrideFile(app);
		// When the file is missing the defaults are written out and the built-ins stay in use for
		// this run.
		if(!overrideFile.isFile()){
			LoggingManager.warn(GameLogColors.class, "No override file: "+overrideFile);
			writeDefaults(overrideFile);
			return;
		}
		
		Properties overrideProperties = new Properties();
		try{
			FileLibrary.loadProperties(overrideProperties, overrideFile);
			
			// Each constant is loaded on its own, and loadOverride catches its own errors, so one
			// bad value does not stop the rest.
			GameLogColors[] orderedArray = GameLogColors.values();
			for(GameLogColors value:orderedArray)
				loadOverride(value, overrideProperties);
			
		}catch(Exception e){
			LoggingManager.warn(GameLogColors.class, "Failed to initialize", e);
			return;
		}
	}
	
	private static void writeDefaults(File overrideFile){
		try{
			Properties props = new Properties();
			for(GameLogColors value : GameLogColors.values()){
				// OR-ing in 0xFF000000 forces eight hex digits, so substring(2) drops the alpha
				// and keeps leading zeros: Color(0,0,255) gives ff0000ff, stored as 0000ff.
				String redHex = Integer.toHexString(value.color.getRGB()|0xFF000000).substring(2);
				props.setProperty(value.toString(), redHex);
			}
			
			FileLibrary.storeProperties(props, overrideFile, null);
		}catch(Exception e){
			LoggingManager.warn(GameLogColors.class, "Failed to populateWithOverrides", e);
		}
	}
	
	/**
	 * Reads the first six characters as red, green and blue pairs, ignoring any more; "adff2f"
	 * gives 173, 255, 47. Short or non-hex text throws, and loadOverride catches it.
	 */
	private static Color parseHex(String hex){
		int red,green,blue;
		red=Integer.parseInt(hex.substring(0,2),16);
		green=Integer.parseInt(hex.substring(2,4),16);
		blue=Integer.parseInt(hex.substring(4,6),16);
		return new Color(red,green,blue);
	}
	
	private static void loadOverride(GameLogColors value, Properties overrideProperties){
		try{
			String hex=overrideProperties.getProperty(value.toString());
			if(null!=hex){
				Color color=parseHex(hex);
				overrides.put(value.toString(), color);
			}else{
				LoggingManager.warn(GameLogColors.class, "No color override for: "+value+". Using fallback.");
			}
		}catch(Exception e){
			LoggingManager.warn(GameLogColors.class, "Failed to initialize: "+value, e);
		}
	}
	
	/**
	 * Positive harm is damage, negative is healing, zero is neutral: -5 gives HEALING.
	 */
	public static GameLogColors resolveHPDelta(int harmTotal){
		if(harmTotal>0)
			return DAMAGE;
		else if(harmTotal<0)
			return HEALING;
		else
			return NEUTRAL;
	}
		
	/**
	 * Same rule as the array form below: only text tokens take the color.
	 */
	public void applyColor(List<GameLogEntryToken> tokens){
		Iterator<GameLogEntryToken> iter = tokens.iterator();
		while(iter.hasNext()){
			GameLogEntryToken gletn = iter.next();
			
			if(gletn instanceof GameLogEntryToken_Text)
				((GameLogEntryToken_Text)gletn).setTextColor(this);
		}
	}
	
	public void applyColor(GameLogEntryToken[] tokens){
		for(GameLogEntryToken gletn : tokens)
		{
			
			if(gletn instanceof GameLogEntryToken_Text)
				((GameLogEntryToken_Text)gletn).setTextColor(this);
		}
	}
}
