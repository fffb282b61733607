/*
 * Computes a creature's armour class three ways, normal, touch and flat-footed, each with or
 * without the effect modifiers given at construction. Every resolve method first refills the
 * per-part fields from the template and the chosen modifiers, then adds a subset of them to 10.
 * The access getters return whatever the last resolve call left in those fields, and 0 for each
 * part before any resolve has run.
 */
package com.calsatro.d20.common.rules;

import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.effect.EffectModifierAC;

public class ArmorClassModifiers implements Constants_ArmorClass {

	private final CreatureTemplate template;

	public ArmorClassModifiers(CreatureTemplate templateIn, EffectModifierAC modsIn) {
		this.template = templateIn;
		this.effectModifiers = modsIn;
	}
	
	private final EffectModifierAC effectModifiers;
	
	private int naturalAC;
	private int armorAC;
	private int shieldAC;
	private int deflectionAC;
	private int dodgeAC;
	private int enhancementAC;
	private int luckAC;
	private int unnamedAC;
	private int dexAC;
	private int sizeAC;

	/**
	 * Each stored part is the template's own value at that index plus the matching effect
	 * modifier. Luck comes only from the effects, and size only from the template's size.
	 */
	private void computeModifiers(EffectModifierAC modsIn) {

		this.naturalAC = this.template.accessAC(NATURAL);
		this.naturalAC += modsIn.getNaturalModifier().getModifier();
		
		this.armorAC = this.template.accessAC(ARMOR);
		this.armorAC += modsIn.getArmorModifier().getModifier();
		
		this.shieldAC = this.template.accessAC(SHIELD);
		this.shieldAC += modsIn.getShieldModifier().getModifier();
		
		this.deflectionAC = this.template.accessAC(DEFLECTION);
		this.deflectionAC += modsIn.getDeflectionModifier().getModifier();
		
		this.dodgeAC = modsIn.getDodgeModifier().getModifier();
		this.dodgeAC += this.template.accessAC(DODGE);
		
		this.luckAC = modsIn.getLuckModifier().getModifier();
		
		this.unnamedAC = modsIn.getUnnamedModifier().getModifier();
		this.unnamedAC += this.template.accessAC(UNNAMED);

		// Without a Dexterity score the dex part is 0. Otherwise the score plus its ability
		// modifiers goes through D20Rules.Ability.getMod.
		byte dex = this.template.getAbility(D20Rules.Ability.DEX);
		if(dex != CreatureTemplate.NO_ABILITY) {
			dexAC = D20Rules.Ability.getMod(dex + this.template.getAbilityMods(D20Rules.Ability.DEX));
		} 
		else {
			dexAC = 0;
		}
		
		// A negative max dex bonus means no cap. The cap only lowers the value: a dex part of +3
		// with a max of 2 becomes 2, while -1 stays -1.
		if(this.template.getMaxDexBonus() > -1 )
			if(dexAC > this.template.getMaxDexBonus()) dexAC = this.template.getMaxDexBonus();
		
		this.sizeAC = D20Rules.Size.getMod(this.template.getSize());
	}

	public int accessNatural() {
		return this.naturalAC;
	}

	public int accessDex() {
		return this.dexAC;
	}

	public int accessDeflection() {
		return this.deflectionAC;
	}

	public int accessDodge() {
		return this.dodgeAC;
	}

	public int accessArmor() {
		return this.armorAC;
	}

	public int accessShield() {
		return this.shieldAC;
	}

	public int accessSize() {
		return this.sizeAC;
	}

	public int accessEnhancement() {
		return this.enhancementAC;
	}

	public int accessLuck() {
		return this.luckAC;
	}

	public int accessNoname() {
		return this.unnamedAC;
	}

	private int resolveNormal(EffectModifierAC modsIn) {
		this.computeModifiers(modsIn);
		return 10 +
			this.naturalAC +
			this.armorAC +
			this.shieldAC +
			this.deflectionAC +
			this.dodgeAC +
			this.luckAC +
			this.unnamedAC +
			this.sizeAC +
			this.dexAC;
	}

	/**
	 * Touch AC leaves out natural, armour and shield. The sum is narrowed to a byte before the
	 * public methods widen it back to int.
	 */
	private byte resolveTouch(EffectModifierAC modsIn) {
		this.computeModifiers(modsIn);
		return (byte) (10 +
			this.deflectionAC +
			this.dodgeAC +
			this.luckAC +
			this.unnamedAC +
			this.sizeAC +
			this.dexAC);
	}

	/**
	 * Flat-footed AC leaves out dodge and adds the dex part only when it is negative: a dex part
	 * of +2 adds nothing, and -1 lowers the total by 1.
	 */
	private int resolveFlat(EffectModifierAC modsIn) {
		this.computeModifiers(modsIn);
		int base = 10 +
			this.naturalAC +
			this.armorAC +
			this.shieldAC +
			this.deflectionAC +
			this.luckAC +
			this.unnamedAC +
			this.sizeAC;

		if(this.dexAC < 0) base += this.dexAC;

		return base;
	}

	/**
	 * Question: Is there a cached method?
	 * A: No.
	 */
	public int resolveNormal_Raw() {
		// The raw variants pass a newly built EffectModifierAC in place of the stored one, so the
		// effects given at construction don't count.
		return this.resolveNormal(new EffectModifierAC());
	}

	/**
	 * Question: Is there a cached method?
	 * A: No.
	 */
	public int resolveNormal_Modified() {
		return this.resolveNormal(this.effectModifiers);
	}

	/**
	 * Question: Is there a cached method?
	 * A: No.
	 */
	public int resolveTouch_Raw() {
		return this.resolveTouch(new EffectModifierAC());
	}

	/**
	 * Question: Is there a cached method?
	 * A: No.
	 */
	public int resolveTouch_Modified() {
		return this.resolveTouch(this.effectModifiers);
	}

	/**
	 * Question: Is there a cached method?
	 * A: No.
	 */
	public int resolveFlat_Raw() {
		return this.resolveFlat(new EffectModifierAC());
	}

	/**
	 * Question: Is there a cached method?
	 * A: No.
	 */
	public int resolveFlat_Modified() {
		return this.resolveFlat(this.effectModifiers);
	}





}
