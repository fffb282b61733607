/*
 * Tracks three name lists for a caster that prepares spells: the spells known, the spells chosen
 * for preparation, and the memorized spells still castable today. Casting removes the spell's name
 * from the memorized list. rest refills the memorized list from a deep copy of the chosen one. A
 * nested console shows the memorized spells and opens a two-tab editor. In that editor the known
 * list is edited and chosen spells are picked against per-day limits. OK stores the chosen and
 * known lists but leaves the memorized list until the next rest.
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
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.game.spell.SpellsKnownEditor;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpellCaster_Wizard extends CreatureCapability_SpellCaster
{
	/**
	 * Shrinks as spells are debited; reset from spellsChosen by rest.
	 */
	private String[] spellsMemorized;
	private String[] spellsChosen;
	private String[] spellsKnown;
	
	public SpellCaster_Wizard()
	{
		super();
		this.spellsMemorized = new String[0];
		this.spellsChosen = new String[0];
		this.spellsKnown = new String[0];
	}
	
	public TabbedStackContent buildContent_Spell(AbstractApp dungeon, SpellBeingCastListener castListener, boolean isTemplateView)
	{
		return new WizardSpellConsole(dungeon, castListener).buildContent(getCreatureClass().getName(), isTemplateView);
	}
	
	/**
	 * The deep copy keeps later debits on the memorized list from reaching the chosen one. With
	 * nothing chosen, the memorized list is left as it is.
	 */
	public void rest()
	{
		if(spellsChosen.length > 0)
			spellsMemorized = (String[])ObjectLibrary.deepCloneUsingSerialization(spellsChosen);
	}
	
	
	
	/**
	 * Succeeds only if removeSpellFromArray returns a shorter array; an unchanged length means the
	 * name was not removed, so the list is kept and false is returned. targetObj is not used.
	 */
	public boolean debitSpell(GenericSpell spell, Object targetObj)
	{
		String[] elapsing = removeSpellFromArray(spellsMemorized, spell.accessName());
		if(elapsing.length == spellsMemorized.length)
			return false;
		spellsMemorized = elapsing;
		return true;
	}
	
	/**
	 * Offers only the memorized names, with no per-level slot check here.
	 */
	public LinkedHashMap declareAvailableSpells()
	{
		return declareAvailableSpells(getCreatureClass().getName(), accessTemplate().accessUniverse().spawn(spellsMemorized));
	}
	
	@Override
	public void importSpellsKnown(ImportedSpell[] spellsKnown)
	{
		this.spellsKnown = ImportedSpell.asNameArray(spellsKnown);
	}

	/**
	 * Both lists are filled from the import by separate conversion calls, so the next rest
	 * restores the imported set.
	 */
	@Override
	public void importSpellsMemorized(ImportedSpell[] spellsKnown)
	{
		this.spellsMemorized = ImportedSpell.asNameArray(spellsKnown);
		this.spellsChosen = ImportedSpell.asNameArray(spellsKnown);
	}

	@Deprecated
	public String[] getSpellsKnown()
	{
		return spellsKnown;
	}
	@Deprecated
	public void setSpellsKnown(String[] spellsKnown)
	{
		this.spellsKnown = spellsKnown;
	}
	@Deprecated
	public String[] getSpellsMemorized()
	{
		return spellsMemorized;
	}
	@Deprecated
	public void setSpellsMemorized(String[] spellsMemorized)
	{
		this.spellsMemorized = spellsMemorized;
	}
	@Deprecated
	public String[] getSpellsChosen()
	{
		return spellsChosen;
	}
	@Deprecated
	public void setSpellsChosen(String[] spellsChosen)
	{
		this.spellsChosen = spellsChosen;
	}
	private class WizardSpellConsole extends SpellCasterConsole implements SpellActivationListener
	{	
		private final AbstractApp dungeon;
		
		private GenericSpellTable spellTable;
		private WizardSpellConsole(AbstractApp dungeon, SpellBeingCastListener castListener)
		{
			super(castListener);
			
			this.dungeon = dungeon;
		};
		
		@Override
		protected JComponent buildContent()
		{
			// The table must exist before refreshSpells assigns the memorized spells to it.
			spellTable = new GenericSpellTable();
			spellTable.setSpellActivationListener(this);
			refreshSpells();
			
			JPanel mainPanel = PanelFactory.newClearPanel();
			mainPanel.add(D20LF.Spcl.sPane(spellTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
			
			return mainPanel;
		}
		
		/**
		 * Called at build time and after a successful rest.
		 */
		private void refreshSpells()
		{
			spellTable.assignSpells(accessTemplate().accessUniverse().spawn(spellsMemorized));
		}
		
		protected void recognizeEdit()
		{
			new SpellEditor().showDialog(spellTable);
		}
		
		protected void recognizeRest()
		{
			// Uses the same guard as rest and otherwise tells the user to choose spells first.
			if(spellsChosen.length > 0)
			{
				SpellCaster_Wizard.this.rest();
				refreshSpells();
			}
			else
				D20LF.Dlg.showInfo(spellTable, "This class does not have any spells memorized.  Click EDIT first");
		}

		/**
		 * Forwards each activation without checking the memorized list; the name is removed only
		 * when debitSpell runs.
		 */
		public void recognizeSpellActivated(GenericSpell spell)
		{
			_listener.recognizeSpellBeingCast(new SpellBeingCast(getCreatureClass().getName(), spell));
		}
		
		/////////////////////////////////////////////////
		/////	 SPELL EDITOR					////
		///////////////////////////////////////////////
		private class SpellEditor extends D20OKCancelReadyPanel
		{
			private SpellMemorizationEditor memorizationEditor;
			private final SpellsKnownEditor spellsKnownEditor;
			
			/**
			 * Computed once when the dialog opens, from class level and bonus-spell ability score.
			 */
			private final byte[] spellsPerDay;
			
			private SpellEditor()
			{
				GenericCreatureClass creatureClass = getCreatureClass();
				spellsPerDay = _template.accessSpellsPerDay().accessSpellsPerDay(creatureClass.getLevel(), creatureClass.resolveBonusSpellAbilityScore());
				
				JTabbedPane tabs = D20LF.Spcl.tabs();
				
				// Must be created before buildMemorizedPanel, which reads its known universe.
				spellsKnownEditor = new SpellsKnownEditor(_template.accessUniverse(), spellsKnown);
				
				tabs.addTab("Spells Memorized", buildMemorizedPanel());
				tabs.addTab("Spells Known", LAF.Area.sPane(spellsKnownEditor));
				
				// Going back to the memorized tab re-filters the chosen spells against the known
				// list as edited, so spells removed on the other tab drop out.
				tabs.addChangeListener(new ChangeListener(){
					public void stateChanged(ChangeEvent e)
					{
						if(tabs.getSelectedIndex() == 0)
							refreshChosen();
					}});
				
				setLayout(new BorderLayout());
				add(tabs, BorderLayout.CENTER);
				
				setPreferredSize(new Dimension(500, 400));
				setHovering(true);
			}
			
			/**
			 * Keeps only chosen names still in the edited known universe, logging each dropped
			 * one, then repopulates the editor. Example: chosen A, B, C with B no longer known
			 * leaves A, C.
			 */
			private void refreshChosen()
			{
				String[] chosen = memorizationEditor.accessSpellsChosen();
				SpellUniverse knownSpells = spellsKnownEditor.accessKnownUniverse();
				
				ArrayList filtered = new ArrayList(chosen.length);
				for(int i = 0; i < chosen.length; i++)
				{
					if ( knownSpells.hasSpell(chosen[i]) )
						filtered.add(chosen[i]);
					else
						LoggingManager.info(SpellEditor.class, "Spell '" + chosen[i] + "' dropped because it's no longer known");
				}
				
				memorizationEditor.populate(spellsPerDay, knownSpells, (String[])filtered.toArray(new String[0]));
			}
			
			private JComponent buildMemorizedPanel()
			{
				memorizationEditor = new SpellMemorizationEditor();
				
				memorizationEditor.populate(spellsPerDay, spellsKnownEditor.accessKnownUniverse(), spellsChosen);
				
				return D20LF.Spcl.sPane(memorizationEditor);
			}

			/**
			 * Filters first so no spell that is no longer known is saved as chosen; neither the
			 * memorized list nor the table changes here.
			 */
			public void recognizePressedOK()
			{
				refreshChosen();
				spellsChosen = memorizationEditor.accessSpellsChosen();
				spellsKnown = spellsKnownEditor.accessSpellsKnown();
			}
			
			public String getTitle()
			{
				return "Spell Editor";
			}
		}
	}
}
