/*
 * Represents a timed effect, built from a spell template or from a name and length, and pushes its
 * ability-based changes into each target creature's template. assignToTargets attaches the effect
 * to each creature, then AdjustModifiersDueToStatChange derives save and hit-point changes from
 * the effect's constitution, dexterity and wisdom modifiers before adjustStatModifiers rewrites
 * the creature's ability modifiers. decay counts rounds down, and cancel strips the effect from
 * every creature in the game model and notifies change listeners. Identity rests on a clock-based
 * uin together with the name.
 */
package com.calsatro.d20.dm.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.game.PublicEffectInPlay;
import com.calsatro.d20.common.game.effect.EffectModifierAbilityScores;
import com.calsatro.d20.common.game.effect.EffectModifierHitPoints;
import com.calsatro.d20.common.game.effect.EffectModifierSaves;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.Changeling;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EffectInPlay extends Changeling implements GenericEffectModel {
	/**
	 * Given only by the deprecated no-argument constructor; generateUin never returns it because
	 * its values come from the clock.
	 */
	public static final long UNASSIGNED_UID = -1;
	/**
	 * Last uin issued, shared by all instances and guarded by generateUin's class lock.
	 */
	private static long lastUin = 0;

	/**
	 * The uin is the creation time in milliseconds, advanced past the last one issued when needed,
	 * so each effect created in this run gets its own uin.
	 */
	private static synchronized long generateUin() {
		// Example: two effects made in the same millisecond t get t and t+1.
		lastUin = Math.max(System.currentTimeMillis(), lastUin + 1);
		return lastUin;
	}

	private long uin;
	private String name;
	private int roundsRemaining;
	private EffectModifiers effectModifiers;
	private int visibilityMask;

	public EffectInPlay(SpellEffectTemplate template) {
		// Duration comes from accessDurationInRounds, so Integer.MAX_VALUE there makes the effect
		// unlimited.
		this(generateUin(), template.getName(), template.accessDurationInRounds(), template.getEffectModifiers());

	}
	
	public EffectInPlay(String effectName, int originalLength) {
		// Starts with a fresh EffectModifiers instead of modifiers taken from a template.
		this(generateUin(), effectName, originalLength, new EffectModifiers());
	}
	
	private EffectInPlay(long uin, String effectName, int originalLength, EffectModifiers modifiers) {
		this.uin = uin;
		this.visibilityMask = DM.MASK_NONE;
		this.name = effectName;
		this.roundsRemaining = originalLength;
		this.effectModifiers = modifiers;
	}

	/**
	 * Each element must be a CreatureInPlay or the cast throws ClassCastException. The effect is
	 * added before the adjustment so the creature's effect list already contains it when modifiers
	 * are read.
	 */
	public void assignToTargets(List targets) {
		for(Iterator iter = targets.iterator(); iter.hasNext();) {
			CreatureInPlay creature = (CreatureInPlay)iter.next();
			creature.addEffect(this);
			adjustStatModifiers(AdjustModifiersDueToStatChange(creature));
		}
	}

	/**
	 * Writes this effect's derived changes into the creature's template: saves through
	 * AdjustSavingThrows, maximum and current HP by the constitution change times the creature's
	 * level, then any temporary HP. The new saves then replace this effect's save modifiers.
	 * Returns the same creature cast to CreatureInPlay, so any other subclass throws
	 * ClassCastException.
	 */
	public CreatureInPlay AdjustModifiersDueToStatChange(AbstractCreatureInPlay creature) {
		EffectScoreModifier esm = new EffectScoreModifier();
		CreatureTemplate ct = creature.getTemplate();
		int changeDueToCon = 0, changeHP = 0, changeDueToDex = 0, changeDueToWis = 0;
		if (effectModifiers != null) {
			changeDueToCon = calculateConModifier(creature);
			// Example: a constitution change of 1 on a level-5 creature gives changeHP 5.
			changeHP = changeDueToCon * ct.getClasses().resolveLevel();
			changeDueToDex = calculateDexModifier(creature);
			changeDueToWis = calculateWisModifier(creature);
		}
		
		EffectModifierSaves saves = new EffectModifierSaves();
		EffectModifierSaves oldSaves = getEffectModifiers().getSavingThrowModifiers();
		
		// A zero change from an ability keeps this effect's previous save modifier instead of
		// clearing it.
		if (changeDueToCon != 0)
			saves.accessFortSave().setModifier(changeDueToCon);
		else
			saves.accessFortSave().setModifier(oldSaves.accessFortSave().getModifier());
		
		if (changeDueToDex != 0)
			saves.accessReflexSave().setModifier(changeDueToDex);
		else
			saves.accessReflexSave().setModifier(oldSaves.accessReflexSave().getModifier());
		
		if (changeDueToWis != 0)
			saves.accessWillSave().setModifier(changeDueToWis);
		else
			saves.accessWillSave().setModifier(oldSaves.accessWillSave().getModifier());
		
		AdjustSavingThrows(saves, creature);
		
		EffectModifierHitPoints hpMods = new EffectModifierHitPoints();
		
		if (changeHP != 0) {
			esm.setModifier(changeDueToCon	* creature.getTemplate().getClasses()
				.resolveLevel());
			hpMods.setBonusHP(esm);
			
			int newMaxHP = ct.getHPMax() + esm.getModifier();
			// Maximum HP never drops below the creature's level: a level-3 creature with maximum 4
			// and a change of -3 ends at 3, not 1.
			if (newMaxHP < ct.getClasses().resolveLevel()) {
				newMaxHP = creature.getTemplate().getClasses()
					.resolveLevel();
			}
			
			ct.setHPMax((short) newMaxHP);
			
			// Current HP moves by the same amount but has no floor here.
			ct.setHP((short) (creature.getTemplate().getHP() + esm
				.getModifier()));
			effectModifiers.setHPModifiers(hpMods);
		}
		
		// check and set temporary hit points
		int tempHP = effectModifiers.getHPModifiers().getTempHP().getModifier();
		// Temporary HP come from this effect's HP modifiers whether or not the constitution branch
		// ran.
		if (tempHP != 0)
			ct.applyNewHPTemp((short) tempHP);
		
		// Stored last so the fallback saves read above are the ones from before this call.
		effectModifiers.setSavingThrowModifiers(saves);
		
		return (CreatureInPlay) creature;
	}

	/**
	 * Overwrites each ability modifier on the creature's template with what
	 * getFinalAbilityScoreModifiers returns for the creature. The loop stops on its first pass, so
	 * it only tests that an effect exists; with no effects every modifier comes from a fresh
	 * EffectModifierAbilityScores.
	 */
	public AbstractCreatureInPlay adjustStatModifiers(
			AbstractCreatureInPlay creature) {
		EffectModifierAbilityScores totalMods = new EffectModifierAbilityScores();
		if(creature.hasEffects()) {
			for(Iterator e=creature.getEffects().iterator(); e.hasNext();) {
				GenericEffectModel spellEffect = (GenericEffectModel)e.next();
				spellEffect.getEffectModifiers();
				totalMods = EffectModifiers.getFinalAbilityScoreModifiers(creature);
				break;
			}
		}
		
		// Index s runs over D20Rules.Ability.NAMES, the same byte indices this class passes to
		// getAbility (1 dexterity, 2 constitution, 4 wisdom).
		for(byte s=0; s<D20Rules.Ability.NAMES.length; s++) {
			creature.getTemplate().setAbilityMods(s, (byte)totalMods.accessModifier(s).getModifier());
		}
		
		return creature;
	}
	
	/**
	 * Adds each save modifier to the creature's stored save and narrows the sum to a byte before
	 * writing it back.
	 */
	public void AdjustSavingThrows(EffectModifierSaves saves, AbstractCreatureInPlay creature) {
		// save indices: 0 = fortitude, 1 = reflex, 2 = will
		CreatureTemplate ct = creature.getTemplate();
		byte fortSave = ct.getSave((byte) 0);
		byte refSave = ct.getSave((byte) 1);
		byte willSave = ct.getSave((byte) 2);

		ct.setSave((byte) 0, (byte) (fortSave + saves.accessFortSave()
				.getModifier()));
		ct.setSave((byte) 1, (byte) (refSave + saves.accessReflexSave()
				.getModifier()));
		ct.setSave((byte) 2, (byte) (willSave + saves.accessWillSave()
				.getModifier()));
	}

	/*
	 * Halves this effect's constitution change, rounding according to the
	 * parity of the creature's current constitution. An undefined score (-127)
	 * gives no change.
	 */
	public int calculateConModifier(AbstractCreatureInPlay creature) {
		int con = 0, conType = 0;
		int mod = effectModifiers.getAbilityScoresModifiers().accessCon()
				.getModifier();
		byte abilityScore = creature.getTemplate().getAbility((byte) 2);
		if (abilityScore == -127)
			return (0);
		
		// Only the first effect is visited; conType comes from getFinalAbilityScoreModifiers for
		// the whole creature, not from that effect.
		if(creature.hasEffects()) {
			for(Iterator e=creature.getEffects().iterator(); e.hasNext();) {
				GenericEffectModel spellEffect = (GenericEffectModel)e.next();
				spellEffect.getEffectModifiers();
				EffectModifierAbilityScores mods = EffectModifiers.getFinalAbilityScoreModifiers(creature);
				conType = mods.accessCon().getModifier();
				break;
			}
		}

		// Example: a +3 change with score 14 and no other constitution modifier becomes 4 and
		// gives 2; with 15 it stays 3 and gives 1; a -3 change with 15 becomes -4 and gives -2.
		if (mod < 0) {
			// Java's remainder keeps the sign, so a negative odd sum gives -1 and fails this test.
			if ((abilityScore + conType) % 2 == 1)
				mod--;
		} else {
			if ((abilityScore + conType) % 2 == 0)
				mod++;
		}

		// Integer division truncates toward zero, so 3 gives 1 and -3 gives -1.
		con = mod / 2;

		return (con);
	}

	/*
	 * Halves this effect's dexterity change, rounding up when the creature's
	 * current dexterity is odd. An undefined score (-127) gives no change.
	 */
	public int calculateDexModifier(AbstractCreatureInPlay creature) {
		int dex = 0, dexType = 0;
		int mod = effectModifiers.getAbilityScoresModifiers().accessDex()
				.getModifier();
		byte abilityScore = creature.getTemplate().getAbility((byte) 1);
		if (abilityScore == -127)
			return (0);
		
		if(creature.hasEffects()) {
			for(Iterator e=creature.getEffects().iterator(); e.hasNext();) {
				GenericEffectModel spellEffect = (GenericEffectModel)e.next();
				spellEffect.getEffectModifiers();
				EffectModifierAbilityScores mods = EffectModifiers.getFinalAbilityScoreModifiers(creature);
				dexType = mods.accessDex().getModifier();
				break;
			}
		}		

		// Example: a +3 change with dexterity 13 becomes 4 and gives 2, with 12 it gives 1; unlike
		// constitution, a negative change is pushed upward too, so -3 with 13 gives -1.
		if ((abilityScore + dexType) % 2 == 1)
			mod++;
		
		dex = mod / 2;

		return (dex);
	}
	
	/*
	 * Halves this effect's wisdom change, rounding up when the creature's
	 * current wisdom is odd. An undefined score (-127) gives no change.
	 */
	public int calculateWisModifier(AbstractCreatureInPlay creature) {
		int wis = 0, wisType = 0;
		int mod = effectModifiers.getAbilityScoresModifiers().accessWis()
				.getModifier();
		byte abilityScore = creature.getTemplate().getAbility((byte) 4);
		if (abilityScore == -127)
			return (0);
		
		if(creature.hasEffects()) {
			for(Iterator e=creature.getEffects().iterator(); e.hasNext();) {
				GenericEffectModel spellEffect = (GenericEffectModel)e.next();
				spellEffect.getEffectModifiers();
				EffectModifierAbilityScores mods = EffectModifiers.getFinalAbilityScoreModifiers(creature);
				wisType = mods.accessWis().getModifier();
				break;
			}
		}

		// Same rounding as dexterity: a +1 change with wisdom 11 gives 1, with 10 gives 0.
		if ((abilityScore + wisType) % 2 == 1)
			mod++;
		
		wis = mod / 2;

		return (wis);
	}
	
	public EffectModifiers getEffectModifiers() {
		return effectModifiers;
	}
	
	public String getName() {
		return name;
	}

	public int getRoundsRemaining() {
		return roundsRemaining;
	}
	
	public boolean isUnlimited(){
		// Integer.MAX_VALUE marks an effect that never counts down.
		return this.roundsRemaining==Integer.MAX_VALUE;
	}
	
	public boolean isExpired(){
		return this.roundsRemaining<=0;
	}
	
	/**
	 * Unlimited effects never lose rounds and so never expire here; others lose roundsElapsed and
	 * are cancelled at zero or below. Example: 2 rounds left, decay by 3 leaves -1 and cancels.
	 */
	public void decay(final GameModel gm, int roundsElapsed){
		if(!this.isUnlimited())
			this.roundsRemaining-=roundsElapsed;
		
		if(this.isExpired())
			cancel(gm);
	}
	
	/**
	 * Scans every creature in the game because the effect keeps no target list; each removal is
	 * logged, and listeners are notified once afterwards even when nothing was removed.
	 */
	public void cancel(final GameModel gm){
		List targets = gm.getAllCreatures();
		for(Iterator i = targets.iterator(); i.hasNext();) {
			CreatureInPlay creature = (CreatureInPlay)i.next();
	
			EffectInPlay removed = creature.removeEffectIfPresent(this);
			if(null!=removed)
				LoggingManager.info(EffectInPlay.class, "Effect: " + removed.logString() + " loses target: " + creature.logString());
		}
		this.notifyChangeListeners();
	}
	
	public int getVisibilityMask() {
		return visibilityMask;
	}
	
	public void setVisibilityMask(int visibilityMask){
		this.visibilityMask = visibilityMask;
	}
	
	/**
	 * Carries name, remaining rounds and modifiers, leaving out uin and visibility mask.
	 */
	public PublicEffectInPlay makePublic(){
		return new PublicEffectInPlay(this.getName(), this.getRoundsRemaining(), this.getEffectModifiers());
	}
	
	public String toString(){
		return name + " ("+D20LF.formatRoundsRemaining(this.isUnlimited(), this.roundsRemaining)+")";
	}
	
	public String formatDetail(AbstractApp app){
		return PublicEffectInPlay.formatEffectModifiers(app, this);
	}
	
	public String logString(){
		// The uin tells apart effects that share a name in the log.
		return toString() + " #"+ Long.toString( this.uin );
	}
	
	public boolean matches(EffectInPlay effect){
		return equals(effect);
	}
	
	
	@Deprecated
	public EffectInPlay() {
		// Name stays null until setName; equals and hashCode call methods on name, so it must be
		// set before they are used.
		this(UNASSIGNED_UID, null, Integer.MAX_VALUE, new EffectModifiers());
	}
	
	@Deprecated
	public long getUIN(){ return this.uin; }
	@Deprecated
	public void setUIN(long uin) { this.uin = uin; }
	@Deprecated
	public void setName(String name) { this.name = name; }
	@Deprecated
	public void setEffectModifiers(EffectModifiers effectMods) { this.effectModifiers = effectMods; }	
	@Deprecated
	public void setRoundsRemaining(int roundsRemaining) { this.roundsRemaining = roundsRemaining; }
	@Deprecated
	public void setTargets(List targets){
		LoggingManager.warn(EffectInPlay.class, "Ignoring legacy setTargets( List )");
	}
	
	
	/**
	 * Equal only with the same uin and the same name.
	 */
	public boolean equals(Object thatObj){
		if(thatObj instanceof EffectInPlay){
			EffectInPlay that = (EffectInPlay)thatObj;
			
			return this.uin==that.uin && this.name.equals(that.name);
		}
		
		return false;
	}
	
	/**
	 * Uses the name alone, which agrees with equals because equal effects share a name.
	 */
	public int hashCode(){
		return this.name.hashCode();
	}
}
