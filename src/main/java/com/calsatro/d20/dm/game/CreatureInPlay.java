/*
 * Holds the judge-side state of one creature on the map: its template, initiative, visibility and
 * stat masks, and the effects currently on it. Effects are kept in a list that is null until the
 * first one is added and set back to null once emptied, so hasEffects checks both cases. Adding
 * and removing effects adjusts the template's HP, saves and ability modifiers, and the fast-heal
 * and damage-over-time helpers read the effects' HP modifiers over a number of rounds. makePublic
 * builds the copy sent out to others, hiding health and judge-only labels where asked. The init
 * helpers first cancel any effect of the same kind and then add a new one aimed only at this
 * creature.
 */
package com.calsatro.d20.dm.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureLabel;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.effect.EffectModifierAbilityScores;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.feat.Feat_InitModifier;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.rules.DeathConditionRule;
import com.calsatro.d20.dm.DM;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class CreatureInPlay extends AbstractCreatureInPlay {
	
	private static final int UNSET_VALUE = -1;
	
	private int init;
	private int visibilityMask;
	private int statMask;
	
	private ArrayList<EffectInPlay> effects;
	


	public CreatureInPlay(CreatureTemplate template) {
		super(template);
		
		this.init = 0;
		// New creatures start with the fog-of-war mask, so determineIfCreatureIsVisible defers to
		// the judge's fog check until the mask is changed.
		this.visibilityMask = DM.MASK_FOW;
		this.statMask = 0;
		this.effects = null;
	}
	
	public CreatureTemplate dupeTemplate(){
		CreatureTemplate template = getTemplate();
		try{
			// On any failure to clone, a new template named "Default" is returned that keeps only
			// the image id and team of the original.
			return (CreatureTemplate)ObjectLibrary.deepCloneUsingSerialization(template);
		}catch(Exception x){
			LoggingManager.severe(CreatureInPlay.class, "Failed to dupe, returning default creature");
			return new CreatureTemplate("Default", template.getImageID(), template.getTeam());
		}
	}
	
	public void mimic(CreatureInPlay primary){
		// Copies masks and rotation only; location, effects and template stay as they are.
		setVisibilityMask(primary.getVisibilityMask());
		setStatMask(primary.getStatMask());
		setRotated(primary.isRotated());
	}
	
	@Override
	public String getName(){
		return _template.getName();
	}
	
	@Override
	public short getImageID(){
		return _template.getImageID();
	}
	
	public CreatureTemplate getTemplate(){return _template;}
	
	public CreatureTemplate cloneTemplate(){
		return (CreatureTemplate)ObjectLibrary.deepCloneUsingSerialization(_template);
	}
	
	public int getInit(){return this.init;}
	
	public int getVisibilityMask(){return this.visibilityMask;}
	public void setVisibilityMask(int mask){this.visibilityMask = mask;}
	
	public int getStatMask(){return this.statMask;}
	public void setStatMask(int mask){this.statMask = mask;}
	
	
	
	/*********************EFFECTS*********************************************************************************************************************************************/
	public boolean hasEffects(){
		return (this.effects!=null && !this.effects.isEmpty());
	}
	
	public ArrayList<EffectInPlay> getEffects(){
		return this.effects;
	}
	
	public void addEffect(EffectInPlay effect){
		// The list is created on first use, which keeps the rule that it is either null or holds
		// at least one effect.
		if(this.effects==null){
			this.effects = new ArrayList<>();
		}
		
		// A second copy of an effect equal to one already present is refused with an exception
		// rather than stacked.
		if(this.effects.contains(effect)){
			throw new IllegalArgumentException(this.toString()+" already is under this effect");
		}
		
		this.effects.add(effect);
	}
	
	public EffectInPlay removeEffectIfPresent(EffectInPlay eff){
		try{
			if(this.effects!=null){
				for(Iterator<EffectInPlay> i=this.effects.iterator();i.hasNext();){
					EffectInPlay current = i.next();
					// Matching here uses matches, not equals; the first matching entry is the one
					// removed and returned.
					if(!current.matches(eff)){
						continue;
					}
					
					//remove stat modifier adjustments
					
					undoStatModifierChanges(eff);
					
					
					// remove Effect
					i.remove();
					
					return current;
				}
			}
		}finally{
			// The finally block runs on both return paths, so an emptied list always goes back to
			// null.
			if(this.effects!=null && this.effects.isEmpty()){
				this.effects = null;
			}
		}
		
		return null;
	}

	public void undoStatModifierChanges(EffectInPlay current) {
		int 
		hpBonus_Bonus = current.getEffectModifiers().getHPModifiers().getBonusHP().getModifier(),
		hpBonus_Temp = current.getEffectModifiers().getHPModifiers().getTempHP().getModifier(),
		savesBonus_Fort = current.getEffectModifiers().getSavingThrowModifiers().accessFortSave().getModifier(),
		savesBonus_Reflex = current.getEffectModifiers().getSavingThrowModifiers().accessReflexSave().getModifier(),
		savesBonus_Will = current.getEffectModifiers().getSavingThrowModifiers().accessWillSave().getModifier();
		
		if(hpBonus_Bonus!=0){
			// Max HP drops by the effect's bonus but never below the level from resolveLevel; with
			// 30 max HP, a 5 bonus and level 3 the max becomes 25, and current HP also falls by 5
			// with no floor.
			int buffHP = getTemplate().getHPMax() - hpBonus_Bonus;
			if(buffHP<getTemplate().getClasses().resolveLevel()){
				buffHP = getTemplate().getClasses().resolveLevel();
			}
			getTemplate().setHPMax((short)buffHP);
			getTemplate().setHP((short)(getTemplate().getHP() - hpBonus_Bonus));
		}
		if(hpBonus_Temp!=0){
			// only undo when this effect supplies the temp HP currently in force
			if(hpBonus_Temp==EffectModifiers.getFinalTempHPModifiers(this)){					
				short hpBonus_TempCurrent = getTemplate().getHPTemp();
				short secondHP = (short)EffectModifiers.getSecondLargestTempHPModifiers(this);

				if(hpBonus_TempCurrent > 0){
					// When current temp HP is at least the second-largest source, the temp HP
					// already spent (bonus minus current) is taken from that second source: a 10
					// bonus with 7 left and a second source of 5 leaves 5-3=2.
					if(hpBonus_TempCurrent>= secondHP){
						short buffTempHP = (short)(hpBonus_Temp - hpBonus_TempCurrent);
						
						short total = (short)(secondHP - buffTempHP);
						if(total < 0){
							
							
							total = 0;
						}
						getTemplate().setHPTemp(total);
					}else{
						// Otherwise the whole bonus is subtracted from what remains, floored at
						// zero: 4 left with a 10 bonus gives -6, so 0.
						short total = (short)(hpBonus_TempCurrent - hpBonus_Temp);
						if(total < 0){
							
							
							total = 0;
						}
						getTemplate().setHPTemp(total);
					}
				}
			}
		}
		// Save indexes 0, 1 and 2 receive the fortitude, reflex and will modifiers of the effect
		// in that order, each subtracted from the stored save.
		getTemplate().setSave((byte)0, (byte)(getTemplate().getSave((byte)0)-savesBonus_Fort));
		getTemplate().setSave((byte)1, (byte)(getTemplate().getSave((byte)1)-savesBonus_Reflex));
		getTemplate().setSave((byte)2, (byte)(getTemplate().getSave((byte)2)-savesBonus_Will));
		
		adjustStatModifiers(current);
	}

	public void adjustStatModifiers(EffectInPlay current) {
		// unset stat mods
		EffectModifierAbilityScores highest =  EffectModifiers.getFinalAbilityScoreModifiers(this);
		
		for(byte index=0; index<D20Rules.Ability.NAMES.length; index++){
			// Each ability modifier is set to the highest final modifier across the effects still
			// on the creature, minus this effect's modifier for that ability.
			getTemplate().setAbilityMods(index, (byte) (highest.accessModifier(index).getModifier() - current.getEffectModifiers().getAbilityScoresModifiers().getMods()[index].getModifier()));
		}
	}
	
	public void bindEffect(EffectInPlay eff){
		if(this.effects==null){
			throw new IllegalArgumentException("can't bind effect because _listEffects is null");
		}
		
		boolean found = false;
		
		// The first element equal to the given effect is replaced by that instance; a null list or
		// no equal element throws.
		int upperBound = this.effects.size();
		for(int index=0;index<upperBound;index++){
			EffectInPlay current = this.effects.get(index);
			if(eff.equals(current)){
				this.effects.set(index, eff);
				found = true;
				break;
			}
		}
		
		if(!found){
			throw new IllegalArgumentException("failed to mind equivalent effect to: "+eff.toString());
		}
	}
	
	/*********************END of *EFFECTS*********************************************************************************************************************************************/
	
	/*********************MOVEMENT*********************************************************************************************************************************************/
	@Override
	public Rectangle getFootprint(){
		Dimension dim = _template.getFace();
		
		// A rotated creature swaps width and height, so a 1x2 face covers 2x1 squares.
		Dimension dim2 = isRotated() ? new Dimension(dim.height, dim.width) : dim;
		
		return new Rectangle(getLocation(), dim2);
	}
	
	public void rollInit(){
		int init = Dice.roll(1, 20);
		
		// An init override is added to the d20 roll unless it equals -127; only without one are
		// the ability 1 modifier (when not -127) and every init feat added.
		if(_template.getInitOverride()!=-127){
			init += _template.getInitOverride();
		}else{
			byte count = 0;
			byte dex = _template.getAbility((byte)1);
			if(dex!=-127){
				init += D20Rules.Ability.getMod(dex);
			}
			
			Feat_InitModifier[] initMods = _template.getFeats().getRelatedFeats_Init();
			if(initMods!=null){
				for(count=0;count<initMods.length;count++){
					init += initMods[count].accessModifier();
				}
			}
		}
		
		this.init = init;
	}
	
	public boolean isBefore(CreatureInPlay before){
		byte b4 = _template.getAbility((byte)1);
		byte theirs = before._template.getAbility((byte)1);
		
		// The creature with the higher ability 1 score goes first; on a tie a d100 above 50
		// decides, an even chance.
		if(b4 > theirs){
			return true;
		}else if(theirs > b4){
			return false;
		}else{//tie-breaker
			return Dice.roll(1,100)>50;
		}
	}

	public boolean isVisible(){
		// Only the MASK_ALL value counts as hidden here; fog of war is not consulted.
		return DM.MASK_ALL!=this.visibilityMask;
	}

	public boolean determineIfCreatureIsVisible(DM judge) {
		int mask = this.visibilityMask;
		
		if(DM.MASK_ALL==mask){
			return false;
		}else if(DM.MASK_NONE==mask){//optimize best case
			return true;
		}else{//depends
			// For any mask other than MASK_ALL or MASK_NONE, visibility depends on the judge's
			// fog-of-war check.
			boolean hiddenByFOW = judge.isHiddenByFogOfWar(this);
			return !hiddenByFOW;
		}	
	}

	public PublicCreatureInPlay makePublic(boolean forPlayers, boolean wildpublish, boolean allowHealthDisclosure) {
		ArrayList listPublicEffects;
		if(!hasEffects()){
			listPublicEffects = new ArrayList<>();
		}else{
			// With effects present, a non-player copy gets a null effect list while a player copy
			// gets the public form of each effect.
			if(!forPlayers){
				listPublicEffects = null;
			}else{
				listPublicEffects = new ArrayList<>();				
				for(EffectInPlay eff:getEffects()){
					listPublicEffects.add(eff.makePublic());
				}
			}
		}
		
		CreatureTemplate template;
		if(forPlayers){
			// Player copies are deep clones, so hiding damage and clearing Judge-mode labels leave
			// the judge's own template untouched.
			template  = (CreatureTemplate)ObjectLibrary.deepCloneUsingSerialization(getTemplate());
			
			if(!allowHealthDisclosure){
				template.hideDamageExtent();
			}
			
			if(template.getTopLabel().getMode() == CreatureLabel.Mode.Judge){
				template.setTopLabel(new CreatureLabel());
			}
			
			if(template.getBottomLabel().getMode() == CreatureLabel.Mode.Judge){
				template.setBottomLabel(new CreatureLabel());
			}		
		}else{
			template = getTemplate().makePublic(allowHealthDisclosure);
		}
		
		//create public mini
		PublicCreatureInPlay pc = new PublicCreatureInPlay(getUIN(), template, listPublicEffects, wildpublish);
		pc.setOwner(getOwner());
		pc.setMapName("?");
		pc.setMapUIN(getMapUIN());
		pc.setLocation(getLocation());
		pc.setRotated(isRotated());
		MapObjectMovementModel pmovement = getMovement();
		if(pmovement!=null){
			// Movement is copied onto the public creature rather than passed on as is.
			pmovement = pmovement.copyTo(pc);
		}
		pc.setMovement(pmovement);
		pc.setImmobilized(isImmobilized());
		pc.setElevation(getElevation());
		return pc;
	}




	@Override
	public String toString(){
		return getTemplate().getName();
	}
	
	/** Used in creature action logging */
	public String logString(){
		return toString()+" #"+Long.toString(getUIN());
	}
	
	@Deprecated
	public CreatureInPlay(){
		super(null);
		// This constructor marks initiative with UNSET_VALUE and uses a zero visibility mask,
		// unlike the main constructor.
		this.init = UNSET_VALUE;
		this.visibilityMask = 0;
		this.statMask = 0;
	}

	@Deprecated
	public void setTemplate(CreatureTemplate template){
		_template = template;
	}

	@Deprecated
	public void setEffects(ArrayList<EffectInPlay> effects){
		this.effects = effects;
	}

	public void setInit(int init) {
		this.init = init;		
	}

	public void sanityCheck(DM judge) {
		_template.restoreTransientReferences(judge.accessBinder_CreatureClass());
	}

	@Override
	public boolean isActionable(String actionID) {
		return true;
	}
	
	public boolean initNeitherDelayNorReady() {
		if(this.effects!=null){
			// Returns false as soon as any Ready or Delay effect is found.
			for( EffectInPlay eff:this.effects){
				if(eff instanceof CreatureEffect_Ready){
					return false;
				}
				
				if(eff instanceof CreatureEffect_Delay){
					return false;
				}
			}
		}
		
		return true;
	}

	public void cancelExistingEffect(GameModel game, Class<?> type){
		if(this.effects==null){
			return;
		}
		
		EffectInPlay current = null;
		for( EffectInPlay eff:this.effects){
			// Only the first effect of the given type or a subclass is cancelled, through the game
			// so its other targets are handled too.
			if(type.isAssignableFrom(eff.getClass())){
				current = eff;
				break;
			}
		}
		
		if(current!=null){//cancel old variant
			game.cancelEffect(current);
		}
	}
	
	private void cancelReady(GameModel game) {
		cancelExistingEffect(game, CreatureEffect_Ready.class);
	}

	private void cancelDelay(GameModel game) {
		cancelExistingEffect(game, CreatureEffect_Delay.class);
	}

	private void cancelCharge(GameModel game) {
		cancelExistingEffect(game, CreatureEffect_Charge.class);
	}
	
	private void assignAndAddEffect(GameModel game, EffectInPlay effect) {
		// The new effect targets this creature alone, and is assigned to it before it is added to
		// the game.
		effect.assignToTargets(Collections.singletonList((AbstractCreatureInPlay)this));
		game.addEffect(effect);
	}

	public void initReady(GameModel game) {
		cancelReady(game);		
		CreatureEffect_Ready ready = new CreatureEffect_Ready(this);
		assignAndAddEffect(game, ready);
	}
	
	public void initDelay(GameModel game){
		cancelDelay(game);		
		CreatureEffect_Delay delay= new CreatureEffect_Delay(this);
		assignAndAddEffect(game, delay);
	}

	public void initCharge(GameModel game) {
		cancelCharge(game);		
		CreatureEffect_Charge charge= new CreatureEffect_Charge(this);
		assignAndAddEffect(game, charge);
	}
	
	public void initReleaseDelayAndReady(GameModel game) {
		cancelReady(game);
		cancelDelay(game);
	}

	public void enlarge() {
		byte size = _template.getSize();
		// Size moves by one step within the bounds of the size names, and the face becomes a
		// square of the space for the new size; at either end nothing changes.
		if(size<D20Rules.Size.NAMES.length-1){
			_template.setSize(++size);
			int space = D20Rules.Size.resolveSpace(size);
			_template.setFace(new Dimension(space, space));
		}
		
	}

	public void reduce() {
		byte size = _template.getSize();
		if(size>0){
			_template.setSize(--size);
			int space = D20Rules.Size.resolveSpace(size);
			_template.setFace(new Dimension(space, space));
		}
	}
	
	/**
	 * Heals the creature by its fast healing over the given rounds, capped at max HP.
	 * @return the HP actually healed
	 */
	public int applyFastHealing(int rounds,	AbstractApp<?> app) {
		CreatureTemplate template = getTemplate();

		int totalHealing = 0;
		int calcFastHeal = computeFastHeal(rounds);
		
		DeathConditionRule.DeathCondition condition = app.getAdditionalRules().getDeathCondition().resolve(app, template.getHP(), template);
		// Healing is the larger of the effect-based total and the template's fast heal times
		// rounds, and applies only while not dead or when the creature regenerates.
		if(template.getFastHeal()!=0 || calcFastHeal!=0){
			if(condition != DeathConditionRule.DeathCondition.Dead || template.isRegenerates()){
				if(calcFastHeal > template.getFastHeal()*rounds){
					totalHealing = calcFastHeal;
				}else{
					totalHealing = template.getFastHeal()*rounds;
				} 			
				
				// Healing is capped at max HP: 18 of 20 HP with 3 per round over 2 rounds heals 2,
				// not 6; if HP already exceeds max, it is set to max and 0 is returned.
				if(template.getHP() + totalHealing > template.getHPMax()){		
					totalHealing = (template.getHPMax()-template.getHP());
					template.setHP(template.getHPMax());
					if(totalHealing<0){
						totalHealing = 0;
					}
				} else{
					template.setHP((short)(template.getHP() + totalHealing));
				}
			}
			
		}
		
		return totalHealing;
	}
	
	public int applyDamageOverTime(int rounds) {
		CreatureTemplate template = getTemplate();
		int totalDamage = computeDamageOverTime(rounds);

		// Only a negative total changes HP, and the value returned is negative or zero.
		if(totalDamage<0){
			template.setHP((short)(template.getHP() + totalDamage));
		}

		return totalDamage;
	}
	
	/*********************Private Methods*********************************************************************************************************************************************/

	private int computeFastHeal(int duration){
		int mostFastHeal = 0;
		int roundsRemaining = 0;
		int totalFastHeal = 0;

		if(hasEffects()){
			for(EffectInPlay currentEffect : effects){
				// The effect with the largest positive fast-heal modifier sets both the rate and
				// the rounds; a 2 per round effect with 3 rounds left over 5 rounds gives 6.
				if(currentEffect.getEffectModifiers().getHPModifiers().getFastHeal().getModifier() > mostFastHeal){
					mostFastHeal = currentEffect.getEffectModifiers().getHPModifiers().getFastHeal().getModifier();
					roundsRemaining = currentEffect.getRoundsRemaining();
				}
			}
		}

		if(roundsRemaining<duration) {
			totalFastHeal = mostFastHeal*roundsRemaining;
		} else {
			totalFastHeal = mostFastHeal*duration;
		}

		return totalFastHeal;
	}

	private int computeDamageOverTime(int duration){
		int mostFastDamage = 0;
		int roundsRemaining = 0;
		int totalDamageOverTime = 0;

		if(hasEffects()){
			for(EffectInPlay currentEffect : effects){
				// Negative fast-heal modifiers count as damage here; the most negative one sets
				// the rate, so -3 with 2 rounds left over 4 rounds gives -6.
				if(currentEffect.getEffectModifiers().getHPModifiers().getFastHeal().getModifier() < mostFastDamage){
					mostFastDamage = currentEffect.getEffectModifiers().getHPModifiers().getFastHeal().getModifier();
					roundsRemaining = currentEffect.getRoundsRemaining();
				}
			}
		}

		if(roundsRemaining<duration) {
			totalDamageOverTime = mostFastDamage*roundsRemaining;
		} else {
			totalDamageOverTime = mostFastDamage*duration;
		}

		return totalDamageOverTime;
	}

	/*********************End of *Private Methods*********************************************************************************************************************************************/
	
}
