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

/**
 * Base for a creature's spellcasting. _template is transient, so it is left out of serialized
 * state and stays null until assignTemplate is called.
 */
public abstract class CreatureCapability_SpellCaster extends CreatureCapability {
	/**
	 * Also used to split the template's property values.
	 */
	protected static final String DELIM = "|";

	protected static final String SUB_DELIM = ";";

	protected static final String NO_SPELL_TOKEN = "~";
	
	protected transient CreatureCapabilityTemplate_SpellCaster _template;

	public void assignTemplate(CreatureCapabilityTemplate_SpellCaster template) {
		_template = template;
	}

	public CreatureCapabilityTemplate_SpellCaster accessTemplate() {
		return _template;
	}

	public abstract TabbedStackContent buildContent_Spell(
			AbstractApp app, SpellBeingCastListener listener, boolean editable);

	public abstract boolean debitSpell(GenericSpell spell, Object metadata);

	public abstract LinkedHashMap declareAvailableSpells();

	public abstract void rest();

	/**
	 * Returns a new array without the first match only. For example, removing "a" from
	 * {"a","b","a"} gives {"b","a"}. If there is no match, it logs and returns the same array.
	 */
	public static String[] removeSpellFromArray(final String[] spellsOriginal,
			final String spellToRemove) {
		for (int i = 0; i < spellsOriginal.length; i++) {
			if (spellToRemove.equals(spellsOriginal[i])) {
				String spells[] = new String[spellsOriginal.length - 1];
				// Copies the part before index i, then shifts the part after it left by one. For
				// example, with length 4 and i = 1, elements 0 and 2..3 end up at 0 and 1..2.
				if (i > 0)
					System.arraycopy(spellsOriginal, 0, spells, 0, i);
				if (i < spellsOriginal.length - 1)
					System.arraycopy(spellsOriginal, i + 1, spells, i,
							(spellsOriginal.length - i - 1));
				return spells;
			}
		}

		LoggingManager.severe(CreatureCapability_SpellCaster.class,
				"Failed to remove nonexistent spell: " + spellToRemove);
		return spellsOriginal;
	}

	/**
	 * Groups spells by level from 0 through 9, in ascending insertion order. Levels without spells
	 * are left out, and malformed spells are skipped with a warning.
	 */
	public static LinkedHashMap declareAvailableSpells(final String casterName,
			final GenericSpell spells[]) {
		final LinkedHashMap returnable = new LinkedHashMap();

		SpellUniverse universe = new SpellUniverse(spells);
		Map memorized = universe.spawnLevelList();

		for (byte l = 0; l <= 9; l++) {
			Byte level = new Byte(l);

			if (memorized.containsKey(level)) {
				final ArrayList spellsPerLevel = new ArrayList();

				Iterator i = ((Collection) memorized.get(level)).iterator();
				while (i.hasNext()) {
					try {
						spellsPerLevel.add(new SpellBeingCast(casterName,
								new GenericSpell((String) i.next(), l)));
					} catch (SpellMalformedException sme) {
						LoggingManager.warn(
								CreatureCapability_SpellCaster.class, sme
										.getMessage());
					}
				}

				returnable.put(level, spellsPerLevel);
			}
		}

		return returnable;
	}

	/**
	 * Imports the specified spells as spells known for this class.
	 * 
	 * @param spells
	 *            spells to import. cannot be null.
	 * @throws UnsupportedOperationException
	 *             if this class does not support a spells known concept.
	 */
	public abstract void importSpellsKnown(ImportedSpell[] spells);

	/**
	 * Imports the specified spells as spells memorized for this class.
	 * 
	 * @param spells
	 *            spells to import. cannot be null.
	 * @throws UnsupportedOperationException
	 *             if this class does not support a spells memorized concept.
	 */
	public abstract void importSpellsMemorized(ImportedSpell[] spells);

	/**
	 * Imports the specified domain spells for this class. Does nothing by
	 * default.
	 * 
	 * @param domains
	 *            domain spells to import.
	 */
	public void importSpellsDomain(Map domains) {
		//hook method
	}

}
