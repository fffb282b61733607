/*
 * A card for choosing which of one creature's attacks to declare, and with what options.
 * assignMini must run first: it sets the creature, groups the creature's attacks into rows of a
 * paged area and loads the options saved for that creature. Each row works on one
 * PotentialGroupAttack, and commit later gathers their selection flags. Commit saves the options,
 * gives each chosen attack its own clone of them and switches the map console to a targeting
 * instrument; cancel only saves the options.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.attack.AttackOptionsMemory;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.view.attack.declare.AttackOptionsMemoryView;
import com.calsatro.d20.common.decision.game.GroupedAttackKey;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.map.instrument.MapInstrument_TargetAttack;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DeclareAttacksCard extends ActionCard {

	private static final int ROWS_PER_PAGE = 6;

	private final AbstractApp app;

	private final CardRow_Actor actorRow;
	private final CardRow_AttackOptions optionsRow;
	private final PagedRowsArea attackRows;

	private ArrayList<PotentialGroupAttack> groupedAttacks;

	private CreatureReference creature;

	public DeclareAttacksCard(AbstractApp app) {
		this.app = app;
		this.actorRow = new CardRow_Actor(this.app);
		this.attackRows = new PagedRowsArea(ROWS_PER_PAGE);
		this.optionsRow = new CardRow_AttackOptions();
	}

	public String defineTitle() {
		return "Declare Attacks";
	}

	@Override
	protected JComponent buildCenter() {
		JPanel panel = LAF.Area.clear();

		panel.add(this.actorRow, BorderLayout.NORTH);
		panel.add(buildTitledArea("SELECT ATTACKS", this.attackRows), BorderLayout.CENTER);
		panel.add(this.optionsRow, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Replaces any earlier creature, so the previous groups and their selections are discarded.
	 */
	public void assignMini(AbstractCreatureInPlay acip) {
		this.creature = new CreatureReference(acip, this.app);
		this.actorRow.assignActor(this.creature);

		rebuildRows();

		this.optionsRow.assignModel(this.app, AttackOptionsMemoryView.loadMemory(acip.getUIN()));
	}

	@Override
	protected JComponent[] buildCommands() {
		return new JComponent[] { accessOK() };
	}

	/**
	 * Only neighbouring attacks with equal keys share a group: keys A, A, B, A give three groups,
	 * [A, A], [B] and [A]. If there are no attacks there are no groups and no rows, and commit
	 * then reports that nothing is selected.
	 */
	private void rebuildRows() {
		this.groupedAttacks = new ArrayList<PotentialGroupAttack>();

		List<DeclaredCreatureAttack> dcas = this.creature.ctr().resolveAllAttacks(this.app);

		List<DeclaredCreatureAttack> currentGroup = null;
		GroupedAttackKey lastKey = null;

		for (DeclaredCreatureAttack dca : dcas) {
			dca.sanityCheckDefense(this.app);
			GroupedAttackKey hisKey = new GroupedAttackKey(this.app, dca);

			// A group is added to the list as soon as it is created, and later attacks are
			// appended to the same list object, so no group is ever empty.
			if (null == lastKey) {
				// When we have no key, means this is the first attack.
				currentGroup = new ArrayList<DeclaredCreatureAttack>();
				currentGroup.add(dca);
				this.groupedAttacks.add(new PotentialGroupAttack(currentGroup));
			} else {
				if (lastKey.equals(hisKey)) {
					// key has not changed, so continue to build
					// to the current group.
					currentGroup.add(dca);
				} else {
					// key has changed, so start a new group.
					currentGroup = new ArrayList<DeclaredCreatureAttack>();
					currentGroup.add(dca);
					this.groupedAttacks.add(new PotentialGroupAttack(currentGroup));
				}
			}

			// remember the key
			lastKey = hisKey;

		}

		// One row is made per group, in attack order; the paged area shows six per page, or five
		// plus page controls once there are more than six.
		ArrayList<CardRow_GroupedAttack> rows = new ArrayList<CardRow_GroupedAttack>(this.groupedAttacks.size());
		for (PotentialGroupAttack each : this.groupedAttacks) {
			rows.add(new CardRow_GroupedAttack(this.app, this, each));
		}
		this.attackRows.assignRows(rows.toArray(new JComponent[rows.size()]));
	}

	/**
	 * Reads the current option choices, attaches the declared attacks (null on cancel) and stores
	 * them under the creature's UIN, the same key assignMini loads from.
	 */
	private AttackOptionsMemory saveOptions(DeclaredCreatureAttack[] declared) {
		AttackOptionsMemory memory = this.optionsRow.accessView().buildMemory();
		memory.setAttacks(declared);
		AttackOptionsMemoryView.saveMemory(this.creature.ctr().getUIN(), memory);
		return memory;
	}

	@Override
	protected void commit() throws UserVisibleException, UserCancelledException {

		// Commit replaces a target attack already on the map, so the user must confirm; declining
		// throws UserCancelledException before anything is saved.
		if (this.app.accessMapConsoleView().accessCurrentInstrument() instanceof MapInstrument_TargetAttack) {
			if (!D20LF.Dlg.showConfirmation(accessView(), "Do you wish to cancel the current attack in progress?")) {
				throw new UserCancelledException("don't cancel attack");
			}
		}
		ArrayList<DeclaredCreatureAttack> selected = new ArrayList<DeclaredCreatureAttack>();
		for (PotentialGroupAttack pga : this.groupedAttacks) {
			selected.addAll(pga.resolveSelectedAttacks());
		}
		if (selected.isEmpty()) {
			throw new UserVisibleException("Select at least one attack.");
		}

		DeclaredCreatureAttack[] declared = selected.toArray(new DeclaredCreatureAttack[selected.size()]);

		AttackOptionsMemory memory = saveOptions(declared);

		// A separate clone is made for each attack, so the attacks do not hold one shared options
		// object.
		for (int i = 0; i < declared.length; i++) {
			declared[i].setOptions((AttackOptionsMemory) ObjectLibrary.deepCloneUsingSerialization(memory));
		}

		commitAttacks(this.app, declared);
	}

	public static void commitAttacks(AbstractApp app, DeclaredCreatureAttack[] declared) {
		app.accessMapConsoleView().assignInstrument(new MapInstrument_TargetAttack(app, declared));
	}

	@Override
	protected void cancel() throws UserVisibleException {
		saveOptions(null);
	}

	public static final class PotentialGroupAttack {
		private final List<DeclaredCreatureAttack> attacks;
		private boolean[] selected;

		/**
		 * Groups are created only in rebuildRows, and each one already holds one attack.
		 */
		private PotentialGroupAttack(List<DeclaredCreatureAttack> attacks) {
			this.attacks = attacks;
		}

		/**
		 * The array is created on first use, after rebuildRows has finished filling the list, with
		 * every flag false.
		 */
		private void ensureSelectionArray() {
			if (null == this.selected) {
				this.selected = new boolean[this.attacks.size()];
			}
		}

		public List<DeclaredCreatureAttack> accessAllAttacks() {
			return this.attacks;
		}

		public List<DeclaredCreatureAttack> resolveSelectedAttacks() {
			ensureSelectionArray();

			int size = this.selected.length;
			ArrayList<DeclaredCreatureAttack> dcas = new ArrayList<DeclaredCreatureAttack>(size);
			for (int i = 0; i < size; i++) {
				boolean isSelected = this.selected[i];
				if (isSelected)
					dcas.add(this.attacks.get(i));
			}
			return dcas;
		}

		/**
		 * dca must belong to this group: indexOf compares with equals and returns the first match,
		 * and for a missing attack it returns -1, which makes the array write throw.
		 */
		public void selectAttackSelected(DeclaredCreatureAttack dca, boolean select) {
			ensureSelectionArray();
			int i = this.attacks.indexOf(dca);
			this.selected[i] = select;
		}

		public void selectAll(boolean affirm) {
			ensureSelectionArray();
			int i = this.selected.length;
			while (i-- > 0) {
				this.selected[i] = affirm;
			}
		}

		/**
		 * Changes the defense on every attack of the group, not only the selected ones.
		 */
		public void selectVs(byte vs) {
			for (DeclaredCreatureAttack dca : this.attacks) {
				dca.getAttack().setDefense(vs);
			}
		}

		public boolean isAnythingSelected() {
			ensureSelectionArray();
			for (boolean b : this.selected) {
				if (b)
					return true;
			}
			return false;
		}

		/**
		 * The first attack stands for the whole group, since all its attacks have equal keys.
		 */
		public String resolveName() {
			DeclaredCreatureAttack vanilla = this.attacks.get(0);
			return vanilla.formatName();
		}

		public String resolveDamage(AbstractApp app) {
			DeclaredCreatureAttack vanilla = this.attacks.get(0);
			return vanilla.formatDamage(app);
		}

		public byte resolveVs() {
			DeclaredCreatureAttack vanilla = this.attacks.get(0);
			return vanilla.getAttack().getDefense();
		}
	}

}
