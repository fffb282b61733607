/*
 * Lists a template's special abilities, one row each, and merges two ability lists by their full
 * descriptions. A lone ability whose description matches that of a fresh "spontaneous ability" is
 * treated as no abilities. When a target is set, each row acts as a button that asks the app for a
 * decision to use that ability for the target's UIN. Merging keeps every target ability in order
 * and appends each source ability that matches no still-unmatched target description.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Abilities;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

final class MergeableSpecial extends MergeableBox<CreatureTemplate_Abilities, SpecialAbility> {

	private static final Logger LOG = Logger.getLogger(MergeableSpecial.class);

	@Override
	protected List<SpecialAbility> buildRows(CreatureTemplate_Abilities abilities) {
		ArrayList<SpecialAbility> abils = abilities.getAbilities();
		// Only a one-item list is screened, so two or more abilities are shown as they are.
		if(abils.size() == 1) {
			AbstractApp app = peekApp();
			SpecialAbility spont = new SpecialAbility("spontaneous ability");
			String demo = abils.get(0).toFullDescription(app);
			if(demo.equals(spont.toFullDescription(app))) {
				LOG.debug("Screened out inert ability: "+demo);
				return Collections.emptyList();
			}
		}
		return abils;
	}

	@Override
	protected JComponent buildRow(final SpecialAbility ability) {
		JLabel row = buildValueRow(ability.getName(), ability);
		// Without a target, the row is plain text with no click action.
		if (hasTarget())
			new ButtonMimicAdapter(row, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					peekApp().demandDecision(DecisionVC_UseSpecialAbility.buildSpecialAbility(peekApp(), peekTarget().getUIN(), ability));
				}
			});
		return row;
	}

	@Override
	CreatureTemplate_Abilities peekData(CreatureTemplate template) {
		return template.getSpecialAbilities();
	}

	@Override
	void pokeData(CreatureTemplate template, CreatureTemplate_Abilities abilities) {
		template.setSpecialAbilities(abilities);
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	@Override
	CreatureTemplate_Abilities merge(CreatureTemplate_Abilities source, CreatureTemplate_Abilities target) {
		ArrayList<SpecialAbility> base = new ArrayList<SpecialAbility>(target.getAbilities());
		int baseCount = base.size();
		AbstractApp app = peekApp();
		List<String> keys = new ArrayList<String>(baseCount);
		for(SpecialAbility ability : base) {
			keys.add(ability.toFullDescription(app));
		}

		// Marks target entries already matched, so each target entry absorbs at most one source
		// entry. For example, two equal source abilities against one matching target ability leave
		// one of them to be appended.
		boolean[] absorbed = new boolean[baseCount];

		final List<SpecialAbility> novel = new ArrayList<SpecialAbility>();
		final List<SpecialAbility> abilities = source.getAbilities();
		for(SpecialAbility ability : abilities) {
			String objectKey = ability.toFullDescription(app);
			boolean found = false;
			for(int b=0;b<baseCount;b++) {
				String sourceKey = keys.get(b);
				if(absorbed[b] || !objectKey.equals(sourceKey))
					continue;

				LOG.debug("Absorbing: "+objectKey+" at index: "+b);
				absorbed[b] = true;
				found = true;
				break;
			}
			if(!found)
				novel.add(ability);
		}

		// Novel abilities follow all the target abilities and keep their source order.
		base.addAll(novel);

		CreatureTemplate_Abilities pref = new CreatureTemplate_Abilities();
		pref.setAbilities(base);
		return pref;
	}

	@Override
	public String peekTitle() {
		return "Abilities";
	}

}
