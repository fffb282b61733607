/*
 * A spellcaster whose known spells, per level, are edited by hand in a dialog and cannot be
 * imported. spellsKnown maps each level to spell names. rest sets spellsMemorized from
 * spellsKnown, and debitSpell removes names from spellsMemorized as they are cast.
 * FreeformSpellConsole shows the memorized spells in a table, sends activations to the listener,
 * and offers editing and resting. A level with no spells can stay as a key mapped to null, and
 * readers skip those null values.
 */
package com.calsatro.d20.common.creature.capability;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.GenericSpellTable;
import com.calsatro.d20.common.game.spell.SpellActivationListener;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.game.spell.SpellCasterConsole;
import com.calsatro.d20.common.game.spell.SpellMalformedException;
import com.calsatro.d20.common.game.spell.SpellTemplate;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class CreatureCapability_FreeformCaster extends CreatureCapability_SpellCaster {
	public static final String CASTER_NAME = "Freeform";
	/**
	 * Keys are spell levels. After the editor's OK, every level from 0 to 9 is present, and empty
	 * ones map to null.
	 */
	private HashMap<Byte, ArrayList<String>> spellsKnown;
	private HashMap<Byte, ArrayList<String>> spellsMemorized;

	public CreatureCapability_FreeformCaster() {
		this.spellsKnown = new HashMap();
		this.spellsMemorized = new HashMap();
	}

	@Override
	public TabbedStackContent buildContent_Spell(AbstractApp app, SpellBeingCastListener listener, boolean activeSpeller) {
		return new FreeformSpellConsole(app, listener).buildContent("Freeform", activeSpeller);
	}

	@Override
	public boolean debitSpell(GenericSpell spell, Object context) {
		byte level = spell.accessLevel();
		String name = spell.accessName();

		ArrayList<String> spells = this.spellsMemorized.get(new Byte(level));
		if (null == spells) {
			LoggingManager.warn(CreatureCapability_FreeformCaster.class, "Unexpected null for spell: " + name + " at level: " + level);
			return false;
		}
		if (spells.remove(name)) {
			if (spells.isEmpty()) {
				this.spellsMemorized.put(level, null);
			}
			return true;
		}

		LoggingManager.warn(CreatureCapability_FreeformCaster.class, "Unexpected spell: " + name + " not found at level: " + level);
		return false;
	}

	@Override
	public LinkedHashMap<Byte, ArrayList<SpellBeingCast>> declareAvailableSpells() {
		// Sorting the keys, together with insertion order in the LinkedHashMap, yields levels in
		// ascending order.
		ArrayList<Byte> orderedKeys = new ArrayList<>(this.spellsMemorized.keySet());
		Collections.sort(orderedKeys);

		LinkedHashMap<Byte, ArrayList<SpellBeingCast>> spellsAvail = new LinkedHashMap<>();

		for (Byte level : orderedKeys) {
			ArrayList<String> currentSpells = this.spellsMemorized.get(level);
			// Levels drained by debitSpell hold null and are left out of the result.
			if (null == currentSpells) {
				continue;
			}
			byte castingLevel = level.byteValue();
			ArrayList<SpellBeingCast> beingCastList = new ArrayList<>();

			for (String spellName : currentSpells) {
				try {
					GenericSpell spell = new GenericSpell(spellName, castingLevel);
					SpellBeingCast beingCast = new SpellBeingCast("Freeform", spell);
					beingCastList.add(beingCast);
				} catch (SpellMalformedException e) {
					LoggingManager.warn(CreatureCapability_FreeformCaster.class, "Malformed spell", e);
				}
			}

			spellsAvail.put(level, beingCastList);
		}

		return spellsAvail;
	}

	@Override
	public void rest() {
		// The previous memorized map is dropped, so any debits since the last rest are discarded.
		this.spellsMemorized = ((HashMap<Byte, ArrayList<String>>) ObjectLibrary.deepCloneUsingSerialization(this.spellsKnown));
	}

	@Deprecated
	public HashMap<Byte, ArrayList<String>> getSpellsKnown() {
		return this.spellsKnown;
	}

	@Deprecated
	public HashMap<Byte, ArrayList<String>> getSpellsMemorized() {
		return this.spellsMemorized;
	}

	@Deprecated
	public void setSpellsKnown(HashMap<Byte, ArrayList<String>> _spellsKnown) {
		this.spellsKnown = _spellsKnown;
	}

	@Deprecated
	public void setSpellsMemorized(HashMap<Byte, ArrayList<String>> _spellsMemorized) {
		this.spellsMemorized = _spellsMemorized;
	}

	@Override
	public void importSpellsKnown(ImportedSpell[] spells) {
		// Both import methods always throw UnsupportedOperationException, so callers must not
		// route imports to this caster.
		throw new UnsupportedOperationException("freeform doesn't import spells");
	}

	@Override
	public void importSpellsMemorized(ImportedSpell[] spells) {
		throw new UnsupportedOperationException("freeform doesn't import spells");
	}

	private class FreeformSpellConsole extends SpellCasterConsole implements SpellActivationListener {
		private final AbstractApp<?> app;
		private GenericSpellTable spellTable;

		private FreeformSpellConsole(AbstractApp<?> app, SpellBeingCastListener listener) {
			super(listener);
			this.app = app;
		}

		@Override
		protected JComponent buildContent() {
			this.spellTable = new GenericSpellTable();
			this.spellTable.setSpellActivationListener(this);
			loadSpells();

			JPanel panel = PanelFactory.newClearPanel();
			panel.add(LAF.Area.sPane(this.spellTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "Center");

			return panel;
		}

		/**
		 * Rebuilds the whole table from spellsMemorized for levels 0 to 9. Null levels and keys
		 * outside that range are skipped.
		 */
		private void loadSpells() {
			ArrayList<GenericSpell> spells = new ArrayList();
			for (byte level = 0; level <= 9; level = (byte) (level + 1)) {
				ArrayList<String> stringSpells = (ArrayList) CreatureCapability_FreeformCaster.this.spellsMemorized.get(new Byte(level));
				if (null != stringSpells) {
					for (String spellName : stringSpells)
						try {
							spells.add(new GenericSpell(spellName, level));
						} catch (SpellMalformedException e) {
							LoggingManager.warn(FreeformSpellConsole.class, "Unnable to create spell", e);
						}
				}
			}
			this.spellTable.assignSpells(spells.toArray(new GenericSpell[spells.size()]));
		}

		@Override
		protected void recognizeEdit() {
			SpellEditor editor = new SpellEditor();
			editor.showDialog(this.spellTable);
		}

		@Override
		protected void recognizeRest() {
			// size counts keys, so a map whose levels all hold null still passes this check.
			if (CreatureCapability_FreeformCaster.this.spellsKnown.size() > 0) {
				CreatureCapability_FreeformCaster.this.rest();
				loadSpells();
			} else {
				D20LF.Dlg.showInfo(this.spellTable, "This class does not have any spells memorized.  Click EDIT first");
			}
		}

		public void recognizeSpellActivated(GenericSpell spell) {
			// The caster name passed here is null, whereas declareAvailableSpells passes
			// "Freeform".
			SpellBeingCast beingCast = new SpellBeingCast(null, spell);
			this._listener.recognizeSpellBeingCast(beingCast);
		}

		private class SpellEditor extends D20OKCancelReadyPanel implements SpellTemplateChosen {
			private HashMap<Byte, ArrayList<String>> spellsCopy;
			private JTabbedPane tabs;

			private SpellEditor() {
				buildEditor();
				setResizable(true);
				setHovering(true);
			}

			private void buildEditor() {
				// The editor changes only this copy, so cancelling leaves spellsKnown as it was.
				this.spellsCopy = ((HashMap<Byte, ArrayList<String>>) ObjectLibrary.deepCloneUsingSerialization(CreatureCapability_FreeformCaster.this.spellsKnown));

				this.tabs = D20LF.Spcl.tabs();
				for (byte level = 0; level <= 9; level = (byte) (level + 1)) {
					Byte level_obj = Byte.valueOf(level);
					ArrayList<String> spells = this.spellsCopy.get(level_obj);
					// Each of the ten tabs needs a backing list. A tab's index equals its spell
					// level.
					if (null == spells) {
						spells = new ArrayList();
						this.spellsCopy.put(level_obj, spells);
					}

					SpellsKnownTable table = new SpellsKnownTable(spells);
					this.tabs.addTab(Integer.toString(level), table);
				}

				setLayout(new GridLayout(1, 2, 2, 0));
				add(new AllSpellsTable(CreatureCapability_FreeformCaster.FreeformSpellConsole.this.app, this));
				add(this.tabs);
				setPreferredSize(new Dimension(600, 300));
			}

			@Override
			public String getTitle() {
				return "Spell Editor";
			}

			/**
			 * A picked spell goes into the table of the currently selected tab, which is the level
			 * being viewed.
			 */
			public void recognizeSpellTemplateChosen(SpellTemplate spell) {
				((SpellsKnownTable) this.tabs.getSelectedComponent()).addSpell(spell);
			}

			@Override
			protected void recognizePressedOK() {
				for (byte level = 0; level <= 9; level = (byte) (level + 1)) {
					Byte level_obj = new Byte(level);
					// The cast and isEmpty call rely on buildEditor having put a list at every
					// level. Empty lists are stored as null.
					if (((ArrayList) this.spellsCopy.get(level_obj)).isEmpty()) {
						this.spellsCopy.put(level_obj, null);
					}
				}
				// loadSpells redraws from spellsMemorized, which OK does not change, so newly
				// known spells appear only after a rest.
				CreatureCapability_FreeformCaster.this.spellsKnown = this.spellsCopy;
				CreatureCapability_FreeformCaster.FreeformSpellConsole.this.loadSpells();
			}
		}
	}
}
