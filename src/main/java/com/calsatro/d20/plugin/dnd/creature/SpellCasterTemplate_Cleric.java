/*
 * Sets up the cleric spell-caster template. decode lets the superclass read its settings first,
 * then builds a map from each domain name to its spells out of every property whose key starts
 * with "Domain". The cleric capability reads that map through accessDomainsNames and
 * accessDomainSpells, and both need decode to have run first, because the map is only created
 * there. spawn returns a new SpellCaster_Cleric.
 */
package com.calsatro.d20.plugin.dnd.creature;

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

public class SpellCasterTemplate_Cleric extends CreatureCapabilityTemplate_SpellCaster {
	private Map domainSpellMap;

	/**
	 * Each call makes a fresh cleric capability, whose domain lookups go back to this template.
	 */
	public CreatureCapability_SpellCaster spawn() {
		return new SpellCaster_Cleric();
	}
	
	
	public void decode(CreatureClassTemplate clazz, Properties p) {
		super.decode(clazz, p);
		
		loadDomains(p);
	}
	
	private void loadDomains(Properties p) {
		// Insertion order follows the Properties key iteration, so accessDomainsNames sorts the
		// names rather than relying on this order.
		domainSpellMap = new LinkedHashMap();
		
		int i = Keys.DOMAIN_PREFIX.length();
		for(Iterator iterator = p.keySet().iterator(); iterator.hasNext(); ) {
			String key = (String) iterator.next();
			if(key.startsWith(Keys.DOMAIN_PREFIX)) {
				// The domain name is whatever follows the prefix, so the key "DomainSun" yields
				// the domain "Sun".
				String domainName = key.substring(i);
				
				GenericSpell[] spells = new GenericSpell[9];
				
				// The value is split on "|", and the token at position n becomes a spell of level
				// n+1. "A|B" puts A at level 1 and B at level 2. StringTokenizer skips empty
				// tokens, so "A||B" also puts B at level 2. Tokens past the ninth are ignored, and
				// levels with no token stay null.
				StringTokenizer tizer = new StringTokenizer(p.getProperty(key, ""), DELIMITER);
				for(byte iL=0; iL<spells.length; iL++) if(tizer.hasMoreTokens()) {
					String spellName = tizer.nextToken();
					// A name unknown to _binder is logged, and its level is left null.
					if(_binder.hasSpell(spellName))
						try{ 
							spells[iL] = new GenericSpell(spellName, (byte) (iL+1) ); 
						} catch(SpellMalformedException e){
							LoggingManager.warn(SpellCasterTemplate_Cleric.class, e.getMessage());
						}
					else
						 LoggingManager.warn(SpellCasterTemplate_Cleric.class, "Ignoring domain spell: "+spellName+" not in Spell Binder");
				}
				
				domainSpellMap.put(domainName, spells);
			}
		}
	}


	String[] accessDomainsNames() {
		ArrayList list = new ArrayList(domainSpellMap.keySet());
		Collections.sort(list);
		
		return (String[]) list.toArray( new String[0] );
	}


	GenericSpell[] accessDomainSpells(String domain) {
		return (GenericSpell[]) domainSpellMap.get(domain);
	}
	
	
	private static class Keys {
		private static final String DOMAIN_PREFIX = "Domain";
	}
	
	
	private static final String DELIMITER = "|";
}
