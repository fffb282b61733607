/*
 * Builds a tabbed console for one creature that edits a deep-cloned working copy instead of the
 * model it is given. The constructor picks the tabs by whether the app's current username may act
 * on the creature: stats, summary, effects and abilities if so, only a summary otherwise.
 * cloneWorkingCopy serializes the original, restores the template's transient references through
 * the app's creature-class binder, and hands the copy and the app to each tab. assignCreature
 * repeats that clone and then refreshes every tab. The last-selected tab index is static, so it is
 * shared by every console and reapplied whenever a tabbed pane is built.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.view.CreatureStatusView;
import com.calsatro.d20.common.dice.AttackRollListener;
import com.calsatro.d20.common.dice.SkillRollListener;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.common.ObjectLibrary;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class Console_CreatureTemplate extends Console_Abstract implements AttackRollListener, SkillRollListener {

	protected AbstractApp _app;
	protected GenericCreatureModel _creatureOriginal;
	protected GenericCreatureModel _creatureWorkingCopy;
	protected ImageProvider _imageProvider;
	private CreatureTab_Abstract[] _tabs;

	/**
	 * Stores which Tab was most recently used by User.
	 */
	private static int _selectedTabIndex = 0;

	public Console_CreatureTemplate(AbstractApp app, GenericCreatureModel ctr) {
		this._app = app;
		this._imageProvider = app.accessImageProvider();

		// The tabs are created before _creatureOriginal is set and before cloneWorkingCopy runs,
		// because cloneWorkingCopy loops over _tabs and needs the array to exist.
		if (ctr.isActionable(app.accessUsername())) {
			// buildTab_Abilities, and through it shouldNeuterSpecials, runs during this superclass
			// constructor, so a subclass override sees its own fields still at their default
			// values.
			this._tabs = new CreatureTab_Abstract[]{new CreatureTab_Stats(_app), new CreatureTab_Summary(), buildTab_Effects(), buildTab_Abilities()};
		} else {
			this._tabs = new CreatureTab_Abstract[]{new CreatureTab_Summary()};
		}
		this._creatureOriginal = ctr;
		// Runs last because it needs both the tab array and the original creature to be set.
		cloneWorkingCopy();
	}

	protected final AbstractApp accessApp() {
		return this._app;
	}

	protected CreatureTab_Effects buildTab_Effects() {
		return new CreatureTab_Effects();
	}

	protected CreatureTab_Abilities buildTab_Abilities() {
		return new CreatureTab_Abilities(_app, shouldNeuterSpecials());
	}

	protected abstract boolean shouldNeuterSpecials();

	@Override
	public JComponent declareInitialFocus() {
		// Precondition: the shared index must fall within this console's tabs. buildContent_Center
		// ensures this by resetting an index that is too large to 0.
		return this._tabs[Console_CreatureTemplate._selectedTabIndex].declareInitialFocus();
	}

	protected final GenericCreatureModel accessWorkingCreature() {
		return this._creatureWorkingCopy;
	}

	private void cloneWorkingCopy() {
		// The serialization round trip gives the tabs a copy whose edits do not reach the model
		// passed in.
		this._creatureWorkingCopy = (GenericCreatureModel) ObjectLibrary.deepCloneUsingSerialization(this._creatureOriginal);
		// Deserialization leaves transient fields empty, so the template's links are rebuilt from
		// the app's binder before any tab reads them.
		this._creatureWorkingCopy.getTemplate().restoreTransientReferences(_app.accessBinder_CreatureClass());

		for (int i = 0; i < this._tabs.length; i++) {
			_tabs[i].assignApp(this._app);
			_tabs[i].assignCreature(this._creatureWorkingCopy);
		}
	}

	protected abstract boolean isCreatureActionable();

	protected abstract CreatureStatusView buildCreatureStatusView();

	@Override
	protected JComponent buildContent_Initial() {
		// The center is built first so each tab's requestContent has run before the refresh below;
		// CreatureTab_Effects.refresh, for example, empties the panel that requestContent creates.
		final JComponent gui = buildContent_Center();

		// Passing the working copy makes it the new original and clones it once more, so the tabs
		// end up bound to a fresh copy and refreshed.
		assignCreature(this._creatureWorkingCopy, true);

		return gui;
	}

	protected JComponent buildContent_Center() {
		final JTabbedPane tabs = D20LF.Spcl.tabs();

		final int LEN_TAB = this._tabs.length;

		for (int i = 0; i < LEN_TAB; i++) {
			CreatureTab_Abstract tab = this._tabs[i];
			tabs.addTab(tab.declareName(), tab.requestContent());
		}

		// The listener is added only after the tabs, so the automatic selection of index 0 when
		// the first tab is added does not overwrite the stored index.
		tabs.addChangeListener(new TabChanger());

		final int IDX = tabs.getTabCount();
		// Example: index 3 was stored by a four-tab console, and this console has one tab; 3 >= 1,
		// so the index falls back to 0.
		if (Console_CreatureTemplate._selectedTabIndex >= IDX) {
			Console_CreatureTemplate._selectedTabIndex = 0;
		}
		tabs.setSelectedIndex(Console_CreatureTemplate._selectedTabIndex);

		return tabs;
	}

	public boolean alreadyDisplayingCreature(GenericCreatureModel ctr) {
		// Matches by UIN, so a different model object for the same creature still counts as
		// already displayed.
		return this._creatureWorkingCopy.getUIN() == ctr.getUIN();
	}

	public final void assignCreature(GenericCreatureModel ctr, boolean open) {
		// assignCreature_Additional receives this uncloned model, while the tabs get the clone.
		this._creatureOriginal = ctr;
		cloneWorkingCopy();

		assignCreature_Additional(ctr);

		final int LEN = this._tabs.length;
		for (int i = 0; i < LEN; i++) {
			this._tabs[i].assignCreature(this._creatureWorkingCopy);
			this._tabs[i].refresh();
		}
	}

	protected void assignCreature_Additional(GenericCreatureModel ctr) {
	}

	public String getName() {
		return this._creatureWorkingCopy.getTemplate().getName();
	}

	@Override
	public boolean matches(Console_Abstract console) {
		if (console instanceof Console_CreatureTemplate) {
			return accessWorkingCreature().getUIN() == ((Console_CreatureTemplate) console).accessWorkingCreature().getUIN();
		}
		return false;
	}

	@Override
	public void reap() {
		// After this, assignCreature would fail, because cloneWorkingCopy reads _app.
		this._app = null;
		this._imageProvider = null;
	}

	@Override
	public Icon defineStartMenuIcon() {
		return null;
	}

	private class TabChanger implements ChangeListener {
		public void stateChanged(ChangeEvent ce) {
			// Writes the static field, so the choice carries over to the next console built.
			Console_CreatureTemplate._selectedTabIndex = ((JTabbedPane) ce.getSource()).getSelectedIndex();
		}
	}
}
