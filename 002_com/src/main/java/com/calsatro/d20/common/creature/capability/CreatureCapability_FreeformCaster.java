/*
 * Spell caster with no slot limits: the player edits a free list of known spells per level,
 * resting copies it into the memorized list, and casting removes one memorized copy. The console's
 * table shows the memorized spells, and its editor works on a deep copy of the known map that is
 * swapped in on OK. debitSpell, loadSpells and declareAvailableSpells all share the memorized map,
 * so a level emptied by casting becomes null and is skipped when listing spells.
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
import com.lorbenix.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class CreatureCapability_FreeformCaster extends CreatureCapability_SpellCaster
{
	public static final String CASTER_NAME = "Freeform";

	/**
	 * A level key may map to null once its list is emptied, so readers check for null before
	 * iterating.
	 */
	private HashMap spellsKnown, spellsMemorized;
		//key is Byte level, value is ArrayList of spell names
	
	/**
	 * Spell casting will not be capacity-affected.  The rest method copies 
	 * known->memorized.
	 */
	public CreatureCapability_FreeformCaster()
	{
		this.spellsKnown = new HashMap();
		this.spellsMemorized = new HashMap();
	}
	

	public TabbedStackContent buildContent_Spell(AbstractApp app, SpellBeingCastListener listener, boolean canCastSpells)
	{return new FreeformSpellConsole(app,listener).buildContent(CASTER_NAME, canCastSpells);}
	
	private class FreeformSpellConsole extends SpellCasterConsole implements SpellActivationListener
	{
		private final AbstractApp app;
		
		private GenericSpellTable spellTable;
		
		private FreeformSpellConsole(AbstractApp app, SpellBeingCastListener listener)
		{
			super(listener);
			this.app = app;
		}

		protected JComponent buildContent()
		{
			this.spellTable = new GenericSpellTable();
			this.spellTable.setSpellActivationListener(this);
			loadSpells();
			
			JPanel panel = PanelFactory.newClearPanel();
			panel.add(LAF.Area.sPane(spellTable, 20, 31), BorderLayout.CENTER);
			
			return panel;
		}
		
		private void loadSpells()
		{
			ArrayList spellList = new ArrayList();
			for(byte level = 0; level <= 9; level++)
			{
				// The list is built level by level from 0 to 9, and levels outside that range are
				// never read.
				ArrayList itsSpells = (ArrayList) spellsMemorized.get(new Byte(level));
				if(null != itsSpells)
				{
					Iterator it = itsSpells.iterator();
					while(it.hasNext())
					{
						try
						{
							String itsSpellName = (String) it.next();
							GenericSpell itsSpell = new GenericSpell(itsSpellName, level);
							spellList.add(itsSpell);
						}
						catch(SpellMalformedException sext)
						{LoggingManager.warn(FreeformSpellConsole.class, "Unnable to create spell", sext);}
					}
				}
			}
			this.spellTable.assignSpells((GenericSpell[]) spellList.toArray(new GenericSpell[spellList.size()]));
		}
		
		protected void recognizeEdit()
		{new SpellEditor().showDialog(this.spellTable);}
	
		protected void recognizeRest()
		{
			// With no known spells there is nothing to copy, so the user is told to use EDIT
			// instead.
			if(spellsKnown.size() > 0)
			{
				rest();
				loadSpells();
			}
			else
				D20LF.Dlg.showInfo(this.spellTable, "This class does not have any spells memorized.  Click EDIT first");
		}
	
		public void recognizeSpellActivated(GenericSpell spell)
		{
			SpellBeingCast sbc = new SpellBeingCast(null, spell);
			_listener.recognizeSpellBeingCast(sbc);
		}
		
		private class SpellEditor extends D20OKCancelReadyPanel implements SpellTemplateChosen
		{
			private HashMap editedSpells;
			private JTabbedPane tabs;
			
			private SpellEditor()
			{
				buildLayout();
				setResizable(true);
				setHovering(true);
			}
			
			private void buildLayout()
			{
				// Edits a serialization deep copy so that Cancel leaves spellsKnown untouched.
				editedSpells = (HashMap) ObjectLibrary.deepCloneUsingSerialization(spellsKnown);
				tabs = D20LF.Spcl.tabs();
				for(byte i=0; i <= 9; i++)
				{
					Byte BI = new Byte(i);
					ArrayList knownAtLevel = (ArrayList) editedSpells.get(BI);
					// Every level from 0 to 9 gets a list here, so each tab has one to edit and
					// recognizePressedOK never meets a missing level.
					if(null == knownAtLevel)
					{
						knownAtLevel = new ArrayList();
						editedSpells.put(BI, knownAtLevel);
					}
					SpellsKnownTable table = new SpellsKnownTable(knownAtLevel);
					tabs.addTab(Integer.toString(i), table);
				}			
				setLayout(new GridLayout(1, 2, 2, 0));
				add(new AllSpellsTable(app, this));
				add(tabs);
				setPreferredSize(new Dimension(600, 300));
			}
			
			public String getTitle()
			{return "Spell Editor";}
			
			public void recognizeSpellTemplateChosen(SpellTemplate spell)
			{((SpellsKnownTable)tabs.getSelectedComponent()).addSpell(spell);}
			
			protected void recognizePressedOK()
			{
				for(byte i=0; i <= 9; i++)
				{
					Byte BI = new Byte(i);
					ArrayList knownAtLevel = (ArrayList) editedSpells.get(BI);
				
					// Empty levels are stored as null, matching how debitSpell marks a level with
					// nothing left.
					if(knownAtLevel.isEmpty())
						editedSpells.put(BI, null);
				}
			
				spellsKnown = editedSpells;
				// loadSpells reads spellsMemorized, so new known spells appear in the table only
				// after a rest copies them over.
				loadSpells();
			}
		}
	}

	public boolean debitSpell(GenericSpell spell, Object data)
	{
		byte level = spell.accessLevel();
		String sSpellName = spell.accessName();
		
		ArrayList spellsAtLevel = (ArrayList) this.spellsMemorized.get(new Byte(level));
		
		if(null == spellsAtLevel)
		{
			LoggingManager.warn(CreatureCapability_FreeformCaster.class, "Unexpected null for spell: " + sSpellName + " at level: " + level);
			return false;
		}
		
		// ArrayList.remove drops only the first matching name, so a spell memorized twice can be
		// cast twice.
		if(spellsAtLevel.remove(sSpellName))
		{
			// Example: debiting the last level-2 spell leaves an empty list, which becomes null so
			// later readers skip level 2.
			if(spellsAtLevel.isEmpty())
				this.spellsMemorized.put(new Byte(level),null);
		}
		else
		{
			LoggingManager.warn(CreatureCapability_FreeformCaster.class, "Unexpected spell: " + sSpellName + " not found at level: " + level);
			return false;
		}
		
		return true;
	}

	public LinkedHashMap declareAvailableSpells()
	{		
		// Byte keys sort numerically, so the returned map lists levels in ascending order.
		ArrayList spellLevels = new ArrayList(this.spellsMemorized.keySet());
		Collections.sort(spellLevels);
		
		LinkedHashMap linked = new LinkedHashMap();
		Iterator spellLevelIT = spellLevels.iterator();
		while(spellLevelIT.hasNext())
		{
			Byte level = (Byte) spellLevelIT.next();
			
			ArrayList memorized = (ArrayList) this.spellsMemorized.get(level);
			// Levels emptied by casting or editing are kept as keys with null values and are left
			// out of the result.
			if(null == memorized)
				continue;
			
			byte bLevel = level.byteValue();
			ArrayList spellsBeingCast = new ArrayList();
			Iterator memorizedIT = memorized.iterator();
			while(memorizedIT.hasNext())
			{
				String spellName = (String) memorizedIT.next();
				
				try
				{
					// Malformed names are logged and dropped, so a level may map to an empty list.
					SpellBeingCast sbc = new SpellBeingCast(CASTER_NAME, new GenericSpell(spellName, bLevel));
					spellsBeingCast.add(sbc);
				}
				catch(SpellMalformedException sME)
				{LoggingManager.warn(CreatureCapability_FreeformCaster.class, "Malformed spell", sME);}
			}
			
			linked.put(level, spellsBeingCast);
		}
		
		return linked;
	}

	public void rest()
	{this.spellsMemorized = (HashMap) ObjectLibrary.deepCloneUsingSerialization(spellsKnown);}

	@Deprecated
	public HashMap getSpellsKnown()
	{return this.spellsKnown;}

	@Deprecated
	public HashMap getSpellsMemorized()
	{return this.spellsMemorized;}

	@Deprecated
	public void setSpellsKnown(HashMap spellsKnown)
	{this.spellsKnown = spellsKnown;}

	@Deprecated
	public void setSpellsMemorized(HashMap spellsMemorized)
	{this.spellsMemorized = spellsMemorized;}

	public void importSpellsKnown(ImportedSpell[] known)
	{throw new UnsupportedOperationException("freeform doesn't import spells");}

	public void importSpellsMemorized(ImportedSpell[] memorized)
	{throw new UnsupportedOperationException("freeform doesn't import spells");}
}
