/*
 * Gives a cleric spell caster two lists: regular spells, and domain spells drawn from up to two
 * domains defined in SpellCasterTemplate_Cleric. Each list has a chosen array, set in the
 * SpellEditor dialog or by import, and a memorized array. rest refreshes the memorized arrays from
 * the chosen ones, and debitSpell shrinks them as spells are cast. The console shows both
 * memorized lists in two tables. Casts from the domain table are tagged with DOMAIN_METADATA so
 * that debitSpell removes them from the domain list. resolveDomainSpells turns the selected
 * domains and memorized domain names into spells for both the console and declareAvailableSpells.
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
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class SpellCaster_Cleric extends CreatureCapability_SpellCaster {
	public TabbedStackContent buildContent_Spell(AbstractApp app, SpellBeingCastListener spellBeingCastListener, boolean dm) {
		return new ClericSpellConsole(app, spellBeingCastListener).buildContent(getCreatureClass().getName(), dm);
	}

	private class ClericSpellConsole extends SpellCasterConsole {
		private GenericSpellTable spellTable;

		private GenericSpellTable domainSpellTable;

		private final AbstractApp app;

		private ClericSpellConsole(AbstractApp app, SpellBeingCastListener _listener) {
			super(_listener);
			this.app = app;
		}

		protected JComponent buildContent() {
			spellTable = new GenericSpellTable();
			spellTable.setSpellActivationListener(new SpellActivatedAdapter());

			domainSpellTable = new GenericSpellTable();
			// Only the domain table overrides buildMetadata, so its casts carry DOMAIN_METADATA
			// while regular casts carry null.
			domainSpellTable.setSpellActivationListener(new SpellActivatedAdapter() {

				@Override
				protected Object buildMetadata() {
					return DOMAIN_METADATA;
				}});

			refreshSpellTable();
			refreshDomainSpellTable();

			JComponent domainPanel = PanelFactory.newClearPanel();
			domainPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
			domainPanel.add(D20LF.L.labelCommon("Domain Spells", SwingConstants.LEFT, 10), BorderLayout.NORTH);
			domainPanel.add(D20LF.Spcl.sPane(domainSpellTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
			PanelFactory.fixHeight(domainPanel, 22*3);

			JPanel orgPanel = PanelFactory.newClearPanel(new BorderLayout(0, 2));
			orgPanel.add(D20LF.Spcl.sPane(spellTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
			orgPanel.add(domainPanel, BorderLayout.SOUTH);
			return orgPanel;
		}

		private void refreshSpellTable() {
			spellTable.assignSpells(accessTemplate().accessUniverse().spawn(getSpellsMemorized()));
		}

		private void refreshDomainSpellTable() {			
			domainSpellTable.assignSpells(resolveDomainSpells());
		}

		@Override
		protected void recognizeEdit() {
			new SpellEditor().showDialog(spellTable);
		}

		@Override
		protected void recognizeRest() {
			// rest runs first and does nothing when no regular spells are chosen. The tables are
			// refreshed only when regular spells are chosen; otherwise the user is told to edit
			// first.
			rest();
			if(getSpellsChosen().length > 0) {
				refreshSpellTable();
				refreshDomainSpellTable();
			}else
				D20LF.Dlg.showInfo(spellTable, "This class does not have any spells memorized.  Click EDIT first");
		}

		private class SpellEditor extends D20OKCancelReadyPanel {
			private SpellMemorizationEditor spellsEditor;

			private SpellMemorizationEditor domainEditor;

			/**
			 * This is an array clone, so domain picks made in the dialog reach _domains only when
			 * OK is pressed, and cancelling leaves them as they were.
			 */
			private final String[] editDomains = _domains.clone();

			/**
			 * Holds the same array as _domainChosen until a domain combo changes, which replaces
			 * it with an empty array.
			 */
			private String[] editDomainChosen = _domainChosen;

			private SpellEditor() {
				JTabbedPane tabs = D20LF.Spcl.tabs();
				tabs.addTab("Spells Memorized", buildSpellsTab());
				tabs.addTab("Domains", buildDomainsTab());

				setLayout(new BorderLayout());
				add(tabs, BorderLayout.CENTER);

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

			private JComponent buildDomainsTab() {
				domainEditor = new SpellMemorizationEditor();
				refreshDomainEditor();

				JPanel domain1Panel = PanelFactory.newClearPanel();
				domain1Panel.add(D20LF.L.labelCommon("Domain 1 "), BorderLayout.WEST);
				domain1Panel.add(buildDomainCombo(0), BorderLayout.CENTER);

				JPanel domain2Panel = PanelFactory.newClearPanel();
				domain2Panel.add(D20LF.L.labelCommon("Domain 2 "), BorderLayout.WEST);
				domain2Panel.add(buildDomainCombo(1), BorderLayout.CENTER);

				JPanel domainPanels = PanelFactory.newClearPanel(new GridLayout(1, 2, 2, 0));
				domainPanels.add(domain1Panel);
				domainPanels.add(domain2Panel);

				JPanel domainsTab = PanelFactory.newClearPanel(new BorderLayout(0, 2));
				domainsTab.add(domainPanels, BorderLayout.NORTH);
				domainsTab.add(D20LF.Spcl.sPane(domainEditor), BorderLayout.CENTER);

				return domainsTab;
			}

			private JComboBox buildDomainCombo(final int i) {
				// The combo lists "<NONE>" at index 0, followed by the sorted domain names, so the
				// domains Sun and Healing give <NONE>, Healing, Sun.
				String[] domains = ((SpellCasterTemplate_Cleric) _template).accessDomainsNames();
				String[] withEmpty = new String[domains.length+1];
				withEmpty[0] = NONE;
				System.arraycopy(domains, 0, withEmpty, 1, domains.length);

				final JComboBox combo = D20LF.Spcl.combo(withEmpty);
				
				// Only a slot that already holds a domain preselects it.
				if(editDomains[i] != null)
					combo.setSelectedItem(editDomains[i]);

				combo.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Any change drops the domain spells picked so far, because the editor is
						// then repopulated from the new pair of domains with nothing chosen.
						editDomainChosen = new String[0];
						if(combo.getSelectedIndex() == 0)
							editDomains[i] = null;
						else
							editDomains[i] = (String) combo.getSelectedItem();

						refreshDomainEditor();
					}});

				return combo;
			}

			private void refreshDomainEditor() {
				ArrayList spellList = new ArrayList();				
				addDomainSpells(0, spellList);
				addDomainSpells(1, spellList);

				GenericCreatureClass cc = getCreatureClass();
				byte[] spellsPerDay = _template.accessSpellsPerDay().accessSpellsPerDay(cc.getLevel(), cc.resolveBonusSpellAbilityScore());
				// The domain tab allows one spell at each level where the regular table gives at
				// least one, and none for cantrips. For example, regular counts of 4, 3, 2, 0 give
				// domain counts of 0, 1, 1, 0.
				byte[] spellsPerDay_Domains = new byte[spellsPerDay.length];
				spellsPerDay_Domains[0] = 0; //Cantrips are always zero
				for(int iL=1; iL<spellsPerDay.length; iL++)
					if(spellsPerDay[iL] > 0)
						spellsPerDay_Domains[iL] = 1;

				// The universe holds only the spells of the selected domains, and it is empty when
				// both slots are set to <NONE>.
				SpellUniverse universe = new SpellUniverse(spellList);
				domainEditor.populate(spellsPerDay_Domains, universe, editDomainChosen);
			}

			private void addDomainSpells(int i, ArrayList spellList) {
				// Spells of slot 0 come before those of slot 1, and level entries that stayed null
				// in the template are appended as well.
				if(editDomains[i] != null) {
					GenericSpell[] spells = ((SpellCasterTemplate_Cleric) _template).accessDomainSpells(editDomains[i]);
					for(int iL=0; iL<spells.length; iL++)
						spellList.add(spells[iL]);
				}
			}

			public void recognizePressedOK() {
				// OK commits all three edits together. The memorized lists keep their old contents
				// until the next rest.
				_spellsChosen = spellsEditor.accessSpellsChosen();
				_domains = editDomains;
				_domainChosen = domainEditor.accessSpellsChosen();
			}

			public String getTitle() {
				return "Spell Editor";
			}
		}

		private class SpellActivatedAdapter implements SpellActivationListener {

			public void recognizeSpellActivated(GenericSpell spell) {
				// The class name is passed as the cast's origin, alongside the table's metadata.
				_listener.recognizeSpellBeingCast(new SpellBeingCast(getCreatureClass().getName(), spell, buildMetadata()));
			}

			protected Object buildMetadata() {
				return null;
			}
		}
	}

	/**
	 * Both memorized lists are refreshed from the chosen ones, but only when regular spells are
	 * chosen. With none chosen, domain choices are not carried over either.
	 */
	public void rest() {
		String[] chosen = getSpellsChosen();
		if(chosen.length > 0) {
			_spellsMemorized = (String[]) ObjectLibrary.deepCloneUsingSerialization(chosen);
			_domainsMemorized = (String[]) ObjectLibrary.deepCloneUsingSerialization(_domainChosen);
		}
	}

	public boolean debitSpell(GenericSpell spell, Object metadata) {
		// A cast tagged DOMAIN_METADATA is looked for only in the domain list; any other cast is
		// looked for only in the regular list.
		if(DOMAIN_METADATA.equals(metadata)) {
			String[] domainsSpellsUpdated = removeSpellFromArray(_domainsMemorized, spell.accessName());
			// A result with the old length is read as the spell not being memorized, so false is
			// returned and nothing changes.
			if(domainsSpellsUpdated.length == _domainsMemorized.length)
				return false;
			
			_domainsMemorized = domainsSpellsUpdated;
			return true;
		}

		String[] memorizedSpellsUpdated = removeSpellFromArray(_spellsMemorized, spell.accessName());
		if(memorizedSpellsUpdated.length == _spellsMemorized.length)
			return false;

		_spellsMemorized = memorizedSpellsUpdated;
		return true;
	}

	public LinkedHashMap declareAvailableSpells() {
		LinkedHashMap hashmap = declareAvailableSpells( getCreatureClass().getName(), accessTemplate().accessUniverse().spawn(_spellsMemorized) );
		
		ArrayList domainSpellList = buildDomainSpellList();
		// The "Domain" entry is added only when at least one domain spell resolves, so callers may
		// find no such key.
		if(!domainSpellList.isEmpty())
			hashmap.put("Domain", domainSpellList);
		
		return hashmap;
	}

	private ArrayList buildDomainSpellList() {
		GenericSpell[] spells = resolveDomainSpells();
		String origin = getCreatureClass().getName();
		
		ArrayList list = new ArrayList();
		for(int iL=0; iL<spells.length; iL++)
			list.add(new SpellBeingCast(origin, spells[iL], DOMAIN_METADATA));
		
		return list;
	}


	/**
	 * Concatenates the spell arrays of both domain slots in order, then looks up the memorized
	 * domain names among them.
	 */
	private GenericSpell[] resolveDomainSpells() {
		ArrayList spellList = new ArrayList();
		
		SpellCasterTemplate_Cleric clericTemplate = (SpellCasterTemplate_Cleric) _template;
		
		for(int iDomains=0; iDomains<2; iDomains++) {
			if(_domains[iDomains] != null) {
				GenericSpell[] spells = clericTemplate.accessDomainSpells(_domains[iDomains]);
				if(spells != null)
					for(int iL=0; iL<spells.length; iL++)
						spellList.add(spells[iL]);
				else {
					// A domain missing from the template is replaced in _domains by "Healing", and
					// the index is decremented so the same slot is resolved again with Healing. If
					// the missing domain already is Healing, in any letter case, the slot is
					// skipped, so each slot is retried at most once.
					LoggingManager.severe(ClericSpellConsole.class, "Domain '"+_domains[iDomains]+"' is missing its spells.  Defaulting to Domain Healing spells");
					if(!_domains[iDomains].equalsIgnoreCase("healing"))
						_domains[iDomains--] = "Healing";
				}
			}
		}
		
		SpellUniverse universeDomain = new SpellUniverse(spellList);
		return universeDomain.spawn(_domainsMemorized);
	}
	
	
	/**
	 * These accessors hand out and store the arrays themselves, so callers share them with the
	 * fields.
	 */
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

	@Deprecated
	public String[] getDomains() {
		return _domains;
	}

	@Deprecated
	public void setDomains(String[] domains) {
		_domains = domains;
	}

	@Deprecated
	public String[] getDomainMemorized() {
		return _domainsMemorized;
	}

	@Deprecated
	public void setDomainMemorized(String[] domainsMemorized) {
		_domainsMemorized = domainsMemorized;
	}

	@Deprecated
	public String[] getDomainChosen() {
		return _domainChosen;
	}

	@Deprecated
	public void setDomainChosen(String[] domainChosen) {
		_domainChosen = domainChosen;
	}

	/**
	 * Regular spell names currently castable; rest replaces this array and debitSpell removes
	 * names from it.
	 */
	private String[] _spellsMemorized = new String[0];

	/**
	 * Regular spell names picked in the editor or set by import; rest copies from here.
	 */
	private String[] _spellsChosen = new String[0];

	/**
	 * Exactly two slots, one per domain, where null means no domain in that slot.
	 */
	private String[] _domains = new String[2];

	/**
	 * Domain spell names currently castable, looked up by resolveDomainSpells among the spells of
	 * the two domains.
	 */
	private String[] _domainsMemorized = new String[0];
	
	/**
	 * Domain spell names picked in the editor or import, and emptied in the editor whenever a
	 * domain selection changes.
	 */
	private String[] _domainChosen = new String[0];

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

	@Override
	public void importSpellsDomain(Map hmDomainSpells) {
		ArrayList listOfDomains = new ArrayList(hmDomainSpells.keySet());
		int countOfDomains = listOfDomains.size();
		// Only the first two domain keys, in the map's iteration order, are kept; any more are
		// logged as lost.
		int cap = Math.min(countOfDomains, 2);
		if(countOfDomains > cap)
			LoggingManager.severe(SpellCasterTemplate_Cleric.class, "Lost extra domains");

		for(int i=0; i<cap; i++)
			_domains[i] = (String) listOfDomains.get(i);
		
		ArrayList arrList = new ArrayList();
		for(int i=0; i<cap; i++) {
			String domainName = _domains[i];
			Collection chosenSpells = (Collection) hmDomainSpells.get(domainName);
			arrList.addAll(chosenSpells);
		}
		
		// Arrays are sized to the highest imported level, so spells at levels 1 and 3 give length
		// 3. With no domain spells, both arrays are empty.
		int maxLevel = 0;
		for(Iterator g=arrList.iterator(); g.hasNext();)
			maxLevel = Math.max(maxLevel, ((ImportedSpell) g.next()).getLevel());
		_domainsMemorized = new String[maxLevel];
		_domainChosen = new String[maxLevel];
		
		// When two imported spells share a level, the one reached later replaces the earlier one
		// in both arrays.
		for(Iterator g=arrList.iterator(); g.hasNext();){
			ImportedSpell iS = (ImportedSpell) g.next();
			int iLevelName = iS.getLevel();
			String spellName = iS.getName();
			// Each spell goes to the index of its level minus one. The arrays are sized to the
			// highest level, so a skipped level leaves its index empty. For example, spells at
			// levels 1 and 2 fill indexes 0 and 1.
			_domainsMemorized[iLevelName-1] = spellName;
			_domainChosen[iLevelName-1] = spellName;
		}
	}
	
	
	/**
	 * Label of the combo's first entry, which stands for an empty domain slot.
	 */
	private static final String NONE = "<NONE>";
	
	/**
	 * Marks a cast as coming from the domain list; debitSpell compares it with equals.
	 */
	private static final String DOMAIN_METADATA = "D";
}
