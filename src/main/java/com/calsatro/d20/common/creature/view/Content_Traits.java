/*
 * Shows a creature's traits in a filterable Swing table and, when the panel is editable, adds
 * buttons to equip, add, copy, delete, reload, reset and library-sync them. The shared state is
 * the known-traits list: the constructor fills it from the template's trait map and hands it to
 * the table model, and the actions edit it or the model's filtered list, then rebuild the source
 * tabs and fire a data change so the rows follow. Equipping a trait, or deleting an equipped one,
 * runs the app's feature-behavior apply or cancel procedure on the creature in play. commit writes
 * the deduplicated table list, the type and subtype editors' values, and the creature's behaviors,
 * pools and equipped-effect state into a target template. Double-clicking a row opens a JavaFX
 * pool editor or info window through JFXThread.
 */
package com.calsatro.d20.common.creature.view;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.WebViewWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.AssignAndEditPoolWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.sync.PlayerSyncTriggerConflict;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.view.trait.GenericTraitChooser;
import com.calsatro.d20.common.creature.view.trait.table.EditTraitsTableModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.lf.D20LFTableCellRenderer;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.calsatro.d20.common.lf.D20Tumbler;
import com.calsatro.d20.common.lf.D20TumblerListener;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

/**
 * The unchecked warnings come from casting the chooser's result to ArrayList<GenericTrait> and the
 * renderers' table models to EditTraitsTableModel<GenericTrait>.
 */
@SuppressWarnings("unchecked")
public class Content_Traits extends AbstractCreatureContent implements TableUpdateRequiredListener {
	
	private static final long serialVersionUID = 3556838443370596927L;
	/**
	 * Supplies the feature-behavior manager, the trigger library and the behavior library that the
	 * actions and the pool editor call into.
	 */
	private final AbstractApp _app;
	/**
	 * The creature in play whose template is edited; equipping a trait applies its features to it.
	 */
	private final AbstractCreatureInPlay _creature;
	/**
	 * The type and subtype editors are built over the same template, and commit reads their
	 * current values into the target.
	 */
	private Content_Type _type;
	private Content_SubType _subType;
	/**
	 * Tab 0, titled "All", holds the table's scroll pane. Each further tab is named after one
	 * distinct trait tab value, and selecting a tab passes its title to the model as a filter.
	 */
	private JTabbedPane filterTabs;
	/**
	 * Model row indexes whose pool editor window is open. Rows are added from Swing handlers and
	 * removed by the JavaFX stage's hiding handler, so two threads touch the set, hence the
	 * synchronized wrapper.
	 */
	private Set<Integer> linesLockedByEditor;
	private EditTraitsTableModel<GenericTrait> _tableModel;
	private MultiSortTable _table;
	/**
	 * Holds this same panel, so lambdas can register it as a listener on the pool editor window.
	 */
	private Content_Traits instance;
	private String _variant;

	/**
	 * update resets these two flags to true and false.
	 */
	private boolean _byLevel = true;
	private boolean _refresh = false;

	private JButton   _buttonUse 
					, _buttonAdd
					, _buttonCopy
					, _buttonDelete
					, _buttonReset
					, _buttonRefresh
					, _buttonSync
					, _buttonBumpUp
					, _buttonBumpDown
					, _buttonABC;

	/**
	 * The list handed to the table model by assignList. getExistingTabs derives the filter tab
	 * names from it.
	 */
	private List<GenericTrait> _traitsKnown;

	/**
	 * The fields are set before buildContent because building reads _creature's template. editable
	 * decides whether the button console and the table's selection and sort listeners exist.
	 */
	public Content_Traits(final AbstractApp app, final AbstractCreatureInPlay creature, final boolean editable) {
		super(creature.getTemplate(), editable);
		_app = app;
		_creature = creature;

		_type = new Content_Type(creature.getTemplate(), editable);
		_subType = new Content_SubType(creature, editable);
		instance = this;
		linesLockedByEditor = Collections.synchronizedSet(new HashSet<>());

		buildContent();
	}
	
	/**
	 * Builds an HTML tooltip with the trigger's name in bold, followed by description text placed
	 * after line breaks.
	 */
	public static String formatTooltip(final AbstractApp<?> app, final FeatureTrigger trait) {
		HTMLTooltip tooltip = new HTMLTooltip();
		tooltip.bold(trait.getName());
		tooltip.br().append(trait.getDescription());
		tooltip.br().append(trait.getDescription());
		tooltip.br().append(trait.getDescription());
		tooltip.br().append(trait.getDescription());
		tooltip.br().append(trait.getDescription());
		tooltip.br().append(trait.getDescription());
		tooltip.br().append(trait.getDescription());
		return tooltip.conclude();
	}

	/**
	 * The table must exist before buildFilterTabs, which wraps it in the "All" tab. A null or
	 * empty trait map leaves the list empty. When the panel is not editable the buttons stay null,
	 * and configureButtons is then never reached, because its listeners are only registered in
	 * editable mode.
	 */
	protected void buildContent() {
		_tableModel = new EditTraitsTableModel<>();
		_traitsKnown = new ArrayList<>();

		Map<String, GenericTrait> traits = _creature.getTemplate().getTraits();
		if(null != traits && traits.size() > 0){
			_traitsKnown.addAll(traits.values());
		}

		_tableModel.assignList(_traitsKnown);

		_table = buildContent_Table();

		setLayout(new BorderLayout(0, 2));

		add(buildContent_North(), "North");
		add(buildFilterTabs(), "Center");
		if (isEditable())
			add(buildContent_Console(), "South");
	}

	private JTabbedPane buildFilterTabs() {
		// The tab titles are gathered before the listener is attached. getExistingTabs returns
		// them in first-seen order.
		List<String> uniqueSources = getExistingTabs();

		filterTabs = new JTabbedPane();
		// Selecting "All" clears the filter by passing an empty string. Any other tab passes its
		// own title, so the filter value equals the trait's tab name.
		ChangeListener changeListener = changeEvent -> {
			JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
			int index = sourceTabbedPane.getSelectedIndex();
			String flt = sourceTabbedPane.getTitleAt(index);
			if(!flt.equals("All")) {
				_tableModel.recognizeFilter(sourceTabbedPane.getTitleAt(index));
			} else {
				_tableModel.recognizeFilter("");
			}
		};

		filterTabs.addChangeListener(changeListener);

		JScrollPane scrollPane = LAF.Area.sPane(_table);
		filterTabs.add("All", scrollPane);

		// Adds one tab per distinct source name. Filtering happens through the model's filter
		// rather than through separate tables.
		for(String un : uniqueSources){
			filterTabs.add(un, filterTabs.getTabComponentAt(0));
		}

		return filterTabs;
	}

	/**
	 * Rebuilds the source tabs after the known-traits list changes, then reapplies the model's
	 * last filter so the visible rows match the current tab again.
	 */
	private void refreshTabs(){

		// Drop every tab except "All" and rebuild them from the known traits
		for(int i = filterTabs.getTabCount() - 1; i > 0; i--){
			filterTabs.remove(i);
		}

		List<String> uniqueTabs = getExistingTabs();

		for(String un : uniqueTabs){
			filterTabs.add(un, filterTabs.getTabComponentAt(0));
		}

		_tableModel.recognizeLastKnownFilter();
	}

	/**
	 * Collects distinct tab names with a linear contains check, keeping first-seen order. For
	 * example, traits tabbed A, B, A give the list [A, B].
	 */
	private List<String> getExistingTabs(){
		List<String> uniqueTabs = new ArrayList<>();

		for(GenericTrait trait : _traitsKnown){
			if(!uniqueTabs.contains(trait.getTab())){
				uniqueTabs.add(trait.getTab());
			}
		}
		return uniqueTabs;
	}

	protected JComponent buildContent_North() {
		// The north area is an empty transparent panel with left-aligned flow layout.
		return PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
	}

	/**
	 * Merges the two sets of traits by makeKey. It starts from all traits the template makes
	 * available through the app, then adds current entries whose key is absent. Available versions
	 * therefore win over local ones sharing a key, while local-only traits are kept. The result
	 * comes from HashMap values, so the previous row order is not preserved.
	 */
	public void reloadTraits(){
		Map<String, GenericTrait> known = new HashMap<>(_creature.getTemplate().getAllAvailTraits(_app));
		for(GenericTrait trait : _traitsKnown){
			String key = GenericTrait.makeKey(trait);
			if(!known.containsKey(key)){
				known.put(key, trait);
			}
		}
		_traitsKnown.clear();
		_traitsKnown.addAll(known.values());
		_tableModel.assignList(_traitsKnown);
	}

	/**
	 * The buttons must exist before configureButtons sets their enabled state. Use, Add, Copy,
	 * Delete and Refresh go to the west side, and Sync and Reset go to the east side.
	 */
	protected JComponent buildContent_Console() {
		_buttonUse = reduceButton(LAF.Button.common(new UseTraitAction()));
		_buttonAdd = reduceButton(LAF.Button.common(new AddTraitAction()));
		_buttonDelete = reduceButton(LAF.Button.common(new DeleteSelectedTraitsAction()));
		_buttonRefresh = reduceButton(LAF.Button.common(new RefreshTraitsAction()));
		_buttonReset = reduceButton(LAF.Button.common(new ResetTraitsAction()));
		_buttonSync = reduceButton(LAF.Button.common(new SyncTraitsAction()));
		_buttonCopy  = reduceButton(LAF.Button.common(new CopySelectedTraitsAction()));
		_buttonBumpUp = D20Tumbler.buildUpButton(new BumpUpSelectedTraitsAction());
		_buttonBumpDown = D20Tumbler.buildDownButton(new BumpDownSelectedTraitsAction());
		configureButtons();

		JComponent areaWest = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		areaWest.add(_buttonUse);
		areaWest.add(_buttonAdd);
		areaWest.add(_buttonCopy);
		areaWest.add(_buttonDelete);
		areaWest.add(_buttonRefresh);

		JComponent areaEast = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		areaEast.add(_buttonSync);
		areaEast.add(_buttonReset);


		JComponent area = LAF.Area.Background.one();
		area.setLayout(new BorderLayout());
		area.add(areaWest, "West");
		area.add(areaEast, "East");

		return area;
	}
	

	@Override
	public void update(Object trait) {
		if(trait instanceof GenericTrait) {
			_byLevel = true;
			_refresh = false;
			refreshTabs();
			_tableModel.fireTableDataChanged();
			_tableModel.recognizeLastKnownFilter();
		}
	}

	@Override
	public void refresh() {
		reloadTraits();
		refreshTabs();
		_tableModel.fireTableDataChanged();
		_tableModel.recognizeLastKnownFilter();
	}

	@Override
	public void commit(final CreatureTemplate commitTo) {
		Map<String, GenericTrait> known = new HashMap<>();
		for(GenericTrait trait : _tableModel.accessList()){
			String key = GenericTrait.makeKey(trait);
			if(!known.containsKey(key)){
				known.put(key, trait);
			}
		}
		commitTo.clearTraits();
		commitTo.setTraits(known);
		commitTo.setType(_type.getCreatureType());
		commitTo.setSubType(_subType.getCreatureSubType());
		commitTo.getLocalBehaviorsContainer().setBehaviors(
				_creature.getTemplate().getLocalBehaviorsContainer().getBehaviors());
		commitTo.getCreaturePoolContainer().setLocalPools(
				_creature.getTemplate().getCreaturePoolContainer().getLocalPools());

		commitTo.setAppliedFeatureBehaviorList(_creature.getAppliedFeatureBehaviorList());
		commitTo.setStashForEquippedEffects(_creature.getTemplate().getStashForEquippedEffects());

	}

	/**
	 * Columns 0 and 1 get the sync-state and equip renderers, and all seven columns get fixed
	 * maximum widths. Mouse handling is always added. Selection and sort listeners are only added
	 * when editable, because they drive configureButtons, which needs the console buttons.
	 */
	private MultiSortTable buildContent_Table() {

		MultiSortTable table = D20LF.Tbl.common();
		table.setModel(_tableModel);

		table.addMouseListener(new Mouser());
		table.setColumnSelectionAllowed(true);
		table.setRowHeight(24);

		TableColumnModel columns = table.getColumnModel();

		SyncStateCellRenderer ssr = new SyncStateCellRenderer();
		columns.getColumn(0).setCellRenderer(ssr);
		columns.getColumn(0).setMaxWidth(12);

		EquipCellRenderer renderIcon = new EquipCellRenderer();
		columns.getColumn(1).setCellRenderer(renderIcon);
		columns.getColumn(1).setMaxWidth(24);

		columns.getColumn(2).setMaxWidth(30);
		columns.getColumn(3).setMaxWidth(168);
		columns.getColumn(4).setMaxWidth(140);
		columns.getColumn(5).setMaxWidth(106);
		columns.getColumn(6).setMaxWidth(30);

		table.setDynamicSortingRowStart(2);
		if (isEditable()) {
			table.addPropertyChangeListener(new SortListener());
			table.getSelectionModel().addListSelectionListener(new Selector());
		}

		return table;

	}

	/**
	 * Copy, Delete and Sync are enabled only while at least one row is selected.
	 */
	private void configureButtons() {
		boolean hasSelections = _table.getSelectedRowCount() > 0;
		boolean notSorting = !_table.isSorting();
		JComponent[] buttons = new JComponent[] {_buttonCopy, _buttonDelete, _buttonSync};
		for (int i = buttons.length; i-- > 0;)
			buttons[i].setEnabled(hasSelections);
	}

	/**
	 * The window is built and shown on the JavaFX thread. A null long description is shown as
	 * empty text.
	 */
	private void runInfoWindow(final GenericTrait trait) {
		JFXThread.runSafe(
				() -> {
					String text = "";
					if(null!= trait.getLongDescription()){
						text = trait.getLongDescription();
					}

					WebViewWindow info = new WebViewWindow(text);
					info.setTitle(trait.getName());
					info.show();
				}
		);
	}

	/**
	 * The row index works as a lock, so a second request for the same row is ignored while its
	 * editor is open. The index is added before scheduling the JavaFX work, so repeated
	 * double-clicks before the window appears are also blocked. The lock is released when the
	 * stage hides.
	 */
	private void runPoolEditor(final GenericTrait trait, Integer index){
		if(!linesLockedByEditor.contains(index)) {
			linesLockedByEditor.add(index);
			JFXThread.runSafe(
					() -> {
						List<Feature> featureList = new ArrayList<>();
						// The pool window receives features from the library's cloned behaviors
						// and a fresh list holding the template's local pools.
						for (FeatureBehavior behavior : _app.accessFeatureBehaviorLibrary().getClonedFeatureBehaviors()) {
							featureList.add(behavior.getFeature());
						}

						List<Pool> localPools = new ArrayList<>();
						localPools.addAll(_creature.getTemplate().getCreaturePoolContainer().getLocalPools());
						AssignAndEditPoolWindow poolWindow =
								new AssignAndEditPoolWindow(trait, localPools, featureList, _app, false);
						poolWindow.getListeners().add(instance);
						poolWindow.build();
						poolWindow.getStage().setOnHiding(event -> linesLockedByEditor.remove(index));
					}
			);
		}
	}

	/**
	 * Wraps a text field with a tumbler control. Each delta is parsed, added and clamped at zero,
	 * and non-numeric text resets to "0". For example, "3" with delta -5 becomes "0".
	 */
	private static class TumblerField implements D20TumblerListener {
		private D20TextFieldWithTumbler _tumbler;
		private int min = 0;

		public TumblerField(final JTextField text, final int magnitude) {
			_tumbler = new D20TextFieldWithTumbler(text, magnitude, this);
		}

		public TumblerField(final JTextField text, final int magnitude, final int min) {
			_tumbler = new D20TextFieldWithTumbler(text, magnitude, this);
			this.min = min;
		}

		@Override
		public void recognizeTumblerDelta(final int delta) {
			JTextField avail = _tumbler.accessTextField();
			try {
				int value = Integer.parseInt(avail.getText());
				value += delta;
				if (value < 0) {
					value = 0;
				}
				avail.setText(Integer.toString(value));
			} catch (NumberFormatException nfe) {
				avail.setText("0");
			}
		}

		public JTextField accessTextField() {
			return _tumbler.accessTextField();
		}

		public D20TextFieldWithTumbler getTumbler() {
			return _tumbler;
		}
	}

	/**
	 * Delegates to GenericTrait's own compareTo ordering.
	 */
	private static class TraitsComparator implements Comparator<GenericTrait> {
		@Override
		public int compare(final GenericTrait o1, final GenericTrait o2) {
			return o1.compareTo(o2);
		}
	}

	/**
	 * Toggles the equipped flag of each selected trait. A newly equipped trait runs the silent
	 * apply procedure on the creature, and an unequipped one runs the silent cancel procedure.
	 * Listeners are notified and the table is repainted so the equip column recolors.
	 */
	private class UseTraitAction extends AbstractAction {
		private UseTraitAction() {
			super("Use");
			putValue(Action.SHORT_DESCRIPTION, "Use Trait");
		}

		@Override
		public void actionPerformed(final ActionEvent ae) {
			int[] selectedRows = _table.getSelectedModelRows();
			if (selectedRows.length == 0) {
				D20LF.Dlg.showInfo(Content_Traits.this, "Select at least 1 Item first");
				return;
			}

			// Model row indexes are used as positions in the filtered list, so both must refer to
			// the same ordering.
			List<GenericTrait> traits = _tableModel.accessFilteredList();

			for (int i = selectedRows.length; i-- > 0;) {
				GenericTrait trait = traits.get(selectedRows[i]);
				boolean equipped = !trait.isEquipped();
				trait.setEquipped(equipped);
				if(equipped) {
					_app.accessFeatureBehaviorManager().runApplySilentProcedure(_creature, trait);
				}
				else {
					_app.accessFeatureBehaviorManager().runSilentCancelProcedure(_creature, trait);
				}
			}

			notifyCreatureContentChangedListener();

			_table.repaint();
		}

	}

	/**
	 * Sorting is cancelled first so that row positions follow the model order again. Chosen traits
	 * already in the list, by equals, are skipped. When the chooser reports a newly created trait,
	 * the pool editor opens for the first chosen item at its row in the model.
	 */
	private class AddTraitAction extends AbstractAction {
		private AddTraitAction() {
			super("Add");
			putValue(Action.SHORT_DESCRIPTION, "Adds a new Trait");
		}

		@Override
		public void actionPerformed(final ActionEvent ae) {
			_table.cancelSorting();
			GenericTraitChooser chooser = new GenericTraitChooser(true, _app);
			chooser.showDialog(Content_Traits.this);
			if (!chooser.isCancelled()) {
				ArrayList<GenericTrait> items = (ArrayList<GenericTrait>) chooser.getChosen();
				for(GenericTrait trait : items) {
					if(!_traitsKnown.contains(trait)) {
						_traitsKnown.add(trait);
					}
				}
				_tableModel.assignList(_traitsKnown);
				refreshTabs();
				if(chooser.isNewTraitAdded()){
					GenericTrait addedNew = items.get(0);
					instance.runPoolEditor(addedNew, _tableModel.accessRow(addedNew));
				}
			}
		}
	}

	/**
	 * After confirmation, replaces every known trait with the template's reset class traits.
	 * Custom traits are dropped.
	 */
	private class ResetTraitsAction extends AbstractAction {
		private ResetTraitsAction() {
			super("Reset");
			putValue(Action.SHORT_DESCRIPTION, "Reset all Traits to defaults. **WARNING** This action will remove custom Tratis.");
		}

		@Override
		public final void actionPerformed(final ActionEvent ae) {
			if (D20LF.Dlg.showConfirmation(_table, "Reset all Traits to defaults?")) {
				_traitsKnown.clear();
				_traitsKnown.addAll(_creature.getTemplate().resetClassTraits(_app).values());
				refreshTabs();
				_tableModel.fireTableDataChanged();
			}
		}
	}

	/**
	 * Does the same reload as refresh(), except that it does not reapply the last known filter.
	 */
	private class RefreshTraitsAction extends AbstractAction {
		private RefreshTraitsAction() {
			super("Refresh");
			putValue(Action.SHORT_DESCRIPTION, "Refresh traits to pick up class or variant changes which have not been commited yet.");
		}

		@Override
		public final void actionPerformed(final ActionEvent ae) {
			reloadTraits();
			refreshTabs();
			_tableModel.fireTableDataChanged();
		}
	}

	/**
	 * Guards every subclass. An empty selection shows an error, and otherwise the model rows are
	 * passed on. actionPerformed is final, so subclasses only implement recognizeSelected.
	 */
	private abstract class SelectedTraitsAction extends AbstractAction {
		private SelectedTraitsAction(final String name) {
			super(name);
		}

		@Override
		public final void actionPerformed(final ActionEvent ae) {
			int[] selected = _table.getSelectedModelRows();
			if (selected.length > 0) {
				recognizeSelected(selected);
			} else {
				D20LF.Dlg.showError(_table, "Select one or more Traits and try again");
			}
		}

		public abstract void recognizeSelected(int[] selected);
	}

	private class DeleteSelectedTraitsAction extends SelectedTraitsAction {
		private DeleteSelectedTraitsAction() {
			super("Delete");
			putValue(Action.SHORT_DESCRIPTION, "Deletes each selected Traits");
		}

		@Override
		public void recognizeSelected(final int[] selected) {
			if (!D20LF.Dlg.showConfirmation(_table, "Delete " + selected.length + " Trait(s)?")) {
				return;
			}

			List<GenericTrait> traits = _tableModel.accessFilteredList();
			for (int i = selected.length; i-- > 0;) {
				GenericTrait select = traits.remove(selected[i]);
				_tableModel.accessList().remove(select);
				if(select.isEquipped()){
					_app.accessFeatureBehaviorManager().runSilentCancelProcedure(_creature, select);
				}
			}

			refreshTabs();
			_tableModel.fireTableDataChanged();
			_tableModel.recognizeLastKnownFilter();
		}
	}

	private class CopySelectedTraitsAction extends SelectedTraitsAction {
		private CopySelectedTraitsAction() {
			super("Copy");
			putValue(Action.SHORT_DESCRIPTION, "Makes a copy of each selected Traits");
		}

		@Override
		public void recognizeSelected(final int[] selected) {
			List<GenericTrait> clones = new ArrayList<>();
			List<GenericTrait> traits = _tableModel.accessFilteredList();
			for (int i = selected.length; i-- > 0;) {
				int index = selected[i];
				GenericTrait existingTrait = traits.get(index);
				clones.add(existingTrait.makeCopy());
			}

			_traitsKnown.addAll(clones);

			refreshTabs();
			_tableModel.fireTableDataChanged();
		}
	}

	private class SyncTraitsAction extends SelectedTraitsAction {
		private SyncTraitsAction() {
			super("Sync");
			putValue(Action.SHORT_DESCRIPTION, "Synchronize selected local traits with library");
		}

		@Override
		public void recognizeSelected(final int[] selected) {
			if (!D20LF.Dlg.showConfirmation(_table, "Pull selected traits from library?")) {
				return;
			}

			List<GenericTrait> traits = _tableModel.accessFilteredList();
			int i = selected.length;
			while (i-- > 0) {
				int index = selected[i];
				GenericTrait existingTrait = traits.get(index);
				existingTrait.setEnabled(true);
				List<FeatureTrigger> toSync = _app.accessFeatureTriggerLibrary().findCandidatesToSyncWith(existingTrait);
				if(toSync.size() == 1){
					existingTrait.syncPropertiesFrom(toSync.get(0));
				}
				else if(toSync.size() > 1){
					List<FeatureTrigger> triggerList = new ArrayList<>();
					triggerList.addAll(toSync);
					PlayerSyncTriggerConflict window = new PlayerSyncTriggerConflict(triggerList, null);
					JFXThread.runSafeWait(()->{
						window.showdAndWait();
					});

					existingTrait.syncPropertiesFrom(window.getSelected().get(0));
				}
				else if(toSync.size() == 0){
					if (D20LF.Dlg.showConfirmation(_table, "The trait " + existingTrait.getName() + " was not found in the Library. Do you wish to add it?")) {
						// A one-element array lets the JavaFX lambda hand the exception back to
						// this thread, since the lambda cannot assign a local variable.
						final UserVisibleException[] failure = new UserVisibleException[1];
						JFXThread.runSafeWait(()->{
							try {
								_app.accessFeatureTriggerLibrary().addToStorage(existingTrait);
							} catch (UserVisibleException e) {
								// A failed library add is reported to the user, and the loop goes
								// on with the next trait.
								failure[0] = e;
							}
						});
						if (null != failure[0]) {
							D20LF.Dlg.showError(_table, "The trait " + existingTrait.getName() + " could not be added to the Library: " + failure[0].getMessage());
						}
					}
				}

				refreshTabs();
				_tableModel.fireTableDataChanged();
			}
		}
	}

	/**
	 * Sorts the model's filtered list in place with TraitsComparator, then reapplies the last
	 * filter.
	 */
	private class SortTraitsAction extends AbstractAction {
		private SortTraitsAction() {
			super("ABC");
			putValue(Action.SHORT_DESCRIPTION, "Sorts all Traits. This action is only available when the table isn't sorted.");
		}

		@Override
		public void actionPerformed(final ActionEvent ae) {
			if (D20LF.Dlg.showConfirmation(Content_Traits.this, "This will order all Traits by level and alphabetically by name. Are you sure?")) {
				List<GenericTrait> traits = _tableModel.accessFilteredList();
				Collections.sort(traits, new TraitsComparator());
				_tableModel.fireTableDataChanged();
				_tableModel.recognizeLastKnownFilter();
			}
		}
	}

	/**
	 * The "Copy" name is replaced by each subclass through Action.NAME. apply returns null when
	 * the block is already at an edge, which produces a beep. apply shifts the selected array in
	 * place, so reselecting selected keeps the moved rows highlighted.
	 */
	private abstract class BumpSelectedTraitsAction extends SelectedTraitsAction {
		private BumpSelectedTraitsAction() {
			super("Copy");
		}

		@Override
		public void recognizeSelected(final int[] selected) {
			List<GenericTrait> traits = _tableModel.accessFilteredList();

			int[] newSelection = apply(selected, traits);
			if (null != newSelection) {
				_tableModel.fireTableDataChanged();
				_table.setSelectedModelRows(selected);
			} else {
				D20Sound.beep();
			}
		}

		protected abstract int[] apply(int[] selected, List<GenericTrait> traits);
	}

	private class BumpUpSelectedTraitsAction extends BumpSelectedTraitsAction {
		private BumpUpSelectedTraitsAction() {
			super();
			putValue(Action.NAME, "Move Up");
			putValue(Action.SHORT_DESCRIPTION, "Moves each selected Trait up in the table");
		}

		@Override
		protected int[] apply(final int[] selected, final List<GenericTrait> traits) {
			if (selected[0] == 0) {
				return null;
			}

			for (int i = 0; i < selected.length; i++) {
				int index = selected[i];
				int indexAbove = index - 1;
				GenericTrait temp = traits.get(indexAbove);
				traits.set(indexAbove, traits.get(index));
				traits.set(index, temp);
			}

			for (int i = selected.length; i-- > 0;) {
				selected[i] = selected[i] - 1;
			}

			return selected;
		}
	}

	private class BumpDownSelectedTraitsAction extends BumpSelectedTraitsAction {
		private BumpDownSelectedTraitsAction() {
			super();
			putValue(Action.NAME, "Move Down");
			putValue(Action.SHORT_DESCRIPTION, "Moves each selected Traits down in the table");
		}

		@Override
		protected int[] apply(final int[] selected, final List<GenericTrait> traits) {
			if (selected[selected.length - 1] == traits.size() - 1) {
				return null;
			}

			for (int i = selected.length; i-- > 0;) {
				int index = selected[i];
				int indexBelow = index + 1;
				GenericTrait temp = traits.get(indexBelow);
				traits.set(indexBelow, traits.get(index));
				traits.set(index, temp);
			}

			for (int i = selected.length; i-- > 0;) {
				selected[i] = selected[i] + 1;
			}

			return selected;
		}
	}

	/**
	 * Intermediate adjusting events are ignored, so button state is recomputed once per finished
	 * selection change.
	 */
	private class Selector implements ListSelectionListener {
		@Override
		public void valueChanged(final ListSelectionEvent lse) {
			if (!lse.getValueIsAdjusting()) {
				configureButtons();
			}
		}
	}

	/**
	 * Only the table's "sortingStatus" property change re-evaluates the buttons.
	 */
	private class SortListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			if ("sortingStatus".equals(evt.getPropertyName())) {
				configureButtons();
			}
		}
	}

	private class Mouser extends EliteMouseAdapter {
		/**
		 * Only double-clicks on a valid model row act. Columns 0 to 5 open the pool editor for
		 * that row, and column 6 opens the info window.
		 */
		protected void leftClicked(final MouseEvent me) {
			Point mouseAt = me.getPoint();

			if (me.getClickCount() >= 2) {
				int row = _table.modelRowAtPoint(mouseAt);
				if (row >= 0) {

					GenericTrait trait = _tableModel.accessRow(row);

					int col = _table.columnAtPoint(mouseAt);
					switch (col) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							runPoolEditor(trait, row);
							break;
						case 6: runInfoWindow(trait); break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Looks up the trait through the model by the row passed to the renderer. Rows that are not
	 * equipped keep the base renderer's background.
	 */
	class EquipCellRenderer extends D20LFTableCellRenderer {
		public EquipCellRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			// Equipped traits are flagged green
			Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			EditTraitsTableModel<GenericTrait> model = (EditTraitsTableModel<GenericTrait>) table.getModel();
			if(model.accessRow(row).isEquipped()) {
				renderer.setBackground(Color.GREEN);
			}
			return renderer;
		}
	}

	/**
	 * Synchronized takes precedence, so a row that is both synchronized and modified shows green.
	 */
	class SyncStateCellRenderer extends D20LFTableCellRenderer {
		public SyncStateCellRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			// Synchronized traits are flagged green, modified ones orange
			Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			EditTraitsTableModel<GenericTrait> model = (EditTraitsTableModel<GenericTrait>) table.getModel();
			if(model.accessRow(row).isSynchronized()) {
				renderer.setBackground(Color.GREEN);
			}
			else if(model.accessRow(row).isModified()){
				renderer.setBackground(Color.ORANGE);
			}
			return renderer;
		}
	}

}
