package com.ralvavia.temp_extraction.plugin.handler.effect.model;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a feature's effects do to one creature, one entry per effect keyed by the effect's
 * processing id, and the totals per statistic.
 */
public class CreaturesFeatureImpactData implements Serializable {
	private static final long serialVersionUID = 3806745306151329460L;

	private final Map<String, CreatureImpactedEffect> effectsImpacted = new LinkedHashMap<String, CreatureImpactedEffect>();

	/**
	 * The live map.
	 */
	public Map<String, CreatureImpactedEffect> getEffectsImpacted() {
		return this.effectsImpacted;
	}

	/**
	 * The total change of each statistic the effects modify; for example {"HP": 7}.
	 */
	public Map<String, Integer> getEffectsDeltaFromFeature() {
		Map<String, Integer> totals = new LinkedHashMap<String, Integer>();
		for (CreatureImpactedEffect impacted : this.effectsImpacted.values())
			if (null != impacted.getModifyTarget())
				totals.merge(impacted.getModifyTarget(), impacted.getDelta(), Integer::sum);
		return totals;
	}

	/**
	 * The hit points the effects take (positive) or give back (negative).
	 */
	public int getHpDelta() {
		Integer hp = getEffectsDeltaFromFeature().get(FeatureEffect.HP);
		return null == hp ? 0 : hp.intValue();
	}
}
