/*
 * Gives a druid spell caster a single list of prepared spells, with no known spells or domains.
 * Spells picked in the SpellEditor dialog, or imported, go to the chosen list. rest copies that
 * list into the memorized list, which the console table shows and declareAvailableSpells reports,
 * and debitSpell removes each cast spell from it. The inner console also serves as its table's
 * activation listener and forwards each activated spell to the listener passed in from
 * buildContent_Spell.
 */
package com.calsatro.d20.plugin.dnd.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.GenericSpellTable;
import com.calsatro.d20.common.game.spell.SpellActivationListener;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.game.spell.SpellCasterConsole;
import com.calsatro.d20.common.game.spell.SpellMemorizationEditor;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.LinkedHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SpellCaster_Druid extends CreatureCapability_SpellCaster {
	public TabbedStackContent buildContent_Spell(AbstractApp app, SpellBeingCastListener spellBeingCastListener, boolean dm) {
		return new ClericSpellConsole(app, spellBeingCastListener).buildContent(getCreatureClass().getName(), dm);
	}

	private class ClericSpellConsole extends SpellCasterConsole implements SpellActivationListener {
		private GenericSpellTable spellTable;

		private final AbstractApp app;

		private ClericSpellConsole(AbstractApp app, SpellBeingCastListener _listener) {
			super(_listener);
			this.app = app;
		}

		protected JComponent buildContent() {
			spellTable = new GenericSpellTable();
			// The console itself receives activations, so druid casts carry no metadata.
			spellTable.setSpellActivationListener(this);

			refreshSpellTable();

			JPanel orgPanel = PanelFactory.newClearPanel(new BorderLayout(0, 2));
			orgPanel.add(D20LF.Spcl.sPane(spellTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
			return orgPanel;
		}

		private void refreshSpellTable() {
			spellTable.assignSpells(accessTemplate().accessUniverse().spawn(getSpellsMemorized()));
		}
		
		@Override
		protected void recognizeEdit() {
			new SpellEditor().showDialog(spellTable);
		}

		@Override
		protected void recognizeRest() {
			// With nothing chosen, the memorized list is left as it is and a hint is shown instead
			// of resting.
			if(getSpellsChosen().length > 0) {
				rest();
				refreshSpellTable();
			}else
				D20LF.Dlg.showInfo(spellTable, "This class does not have any spells memorized.  Click EDIT first");
		}

		public void recognizeSpellActivated(GenericSpell spell) {
			// The class name is passed as the cast's origin.
			_listener.recognizeSpellBeingCast(new SpellBeingCast(getCreatureClass().getName(), spell));
		}

		private class SpellEditor extends D20OKCancelReadyPanel {
			private SpellMemorizationEditor spellsEditor;

			private SpellEditor() {
				setLayout(new BorderLayout());
				add(buildSpellsTab(), BorderLayout.CENTER);
				Dimension ideal = new Dimension(500, 400);
				setPreferredSize(ideal);
				setHovering(true);
			}

			private JComponent buildSpellsTab() {
				GenericCreatureClass cc = getCreatureClass();
				byte[] spellsPerDay = _template.accessSpellsPerDay().accessSpellsPerDay(cc.getLevel(), cc.resolveBonusSpellAbilityScore());
				spellsEditor = new SpellMemorizationEditor();
				spellsEditor.populate(spellsPerDay, _template.accessUniverse(), getSpellsChosen());
				return LAF.Area.sPane(spellsEditor);
			}

			public void recognizePressedOK() {
				// Only the chosen list changes on OK; prepared spells stay until the next rest.
				_spellsChosen = spellsEditor.accessSpellsChosen();
			}

			public String getTitle() {
				return "Spell Editor";
			}
		}
	}

	public void rest() {
		String[] chosen = getSpellsChosen();
		// With nothing chosen the memorized list is kept, so resting never empties it.
		if(chosen.length > 0)
			_spellsMemorized = (String[]) ObjectLibrary.deepCloneUsingSerialization(chosen);
	}

	public boolean debitSpell(GenericSpell spell, Object metadata) {
		// metadata is ignored because druids have only one list. A result of removeSpellFromArray
		// with the old length means the name was not memorized, so nothing changes and false is
		// returned.
		String[] memorizedSpellsUpdated = removeSpellFromArray(_spellsMemorized, spell.accessName());
		if(memorizedSpellsUpdated.length == _spellsMemorized.length)
			return false;

		_spellsMemorized = memorizedSpellsUpdated;
		return true;
	}

	public LinkedHashMap declareAvailableSpells() {
		return declareAvailableSpells( getCreatureClass().getName(), accessTemplate().accessUniverse().spawn(_spellsMemorized) );
	}


	@Deprecated
	public String[] getSpellsMemorized() {
		return _spellsMemorized;
	}

	@Deprecated
	public void setSpellsMemorized(String[] spellsMemorized) {
		_spellsMemorized = spellsMemorized;
	}

	@Deprecated
	public String[] getSpellsChosen() {
		return _spellsChosen;
	}

	@Deprecated
	public void setSpellsChosen(String[] spellsChosen) {
		_spellsChosen = spellsChosen;
	}

	/**
	 * Spell names currently castable; rest replaces this array and debitSpell removes names from
	 * it.
	 */
	private String[] _spellsMemorized = new String[0];

	/**
	 * Spell names picked in the editor or set by import; rest copies from here.
	 */
	private String[] _spellsChosen = new String[0];

	@Override
	public void importSpellsKnown(ImportedSpell[] arr_knownSpells) {
		//No Known Spells
	}

	@Override
	public void importSpellsMemorized(ImportedSpell[] arr_memSpells) {
		// Imported spells become both memorized and chosen, so they can be cast at once and a
		// later rest keeps them.
		_spellsMemorized = ImportedSpell.asNameArray(arr_memSpells);
		_spellsChosen = ImportedSpell.asNameArray(arr_memSpells);
	}
}
