/*
 * Table model built from a list of skill templates and a creature's ranked skills. At construction
 * the creature's skills are deep-copied by serialization into a map keyed by name. refresh chooses
 * whether ranked and unranked templates appear. rebuildRows walks the templates in order and uses
 * the map entry for ranked names or a freshly spawned skill otherwise. addSkills and deleteRows
 * edit the map and then rebuild the rows.
 */
package com.calsatro.d20.common.game.skill;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.common.ObjectLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class GenericSkillTableModel extends AbstractTableModel {
	/**
	 * Model column indexes, matching the order of COLUMN_NAMES.
	 */
	public static class Cols {
		public static final int IMAGE = 0, MOD = 1, NAME = 2, ABIL = 3,
				RANK = 4, MISC = 5;
	}

	private static final String[] COLUMN_NAMES = { "", "Mod", "Skill Name",
			"Abil", "Rank", "Misc" };

	private final GenericSkillTemplate[] templates;

	private final CreatureTemplate creatureTemplate;

	private GenericSkill[] skills;

	/**
	 * Skill name to GenericSkill. Rows for ranked skills hold these same objects, so table edits
	 * change the map's skills.
	 */
	private Map rankedSkills;

	private final boolean editableRanks;

	private boolean includeRanked, includeUnranked;

	public GenericSkillTableModel(GenericSkillTemplate[] templates, CreatureTemplate ct, boolean editableRanks) {
		this.templates = templates;
		this.creatureTemplate = ct;
		this.editableRanks = editableRanks;

		loadRankedSkills();

		// Stays empty until refresh, so the table has no rows before that.
		this.skills = new GenericSkill[0];
	}

	private void loadRankedSkills() {
		this.rankedSkills = new HashMap();
		GenericSkill[] existing = this.creatureTemplate.getSkills().getSkills();
		if (existing != null) {
			// The deep copy keeps table edits away from the creature's own skill objects.
			GenericSkill[] cloned = (GenericSkill[]) ObjectLibrary.deepCloneUsingSerialization(existing);
			this.rankedSkills = SkillBinder.mapSkills(cloned);
		}
	}

	/**
	 * Data is rebuilt and updated
	 */
	public void refresh(boolean includeRanked, boolean includeUnranked) {
		this.includeRanked = includeRanked;
		this.includeUnranked = includeUnranked;
		rebuildRows();
	}

	private void rebuildRows() {
		ArrayList refined = new ArrayList();
		for (int i = 0; i < this.templates.length; i++) {
			String name = this.templates[i].getName();
			// A ranked skill whose name matches no template never becomes a row, though
			// accessRankedSkills still returns it.
			if (this.rankedSkills.containsKey(name)) {
				if (this.includeRanked)
					refined.add(this.rankedSkills.get(name));
			} else {
				if (this.includeUnranked)
					refined.add(this.templates[i].spawn());
			}
		}

		this.skills = ((GenericSkill[]) refined.toArray(new GenericSkill[0]));
		fireTableDataChanged();
	}

	public final int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public final int getRowCount() {
		return this.skills.length;
	}

	public final String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	@Override
	public final Object getValueAt(int rowIndex, int colIndex) {
		GenericSkill skill = this.skills[rowIndex];

		switch (colIndex) {
		case Cols.ABIL:
			return D20Rules.Ability.getName(skill.getAbility());
		case Cols.MOD:
			// Uses the creature template's raw ability scores, so effects in play are not
			// reflected here.
			return D20LF.Frmt.plusMinus(skill.getCurrentBonus(this.creatureTemplate));
		case Cols.RANK:
			// Rank and misc are exposed as Short, and setValueAt casts incoming values back to
			// Short, so an editor must supply Short values.
			return new Short(skill.getRanks());
		case Cols.MISC:
			return new Short(skill.getMisc());
		case Cols.IMAGE:
			return D20LF.Icn.d20x24();
		case Cols.NAME:
			return skill.getName();

		default:
			throw new ArrayIndexOutOfBoundsException("column " + colIndex + " not recognized");
		}
	}

	@Override
	public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case Cols.RANK:
			this.skills[rowIndex].setRanks(((Short) aValue).shortValue());
			break;
		case Cols.MISC:
			this.skills[rowIndex].setMisc(((Short) aValue).shortValue());
			break;
		default:
			// Other columns are ignored and no update event is fired.
			return;
		}
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		if (!this.editableRanks)
			return false;

		String skillName = this.skills[row].getName();
		// can't edit ranks for unranked skill
		if (!this.rankedSkills.containsKey(skillName))
			return false;

		return col == Cols.RANK || col == Cols.MISC;
	}

	GenericSkill accessSkill(int modelRow) {
		return this.skills[modelRow];
	}

	public GenericSkill[] accessRankedSkills() {
		// Order follows the map's iteration, not the table rows.
		return (GenericSkill[]) this.rankedSkills.values().toArray(new GenericSkill[0]);
	}

	/** Returns number of skills that could not be added (duplicates) */
	public int addSkills(GenericSkillTemplate[] suite) {
		int couldNotAdd = 0;

		for (int i = 0; i < suite.length; i++) {
			String name = suite[i].getName();
			if (!this.rankedSkills.containsKey(name))
				this.rankedSkills.put(name, suite[i].spawn());
			else
				couldNotAdd++;
		}

		rebuildRows();

		return couldNotAdd;
	}

	void deleteRows(int[] rows) {
		for (int i = 0; i < rows.length; i++) {
			// Every name is collected before rebuildRows, so the model indexes stay valid
			// throughout the loop.
			String name = this.skills[rows[i]].getName();
			this.rankedSkills.remove(name);
		}

		rebuildRows();
	}

	public int countRanks() {
		int ranks = 0;
		// Counts only the visible rows; unranked rows add 0, and hidden ranked skills are not
		// counted.
		for (int i = this.skills.length; i-- > 0;)
			ranks += this.skills[i].getRanks();
		return ranks;
	}

}
