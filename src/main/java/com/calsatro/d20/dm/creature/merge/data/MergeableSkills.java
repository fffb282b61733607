/*
 * Shows a template's skills in a table of current bonus and name, and merges two skill sets by
 * name. peekData stores the template that the sort and the Mod column need to compute current
 * bonuses, so it must run before rows are built. Merging keeps, for each name, the skill with more
 * ranks. A double-click on a row sends that skill to the app's skill-roll listener for the target.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Skills;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

final class MergeableSkills extends MergeableTable<CreatureTemplate_Skills, GenericSkill> {

	private static final Logger LOG = Logger.getLogger(MergeableSkills.class);

	/**
	 * Column indexes shared by the table model and initializeTable. They must match the order that
	 * declareColumns returns.
	 */
	private interface Col {
		int MOD = 0;
		int NAME = 1;
	}

	private CreatureTemplate template;

	@Override
	protected ArrayList<GenericSkill> buildListForTable(CreatureTemplate_Skills skills) {
		GenericSkill[] rawSkills = skills.getSkills();
		if (null == rawSkills)
			return new ArrayList<GenericSkill>(0);

		ArrayList<GenericSkill> wrappedSkills = new ArrayList<GenericSkill>(rawSkills.length);
		for (GenericSkill skill : rawSkills) {
			// Skills with no ranks and no misc bonus are left out of the table but not out of the
			// data.
			if (skill.getRanks() == 0 && skill.getMisc() == 0)
				continue;

			wrappedSkills.add(skill);
		}

		class BonusThenNameComparator implements Comparator<GenericSkill> {
			public int compare(GenericSkill listItem01, GenericSkill listItem02) {
				int bonus01 = listItem01.getCurrentBonus(template);
				int bonus02 = listItem02.getCurrentBonus(template);
				// A higher bonus sorts first, and equal bonuses fall back to name order. For
				// example, +5 Spot comes before +2 Hide, which comes before +2 Listen.
				if (bonus01 > bonus02)
					return -1;
				if (bonus01 < bonus02)
					return 1;

				return listItem01.getName().compareTo(listItem02.getName());
			}
		}
		Collections.sort(wrappedSkills, new BonusThenNameComparator());

		return wrappedSkills;
	}

	private class SkillTableModel extends MergeableTableModel<GenericSkill> implements Col {
		public Object resolveValue(GenericSkill skill, int column) {
			switch (column) {
			case MOD:
				return D20LF.Frmt.plusMinus(skill.getCurrentBonus(template));

			case NAME:
				return skill.getName();
			}

			return "?";
		}

		@Override
		public String[] declareColumns() {
			return new String[] { "Mod", "Skill Name" };
		}
	}

	@Override
	protected AbstractTableModelBackedByList<GenericSkill> buildTableModel() {
		return new SkillTableModel();
	}

	@Override
	CreatureTemplate_Skills peekData(CreatureTemplate template) {
		this.template = template;
		return template.getSkills();
	}

	@Override
	void pokeData(CreatureTemplate template, CreatureTemplate_Skills skills) {
		template.setSkills(skills);
	}

	@Override
	public String peekTitle() {
		return "Skills";
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	@Override
	CreatureTemplate_Skills merge(CreatureTemplate_Skills source, CreatureTemplate_Skills target) {
		Map<String, GenericSkill> all = new HashMap<String, GenericSkill>();
		// Target skills seed the map, so a name found only in the target keeps the target's skill.
		// A null array on either side adds nothing.
		if (null != target.getSkills())
		for (GenericSkill skill : target.getSkills()) {
			all.put(skill.getName(), skill);
		}

		if (null != source.getSkills())
		for (GenericSkill skill : source.getSkills()) {
			String name = skill.getName();
			GenericSkill prefer = all.get(name);
			// A source skill replaces the target's only if it has strictly more ranks. For
			// example, Hide at 3 ranks on both sides keeps the target's Hide.
			if (null == prefer || skill.getRanks() > prefer.getRanks())
				all.put(name, skill);
		}

		ArrayList<String> keys = new ArrayList<String>(all.keySet());
		// Keys sort in case-sensitive String order, so the merged array is alphabetical by name.
		Collections.sort(keys);
		LOG.debug("Sorted keys: "+ObjectLibrary.formatList(keys, ", "));

		int size = keys.size();
		List<GenericSkill> merged = new ArrayList<GenericSkill>(size);
		for (String key : keys) {
			merged.add(all.get(key));
		}

		CreatureTemplate_Skills pref = new CreatureTemplate_Skills();
		pref.setSkills(merged.toArray(new GenericSkill[size]));
		return pref;
	}

	@Override
	protected void initializeTable(MultiSortTable table) {
		// Caps the Mod column at 32 pixels wide.
		table.getColumnModel().getColumn(Col.MOD).setMaxWidth(32);
	}

	@Override
	protected void recognizeTableDoubleClick(MultiSortTable table) {
		if(hasTarget()) {
			// Uses the model index of the selected row to fetch the GenericSkill behind it.
			int selectedRowIndex = table.getSelectedModelRow();
			AbstractTableModelBackedByList<GenericSkill> tableModel = peekTableModel();
			GenericSkill rowObject = tableModel.accessRow(selectedRowIndex);
			peekApp().useAsSkillRollListener(peekTarget()).recognizeSkillRoll(rowObject);
		}
	}

}
