/*
 * Builds a dialog for choosing one skill for a creature in play, and on commit passes the chosen
 * skill to the app's skill-roll listener. buildContent_Body merges the creature's own skills with
 * every installed skill template and groups them. It stacks one table per group between a Recent
 * tab and an All tab. Each table's selection listener writes selectedSkill, which commit requires.
 * A static map keyed by creature UIN keeps each creature's recently used skills across dialogs,
 * and it is written only on commit.
 */
package com.calsatro.d20.common.decision.game;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.decision.ActorToTargetView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.lf.TabbedStackView;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;

public class DecisionVC_ChooseSkill extends DecisionVC {
	/**
	 * Cap on the Recent list, used both when seeding it from ranks and when recordUse trims it.
	 */
	private static final int MAX_RECENT = 10;
	/**
	 * Tab name for skills whose group is null; that tab always sits second to last, after the
	 * sorted named groups and before All.
	 */
	private static final String OTHER_GROUP = "Other";

	private final AbstractApp app;
	private final AbstractCreatureInPlay creature;

	private Map<String, GenericSkill> creatureSkills;
	private Map<String, GenericSkillTemplate> skillTemplates;
	/**
	 * Shared by every instance and keyed by creature UIN, so a creature's recent skills outlive
	 * the dialog that recorded them.
	 */
	private static HashMap<Long, FavoriteSkillsMemory> memories = new HashMap<Long, FavoriteSkillsMemory>();
	/**
	 * Assigned in buildContent_Body before fillRecent runs, then reused by commit.
	 */
	private FavoriteSkillsMemory memory;
	/**
	 * Written by the tables' selection listener; null until a row is selected, which commit
	 * rejects.
	 */
	private GenericSkill selectedSkill;

	public DecisionVC_ChooseSkill(AbstractApp app, AbstractCreatureInPlay creature) {
		super("Choose Skill");
		this.app = app;
		this.creature = creature;
	}

	/**
	 * Seeds an empty Recent list with the creature's highest-ranked skills, at most MAX_RECENT of
	 * them; a non-empty list, or a creature with no skills, is left as is.
	 */
	private void fillRecent() {
		if (memory.recent.isEmpty() && !this.creatureSkills.isEmpty()) {
			ArrayList<GenericSkill> creatureSkills = new ArrayList<GenericSkill>(this.creatureSkills.values());
			class ByRank implements Comparator<GenericSkill> {
				@Override
				public int compare(GenericSkill a, GenericSkill b) {
					// Descending order (hence, swapped a/b)
					int rankRelation = b.getRanks() - a.getRanks();
					if (0 != rankRelation)
						return rankRelation;

					// Equal ranks fall back to name order, e.g. Climb 5, Bluff 5, Hide 2 sorts to
					// Bluff, Climb, Hide.
					return a.getName().compareTo(b.getName());
				}
			}
			Collections.sort(creatureSkills, new ByRank());
			int size = creatureSkills.size();
			for (int i = 0; i < MAX_RECENT && i < size; i++)
				memory.recent.add(creatureSkills.get(i));
		}
	}

	@Override
	protected JComponent buildContent_Body() {
		// Both maps are keyed by skill name, which findSkill relies on.
		this.creatureSkills = SkillBinder.mapSkills(creature.getTemplate().getSkills().getSkills());
		this.skillTemplates = SkillBinder.mapSkillTemplates(app.accessBinder_Skill().accessSkills());

		// Groups must be assigned before the loop below reads getGroup.
		SkillBinder.updateGroups(this.creatureSkills.values(), this.skillTemplates);

		// One entry per installed template: the creature's own skill when it has one, otherwise a
		// new skill spawned from the template.
		ArrayList<GenericSkill> masterList = new ArrayList<GenericSkill>();
		for (GenericSkillTemplate skillT : this.skillTemplates.values())
			masterList.add(findSkill(skillT.getName()));

		HashMap<String, ArrayList<GenericSkill>> byGroup = new HashMap<String, ArrayList<GenericSkill>>();

		for (GenericSkill s : masterList) {
			String group = s.getGroup();
			if (null == group)
				group = OTHER_GROUP;
			ArrayList<GenericSkill> groupedSkills = byGroup.get(group);
			if (null == groupedSkills) {
				groupedSkills = new ArrayList<GenericSkill>();
				byGroup.put(group, groupedSkills);
			}
			groupedSkills.add(s);
		}

		// Must precede fillRecent, which writes into this memory; a creature with nothing stored
		// gets a fresh memory that is kept only if commit runs.
		memory = memoryFor(creature.getUIN());

		// Handle 'OtherGroup' specially
		ArrayList<GenericSkill> otherList = byGroup.remove(OTHER_GROUP);
		int size = byGroup.size();
		// Three slots beyond the named groups. With groups A and B, size is 2, giving 5 slots:
		// Recent, A, B, Other, All.
		TabbedStackContent[] contents = new TabbedStackContent[size + 3];
		fillRecent();
		// Recent keeps usage order rather than sorting by modifier, and gets a copy so the tab's
		// list stays separate from memory.recent.
		contents[0] = new SkillTableContent("Recent", new ArrayList<GenericSkill>(memory.recent), false);

		ArrayList<String> keys = new ArrayList<String>(byGroup.keySet());
		// Named group tabs fill slots 1 to size in alphabetical order.
		Collections.sort(keys);
		for (int i = 0; i < size; i++) {
			String key = keys.get(i);
			contents[i + 1] = new SkillTableContent(key, byGroup.get(key));
		}

		contents[contents.length - 2] = new SkillTableContent(OTHER_GROUP, otherList);

		// All reuses masterList itself, which SkillTableContent.buildContent sorts in place by
		// modifier.
		contents[contents.length - 1] = new SkillTableContent("All", masterList);

		TabbedStackView stack = new TabbedStackView();
		for (int i = 0; i < contents.length; i++)
			stack.addToStack(contents[i]);

		stack.buildContent();
		stack.setPreferredSize(new Dimension(220, 260));

		JComponent panel = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		panel.add(new ActorToTargetView(app, new D20Actor_AbstractCreatureInPlay(this.creature)), BorderLayout.NORTH);
		panel.add(stack, BorderLayout.CENTER);
		panel.setBorder(D20LF.Brdr.padded(4));
		return panel;
	}

	/**
	 * Looks first in the creature's skills, then spawns a skill from the installed template; it
	 * logs and returns null when neither has the name.
	 */
	private GenericSkill findSkill(String skillName) {
		GenericSkill skill = this.creatureSkills.get(skillName);
		if (skill == null) {
			GenericSkillTemplate template = this.skillTemplates.get(skillName);
			if (template == null) {
				LoggingManager.info(DecisionVC_ChooseSkill.class, "Skill " + skillName + " is not installed");
				return null;
			}
			skill = template.spawn();
		}
		return skill;
	}

	@Override
	public void commit() throws UserVisibleException, UserCancelledException {
		if (null == this.selectedSkill)
			throw new UserVisibleException("Choose a Skill to perform.");

		memory.recordUse(selectedSkill);
		storeMemory(this.creature.getUIN(), memory);

		this.app.useAsSkillRollListener(this.creature).recognizeSkillRoll(this.selectedSkill);
	}

	@Override
	public void cleanup() {}

	private Integer currentBonus(GenericSkill template) {
		return template.getCurrentBonus(this.creature);
	}

	/**
	 * Returns the stored memory or a new, unstored one; only storeMemory puts an entry in the map.
	 */
	private FavoriteSkillsMemory memoryFor(long uin) {
		Long encapUIN = new Long(uin);
		FavoriteSkillsMemory memorySoFar = memories.get(encapUIN);
		if (null != memorySoFar)
			return memorySoFar;
		else
			return new FavoriteSkillsMemory();
	}

	private static void storeMemory(long uin, FavoriteSkillsMemory memory) {
		Long encapUIN = new Long(uin);
		memories.put(encapUIN, memory);
	}

	@Override
	public boolean wantsToReplace(DecisionVC decision) {
		// A new skill dialog replaces this one only when both are for matching creatures.
		if (decision instanceof DecisionVC_ChooseSkill) {
			DecisionVC_ChooseSkill cast = (DecisionVC_ChooseSkill) decision;
			return this.creature.matches(cast.creature);
		}
		return false;
	}

	/**
	 * One tab of the stack: a single-selection table with Mod and Skill columns over the given
	 * list, where a null list becomes empty.
	 */
	private class SkillTableContent extends TabbedStackContent {
		private final String name;
		private final boolean sortByMod;
		private final ArrayList<GenericSkill> skills;

		private MultiSortTable table;

		/**
		 * Constructor that sorts by modifier.
		 */
		private SkillTableContent(String name, ArrayList<GenericSkill> skills) {
			this(name, skills, true);
		}

		private SkillTableContent(String name, ArrayList<GenericSkill> skills, boolean sortByMod) {
			this.name = name;
			this.sortByMod = sortByMod;
			this.skills = null != skills ? skills : new ArrayList<GenericSkill>();
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		protected JComponent buildContent() {
			// Sorts the given list in place, so the caller's list, such as masterList, is
			// reordered too.
			if (this.sortByMod)
				Collections.sort(skills, new SkillByModComparator());
			SkillPerformTableModel model = new SkillPerformTableModel();
			model.assignList(this.skills);
			this.table = D20LF.Tbl.common();
			this.table.setModel(model);

			TableColumn modCol = this.table.getColumnModel().getColumn(Col.MOD);
			modCol.setMaxWidth(30);

			this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.table.getSelectionModel().addListSelectionListener(new Gopher());
			this.table.addMouseListener(new Clicker());

			return LAF.Area.sPane(this.table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		}

		private class Clicker extends EliteMouseAdapter {

			@Override
			protected void leftPressed(MouseEvent e) {
				// A double-click commits, using the selection the Gopher has already stored.
				if (e.getClickCount() == 2) {
					doClick_Commit();
				}
			}
		}

		private class Gopher extends DecisionVC.SelectionGopher {
			@Override
			protected boolean isSelectionValid() {
				// Updates selectedSkill on every selection change; it becomes null when the
				// selection is cleared.
				GenericSkill selected = accessSelected();
				selectedSkill = selected;
				return false; // Skill selection cannot be pending
			}

			protected GenericSkill accessSelected() {
				GenericSkill newAttack = null;

				// Uses the model row, not the view row, so accessRow finds the right skill even
				// when the table view is sorted differently.
				int index = table.getSelectedModelRow();
				if (index > -1) {
					SkillPerformTableModel model = (SkillPerformTableModel) table.getModel();
					newAttack = (GenericSkill) model.accessRow(index);
				}

				return newAttack;
			}
		}

		/**
		 * Orders skills by this dialog's creature's current bonus, highest first; bonuses 3, 7, 0
		 * sort to 7, 3, 0.
		 */
		private class SkillByModComparator implements Comparator<GenericSkill> {
			@Override
			public int compare(GenericSkill a, GenericSkill b) {
				// flipped for descending order
				return currentBonus(b).compareTo(currentBonus(a));
			}
		}
	}

	private class SkillPerformTableModel extends AbstractTableModelBackedByList {
		@Override
		public String[] declareColumns() {
			return COLUMNS;
		}

		@Override
		public Object resolveValue(Object row, int columnIndex) {
			GenericSkill template = (GenericSkill) row;

			// Column MOD shows the creature's current bonus; any other column shows the skill
			// name.
			if (columnIndex == Col.MOD)
				return currentBonus(template);
			else
				return template.getName();
		}
	}

	/**
	 * Indexes into COLUMNS: Mod at 0, Skill at 1.
	 */
	private static class Col {
		private static final int MOD = 0;
		private static final int NAME = 1;
	}
	private static final String[] COLUMNS = { "Mod", "Skill" };

	private static class FavoriteSkillsMemory {
		private ArrayList<GenericSkill> recent = new ArrayList<GenericSkill>();

		/**
		 * Removes any earlier entry first, so a skill appears once, then puts it at the front;
		 * using B on [A, B, C] gives [B, A, C].
		 */
		private void recordUse(GenericSkill newlySelected) {
			if (null == newlySelected)
				return;
			recent.remove(newlySelected);
			recent.add(0, newlySelected);
			// Drops entries past MAX_RECENT from the end, which are the least recently used.
			if (recent.size() > MAX_RECENT)
				recent = new ArrayList<GenericSkill>(recent.subList(0, MAX_RECENT));
		}
	}
}
