/*
 * Builds a decision panel that lists every feature a creature can use, grouped into tabs by pool
 * usage type, and hands the chosen one on to be performed. buildContent_Body gathers triggers from
 * the creature, or from the library when the creature's UIN is 0, and turns them into
 * FeatureChooserTableRow entries in a sorted map that becomes the tabs. Each tab's selection
 * listener stores the selected row in featureToPerform, and commit reads it, so a row must be
 * selected before commit succeeds. Per-creature favorites live in a static map keyed by UIN that
 * all instances share.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.CreatureTemplate_Abilities;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.decision.ActorToTargetView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.lf.TabbedStackView;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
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
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class DecisionVC_ChooseFeature extends DecisionVC {

	/**
	 * Upper bound on the favorites list length; recognizeFeature trims anything past it.
	 */
	private static final int MAX_FAVORITES=10;
	/**
	 * Column headers, in the same order as the indices held in Col.
	 */
	private static final String[] COLS = new String[]{"Item/Trait","Ability","Uses"};
	/**
	 * Shared by every instance of this panel and kept for the life of the class, so favorites
	 * persist between openings for the same creature UIN; entries are created lazily by
	 * loadMemory.
	 */
	private static HashMap<Long, FavoriteFeatureMemory> _memoryMap=new HashMap<Long, FavoriteFeatureMemory>();

	protected final AbstractApp _app;
	protected final AbstractCreatureInPlay _creature;

	private Map<String, Pool> poolMap;

	/**
	 * Stays null when the creature's UIN is 0, because only the nonzero branch of
	 * buildContent_Body loads it; commit checks for that.
	 */
	private FavoriteFeatureMemory _memory;


	/**
	 * A null creature falls back to the app's creature at index 0.
	 */
	public DecisionVC_ChooseFeature(AbstractApp app, AbstractCreatureInPlay creature) {
		super("Choose Feature");

		_app=app;

		if(creature==null)
			_creature=_app.accessCreature(0);
		else
			_creature=creature;
	}

	/**
	 * Same creature fallback as the other constructor, with a caller-supplied title.
	 */
	public DecisionVC_ChooseFeature(String title, AbstractApp app, AbstractCreatureInPlay creature) {
		super(title);

		_app=app;

		if(creature==null)
			_creature=_app.accessCreature(0);
		else
			_creature=creature;
	}

	/**
	 * Overwrites any memory already stored for this UIN.
	 */
	private static void saveMemory(final long UIN,FavoriteFeatureMemory memory){
		_memoryMap.put(new Long(UIN),memory);
	}

	@Override
	protected JComponent buildContent_Body() {
		//without a real creature (UIN 0) offer every trait and item from the library
		List<FeatureTrigger> allTriggers = new ArrayList<FeatureTrigger>();

		if(_creature.getUIN()==0){
			allTriggers.addAll(_app.accessFeatureTriggerLibrary().getFeatureTriggers("Trait"));
			allTriggers.addAll(_app.accessFeatureTriggerLibrary().getFeatureTriggers("Item"));
		}else{
			_memory=loadMemory(_creature.getUIN());
			CreatureTemplate_Abilities allAbilities=null;
			// Abilities are used only when the template reports at least one.
			if(_creature.getTemplate().getSpecialAbilities().countAbilities()>0)
				allAbilities = _creature.getTemplate().getSpecialAbilities();

			List<String> orderedFavorites = new ArrayList<String>();
			if(allAbilities!=null)
				allTriggers.addAll(allAbilities.getAbilities());


			// Items and traits are appended after abilities and pass through buildRowsFromTrigger
			// unless they are SpecialAbility instances.
			allTriggers.addAll(_creature.getTemplate().getItems().accessItems());

			allTriggers.addAll(_creature.getTemplate().getTraits().values());
		}

		//rows grouped into tabs by pool usage type
		SortedMap<String, List<FeatureChooserTableRow>> allMap=new TreeMap<String, List<FeatureChooserTableRow>>();

		//an at-will "spontaneous ability" entry is always offered
		Pool pool= new Pool();
		pool.setName("spontaneous ability");
		pool.setUsageType(PoolUsageTypes.AT_WILL);
		Feature feature=new Feature();
		feature.setFeatureName("spontaneous ability");
		List<Feature> features=new ArrayList<Feature>();
		features.add(feature);
		pool.setFeatures(features);
		GenericTrait trigger=new GenericTrait();
		trigger.setName("spontaneous ability");
		trigger.setUseType(PoolUsageTypes.AT_WILL.getName());
		trigger.addPool(pool);
		List<FeatureChooserTableRow> rows = new ArrayList<FeatureChooserTableRow>();
		rows.add(new FeatureChooserTableRow(trigger,feature,pool));
		// The key is capitalised, so it does not share a tab with rows keyed by a usage-type name.
		allMap.put("Spontaneous ability", rows);

		for (FeatureTrigger featureTrigger : allTriggers) {
			if(SpecialAbility.class.isInstance(featureTrigger)){
				SpecialAbility sa = (SpecialAbility) featureTrigger;
				// Skipped case-insensitively because the synthetic at-will entry above already
				// stands for it.
				if(sa.getName().equalsIgnoreCase("spontaneous ability"))
					continue;
				List<FeatureChooserTableRow> abilities = new ArrayList<FeatureChooserTableRow>();
				// The use mode is shifted by one to index PoolUsageTypes.values(), so use mode 0
				// maps to values()[1] and -1 to values()[0]; a mode outside that range throws
				// ArrayIndexOutOfBoundsException.
				if(allMap.containsKey(PoolUsageTypes.values()[sa.getUseMode()+1].getName())){
					allMap.get(PoolUsageTypes.values()[sa.getUseMode()+1].getName()).add(new FeatureChooserTableRow(featureTrigger));
				}else{
					abilities.add(new FeatureChooserTableRow(featureTrigger));
					allMap.put(PoolUsageTypes.values()[sa.getUseMode()+1].getName(), abilities);
				}
			}else
				buildRowsFromTrigger(allMap, featureTrigger);

		}

		if(allMap.entrySet().isEmpty()){
			Pool pool1= new Pool();
			pool1.setName("spontaneous ability");
			pool1.setUsageType(PoolUsageTypes.AT_WILL);
			Feature f=new Feature();
			f.setFeatureName("spontaneous ability");
			List<Feature> fs=new ArrayList<Feature>();
			fs.add(f);
			pool1.setFeatures(fs);
			GenericTrait trait=new GenericTrait();
			trait.setName("spontaneous ability");
			trait.setUseType(PoolUsageTypes.AT_WILL.getName());
			trait.addPool(pool1);
			List<FeatureChooserTableRow> fi = new ArrayList<FeatureChooserTableRow>();
			fi.add(new FeatureChooserTableRow(trait,f,pool1));
			allMap.put("Spontaneous ability", fi);
		}

		TabbedStackView stack = new TabbedStackView();
		// One tab per map key, built in the map's sorted key order.
		for (Map.Entry<String, List<FeatureChooserTableRow>> entry : allMap.entrySet()) {
			stack.addToStack(new FeatureTableContent(entry.getKey(), entry.getValue()));
		}


		// Called only after all tabs are added so each one is present when the stack lays itself
		// out.
		stack.buildContent();

		stack.setPreferredSize(new Dimension(360, 260));

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0,4));
		area.add(new ActorToTargetView(_app, new D20Actor_AbstractCreatureInPlay(_creature)), BorderLayout.NORTH);
		area.add(stack, BorderLayout.CENTER);
		area.setBorder(D20LF.Brdr.padded(4));

		return area;
	}

	/**
	 * Adds one row per pool and feature pair, filed under the pool's usage-type name, and points
	 * each pool's source link back at its trigger.
	 */
	protected void buildRowsFromTrigger(SortedMap<String, List<FeatureChooserTableRow>> allMap,
			FeatureTrigger featureTrigger) {
		for (Pool everyPool : featureTrigger.getPools()) {
			for (Feature everyFeature : everyPool.getFeatures()) {
				everyPool.setSourceLink(featureTrigger);
				if(allMap.containsKey(everyPool.getUsageType().getName())){
					allMap.get(everyPool.getUsageType().getName()).add(new FeatureChooserTableRow(featureTrigger, everyFeature, everyPool));
				}else{
					// This check sits only in the branch that opens a new tab, so ON_EQUIP and
					// AMMO rows are added only when a tab with their usage-type name already
					// exists.
					if(everyPool.getUsageType().equals(PoolUsageTypes.ON_EQUIP) || everyPool.getUsageType().equals(PoolUsageTypes.AMMO)) continue;
					List<FeatureChooserTableRow> fi = new ArrayList<FeatureChooserTableRow>();
					fi.add(new FeatureChooserTableRow(featureTrigger,everyFeature,everyPool));
					allMap.put(everyPool.getUsageType().getName(), fi);
				}
			}
		}
	}

	@Override
	public void commit() throws UserVisibleException, UserCancelledException {
		// featureToPerform is set by the tab's selection listener, so nothing selected means no
		// commit.
		if(null==featureToPerform)
			throw new UserVisibleException("Choose an Ability to perform.");

		if(_memory!=null)
			_memory.recognizeFeature(featureToPerform);


		// Special abilities go to their own decision built from the creature's UIN; the return
		// keeps them from also reaching the feature behavior manager.
		if(SpecialAbility.class.isInstance(featureToPerform.trigger)){
			_app.demandDecision(DecisionVC_UseSpecialAbility.buildSpecialAbility(_app, _creature.getUIN(),(SpecialAbility) featureToPerform.trigger));
			return;
		}

		_app.accessFeatureBehaviorManager().demandApplyFeatureDecision(_creature, featureToPerform.feature, featureToPerform.trigger, featureToPerform.pool);
	}

	@Override
	public void cleanup() {
	}

	/**
	 * Returns the stored memory for the UIN, or creates, stores and returns an empty one.
	 */
	private FavoriteFeatureMemory loadMemory(final long UIN){
		Long key = new Long(UIN);
		FavoriteFeatureMemory memory=_memoryMap.get(key);
		if(memory!=null)
			return memory;

		memory=new FavoriteFeatureMemory();
		saveMemory(UIN,memory);
		return memory;
	}

	/**
	 * Updated on each selection change, and set to null when the selection is cleared.
	 */
	protected FeatureChooserTableRow featureToPerform;

	private static class FavoriteFeatureMemory {

		private List<FeatureChooserTableRow> _favorites = new ArrayList<FeatureChooserTableRow>();

		/**
		 * Keeps the list most-recent-first. With 10 entries, recognizing a new row makes 11 and
		 * the trim drops the oldest; re-recognizing a listed row only moves it to the front.
		 */
		private void recognizeFeature(FeatureChooserTableRow feature) {
			if(null==feature)
				return;

			// remove relies on equals, which FeatureChooserTableRow does not override, so only the
			// same row object is moved.
			_favorites.remove(feature);
			_favorites.add(0, feature);

			if(_favorites.size()>MAX_FAVORITES)
				_favorites=new ArrayList<FeatureChooserTableRow>(_favorites.subList(0,MAX_FAVORITES));
		}

	}

	@Override
	public boolean wantsToReplace(DecisionVC otherDecision) {
		if(otherDecision instanceof DecisionVC_ChooseFeature){
			return _creature.matches(((DecisionVC_ChooseFeature) otherDecision)._creature);
		}

		return false;
	}

	/**
	 * One tab's table. The rows list is the one held in the sorted map, so pre-sorting reorders it
	 * in place.
	 */
	protected class FeatureTableContent extends TabbedStackContent {

		private final String _name;
		private final List<FeatureChooserTableRow> rows;
		private final boolean _preSort;
		private MultiSortTable _table;

		protected FeatureTableContent(String name, List<FeatureChooserTableRow> items) {
			this(name, items, true);
		}

		protected FeatureTableContent(String name, List<FeatureChooserTableRow> items, boolean preSort) {
			_name = name;
			_preSort = preSort;
			// A null list becomes an empty one, giving an empty table instead of a failure.
			this.rows = null!=items?items:new ArrayList<FeatureChooserTableRow>();
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		protected JComponent buildContent() {
			// Sorted by trigger type through compareTo; Collections.sort is stable, so rows with
			// equal types keep the order they were added in.
			if(_preSort)
				Collections.sort(rows, new FeatureBySrcdComparator());

			ChooseFeatureTableModel tableModel = new ChooseFeatureTableModel();

			tableModel.assignList(rows);

			_table = D20LF.Tbl.common();

			_table.setModel(tableModel);
			_table.getColumnModel().getColumn(Col.SRC).setMinWidth(130);
			_table.getColumnModel().getColumn(Col.FEATURE).setMinWidth(130);
			_table.getColumnModel().getColumn(Col.POOL).setMinWidth(50);

			// Single selection guarantees accessSelected resolves at most one row.
			_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			_table.getSelectionModel().addListSelectionListener(new Gopher());
			_table.addMouseListener(new Clicker());

			return LAF.Area.sPane(_table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}

		private class Clicker extends EliteMouseAdapter {

			@Override
			protected void leftPressed(MouseEvent me) {
				// A double click commits directly, using the row the first click selected.
				if(me.getClickCount()==2)//allow double click for commit
					doClick_Commit();
			}
		}

		private class FeatureBySrcdComparator implements Comparator<FeatureChooserTableRow>{
			@Override
			public int compare(FeatureChooserTableRow o1,
					FeatureChooserTableRow o2) {
				return o1.compareTo(o2);
			}

		}

		private class Gopher extends DecisionVC.SelectionGopher {
			@Override
			protected boolean isSelectionValid() {
				FeatureChooserTableRow selected = accessSelected();
				featureToPerform=selected;
				return false;
			}

			protected FeatureChooserTableRow accessSelected() {
				// Uses the model row index, so the lookup stays correct when the view is sorted;
				// -1 means nothing is selected.
				final int selectedRow = _table.getSelectedModelRow();
				if (selectedRow > -1) {
					ChooseFeatureTableModel tableModel = (ChooseFeatureTableModel) _table.getModel();
					return (FeatureChooserTableRow) tableModel.accessRow(selectedRow);
				}

				return null;
			}
		}
	}

	private static class Col {
		private static final int SRC = 0;
		private static final int FEATURE=1;
		private static final int POOL = 2;
	}

	private class ChooseFeatureTableModel extends
	AbstractTableModelBackedByList {

		@Override
		public String[] declareColumns() {
			return COLS;
		}

		@Override
		public Object resolveValue(Object row, int column) {
			FeatureChooserTableRow data = (FeatureChooserTableRow) row;
			if(column==Col.SRC)
				return data.trigger.getName();
			else if(column == Col.FEATURE)
				return data.feature.getFeatureName();
			else
				if(data.pool.getUsageType().equals(PoolUsageTypes.AT_WILL))
					return "-";
				else return data.pool.getRemainingCharges() + "/"
						+ data.pool.getTotalCharges();
		}

	}

	/**
	 * One table row pairing a trigger with one of its pools and one feature; the constructors
	 * differ in how much they build and in what they change on the trigger.
	 */
	protected class FeatureChooserTableRow implements Comparable<FeatureChooserTableRow>{

		FeatureTrigger trigger;
		Pool pool;
		Feature feature;

		public FeatureChooserTableRow(FeatureTrigger trigger, Feature feature, Pool pool){
			this.trigger=trigger;
			this.pool=pool;
			this.feature=feature;
		}

		/**
		 * Marks the trigger's source as "Legacy" and renames the pool after the trigger, so both
		 * passed-in objects are changed, then makes a feature named after the trigger.
		 */
		public FeatureChooserTableRow(FeatureTrigger trigger, Pool pool){
			trigger.setSource("Legacy");
			this.trigger=trigger;
			pool.setName(trigger.getName());
			this.pool=pool;
			Feature f = new Feature();
			f.setFeatureName(trigger.getName());
			f.setFeatureType("Feature");
			this.feature = f;
		}

		/**
		 * Casts to SpecialAbility, so any other trigger type throws ClassCastException. Builds a
		 * pool from the shifted use mode, narrows the use counts to int, and replaces the
		 * trigger's pools with just this one.
		 */
		public FeatureChooserTableRow(FeatureTrigger trigger) {
			this.trigger=trigger;
			SpecialAbility sa = (SpecialAbility) trigger;
			pool = new Pool();
			pool.setName(trigger.getName());
			pool.setUsageType(PoolUsageTypes.values()[sa.getUseMode()+1]);
			pool.setTotalCharges((int) sa.getUsesTotal());
			pool.setRemainingCharges((int) sa.getUsesRemain());
			pool.setId(pool.getId());
			List<Pool> pools= new ArrayList<Pool>();
			pools.add(pool);
			trigger.setPools(pools);
			feature = new Feature();
			feature.setFeatureName(trigger.getName());
			feature.setCost(1);
			feature.setFeatureType("Feature");
		}

		@Override
		public int compareTo(FeatureChooserTableRow o) {
			// Ordering depends only on the triggers' type strings, not on the feature or pool.
			return trigger.getType().compareTo(o.trigger.getType());
		}

	}

}
