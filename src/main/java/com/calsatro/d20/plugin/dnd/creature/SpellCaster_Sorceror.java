/*
 * Tracks daily casting for a caster that casts from its known list, using per-level counts of
 * spells cast since the last rest. remainingSpells compares each count with the template's
 * spells-per-day table, and debitSpell and declareAvailableSpells both rely on it. rest sets every
 * count back to zero. A nested console shows the known spells above one read-only field per level
 * that gives the slots left. Activating a spell at an exhausted level brings up an error. The
 * console's editor replaces the known list when OK is pressed.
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
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.game.spell.SpellsKnownEditor;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class SpellCaster_Sorceror extends CreatureCapability_SpellCaster
{
	// Number of spells cast since the last rest, indexed by spell level
	private byte[] spellsCast = new byte[10];
	
	/**
	 * Names of the known spells; starts empty and is replaced whole by importSpellsKnown,
	 * setSpellsKnown or the editor's OK.
	 */
	private String[] spellsKnown;
	
	public SpellCaster_Sorceror()
	{
		super();
		
		for (int index = 0; index < spellsCast.length; index++)
		{
			spellsCast[index] = 0;
		}
		
		spellsKnown = new String[0];
	}
	
	/**
	 * Zeroing every count makes remainingSpells return the full daily allowance again.
	 */
	public void rest()
	{
		for (int index = 0; index < spellsCast.length; index++)
		{
			spellsCast[index] = 0;
		}
	}
	
	public TabbedStackContent buildContent_Spell(AbstractApp dungeon, SpellBeingCastListener listener, boolean isTemplateView)
	{
		return new SorcerorSpellConsole(dungeon, listener).buildContent(getCreatureClass().getName(), isTemplateView);
	}
	
	/**
	 * The spell's level indexes spellsCast, so it must lie in 0..9. Example: with 4 per day at
	 * level 2 and spellsCast[2] at 3, one slot remains, so the count becomes 4 and true is
	 * returned; the next call finds 0, logs, and returns false without changing anything.
	 * targetObj is not used.
	 */
	public boolean debitSpell(GenericSpell spell, Object targetObj)
	{
		final byte level = spell.accessLevel();
		int remaining = remainingSpells(level);
		if (remaining > 0)
		{
			spellsCast[level]++;
			return true;
		}
		else
		{
			LoggingManager.info(SpellCaster_Sorceror.class, "Failed to debit spell because no spells remain for level: "+level);
			return false;
		}
	}
	
	/**
	 * Looks up the allowance by class level, spell level and the class's bonus-spell ability
	 * score, then subtracts the count cast at that level; callers treat any result below 1 as
	 * exhausted.
	 */
	private int remainingSpells(final byte level)
	{
		GenericCreatureClass creatureClass = getCreatureClass();
		return _template.accessSpellsPerDay().accessSpellsPerDay(creatureClass.getLevel(), level, creatureClass.resolveBonusSpellAbilityScore()) - spellsCast[level];
	}
	
	/**
	 * Builds the level-keyed map from the known spells, then drops each level with no slots left
	 * so only castable levels are offered. Keys are cast to Byte, so the two-argument overload
	 * must key by Byte. Removal goes through the iterator because removing from the map directly
	 * while iterating its key set would fail.
	 */
	public LinkedHashMap declareAvailableSpells()
	{
		LinkedHashMap map = declareAvailableSpells(getCreatureClass().getName(), accessTemplate().accessUniverse().spawn(spellsKnown));
		
		Iterator iter = map.keySet().iterator();
		while(iter.hasNext())
		{
			Byte level = (Byte)iter.next();
			
			int remaining = remainingSpells(level.byteValue());
			if(remaining < 1)
				iter.remove();
		}
		
		return map;
	}
	
	@Override
	public void importSpellsKnown(ImportedSpell[] spellsKnown)
	{
		this.spellsKnown = ImportedSpell.asNameArray(spellsKnown);
	}

	@Override
	public void importSpellsMemorized(ImportedSpell[] spellsKnown)
	{
		// This caster keeps no memorized list, so a memorized import always throws.
		throw new UnsupportedOperationException("creature capability does not expect spells memorized");
	}

	/**
	 * These accessors hand out and take the live arrays, not copies; rest and refreshSlots loop
	 * over whatever length spellsCast has.
	 */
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
	public byte[] getSpellsCast()
	{
		return spellsCast;
	}
	@Deprecated
	public void setSpellsCast(byte[] spellsCast)
	{
		this.spellsCast = spellsCast;
	}

	private class SorcerorSpellConsole extends SpellCasterConsole implements SpellActivationListener
	{
		private final AbstractApp dungeon;
		
		private GenericSpellTable spellTable;
		private JTextField[] castFields;
		
		private SorcerorSpellConsole(AbstractApp dungeon, SpellBeingCastListener listener)
		{
			super(listener);
			
			this.dungeon = dungeon;
		}
		
		@Override
		protected JComponent buildContent()
		{
			// The table must exist before refreshSpellTable fills it, and the cast fields must be
			// built before refreshSlots writes into them.
			spellTable = new GenericSpellTable();
			spellTable.setSpellActivationListener(this);
			refreshSpellTable();
			
			JComponent castPanel = buildContent_SpellsCast();
			refreshSlots();
			
			JPanel panel = PanelFactory.newClearPanel(new BorderLayout(0, 2));
			panel.add(LAF.Area.sPane(spellTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
			panel.add(castPanel, BorderLayout.SOUTH);
			return panel;
		}
		
		/**
		 * One grey cell per level, labelled with the level number, each holding a read-only field
		 * that shows '-' until refreshSlots fills it.
		 */
		protected JComponent buildContent_SpellsCast()
		{
			castFields = new JTextField[spellsCast.length];
			
			JPanel panel = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 1));
			
			for (int index = 0; index < spellsCast.length; index++)
			{
				JPanel itemPanel = LAF.Area.color(Color.GRAY);
				itemPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
				JLabel label = D20LF.L.labelCommon(Integer.toString(index), 10);
				PanelFactory.fixWidth(label, 16);
				itemPanel.add(label, BorderLayout.WEST);

				castFields[index] = D20LF.T.field("-", 16, 2);
				castFields[index].setHorizontalAlignment(JTextField.CENTER);
				castFields[index].setEditable(false);
				itemPanel.add(castFields[index]);

				panel.add(itemPanel);
			}
			
			return panel;
		}

		protected void recognizeEdit()
		{
			new SpellEditor().showDialog(spellTable);
		}
		
		protected void recognizeRest()
		{
			SpellCaster_Sorceror.this.rest();
			// Redraws the fields so the panel shows the restored slots.
			refreshSlots();
		}
		
		/**
		 * Called at build time and after the editor's OK so the table follows the current
		 * spellsKnown.
		 */
		private void refreshSpellTable()
		{
			SpellUniverse universe = accessTemplate().accessUniverse().spawnIntersection(spellsKnown);
			
			spellTable.assignSpells(universe);
		}
		
		private void refreshSlots()
		{
			for (byte level = 0; level < spellsCast.length; level++)
			{
				int remaining = remainingSpells(level);
				castFields[level].setText(Integer.toString(remaining));
			}
		}

		/**
		 * Checks slots only and takes none; a castable spell is passed to the listener as a
		 * SpellBeingCast tagged with the class name.
		 */
		public void recognizeSpellActivated(GenericSpell spell)
		{
			final byte level = spell.accessLevel();
			int remaining = remainingSpells(level);
			
			if(remaining < 1)
				D20LF.Dlg.showError(spellTable, "Sorry, all level " + level + " spells are exhausted");
			else
				_listener.recognizeSpellBeingCast(new SpellBeingCast(getCreatureClass().getName(), spell));
		}
		
		private class SpellEditor extends D20OKCancelReadyPanel
		{
			private final SpellsKnownEditor spellsKnownEditor;
			
			private SpellEditor()
			{
				setLayout(new BorderLayout());
				
				this.spellsKnownEditor = new SpellsKnownEditor(SpellCaster_Sorceror.this._template.accessUniverse(), spellsKnown);
				add(this.spellsKnownEditor, BorderLayout.CENTER);
				
				setPreferredSize(new Dimension(500, 400));
				setHovering(true);
			}

			@Override
			@SuppressWarnings("synthetic-access")
			public void recognizePressedOK()
			{
				// Slot fields are left alone because the counts do not depend on which spells are
				// known.
				spellsKnown = spellsKnownEditor.accessSpellsKnown();
				
				refreshSpellTable();
			}

			@Override
			public String getTitle()
			{
				return "Spell Editor";
			}
		}
	}
}
