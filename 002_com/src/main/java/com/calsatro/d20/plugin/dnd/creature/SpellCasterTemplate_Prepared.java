/*
 * Decodes a prepared caster's class properties into spell data plus per-domain spell lists. decode
 * fixes the class name used for the domain rule lookup, lets the parent decode the spell
 * properties, then scans every key starting with Domain. Each such key is copied into the decoded
 * properties, and its pipe-separated spell names become a level-indexed array. The arrays are kept
 * in a map keyed by domain name, which the two accessors read, so decode must run before either of
 * them.
 */
package com.calsatro.d20.plugin.dnd.creature;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.capability.CreatureCapabilityTemplate_SpellCaster;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.SpellMalformedException;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

@SuppressWarnings("unchecked")
public class SpellCasterTemplate_Prepared extends CreatureCapabilityTemplate_SpellCaster {

	private Map _domains;
	private String className;

	private interface Keys {
		String DOMAIN = "Domain";
	}

	public CreatureCapability_SpellCaster spawn() {
		return new SpellCaster_Prepared();
	}

	/**
	 * The variant's name is used when set, else the template's own, upper-cased so it forms part
	 * of the DOMAIN_MIN_LEVEL rule key.
	 */
	public Properties decode(CreatureClassTemplate template, Properties props) {
		if (template.accessVariantOfClass() != null) {
			this.className = template.accessVariantOfClass().toUpperCase();
		} else {
			this.className = template.getName().toUpperCase();
		}

		Properties spellProps = super.decode(template, props);
		decodeDomains(props, spellProps);

		return spellProps;
	}

	private void decodeDomains(Properties props, Properties spellProps) {
		this._domains = new LinkedHashMap();

		byte DOMAIN_MIN_LEVEL;
		float DOMAIN_SPELL_RATE;
		byte MAX_SPELL_LEVEL;
		int offset = Keys.DOMAIN.length();

		for (Iterator keyIterator = props.keySet().iterator(); keyIterator
				.hasNext();) {
			String key = (String) keyIterator.next();
			if (key.startsWith(Keys.DOMAIN)) {
				spellProps.setProperty(key, props.getProperty(key));

				String domain = key.substring(offset);

				// If any of the three rule lookups throws, for example on a missing rule or a
				// value of another type, all three fall back together to 1, 9 and 1.0, even those
				// already read.
				try {
					DOMAIN_MIN_LEVEL = ((Byte) Rules.getInstance()
							.getFieldValue(
									"Rules.Spell." + this.className
											+ "_DOMAIN_MIN_LEVEL"))
							.byteValue();

					MAX_SPELL_LEVEL = ((Byte) Rules.getInstance().getFieldValue(
							"Rules.Spell.MAX_DOMAIN_SPELLS")).byteValue();

					DOMAIN_SPELL_RATE = ((Float) Rules.getInstance()
							.getFieldValue("Rules.Spell.DOMAIN_SPELL_RATE"))
							.floatValue();
				} catch (Exception e) {
					DOMAIN_MIN_LEVEL = 1;
					MAX_SPELL_LEVEL = 9;
					DOMAIN_SPELL_RATE = 1.0F;
				}

				GenericSpell[] domainSpells = new GenericSpell[MAX_SPELL_LEVEL];

				StringTokenizer sToke = new StringTokenizer(props.getProperty(key,
						""), "|");

				// Slot i takes the i-th token; tokens past MAX_SPELL_LEVEL are ignored, and a
				// missing token or a spell absent from the binder leaves that slot null.
				for (byte i = 0; i < domainSpells.length; i = (byte) (i + 1)) {
					if (sToke.hasMoreTokens()) {
						String spellName = sToke.nextToken().toLowerCase();
						if (this._binder.hasSpell(spellName))
							try {
								// Level is i times the rate, plus one unless the minimum level is
								// 0, then truncated: with minimum 1 and rate 1.0, slot 2 gives
								// level 3; with minimum 0, slot 0 gives 0.
								byte level = (byte) (int) (i * DOMAIN_SPELL_RATE
										+ (DOMAIN_MIN_LEVEL == 0 ? 0 : 1));
								if ((i == 0) && (DOMAIN_MIN_LEVEL == 0)) {
									level = 0;
								}

								domainSpells[i] = new GenericSpell(spellName, level);
							} catch (SpellMalformedException sme) {
								LoggingManager.warn(SpellCasterTemplate_Cleric.class,
										sme.getMessage());
							}
						else
							LoggingManager.warn(SpellCasterTemplate_Cleric.class,
									"Ignoring domain spell: " + spellName
											+ " not in Spell Binder");
					}
				}
				this._domains.put(domain, domainSpells);
			}
		}
	}

	public String[] accessDomainsNames() {
		ArrayList keys = new ArrayList(this._domains.keySet());
		Collections.sort(keys);

		return (String[]) (String[]) keys.toArray(new String[0]);
	}

	/**
	 * Returns the stored array itself, or null for an unknown name, so changes made by a caller
	 * alter the template's data.
	 */
	public GenericSpell[] accessDomainSpells(String domainName) {
		return (GenericSpell[]) (GenericSpell[]) this._domains.get(domainName);
	}

	private static final String DELIMITER = "|";
}
