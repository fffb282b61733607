/*
 * Builds a spellcaster template from properties in two steps. instantiate reads "SpellCaster" as a
 * class name and an ability separated by "|", creates that class by reflection, and attaches the
 * spell binder and ability id. decode must come after instantiate because it uses that binder. It
 * builds the spell universe from "Spells0" to "Spells9" and the spells-per-day table from
 * "PerDay1" to "PerDay20". Each of those values is a "|"-separated list.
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

public abstract class CreatureCapabilityTemplate_SpellCaster extends CreatureCapabilityTemplate {
	private static final String TOKEN_DELIMITER = "|";

	protected SpellBinder _binder;

	private SpellUniverse universe;
	private byte ability;
	private SpellsPerDay spellsPerDay;

	public abstract CreatureCapability_SpellCaster spawn();

	public static CreatureCapabilityTemplate_SpellCaster instantiate(SpellBinder spellBinder, Properties properties) throws Exception {
		// If the property is missing, StringTokenizer gets null and throws. If there are fewer
		// than two tokens, nextToken throws. Either way the exception propagates out of
		// instantiate.
		StringTokenizer kvTokens = new StringTokenizer(properties.getProperty("SpellCaster"), "|");
		String handlerClass = kvTokens.nextToken();

		// The named class needs an accessible no-argument constructor and must be a subclass of
		// this type. Otherwise reflection or the cast throws.
		CreatureCapabilityTemplate_SpellCaster template = (CreatureCapabilityTemplate_SpellCaster) Class.forName(handlerClass).newInstance();
		template._binder = spellBinder;
		template.ability = D20Rules.Ability.getID(kvTokens.nextToken());
		return template;
	}

	/**
	 * spellsPerDay starts empty and the universe starts null until decode runs.
	 */
	public CreatureCapabilityTemplate_SpellCaster() {
		this.spellsPerDay = new SpellsPerDay();
	}

	public void decode(CreatureClassTemplate chassis, Properties extendedParameters) {
		this.universe = buildSpellUniverse(this._binder, extendedParameters);
		this.spellsPerDay = buildSpellsPerDay(extendedParameters);
	}

	private SpellUniverse buildSpellUniverse(SpellBinder binder, Properties extendedParameters) {
		ArrayList<GenericSpell> spells = new ArrayList<>();
		// Covers levels 0 to 9 inclusive. For example, level 3 reads the key "Spells3", and a
		// missing key gives no tokens.
		for (byte lvl = 0; lvl <= 9; lvl = (byte) (lvl + 1)) {
			String spellLevelKey = "Spells" + Byte.toString(lvl);
			String rawTemplateNames = extendedParameters.getProperty(spellLevelKey, "");

			StringTokenizer templateNameTokenizer = new StringTokenizer(rawTemplateNames, TOKEN_DELIMITER);
			while (templateNameTokenizer.hasMoreTokens()) {
				try {
					String templateName = templateNameTokenizer.nextToken();
					// The result is not kept; the call only screens names. A name that makes the
					// binder throw is logged and skipped, and the remaining names are still read.
					binder.accessSpell(templateName);
					spells.add(new GenericSpell(templateName, lvl));
				} catch (SpellNotInstalledException e) {
					LoggingManager.warn(CreatureCapabilityTemplate_SpellCaster.class, e.getMessage());
				} catch (SpellMalformedException e) {
					LoggingManager.warn(CreatureCapabilityTemplate_SpellCaster.class, e.getMessage());
				}
			}
		}

		return new SpellUniverse(spells);
	}

	private SpellsPerDay buildSpellsPerDay(Properties extendedParameters) {
		SpellsPerDay perDay = new SpellsPerDay();
		// Covers levels 1 to 20. A value such as "4|3|2" under "PerDay5" is handed to
		// assignSpellsForLevel as a tokenizer, and a missing key gives an empty tokenizer.
		for (byte charlvl = 1; charlvl <= 20; charlvl = (byte) (charlvl + 1)) {
			String perDayKey = "PerDay" + Byte.toString(charlvl);
			String spellQtyAtCharlLvl = extendedParameters.getProperty(perDayKey, "");

			StringTokenizer qtyPerLvlTokenizer = new StringTokenizer(spellQtyAtCharlLvl, "|");
			perDay.assignSpellsForLevel(charlvl, qtyPerLvlTokenizer);
		}

		return perDay;
	}

	public SpellBinder accessSpellBinder() {
		return this._binder;
	}

	public SpellUniverse accessUniverse() {
		return this.universe;
	}

	public byte accessAbility() {
		return this.ability;
	}

	public SpellsPerDay accessSpellsPerDay() {
		return this.spellsPerDay;
	}

	private static class Keys {
		private static final String KEY_SPELL_CASTER = "SpellCaster";
		private static final String KEY_SPELLS = "Spells";
		private static final String KEY_PER_DAY = "PerDay";
	}
}
