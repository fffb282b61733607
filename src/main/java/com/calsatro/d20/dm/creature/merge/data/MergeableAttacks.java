/*
 * Merge box listing a creature's attacks, one label row per attack with a tooltip from
 * Content_Attacks. It reads and writes the template's attack list directly. With a target, it adds
 * buttons above the rows to choose an attack or repeat the last one. Merging keeps every existing
 * attack and appends the incoming attacks whose names find no match.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.CreatureAttack;
import com.calsatro.d20.common.creature.menu.Menu_Creature_Common;
import com.calsatro.d20.common.creature.view.Content_Attacks;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class MergeableAttacks extends MergeableBox<ArrayList<CreatureAttack>, CreatureAttack> {
	private static final Logger LOG = Logger.getLogger(MergeableAttacks.class);
	
	@Override
	protected List<CreatureAttack> buildRows(ArrayList<CreatureAttack> data) {
		// Each attack is one row, so the list itself is the row source.
		return data;
	}
	
	@Override
	protected JComponent buildRow(CreatureAttack entry) {
		// Row text is the signed to-hit bonus, then the name, then the damage description in
		// parentheses.
		String actionText = D20LF.Frmt.plusMinus(entry.getToHit()).toString()+' '+entry.getName()+" ("+entry.formatDamageDescription()+')';
		JComponent row = buildValueRow(actionText, entry);
		
		return row;
	}
	
	@Override
	protected String formatValueTooltip(CreatureAttack attack) {
		return Content_Attacks.formatTooltip(peekApp(), attack);
	}
	
	@Override
	ArrayList<CreatureAttack> peekData(CreatureTemplate template) {
		return template.getAttacks();
	}
	
	@Override
	void pokeData(CreatureTemplate template, ArrayList<CreatureAttack> data) {
		template.setAttacks(data);
	}
	
	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	@Override
	ArrayList<CreatureAttack> merge(ArrayList<CreatureAttack> existingData, ArrayList<CreatureAttack> sourceList) {
		// Marks claimed existing entries, so repeated names pair off instead of all matching one
		// entry.
		boolean[] existingIndicesToAbsorb = new boolean[existingData.size()];
		ArrayList<CreatureAttack> incomingAbsorbedEntries = new ArrayList<CreatureAttack>();
		for(CreatureAttack incoming : sourceList) {
			String attackName = incoming.getName();
			boolean absorbed = false;
			for(int col=0; col<existingIndicesToAbsorb.length; col++) {
				CreatureAttack candidate = existingData.get(col);
				if(!existingIndicesToAbsorb[col] && attackName.equals(candidate.getName())) {
					LOG.debug("Absorbing: "+candidate+" at index: "+col);
					existingIndicesToAbsorb[col] = true;
					absorbed = true;
					break;
				}
			}
			if(!absorbed) incomingAbsorbedEntries.add(incoming);
		}
		
		// Builds a new list, leaving both arguments unchanged.
		ArrayList<CreatureAttack> combined = new ArrayList<CreatureAttack>(existingData);
		combined.addAll(incomingAbsorbedEntries);
		return combined;
	}
	
	@Override public String peekTitle() {return "Attacks";}

	@Override
	protected JComponent buildPreRowContent() {
		// Without a target there is no one to attack with, so no button bar is built and the box
		// shows rows only.
		if(hasTarget()) {
			JComponent grid = LAF.Area.clear(new GridLayout(1, 2, 2, 0));
			
			grid.add(LAF.Button.common(new AbstractAction("Choose Attack") {
				@Override
				public void actionPerformed(ActionEvent e) {
					Menu_Creature_Common.CreatureTrigger_Attack.attack(peekApp(), peekTarget());
				}
			}));
			
			grid.add(LAF.Button.common(new AbstractAction("Last Attack") {
				@Override
				public void actionPerformed(ActionEvent e) {
					Menu_Creature_Common.CreatureTrigger_RepeatAttack.lastAttack(peekApp(), peekTarget());
				}
			}));
			
			return grid;
		}else{
			return null;
		}
	}
}
