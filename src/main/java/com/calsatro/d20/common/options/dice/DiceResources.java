/*
 * Loads the normal, hover and pressed icons for each supported die size from one style directory
 * and serves them by side count. Paths take the form
 * res/img/dicebag/dice/<style>/d<sides><suffix>.png, where the suffix is empty, "-hover" or
 * "-click". loadDice replaces the whole map, so after a style change every lookup sees the new
 * set.
 */
package com.calsatro.d20.common.options.dice;

import com.lorbenix.common.logging.LoggingManager;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class DiceResources
{
	//Size/Sides of dice
	public static final int D2 = 2;
	public static final int D3 = 3;
	public static final int D4 = 4;
	public static final int D6 = 6;
	public static final int D8 = 8;
	public static final int D10 = 10;
	public static final int D12 = 12;
	public static final int D20 = 20;
	public static final int D100 = 100;
	/**
	 * These are the sizes loadDice builds icon sets for. getIconPack falls back to D6 for any
	 * other size.
	 */
	public static final int[] ALL_DICE = new int[]{D2, D3, D4, D6, D8, D10, D12, D20, D100};

	
	
	public static final ImageIcon loadIconNormal(String dieDir, String stem) {
		return loadIcon(dieDir,stem);
	}
	
	public static final ImageIcon loadIconHover(String dieDir, String stem) {
		return loadIcon(dieDir,stem+"-hover");
	}
	
	public static final ImageIcon loadIconPress(String dieDir, String stem) {
		return loadIcon(dieDir,stem+"-click");
	}
	
	private static final ImageIcon loadIcon(String dieDir, String stem) {
		return new ImageIcon("res/img/dicebag/dice/"+dieDir+'/'+stem+".png");
	}
	
	
	
	private Map<Integer, IconPack> iconPacks;	
	private String diePath;
	
	public DiceResources(String diePath)
	{
		loadDice(diePath);
	}
	
	public String getCurrentDiePath() {
		return diePath;
	}
	
	/**
	 * A null or one-character name selects the "dice-blue" set. For example, null builds d2
	 * through d100 from res/img/dicebag/dice/dice-blue.
	 */
	public void loadDice(String dieDir) {
		iconPacks = new HashMap<Integer, IconPack>();
		try
		{
			//Invoke Default
			if(dieDir == null || dieDir.length() == 1)
				dieDir = "dice-blue";
			
			// Must be assigned before the loop, because each IconPack reads diePath from this
			// instance while it is being built.
			diePath = dieDir;
			
			for(int die : ALL_DICE) {
				iconPacks.put(new Integer(die), new IconPack("d"+die));
			}
			
			LoggingManager.info(DiceResources.class,"Loaded dice icons.");
		}
		catch(Exception exc)
		{
			LoggingManager.severe(DiceResources.class,"Failed to load all dice icons. "+exc.getMessage());
		}
	}
	
	
	/**
	 * An inner class so its constructor can read the enclosing diePath. Its three icons are fixed
	 * once built.
	 */
	private class IconPack
	{
		private final ImageIcon icon; 
		private final ImageIcon hoverIcon; 
		private final ImageIcon clickIcon; 
		
		private IconPack(String stem) {
			this.icon = loadIconNormal(diePath, stem);
			this.hoverIcon = loadIconHover(diePath, stem);
			this.clickIcon = loadIconPress(diePath, stem);
		}		
	}
	
	private IconPack getIconPack(int die) {
		IconPack iconPack = iconPacks.get(new Integer(die));
		if(null == iconPack)
		{
			// Unknown die sizes fall back to the d6 icons
			iconPack = iconPacks.get(new Integer(D6));
		}
		
		return iconPack;
	}	
	
	public ImageIcon getDiceIcon(int die) {
		return getIconPack(die).icon;
	}
	
	public ImageIcon getDiceHoverIcon(int die) {
		return getIconPack(die).hoverIcon;
	}
	
	public ImageIcon getDiceClickIcon(int die) {
		return getIconPack(die).clickIcon;
	}
}
