/*
 * Registers one rendering strategy per creature field and indexes them by their defined key, so
 * PrintHandler can substitute them into template text. Each strategy names its key in key() and
 * writes its value into an HTMLBuilder in parse. The strategies are inner classes, so they can
 * reach the app for unit formatting, the skill binder, BAB and attack resolution. The three armour
 * class strategies share PrintACAbstract, which rebuilds the modifiers on every call and flags
 * values changed by effects.
 */
package com.calsatro.d20.common.print;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.effect.EffectModifierAC;
import com.calsatro.d20.common.game.feat.GenericFeat;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.rules.ArmorClassModifiers;
import com.calsatro.lf.HTMLBuilder;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PrinterContent {

	/**
	 * Built once in the constructor and returned as is by getStrategies; a later strategy whose
	 * key equals an earlier one replaces it in the map.
	 */
	private final Map<String,CreaturePrintStrategy> strategies;

	/**
	 * Read by the inner strategy classes, not by PrinterContent itself.
	 */
	private final AbstractApp app;

	public PrinterContent(AbstractApp app){
		this.app = app;

		List<CreaturePrintStrategy> list = new ArrayList<CreaturePrintStrategy>();
		list.add( new PrintHP());
		list.add( new PrintName());
		list.add( new PrintCreatureLevel());
		list.add( new PrintDescription());
		list.add( new PrintMaxHP());
		list.add( new PrintNotes());
		list.add( new PrintCreatureClass());
		list.add( new PrintAttacks());
		list.add( new PrintCreatureSize());
		list.add( new PrintMovement());
		list.add( new PrintBAB());
		list.add( new PrintSkills());
		list.add( new PrintFeats());
		list.add( new PrintItems());
		list.add( new PrintACNormal());
		list.add( new PrintACTouch());
		list.add( new PrintACFlat());
		list.add( new PrintACDetail());
		list.add( new PrintER());

		// The test checks and then decrements, so the body sees indices from length-1 down to 0;
		// for a length of 3 it adds abilities 2, 1 and 0.
		for(byte a = (byte) D20Rules.Ability.IDS.length; 0 < a--;)
			list.add( new PrintAbility(a));

		// Same countdown as the ability loop, adding one strategy per save index.
		for(byte s = (byte) D20Rules.Save.IDS.length ; 0 < s--;)
			list.add( new PrintSave(s));

		strategies = new HashMap<String, CreaturePrintStrategy>();
		for(CreaturePrintStrategy cps:list) {
			strategies.put(cps.defineKey(), cps);
		}
	}

	public Map<String,CreaturePrintStrategy> getStrategies() {
		return this.strategies;
	}

	public static final String ER = "${ER}";

	/**
	 * Returns val1 through formatSigned, starred when it differs from val2; for example (label,
	 * 12, 10) gives "*12" and (label, 10, 10) gives "10".
	 */
	private static String formatRatio(final String label, final int val1, final int val2) {
		String starForBoost = "";
		String valStr1 = Integer.toString(val2);
		String valStr2 = valStr1 + Integer.toString(val1 - val2);

		StringBuilder result = new StringBuilder();
		result.append(formatSigned(val1, val1 != val2));

		return result.toString();
	}

	/**
	 * Adds only a leading asterisk, never a plus sign; (-1, true) gives "*-1".
	 */
	private static String formatSigned(final int val,final boolean plusForBoost) {
		String valStr = Integer.toString(val);
		if(plusForBoost)
			valStr = '*' + valStr;
		return valStr;
	}

	private class PrintAbility extends CreaturePrintStrategyAbstract{
		private final byte index;

		private PrintAbility(final byte i){
			super();
			this.index = i;
		}

		@Override
		protected final String key() {
			return D20Rules.Ability.getName(this.index);
		}

		@Override
		protected final void parse(HTMLBuilder appender, final CreatureTemplate template) {
			final byte val = template.getAbility(this.index);
			// -127 marks an absent ability score
			if(val != -127) {
				appender.append((short)val);
			}else{
				appender.append("-");
			}
		}
	}

	private class PrintSave extends CreaturePrintStrategyAbstract{
		private final byte index;

		private PrintSave(final byte i) {
			super();
			this.index = i;
		}

		@Override
		protected void parse(HTMLBuilder appender,final CreatureTemplate template){
			// withPlus writes the save bonus for this index.
			appender.withPlus(template.getSave(this.index));
		}

		@Override
		protected String key() {
			return D20Rules.Save.getName(this.index);
		}
	}

	private class PrintMovement extends CreaturePrintStrategyAbstract{
		@Override
		protected String key() {
			return "MOVEMENT";
		}
		@Override
		protected void parse(HTMLBuilder appender,final CreatureTemplate template) {
			// Formats the legacy speed through the app's unit settings.
			appender.append(app.formatUnits(template.accessSpeeds().accessLegacySpeed()));
		}
	}

	private class PrintCreatureSize extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "SIZE";
		}
		@Override
		protected void parse(HTMLBuilder appender,final CreatureTemplate template) {
			appender.append(D20Rules.Size.getName(template.getSize()));
		}
	}

	private class PrintBAB extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "BAB";
		}
		@Override
		protected void parse(HTMLBuilder appender,final CreatureTemplate template) {
			appender.append(template.getClasses().resolveBAB(app,template));
		}
	}

	private class PrintCreatureClass extends CreaturePrintStrategyAbstract{
		@Override
		protected String key() {
			return "CLASS";
		}
		@Override
		protected void parse(HTMLBuilder appender,final CreatureTemplate template) {
			// Names are joined with '/' and no separator follows the last, so two classes give
			// "Fighter/Rogue".
			Iterator<GenericCreatureClass> iter = template.getClasses().accessClasses().iterator();
			while(iter.hasNext()) {
				appender.append(iter.next().getName());
				if(iter.hasNext())
					appender.append('/');
			}
		}
	}

	private class PrintSkills extends CreaturePrintStrategyAbstract{
		@Override
		protected String key() {
			return "SKILLS";
		}

		@Override
		protected void parse(HTMLBuilder appender, final CreatureTemplate template) {
			final SkillBinder binder = app.accessBinder_Skill();

			final GenericSkill[] realSkills = template.getSkills().getSkills();
			// A null skill array leaves the field empty.
			if(realSkills != null) {
				final int length = realSkills.length;
				for(int a = 0; a < length; a++) {
					// The comma depends on whether the builder already holds text, not on the loop
					// index.
					if(!appender.isEmpty())
						appender.append(", ");

					final String skillName = realSkills[a].getName();
					// Only skills the app's binder knows are printed, as name, space and signed
					// current bonus; others are logged and skipped.
					if(binder.hasSkill(skillName)) {
						appender.append(skillName).space();
						appender.withPlus(realSkills[a].getCurrentBonus(template));
					}
					else {
						LoggingManager.warn(PrintSkills.class,"Dropping unrecognized skill: "+skillName);
					}
				}
			}
		}
	}

	private class PrintFeats extends CreaturePrintStrategyAbstract{
		@Override
		protected String key() {
			return "FEATS";
		}

		@Override
		protected void parse(HTMLBuilder appender,final CreatureTemplate template) {
			final GenericFeat[] realFeats = template.getFeats().getFeats();
			// A null or empty feat array leaves the field empty.
			if(null != realFeats && 0 < realFeats.length) {
				// Arrays.sort reorders the array returned by getFeats in place, by name.
				Arrays.sort(realFeats, new GenericFeat.ByNameComparator());
				for(int f = 0; f < realFeats.length; f++) {
					if(0 != f)
						appender.append(", ");
					// The comma is placed by index, so it goes before every feat except the first.
					appender.append(realFeats[f].toString());
				}
			}
		}
	}

	private class PrintItems extends CreaturePrintStrategyAbstract{
		@Override
		protected String key() {
			return "ITEMS";
		}
		@Override
		protected void parse(HTMLBuilder appender,final CreatureTemplate template) {
			// Item names are joined with ", ".
			Iterator<ItemTemplate> iter = template.getItems().accessItems().iterator();
			while(iter.hasNext()) {
				appender.append(iter.next().accessName());
				if(iter.hasNext())
					appender.append(", ");
			}
		}
	}

	private class PrintMaxHP extends CreaturePrintStrategyAbstract{
		@Override
		protected String key() {
			return "MAXHP";
		}
		@Override
		protected void parse(HTMLBuilder appender, final CreatureTemplate template) {
			appender.append(template.getHPMax());
		}
	}

	private class PrintDescription extends CreaturePrintStrategyAbstract{
		@Override
		protected String key() {
			return "DESCRIPTION";
		}
		@Override
		protected void parse(HTMLBuilder appender, final CreatureTemplate template) {
			appender.newLineToBR(template.getDescription());
		}
	}

	private class PrintCreatureLevel extends CreaturePrintStrategyAbstract{
		@Override
		protected String key() {
			return "LEVEL";
		}
		@Override
		protected void parse(HTMLBuilder appender,final CreatureTemplate template) {
			// Iterates the same class collection as CLASS and joins levels with '/', so with a
			// stable iteration order "3/2" lines up with "Fighter/Rogue".
			Iterator<GenericCreatureClass> iter = template.getClasses().accessClasses().iterator();
			while(iter.hasNext()) {
				appender.append((short)iter.next().getLevel());
				if(iter.hasNext())
					appender.append('/');
			}
		}
	}

	private class PrintName extends CreaturePrintStrategyAbstract{
		@Override
		protected String key() {
			return "NAME";
		}

		@Override
		protected void parse(HTMLBuilder appender, final CreatureTemplate template) {
			appender.append(template.getName());
		}
	}

	private class PrintNotes extends CreaturePrintStrategyAbstract{
		@Override
		protected String key() {
			return "NOTES";
		}

		@Override
		protected void parse(HTMLBuilder appender,final CreatureTemplate template) {
			appender.newLineToBR(template.getNotes());
		}
	}

	private class PrintHP extends CreaturePrintStrategyAbstract{
		@Override
		protected void parse(HTMLBuilder appender,final CreatureTemplate template) {
			appender.append(template.getHP());
		}

		@Override
		protected String key() {
			return "HP";
		}
	}

	private class PrintAttacks extends CreaturePrintStrategyAbstract{
		@Override
		public void parse(HTMLBuilder appender, final CreatureTemplate template) {
	    	// Wraps the template in a PublicCreatureInPlay so its attacks can be resolved against
	    	// the app.
	    	PublicCreatureInPlay pcip = new PublicCreatureInPlay(0L, template, new ArrayList<>(), true);

			appender.ulOn();
	    	List<DeclaredCreatureAttack> firstAttack = pcip.resolveAllAttacks(app);
	    	// Each attack becomes one list item: bold to-hit, then name, then italic damage.
	    	for(DeclaredCreatureAttack attack : firstAttack) {
	    			appender.li().bold(attack.formatToHit(app));
	    			appender.space().append(attack.formatName()).space().italic(attack.formatDamage(app));
	    	}
			appender.ulOff();
		}

		@Override
		protected String key() {
			return "ATTACKS";
		}
	}

	private class PrintACNormal extends PrintACAbstract {
		@Override
		protected String key() {
			return "AC_NORMAL";
		}
		@Override
		protected int modified(ArmorClassModifiers acs) { return acs.resolveNormal_Modified(); }
		@Override
		protected int raw(ArmorClassModifiers acs) { return acs.resolveNormal_Raw(); }
	}

	private class PrintACTouch extends PrintACAbstract {
		@Override
		protected String key() {
			return "AC_TOUCH";
		}
		@Override
		protected int modified(ArmorClassModifiers acs) { return acs.resolveTouch_Modified(); }
		@Override
		protected int raw(ArmorClassModifiers acs) { return acs.resolveTouch_Raw(); }
	}

	private class PrintACFlat extends PrintACAbstract {
		@Override
		protected String key() {
			return "AC_FLAT";
		}
		@Override
		protected int modified(ArmorClassModifiers acs) { return acs.resolveFlat_Modified(); }
		@Override
		protected int raw(ArmorClassModifiers acs) { return acs.resolveFlat_Raw(); }
	}

	private abstract class PrintACAbstract extends CreaturePrintStrategyAbstract{
		protected abstract int modified(ArmorClassModifiers acs);
		protected abstract int raw(ArmorClassModifiers acs);

		@Override
		protected final void parse(HTMLBuilder appender,final CreatureTemplate template) {
			// A new modifier set is built on every call, so nothing carries over between keys or
			// prints.
			ArmorClassModifiers acs = new ArmorClassModifiers(template, new EffectModifierAC());

			int modifiedValue = modified(acs);
			// An asterisk marks a value that effects have changed; raw 15 and modified 17 print
			// "*17", while equal values print just "15".
			boolean hasEffects = (modifiedValue != raw(acs));
			if(hasEffects) {
				appender.append('*');
			}
			appender.append(modifiedValue);
		}
	}

	private class PrintACDetail extends CreaturePrintStrategyAbstract{
		@Override
		protected String key() {
			return "AC_DETAILS";
		}

		@Override
		protected void parse(HTMLBuilder appender,final CreatureTemplate template) {
			ArmorClassModifiers acs = new ArmorClassModifiers(template, new EffectModifierAC());
			appender.append(describeModifiers(acs));
		}

		private String describeModifiers(ArmorClassModifiers acs) {
			ArrayList<String> components = new ArrayList<String>();

			// Called before any component is read and its result ignored; keep it ahead of the
			// reads below.
			acs.resolveNormal_Modified();

			addModifier(acs.accessSize(), components, "size");
			addModifier(acs.accessDex(), components, "Dex");
			addModifier(acs.accessDeflection(), components, "deflection");
			addModifier(acs.accessArmor(), components, "armor");
			addModifier(acs.accessShield(), components, "shield");
			addModifier(acs.accessNatural(), components, "natural");
			addModifier(acs.accessEnhancement(), components, "enhancement");
			addModifier(acs.accessLuck(), components, "luck");
			addModifier(acs.accessNoname(), components, "unnamed");

			// With size -1 and armor 4 the result is "-1 size, +4 armor"; with every component at
			// zero it is "no modifiers".
			return components.isEmpty() ? "no modifiers" : ObjectLibrary.formatList(components, ", ");
		}

		/**
		 * Zero components are left out; a positive value gets an explicit '+', while a negative
		 * one already carries its '-', so 2 gives "+2 Dex".
		 */
		private void addModifier(int value, ArrayList<String> components, String name) {
			if(value == 0)
				return;

			StringBuffer buff = new StringBuffer();
			if(value > 0)
				buff.append('+');

			buff.append(value);

			buff.append(' ');

			buff.append(name);

			components.add(new String(buff));
		}
	}

	private class PrintER extends CreaturePrintStrategyAbstract {
		@Override
		protected String key() {
			return "ER";
		}

		@Override
		protected void parse(HTMLBuilder appender, CreatureTemplate template) {
			// The ER object formats its own text.
			appender.append(template.getER().formatER());
		}
	}

}
