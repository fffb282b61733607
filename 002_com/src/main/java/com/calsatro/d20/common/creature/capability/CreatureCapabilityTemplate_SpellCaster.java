/*
 * Builds spell-casting templates from a creature class's Properties. instantiate reads the
 * "SpellCaster" entry to create the named subclass reflectively and to set its binder and casting
 * ability. decode must follow, since it uses that binder to check each listed spell while building
 * the spell universe and the per-day table. Subclasses supply spawn, which creates the matching
 * per-creature capability.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.SpellBinder;
import com.calsatro.d20.common.game.spell.SpellMalformedException;
import com.calsatro.d20.common.game.spell.SpellNotInstalledException;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.game.spell.SpellsPerDay;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class CreatureCapabilityTemplate_SpellCaster extends CreatureCapabilityTemplate
{
	private static class Keys
	{
		private static final String SPELLCASTER_KEY = "SpellCaster",
									SPELLS_KEY = "Spells",
									PER_DAY_KEY = "PerDay";
	}

	private static final String DELIMITER = "|";

	public static CreatureCapabilityTemplate_SpellCaster instantiate(SpellBinder binder, Properties p) throws Exception
	{
		// The entry must have the form "<class name>|<ability name>". A missing second token makes
		// nextToken throw NoSuchElementException, and a class that is not a subclass of this type
		// fails the cast.
		StringTokenizer st = new StringTokenizer(p.getProperty(Keys.SPELLCASTER_KEY), CreatureCapabilityTemplate_SpellCaster.DELIMITER);
		
		String clazz = st.nextToken();
		
		// newInstance needs a no-argument constructor that the caller can reach.
		CreatureCapabilityTemplate_SpellCaster sct = (CreatureCapabilityTemplate_SpellCaster) Class.forName(clazz).newInstance();
		
		sct._binder = binder;
		sct.ability = D20Rules.Ability.getID(st.nextToken());
		
		return sct;
	}
	
	protected SpellBinder _binder;
	private SpellUniverse universe;
	private byte ability;
	/**
	 * Starts non-null so accessSpellsPerDay returns an empty table if decode is never called.
	 */
	private SpellsPerDay spellsPerDay = new SpellsPerDay();
		
	public abstract CreatureCapability_SpellCaster spawn();
	
	public void decode(CreatureClassTemplate template, Properties p)
	{
		this.universe = buildUniverse(this._binder, p);
		
		this.spellsPerDay = buildSpellsPerDay(p);
	}
	
	private SpellUniverse buildUniverse(SpellBinder binder, Properties p)
	{
		ArrayList universe = new ArrayList();
		// Reads keys Spells0 to Spells9. For example, Spells1 = "A|B" adds spells A and B at level
		// 1, and a missing key yields no tokens.
		for(byte level = 0; level <= 9; level++)
		{
			String sKey = Keys.SPELLS_KEY + Byte.toString(level);
			String sSpells = p.getProperty(sKey, "");
			StringTokenizer st = new StringTokenizer(sSpells,CreatureCapabilityTemplate_SpellCaster.DELIMITER);
			
			while(st.hasMoreTokens())
			{
				try
				{
					String sSpellName = st.nextToken();
					// Called only to validate. An uninstalled or malformed spell throws, is logged
					// as a warning and is left out, and the rest of the list still loads.
					binder.accessSpell(sSpellName);
					universe.add(new GenericSpell(sSpellName, level));
					
				}
				catch(SpellNotInstalledException sNIE){LoggingManager.warn(CreatureCapabilityTemplate_SpellCaster.class, sNIE.getMessage());}
				catch(SpellMalformedException sME){LoggingManager.warn(CreatureCapabilityTemplate_SpellCaster.class, sME.getMessage());}
			}
		}
		
		return new SpellUniverse(universe);
	}

	private SpellsPerDay buildSpellsPerDay(Properties p)
	{
		SpellsPerDay spellsPerDay = new SpellsPerDay();		
		
		// Reads keys PerDay1 to PerDay20, one per class level. A missing key passes an empty
		// tokenizer for that level.
		for(byte level = 1; level <= 20; level++)
		{
			String sKey = Keys.PER_DAY_KEY + Byte.toString(level);
			String sSpells = p.getProperty(sKey,"");
			StringTokenizer st = new StringTokenizer(sSpells, CreatureCapabilityTemplate_SpellCaster.DELIMITER);
			
			spellsPerDay.assignSpellsForLevel(level, st);
		}
		
		return spellsPerDay;
	}	

	public SpellBinder accessSpellBinder()
	{return this._binder;}
	
	public SpellUniverse accessUniverse()
	{return this.universe;}
	
	public byte accessAbility()
	{return this.ability;}
	
	public SpellsPerDay accessSpellsPerDay()
	{return this.spellsPerDay;}
	
}
