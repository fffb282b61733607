/*
 * Picks dice icon styles for buttons and remembers the chosen style in a preferences file whose
 * whole content is the style directory name. initialize must run first, because it creates the
 * DiceResources that every other instance method reads. updateDiceStyle switches the style and
 * writes the resolved name back. The button builders look up normal, hover and pressed icons by
 * the die's side count.
 */
package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.dice.CustomDice;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceRollListener;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public final class DiceLAF
{
	private DiceResources diceResources;
		
	private String currentDicePath;
	
	/**
	 * A missing prefs file or a read error leaves the path null, and DiceResources then
	 * substitutes its default style.
	 */
	public void initialize(File diePrefs)
	{
		try
		{
			if(diePrefs.isFile()) {
				//We have some info here. It should contain prefs.
				currentDicePath = new String(FileLibrary.getBytesFromSmallFile(diePrefs));
			} else {
				currentDicePath = null;
			}
		}
		catch(Exception err)
		{
			currentDicePath = null; //just in case
			LoggingManager.warn(DiceLAF.class,"Failed to load dice prefs",err);
		}
		
		diceResources = new DiceResources(currentDicePath);
	}
	
	/**
	 * Builds one die per listed side count, named "d" plus that count, so 20 becomes "d20".
	 */
	public static ArrayList<CustomDice> defineCommonDice(ArrayList<Integer> common)
	{
		ArrayList dice = new ArrayList();
		for (Integer intOfDie : common){
			int face = intOfDie;
			dice.add(new CustomDice(new Dice (1,face,0), "d" + face));
		}
		return dice;
	}
	
	public void updateDiceStyle(File dicePrefs, String dicePath) {		
		//Switch to it
		diceResources.loadDice(dicePath);
		
		//Update Path Pref
		currentDicePath = diceResources.getCurrentDiePath();
		
		//Write it out
		try {
			// Writes the name read back from DiceResources, not the argument, so a null request
			// stores the default style name.
			FileLibrary.writeDataToFile(currentDicePath.getBytes(), dicePrefs);
		} catch(Exception err) {
			LoggingManager.warn(DiceLAF.class,"Failed to write dice dir pref",err);
		}
	}
	
	/**
	 * Restyles an existing button in place after a style change. Die sizes that have no icons show
	 * the d6 set.
	 */
	public void changeDieStyle(CustomDice die, JButton button) {
		int sides = die.getDice().getSides();
		button.setIcon(diceResources.getDiceIcon(sides));
		button.setRolloverIcon(diceResources.getDiceHoverIcon(sides));
		button.setPressedIcon(diceResources.getDiceClickIcon(sides));
		button.repaint();
	}
	
	public JButton buildCustomDiceButton(CustomDice die, DiceRollListener listener) {
		return buildCustomDiceButton(die,new RollCustomDiceAction(die, listener));
	}
	
	public JButton buildCustomDiceButton(CustomDice die, RollCustomDiceAction action) {
		return createDiceButton(action, diceResources.getDiceIcon(die.getDice().getSides()), diceResources.getDiceHoverIcon(die.getDice().getSides()), diceResources.getDiceClickIcon(die.getDice().getSides()));
	}
	
	public static JButton createDiceButton(Action action, ImageIcon defaultIcon, ImageIcon hoverIcon, ImageIcon clickIcon)
	{
		JButton ret = new JButton(action);
		ret.setCursor(LAF.HAND_CURSOR);
		ret.setName("IconOnlyButton");
		
		ret.setIcon(defaultIcon);
		ret.setPressedIcon(clickIcon);
		ret.setRolloverIcon(hoverIcon);

		return ret;
	}

}
