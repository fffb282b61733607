/*
 * Builds a dialog for choosing one spell for a creature to cast. buildContent_Body turns each of
 * the creature's spellcasting classes into a SpellCasterContent tab, provided the class is
 * installed in the app's class binder, and then adds a Freeform tab. Each tab pairs a tumbler over
 * its casting map's keys with a table of the casts stored under the current key, and moving the
 * tumbler reloads the table. Selecting a row in any tab writes the shared selectedCast field
 * through Gopher. commit, reached through the dialog's commit action or by a double-click, passes
 * that cast to the app's spell listener for this creature.
 */
package com.calsatro.d20.common.decision.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.decision.ActorToTargetView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.lf.TabbedStackView;
import com.calsatro.d20.common.lf.mvc.ListTumblerVC;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for choosing a spell to cast. It shows one tab per installed spellcasting class, then a
 * Freeform tab.
 */
public class DecisionVC_ChooseSpell extends DecisionVC {

	private final AbstractApp app;
	private final AbstractCreatureInPlay creature;

	/**
	 * Shared by all tabs. It stays null until a row is selected, so committing before any
	 * selection raises the user-visible error.
	 */
	private SpellBeingCast selectedCast;

	public DecisionVC_ChooseSpell(AbstractApp app, AbstractCreatureInPlay creature) {
		super("Choose Spell");
		this.app = app;
		this.creature = creature;
	}

	@Override
	protected JComponent buildContent_Body() {
		CreatureTemplate creatureTemplate = this.creature.getTemplate();
		// Tabs follow the order of this list, and Freeform comes after them.
		ArrayList<GenericCreatureClass> spellcastersTemplate = creatureTemplate.extractSpellCastingClasses();
		CreatureClassBinder binderClasses = this.app.accessBinder_CreatureClass();
		TabbedStackView stack = new TabbedStackView();
		for (GenericCreatureClass creatureClass : spellcastersTemplate) {
			try {
				// A class that is not installed is logged and skipped, and the remaining classes
				// still get tabs.
				CreatureClassTemplate classTemplate = binderClasses.accessClass(creatureClass.getName());

				// The tab title comes from the installed class template, but the spells come from
				// the creature's own class instance.
				stack.addToStack(new SpellCasterContent(
						classTemplate.accessName(),
						creatureClass.getSpellcasting().declareAvailableSpells()));
			} catch (CreatureClassNotInstalledException exClassNotInstalled) {
				LoggingManager.warn(DecisionVC_ChooseSpell.class, exClassNotInstalled.getMessage());
			}
		}

		// Freeform is always added, and always last.
		stack.addToStack(new SpellCasterContent("Freeform",
				creatureTemplate.getFreeformCasting().declareAvailableSpells()));

		stack.buildContent();
		stack.setPreferredSize(new Dimension(250, 170));

		JComponent panel = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		panel.add(new ActorToTargetView(app, new D20Actor_AbstractCreatureInPlay(this.creature)), BorderLayout.NORTH);
		panel.add(stack, BorderLayout.CENTER);
		panel.setBorder(D20LF.Brdr.padded(4));
		return panel;
	}

	@Override
	public void commit() throws UserVisibleException {
		if (null == this.selectedCast)
			throw new UserVisibleException("Choose a Spell to cast.");

		this.app.useAsSpellBeingCastListener(this.creature).recognizeSpellBeingCast(this.selectedCast);
	}

	@Override
	public void cleanup() {}

	/**
	 * One tab. The tumbler picks a key of castingMap, and the table lists that key's spell casts.
	 */
	private class SpellCasterContent extends TabbedStackContent implements ChangeListener {
		private final String name;
		/**
		 * The map is raw. Keys are whatever declareAvailableSpells produced, each value is cast to
		 * a List in refreshSpells, and each element of that list is cast to SpellBeingCast in the
		 * table model.
		 */
		private final LinkedHashMap castingMap;

		/**
		 * This is null until buildContent calls updateCurrent, and it changes afterwards only
		 * through stateChanged.
		 */
		private Object currentKey;

		private final ListTumblerVC tumbler;

		private MultiSortTable table;
		private CastSpellTableModel castModel;

		private SpellCasterContent(String name, LinkedHashMap castingMap) {
			this.name = name;
			this.castingMap = castingMap;

			// The tumbler's keys follow castingMap's insertion order.
			ArrayList keys = new ArrayList(this.castingMap.keySet());
			// The tumbler is created here, but its view is built only in buildContent, and only
			// when the map is not empty.
			this.tumbler = new ListTumblerVC(keys);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			updateCurrent();
			refreshSpells();
		}

		private void updateCurrent() {
			this.currentKey = this.tumbler.accessCurrent();
		}

		@Override
		protected JComponent buildContent() {
			// An empty map shows only a label. The table, model and change listener are then never
			// created.
			if (this.castingMap.isEmpty())
				return D20LF.L.labelCommon("No spells are available");

			this.table = D20LF.Tbl.common();
			this.castModel = new CastSpellTableModel();
			this.table.setModel(this.castModel);
			this.table.addMouseListener(new Clicker());

			this.tumbler.buildView();
			this.tumbler.assignCurrentToEnd();

			// Needs the tumbler's view built and its current key set. refreshSpells below reads
			// currentKey.
			updateCurrent();

			this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.table.getSelectionModel().addListSelectionListener(new Gopher());

			refreshSpells();

			JComponent panel = PanelFactory.newClearPanel();
			panel.add(tumbler.getView(), BorderLayout.WEST);
			panel.add(D20LF.Spcl.sPane(this.table), null);

			// Registered after the first refresh, so stateChanged only ever runs once castModel
			// exists.
			this.tumbler.addChangeListener(this);

			return panel;
		}

		private void refreshSpells() {
			// The lookup uses currentKey on every call, so the table always shows the casts for
			// the key the tumbler last reported.
			List spellCasts = (List) this.castingMap.get(this.currentKey);
			this.castModel.assignList(spellCasts);
		}

		private class Clicker extends EliteMouseAdapter {

			@Override
			protected void leftPressed(MouseEvent e) {
				// A double-click commits whatever selectedCast holds at that moment. Any selection
				// in another tab counts too.
				if (e.getClickCount() == 2) {
					doClick_Commit();
				}
			}
		}

		private class Gopher extends DecisionVC.SelectionGopher {
			@Override
			protected boolean isSelectionValid() {
				SpellBeingCast selected = accessSelected();
				// Every selection change in any tab overwrites selectedCast. It becomes null when
				// nothing is selected.
				selectedCast = selected;
				return false; // Spell selection cannot be pending
			}

			protected SpellBeingCast accessSelected() {
				SpellBeingCast newCast = null;

				// This is a model row, not a view row, so the correct cast is found even when the
				// table view is sorted.
				int index = table.getSelectedModelRow();
				if (index > -1) {
					CastSpellTableModel model = (CastSpellTableModel) table.getModel();
					newCast = (SpellBeingCast) model.accessRow(index);
				}

				return newCast;
			}
		}
	}

	private class CastSpellTableModel extends AbstractTableModelBackedByList {
		@Override
		public String[] declareColumns() {
			return COLUMNS;
		}

		@Override
		public Object resolveValue(Object row, int columnIndex) {
			SpellBeingCast cast = (SpellBeingCast) row;

			// The column index is ignored, so every column shows the spell's name. With the single
			// Spell column, that is the only value displayed.
			return cast.accessSpell().accessName();
		}
	}

	@Override
	public boolean wantsToReplace(DecisionVC decision) {
		if (decision instanceof DecisionVC_ChooseSpell) {
			DecisionVC_ChooseSpell cast = (DecisionVC_ChooseSpell) decision;
			return this.creature.matches(cast.creature);
		}
		return false;
	}

	private static class Col {
		private static final int SPELL = 0;
	}

	private static final String[] COLUMNS = { "Spell" };
}
