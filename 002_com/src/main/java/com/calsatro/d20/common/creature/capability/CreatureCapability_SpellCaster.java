/*
 * Base for per-creature spell casters. Each caster links to its template and supplies a spell
 * console, slot debiting, the spells available to cast and a rest step. Two static helpers serve
 * subclasses: one removes a name from a spell array, and one groups known spells by level into the
 * ordered map shape that declareAvailableSpells returns.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.game.spell.SpellMalformedException;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CreatureCapability_SpellCaster extends CreatureCapability
{
	protected static final String DELIM = "|", SUB_DELIM = ";", NO_SPELL_TOKEN = "~";
		
	/**
	 * Transient, so it is null after deserialization until assignTemplate is called again.
	 */
	protected transient CreatureCapabilityTemplate_SpellCaster _template;

	public void assignTemplate(CreatureCapabilityTemplate_SpellCaster template)
	{this._template = template;}
	
	public CreatureCapabilityTemplate_SpellCaster accessTemplate()
	{return this._template;}
	
	public abstract TabbedStackContent buildContent_Spell(AbstractApp app, SpellBeingCastListener listener, boolean canCastSpells);
	
	/**
	 * If adequate spell slots are not available, return false.
	 */
	abstract public boolean debitSpell(GenericSpell spell, Object newBeingCast);

	/**
	 * Maps each Byte level to an ArrayList of SpellBeingCast, with levels in ascending order in
	 * the shown implementations.
	 */
	public abstract LinkedHashMap declareAvailableSpells();
	
	public abstract void rest();
	
	
	/**
	 * Returns a new array without the first match. Example: removing "b" from [a, b, c] copies a,
	 * then copies c into index 1, giving [a, c]. If the name is absent, it logs a severe message
	 * and returns the same array.
	 */
	public static String[] removeSpellFromArray(String[] spellsArray, String spellName)
	{	
		String adjustedSpellList[] = null;

		for(int i = 0; i < spellsArray.length; i++)
		{		
				if(spellName.equals(spellsArray[i]))
				{				

					adjustedSpellList = new String[spellsArray.length - 1];				

					if(i > 0)
						System.arraycopy(spellsArray, 0, adjustedSpellList, 0, i);				

					if(i < spellsArray.length - 1)
						System.arraycopy(spellsArray, i + 1, adjustedSpellList, i, spellsArray.length - i - 1);					


					return adjustedSpellList;
				}
				
		
		
		
			
		}
		
		
		LoggingManager.severe(CreatureCapability_SpellCaster.class, "Failed to remove nonexistent spell: " + spellName);	
		adjustedSpellList = spellsArray;	
	

		return adjustedSpellList;
	}

	
	public static LinkedHashMap declareAvailableSpells(String casterName, GenericSpell[] spellsKnown)
	{		
		LinkedHashMap linked = new LinkedHashMap();
		
		SpellUniverse tempUniverse = new SpellUniverse(spellsKnown);
		
		Map spellUniverseMap = tempUniverse.spawnLevelList();
		
		
		// Walks levels 0 to 9 in order so the LinkedHashMap yields ascending levels. Levels absent
		// from the universe get no entry, and malformed names are logged and skipped.
		for (byte i = 0; i <= 9; i++)
		{			
			Byte logicalLevel = new Byte(i);	

			if (spellUniverseMap.containsKey(logicalLevel))
			{				
				ArrayList zumSpells = new ArrayList();
			
				Collection levelSpells = (Collection)spellUniverseMap.get(logicalLevel);
				

				Iterator iter = levelSpells.iterator();
				while(iter.hasNext())
				{
					try
					{
						String sSpellName = (String) iter.next();
						zumSpells.add(new SpellBeingCast(casterName, new GenericSpell(sSpellName, i)));
					}
					catch(SpellMalformedException sME)
					{LoggingManager.warn(CreatureCapability_SpellCaster.class, sME.getMessage());}
				}	
				
			
				linked.put(logicalLevel, zumSpells);
				
			}							
			
		}
		
		return linked;
	}

	public void importSpellsDomain(Map spellsDomain)
	{}
	
	public abstract void importSpellsKnown(ImportedSpell[] known);
	
	public abstract void importSpellsMemorized(ImportedSpell[] memorized);

}
