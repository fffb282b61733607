/*
 * Shows "Trait" feature triggers in a filterable JavaFX table with a button strip. Create, refresh
 * and sync actions run as BlockerTasks bound to a BlockerRegion that wraps the whole view.
 * buildNode assembles the table, filter and buttons, then schedules a first RefreshTask. Each
 * refresh reloads the library from storage and replaces the unfiltered item list, and a change
 * listener on that list updates the table. Row buttons read their trigger by filtered index, and
 * editing opens a pool window with this table as its listener, so update passes each changed
 * trigger on to runUpdateTask.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger;

import com.ralvavia.jfx.node.table.LoseFocusCommitTextCell;
import com.ralvavia.jfx.node.table.NodeTableCell;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.AssignAndEditPoolWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.sync.SyncCreatureWindowFX;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.service.library.sync.LibrarySynchronizationTool;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

import org.apache.log4j.Logger;

@SuppressWarnings({"ALL", "CodeBlock2Expr", "Convert2Lambda", "rawtypes", "Anonymous2MethodRef", "unchecked"})
public class FeatureTriggerTableWrap<T extends FeatureTrigger> extends CommonLibraryTableWrap<T>{

    private final static Logger lg = Logger.getLogger(FeatureTriggerTableWrap.class);

    // One reusable list of three slots, shared by every instance; resolveFilterMatchers overwrites
    // it on each call, so its contents hold only until the next item is resolved.
    protected final static List<String> _matches = FilteredTableWrap.buildReusableMatches(3);

    public FeatureTriggerTableWrap(DM app, List<T> items, FxReplaceableSceneParent featureLibrary) {
        super(app, items, featureLibrary);
        this.library = app.accessFeatureTriggerLibrary();
    }

    @Override
    protected List<String> resolveFilterMatchers(T item) {
        // Slots are filled only as far as the list's size allows: with three slots, a trigger
        // named "Rage" from source "Core" puts name, source and product at indexes 0, 1 and 2.
        if(_matches.size() >= 1)
            _matches.set(0, item.getName());
        if(_matches.size() >= 2)
            _matches.set(1, item.getSource());
        if(_matches.size() >= 3)
            _matches.set(2, item.getProduct());

        return _matches;
    }

    @Override
    protected void trigger(FeatureTrigger item) {

    }

    @Override
    protected void configureTable(TableView<T> table) {
        ObservableList<TableColumn<T, ?>> columns = table.getColumns();

        addColumns(columns);

        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setEditable(true);

        // Opens the editor only on a double click with a selected, editable trigger; single clicks
        // and locked triggers do nothing here.
        table.setOnMouseClicked(event -> {
            T trigger = table.getSelectionModel().getSelectedItem();
            if(event.getClickCount()==2 && trigger != null && trigger.isEditable()){
                // currentEditing is set before the edit starts so it names the trigger under edit;
                // runRefreshTask clears it again.
                currentEditing = trigger;
                JFXThread.runSafe(() -> runEdit(trigger, table.getSelectionModel().getSelectedIndex()));
            }
        });
    }

    protected void addColumns(ObservableList<TableColumn<T, ?>> columns) {
        columns.add(buildEnabledColumn());
        columns.add(createNameColumn());
        columns.add(createSourceColumn());
        columns.add(createProductColumn());
        columns.add(buildLockColumn());
        columns.add(buildSyncColumn());
        columns.add(editFeatureTriggerColumn());
    }

    private class EditCell extends NodeTableCell<T,Boolean> {
        protected Button _button = JFXLAF.Bttn.icon("edit");

        /**
         * getIndex is the row index in the filtered view, so the trigger is looked up among the
         * filtered items, not the full list.
         */
        protected final FeatureTrigger peek() {
            return (FeatureTrigger) FeatureTriggerTableWrap.this.peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            return event -> {
                // Editability is checked again at click time, and a locked trigger gets an info
                // dialog instead of an editor.
                if(peek().isEditable()) {
                    currentEditing = (T) peek();
                    runEdit(currentEditing, getIndex());
                } else
                    JFXDialog.info(this, "This element is locked!");
            };
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            // The cell value is isEditable, so the button is greyed out for locked triggers.
            _button.setDisable(!item);
            _button.setOnAction(event -> peekHandler().handle(event));
            return _button;
        }

        @Override
        protected void releaseGraphic() {
            //Nothing to release
        }
    }

    private void runEdit(T trigger, Integer index) {
        // linesLockedByEditor allows one editor per row index: a second request for an index that
        // is already open is ignored until that editor's stage hides and frees the index.
        if(!linesLockedByEditor.contains(index)) {
            linesLockedByEditor.add(index);
            List<Feature> featureList = new ArrayList<>();
            // The editor is offered the feature of every cloned behavior in the library, together
            // with an empty list of local pools.
            for(FeatureBehavior behavior : abstractApp.accessFeatureBehaviorLibrary().getClonedFeatureBehaviors()){
                featureList.add(behavior.getFeature());
            }
            List<Pool> localPools = new ArrayList<>();
            AssignAndEditPoolWindow poolWindow = new AssignAndEditPoolWindow(trigger, localPools, featureList, abstractApp, false);
            // Registering this table as a listener is what lets the editor's changes reach update
            // and, from there, runUpdateTask.
            poolWindow.getListeners().add(this);
            poolWindow.build();
            poolWindow.getStage().setOnHiding(ev -> linesLockedByEditor.remove(index));

        }
    }

    protected TableColumn editFeatureTriggerColumn() {
        TableColumn<T, Boolean> col = createBooleanImageColumnTemplate();
        col.setCellValueFactory((TableColumn.CellDataFeatures<T, Boolean> param) ->
                new ReadOnlyBooleanWrapper(param.getValue().isEditable()));
        col.setCellFactory(column -> new EditCell());
        return col;
    }

    protected TableColumn<T, ?> buildSyncColumn() {
        TableColumn<T, Boolean> col = createBooleanImageColumnTemplate();

        // The sync button is enabled by the trigger's enabled flag, not by whether it is editable.
        col.setCellValueFactory((TableColumn.CellDataFeatures<T, Boolean> param) ->
                new ReadOnlyBooleanWrapper(param.getValue().isEnabled()));

        col.setCellFactory(param -> new SyncCell());

        return col;
    }

    protected TableColumn<T,String> createSourceColumn() {
        TableColumn<T,String> colName = new TableColumn<>("Source");
        colName.setCellValueFactory((TableColumn.CellDataFeatures<T, String> param) ->
                new ReadOnlyStringWrapper(param.getValue().getSource()));
        colName.setEditable(false);
        // Text committed in these cells is written to the trigger and saved through runUpdateTask.
        colName.setCellFactory(column -> new AutocommitFeatureTriggerSource());
        return colName;
    }
    protected TableColumn<T,String> createProductColumn() {
        TableColumn<T,String> colName = new TableColumn<>("Module/Product");
        colName.setCellValueFactory((TableColumn.CellDataFeatures<T, String> param) ->
                new ReadOnlyStringWrapper(param.getValue().getProduct()));
        colName.setEditable(false);
        colName.setCellFactory(column -> new AutocommitFeatureTriggerProduct());
        return colName;
    }

    @Override
    protected Node buildBottom(){
        FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(
                createRefreshButton(),
                createCreateButton(),
                createEnableButton(),
                createDisableButton(),
                createSyncAllButton(),
                createExportButton(),
                createImportButton(),
                createCopyButton(),
                createDeleteButton());
        buttonsPane.setId("feature_lib_bottom_buttons_flowpane");
        return buttonsPane;
    }

    private Button createSyncAllButton() {
        Button button = JFXLAF.Bttn.icon("common");
        button.setId("feature_lib_sync_button");
        button.setText("Sync All");
        button.setOnAction(event -> {
            // Syncing all creatures runs only after the user confirms, and the view stays blocked
            // while forceSyncAll works.
            if (JFXDialog.confirm(peekNode(), "Sync all creatures with library ?")) {
                _blocker.bindTo(new SyncAllTask());
            }
        });
        return button;
    }

    @Override
    protected final Node buildNode() {
        _table = new TableView<>();
        _table.setId("feature_lib_table");
        configureTable(_table);
        // The table gets its own observable copy of the unfiltered items; the listener below is
        // how later changes to the source list reach it.
        _table.setItems(FXCollections.observableArrayList(_unfilteredItems));
        _unfilteredItems.addListener((ListChangeListener) c -> {
            lg.trace("Change to _unfilteredItems");
            updateTable();
        });

        BorderPane area = new BorderPane(_table);
        area.setId("feature_lib_main_border_panel");
        area.setTop(buildFilter());
        area.setBottom(buildBottom());

        // The BlockerRegion wraps the whole area and is the node this method returns, so tasks
        // bound to it cover the table, filter and buttons alike.
        _blocker = new BlockerRegion(area);
        // The first load is deferred with runSafeLater and goes through the blocker like any other
        // refresh.
        JFXThread.runSafeLater(()->_blocker.bindTo(new FeatureTriggerTableWrap.RefreshTask()));
        return _blocker;
    }

    @Override
    protected void runCreateTask() {
        _blocker.bindTo(new FeatureTriggerTableWrap.CreateTask());
    }

    private class CreateTask extends BlockerTask {

        protected CreateTask() {

        }

        @Override
        protected void performTask() {
            // Creates a new "Trait" entry in storage, then reloads the table and resets the
            // filter.
            abstractApp.accessFeatureTriggerLibrary().createInStorage("Trait");
            runRefreshTask();
            peekFilter().reset();
        }
    }

    @Override
    public void runRefreshTask() {
        // The refresh is bound to the blocker only once buildNode has created it.
        if (_blocker != null)
            _blocker.bindTo(new RefreshTask());
        else
            new RefreshTask();
        // Any edit in progress is forgotten, since the rows are about to be replaced.
        currentEditing = null;
    }

    @JFXThreadSafe
    private void updateTable(List<T> FeatureTriggers) {
        JFXThread.runSafe(()->{
            // setAll also fires the _unfilteredItems listener set up in buildNode, which calls
            // updateTable as well; invalidation listeners are told last, after the table has the
            // new items.
            peekUnfilteredItems().setAll(FeatureTriggers);
            updateTable();
            notifyInvalidationListeners();
        });
    }

    @Override
    public void update(Object o) {
        if(o instanceof FeatureTrigger){
           // Any change that is not a FeatureTrigger is ignored.
           runUpdateTask((T) o);
        }
    }

    private class RefreshTask extends BlockerTask {
        @Override
        protected void performTask() {
            // Storage is reloaded and the library refreshed before the "Trait" triggers are read,
            // so the table shows what is stored now; the list is cast to the table's element type
            // without a check.
            abstractApp.accessFeatureTriggerLibrary().reloadFromStorage();
            abstractApp.accessFeatureTriggerLibrary().refreshAfterStorageChanged();
            updateTable(
                    (List<T>) abstractApp.accessFeatureTriggerLibrary().getFeatureTriggers("Trait"));
        }
    }

    private class AutocommitFeatureTriggerSource extends LoseFocusCommitTextCell<T> {
        @Override
        public void commitEdit(String text) {
            super.commitEdit(text);
            // super.commitEdit runs first, so the cell shows the new text before the row's trigger
            // is changed and saved.
            T FeatureTrigger = peekRowItem();
            FeatureTrigger.setSource(text);
            runUpdateTask(FeatureTrigger);
        }
    }

    private class AutocommitFeatureTriggerProduct extends LoseFocusCommitTextCell<T> {
        @Override
        public void commitEdit(String text) {
            super.commitEdit(text);
            T FeatureTrigger = peekRowItem();
            FeatureTrigger.setProduct(text);
            runUpdateTask(FeatureTrigger);
        }
    }

    private class SyncAllTask extends BlockerTask {

        @Override
        protected void performTask() {
            abstractApp.accessFeatureTriggerLibrary().forceSyncAll();
        }
    }

    private void handleSyncCellCall(FeatureTrigger peeked) {
        // Collects the creatures that use this trigger and lets the user choose which to sync and
        // whether to update the library and the map.
        Set<GenericCreatureModel> creatureModels = LibrarySynchronizationTool.findCreaturesWith(peeked, abstractApp);
        SyncCreatureWindowFX window = new SyncCreatureWindowFX(creatureModels, JFXDialog.findWindow(instance.peekNode()));
        window.showdAndWait();
        // This runs only after the window closes and uses the choices read from it; the changes
        // are then broadcast and the rules consoles refreshed.
        abstractApp.accessFeatureTriggerLibrary().performSyncSequence(
                peeked,
                window.getSelected(),
                window.isUpdateLib(),
                window.isUpdateMap()
        );
        abstractApp.accessFeatureTriggerLibrary().broadcastChanges();
        abstractApp.refreshRulesConsoles();
    }

    private class SyncCell extends NodeTableCell<T,Boolean> {
        protected Button _button = JFXLAF.Bttn.icon("sync");

        protected final FeatureTrigger peek() {
            return (FeatureTrigger) FeatureTriggerTableWrap.this.peekFilteredItem(getIndex());
        }

        protected EventHandler<ActionEvent> peekHandler() {
            return event -> {
                // The trigger is looked up at click time by filtered row index, so a reused cell
                // acts on the row it currently shows.
                FeatureTrigger peeked = this.peek();
                FeatureTriggerTableWrap.this.handleSyncCellCall(peeked);
            };
        }

        @Override
        protected Node prepGraphic(Boolean item) {
            this._button.setDisable(!item);
            this._button.setOnAction(event -> this.peekHandler().handle(event));
            return this._button;
        }

        @Override
        protected void releaseGraphic() {
            // Nothing to release
        }
    }
}
