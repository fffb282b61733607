/*
 * Gives an imported special ability a built-in effect when its name contains a known class-feature
 * phrase. attemptToBuildEffect stores the ability in a field that both checks read and change, so
 * it must be set before they run; the same ability is returned either way.
 */
package com.ralvavia.plugin.stock.herolab;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Healing;
import com.calsatro.d20.common.game.effect.EffectDeltaHPFixed;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.spell.SpellEffectTemplate;

import java.util.ArrayList;

public class HeroLabImportEffectLogic {
	private CreatureTemplate _ctr;
	private SpecialAbility _ability;

	private boolean clericAbilityAdded(){
		// Substring match. Builds one fixed healing HP change with modifier 1 and replaces any
		// existing effect.
		if(_ability.getName().contains("Channel Positive Energy")){
			EffectModifiers effectModifiers = new EffectModifiers();
			ArrayList hpDelta = new ArrayList<>();
			EffectDeltaHPFixed surgeValue = new EffectDeltaHPFixed();
			CreatureAttackQuality_Healing type = new CreatureAttackQuality_Healing();
			surgeValue.setModifier(1);
			surgeValue.setType(type);
			hpDelta.add(surgeValue);
			effectModifiers.assignDeltaHP(hpDelta);
			SpellEffectTemplate effect = SpellEffectTemplate.buildDefault();
			effect.setEffectModifiers(effectModifiers);
			_ability.setEffect(effect);
			return true;
		}
		return false;
	}
	private boolean bardAbilityAdded(){
		if(_ability.getName().contains("Bardic Performance")){
			EffectModifiers effectModifiers = new EffectModifiers();
			// Grants +2 to hit and +2 damage for 3 rounds. Renaming afterwards means a second pass
			// would no longer match "Bardic Performance".
			effectModifiers.getAttackModifiers().getToHitModifier().setModifier(2);
			effectModifiers.getAttackModifiers().getDamageModifier().setModifier(2);
			SpellEffectTemplate effect = SpellEffectTemplate.buildDefault();
			effect.setEffectModifiers(effectModifiers);
			effect.setDurationMode("round(s)");
			effect.setDuration(3);
			_ability.setEffect(effect);
			_ability.setName("Inspire Courage");
			return true;
		}
		return false;
	}
	SpecialAbility attemptToBuildEffect(CreatureTemplate ctr, SpecialAbility ability){
		_ctr = ctr;
		_ability = ability;
		// The cleric check runs first, so a name containing both phrases gets only the healing
		// effect.
		if(clericAbilityAdded())
			return _ability;
		if(bardAbilityAdded())
			return _ability;
		return _ability;
	}

}
