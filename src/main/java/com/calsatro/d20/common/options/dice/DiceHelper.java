/*
 * Stores user-made dice as one XML file each under a relative directory, and parses roll text such
 * as "2d8+1". Saving and deleting encode the die's name the same way loading decodes the file
 * name, so a name maps back to the same file. Each determine method lower-cases and trims the
 * text, pulls out one part, and falls back to a default and logs when parsing fails.
 */
package com.calsatro.d20.common.options.dice;

import com.calsatro.d20.common.dice.CustomDice;
import com.calsatro.d20.common.util.XML;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;

public class DiceHelper
{
	/**
	 * Resolved against the process working directory.
	 */
	private static String getDicePath()
	{
		return "user/dice";
	}
	
	/**
	 * Returns an empty list when the directory is missing. A file that fails to parse is logged
	 * and skipped, so one bad file does not stop the rest from loading.
	 */
	public static ArrayList loadSavedDice() 
	{
		ArrayList dice = new ArrayList();
		try
		{
			File diceFileDir = new File(getDicePath());
			if(diceFileDir.exists())
			{
				File[] diceFiles = diceFileDir.listFiles();
				for(int diceFileCounter = 0; diceFileCounter < diceFiles.length; diceFileCounter++)
				{
					// Subdirectories are skipped.
					if(diceFiles[diceFileCounter].isFile())
					{
						File diceFile = diceFiles[diceFileCounter];
						try
						{
							CustomDice die = (CustomDice) XML.fromXML(diceFile);
							// The decoded file name becomes the die's name, replacing any name
							// read from the XML.
							die.assignName(FileLibrary.decodeIllegalCharacters(diceFile.getName()));
							dice.add(die);
						}
						catch(Exception exc)
						{
							LoggingManager.warn(DiceHelper.class,"Failed to load dice from: " + diceFile.getAbsolutePath(),exc);
						}
					}
				}
			}
		}
		catch(Exception exc)
		{
			LoggingManager.severe(DiceHelper.class,"Failed to load saved dice",exc);
		}
		return dice;
	}
	
	public static void saveDice(CustomDice dice) 
	{
		try
		{
			XML.toXML(dice, new File(getDicePath(), FileLibrary.encodeIllegalCharacters(dice.accessName())));
		}
		catch(Exception e)
		{
			LoggingManager.severe(DiceHelper.class,"Error occured while saving the custom dice: ",e);
		}
	}
	
	public static void deleteDice(CustomDice dice)
	{
		try
		{
			FileLibrary.deleteOrThrow(new File(getDicePath(), FileLibrary.encodeIllegalCharacters(dice.accessName())));
		}
		catch(Exception e)
		{
			LoggingManager.severe(DiceHelper.class,"Error occured while deleting the custom dice.",e);
		}
	}
	
	/**
	 * Takes the text after the first "d" and cuts it at a "+" or "-": "2d8+1" gives "8+1", then
	 * "8", so 8. Text with no "d" returns 4. A failed parse such as "2dx" also returns 4, because
	 * the assignment never runs.
	 */
	public static int determineFace(String value)
	{
		String face = ""; int faceValue = 4;
		String formula = value.toLowerCase().trim();
		try
		{
			int faceIndex = formula.indexOf("d");
			if(faceIndex >= 0)
			{
				face = formula.substring(faceIndex + 1);
				if(face.contains("+"))
				{
					face = face.split("\\+")[0];
					faceValue = Integer.parseInt(face);
				}
				else if(face.contains("-"))
				{
					face = face.split("\\-")[0];
					faceValue = Integer.parseInt(face);
				}
				else
				{
					faceValue = Integer.parseInt(face);
				}
			}
		}
		catch(Exception e)
		{
			LoggingManager.warn(CustomDice.class, "Error occured while trying to determine the face value of this roll.\n" + e.getMessage());
		}
		return faceValue;
	}
	
	/**
	 * Parses the text before the first "d": "3d6" gives 3. "d20", text with no "d", or a prefix
	 * that does not parse all give 1.
	 */
	public static int determineDiceCount(String value)
	{
		String quantity = ""; int quantityValue = 1;
		String formula = value.toLowerCase().trim();
		try
		{
			int faceIndex = formula.indexOf("d");
			if(faceIndex >= 0)
			{
				if(faceIndex == 0)
				{
					quantityValue = 1;
				}
				else
				{
					quantity = formula.substring(0, faceIndex);
					quantityValue = Integer.parseInt(quantity);
				}
			}
		}
		catch(Exception exc)
		{
			LoggingManager.warn(CustomDice.class, "Error occured while trying to determine the number of dice to roll.",exc);
		}
		return quantityValue;
	}
	
	/**
	 * Uses the text after the first "+", or else the text after the first "-" negated: "1d6+2"
	 * gives 2, "1d6-2" gives -2, and "1d6" gives 0.
	 */
	public static int determineModifier(String value)
	{
		String modifier = ""; int modifierValue = 0;
		String formula = value.toLowerCase().trim();
		try
		{
			if(formula.contains("+"))
			{
				modifier = formula.split("\\+")[1];
				modifierValue = Integer.parseInt(modifier);
			}
			else if(formula.contains("-"))
			{
				modifier = formula.split("\\-")[1];
				modifierValue = Integer.parseInt(modifier);
				modifierValue = 0 - modifierValue;
			}
		}
		catch(Exception exc)
		{
			LoggingManager.warn(CustomDice.class,"Error occured while trying to determine the face value of this roll.",exc);
		}
		return modifierValue;
	}
}
