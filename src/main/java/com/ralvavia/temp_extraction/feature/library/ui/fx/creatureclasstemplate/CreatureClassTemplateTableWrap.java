/*
 * Builds and drives a filterable JavaFX table of creature class templates with name, variant-of
 * and product columns plus lock, sync and edit cells. RefreshTask reloads the library from storage
 * and passes the fresh list to updateTable, which replaces the unfiltered items on the FX thread.
 * A listener on those items re-runs filtering. Create, refresh and sync-all work is bound to a
 * BlockerRegion that wraps the whole pane. A double-click or the edit cell opens an editor for a
 * row and locks that row's index until the editor's stage hides. A sync cell lets the user pick
 * the creatures to update from one template.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate;

import com.ralvavia.jfx.node.table.NodeTableCell;
import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.editor.CreatureClassTemplateEditorWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.sync.SyncCreatureWindowFX;
import com.ralvavia.temp_extraction.plugin.feature.service.library.sync.LibrarySynchronizationTool;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadSafe;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.dm.DM;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.util.Callback;

import org.apache.log4j.Logger;

public class CreatureClassTemplateTableWrap extends CommonLibraryTableWrap<CreatureClassTemplate> {

  private static final Logger lg = Logger.getLogger(CreatureClassTemplateTableWrap.class);
  /**
   * A single three-slot list that every instance reuses for filter matching, so no list is
   * allocated per row.
   */
  private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(3);

  public CreatureClassTemplateTableWrap(DM app, List<CreatureClassTemplate> cts, FxReplaceableSceneParent featureLibrary) {
    super(app, cts, featureLibrary);
    library = app.accessCreatureClassTemplateLibrary();
  }

  @Override
  protected List<String> resolveFilterMatchers(CreatureClassTemplate item) {

    // Slots are filled as name, variant-of, product; the same list is returned each time, so a
    // caller must use it before the next call overwrites it.
    _matches.set(0, item.getName());
    _matches.set(1, item.accessVariantOfClass());
    _matches.set(2, item.getProduct());
    return _matches;
  }

  @Override
  protected void trigger(CreatureClassTemplate item) {

  }

  @Override
  protected void configureTable(TableView<CreatureClassTemplate> table) {
    final ObservableList<TableColumn<CreatureClassTemplate, ?>> columns = table.getColumns();
    addColumns(columns);
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    table.setEditable(true);

    // Opening requires exactly two clicks, a selected row and an editable template; the lock
    // column is the only one allowed to change editability, since every text column here is
    // read-only.
    table.setOnMouseClicked(t -> {
      CreatureClassTemplate cts = table.getSelectionModel().getSelectedItem();
      if (t.getClickCount() == 2 && cts != null && cts.isEditable()) {
        // Recorded before the editor opens; runRefreshTask clears it again.
        currentEditing = cts;
        JFXThread.runSafe(() -> runEdit(cts, table.getSelectionModel().getSelectedIndex()));
      }
    });
  }

  /**
   * Order sets the visible column order: enabled, name, variant-of, product, lock, sync, edit.
   */
  public void addColumns(ObservableList<TableColumn<CreatureClassTemplate, ?>> columns) {
    columns.add(buildEnabledColumn());
    columns.add(createClassNameColumn());
    columns.add(createVariantOfColumn());
    columns.add(createProductColumn());
    columns.add(buildLockColumn());
    columns.add(buildSyncColumn());
    columns.add(editCreatureClassTemplateColumn());
  }

  /**
   * <p>Starts the editor window if not already open</p>
   * <p>It populates the stage with the relevant featureBehaviors.</p>
   *
   * @param cts    CreatureClassTemplate
   * @param index  row index, locked while the editor is open
   */
  private void runEdit(CreatureClassTemplate cts, Integer index) {
    // Guards against duplicate editors: double-clicking row 4 twice adds 4 once, and the second
    // click does nothing until that editor's stage hides. The lock is keyed on the row index, not
    // on the template.
    if (!linesLockedByEditor.contains(index)) {
      linesLockedByEditor.add(index);
      CreatureClassTemplateEditorWindow editorWindow = new CreatureClassTemplateEditorWindow(
              new ArrayList<TableUpdateRequiredListener>() {{
                add(instance);
              }},
              cts,
              abstractApp.accessFeatureBehaviorLibrary().getFeatureBehaviorList(),
              abstractApp.accessFeatureTriggerLibrary().getEnabledFeatureTriggers(),
              abstractApp, true);
      editorWindow.build();
      // Releasing the index on hiding, rather than on a save, also frees the row when the editor
      // is simply closed.
      editorWindow.getStage().setOnHiding(event -> {
        linesLockedByEditor.remove(index);
      });
    }
  }

  private TableColumn editCreatureClassTemplateColumn() {
    final TableColumn<CreatureClassTemplate, Boolean> col = createBooleanImageColumnTemplate();
    col.setCellValueFactory(cdf -> {
      // The edit value is true only for unencrypted templates; EditCell disables its button when
      // the value is false, so encrypted rows cannot be edited from here.
      return new ReadOnlyBooleanWrapper(!cdf.getValue().isEncrypted());
    });
    col.setCellFactory(new Callback<TableColumn<CreatureClassTemplate, Boolean>, TableCell<CreatureClassTemplate, Boolean>>() {
      @Override
      public TableCell<CreatureClassTemplate, Boolean> call(TableColumn<CreatureClassTemplate, Boolean> column) {
        return new EditCell();
      }
    });
    return col;
  }

  private TableColumn<CreatureClassTemplate, ?> buildSyncColumn() {
    final TableColumn<CreatureClassTemplate, Boolean> col = createBooleanImageColumnTemplate();
    col.setCellValueFactory(cdf -> {
      // The value is always false, so SyncCell's setDisable(item) leaves the sync button enabled
      // on every row.
      return new ReadOnlyBooleanWrapper(false);
    });
    col.setCellFactory(new Callback<TableColumn<CreatureClassTemplate, Boolean>, TableCell<CreatureClassTemplate, Boolean>>() {
      @Override
      public TableCell<CreatureClassTemplate, Boolean> call(TableColumn<CreatureClassTemplate, Boolean> column) {
        return new SyncCell();
      }
    });
    return col;
  }

  private TableColumn<CreatureClassTemplate, String> createProductColumn() {
    final TableColumn<CreatureClassTemplate, String> colType = new TableColumn<>("Module/Product");
    colType.setEditable(false);
    // The product is copied into a new property when the cell is created, so the cell only changes
    // after the table re-reads its items.
    colType.setCellValueFactory(cdf -> {
      return new SimpleStringProperty(cdf.getValue().getProduct());
    });
    return colType;
  }

  private TableColumn<CreatureClassTemplate, String> createClassNameColumn() {
    final TableColumn<CreatureClassTemplate, String> colName = new TableColumn<>("Name");
    colName.setCellValueFactory((param) -> {
      return new ReadOnlyStringWrapper(param.getValue().getName());
    });
    colName.setEditable(false);
    return colName;
  }

  private TableColumn<CreatureClassTemplate, String> createVariantOfColumn() {
    final TableColumn<CreatureClassTemplate, String> colType = new TableColumn<>("Variant Of");
    colType.setEditable(false);
    colType.setCellValueFactory(cdf -> {
      return new SimpleStringProperty(cdf.getValue().accessVariantOfClass());
    });
    return colType;
  }

  @Override
  protected Node buildBottom() {
    // The button strip is laid out left to right in this argument order.
    FlowPane buttonsPane = JFXLAF.Pn.buttonStrip(
            createRefreshButton(),
            createCreateButton(),
            createEnableButton(),
            createDisableButton(),
            createSyncAllButton(),
            createExportButton(),
            createImportButton(),
            createCopyButton(),
            createDeleteButton()
    );

    buttonsPane.setId("feature_lib_bottom_buttons_flowpane");
    return buttonsPane;
  }

  private Button createSyncAllButton() {
    final Button button = JFXLAF.Bttn.icon("common");
    button.setId("feature_lib_sync_button");
    button.setText("Sync All");
    button.setOnAction(event -> {
      // Only a confirmed prompt binds the task, so the blocker covers the pane while forceSyncAll
      // runs.
      if (JFXDialog.confirm(peekNode(), "Sync all creatures with library ?"))
        _blocker.bindTo(new SyncAllTask());
    });
    return button;
  }

  @Override
  protected final Node buildNode() {
    _table = new TableView<>();
    _table.setId("feature_lib_table");
    configureTable(_table);
    // The table shows a copy of _unfilteredItems, so changes reach it only through the listener
    // below calling updateTable().
    _table.setItems(FXCollections.observableArrayList(_unfilteredItems));
    _unfilteredItems.addListener((ListChangeListener<CreatureClassTemplate>) c -> {
      lg.trace("Change to _unfilteredItems");
      updateTable();
    });
    BorderPane area = new BorderPane(_table);
    area.setId("feature_lib_main_border_panel");
    area.setTop(buildFilterHBox());
    area.setBottom(buildBottom());
    // The blocker wraps the whole pane and is the node returned, so blocking covers the filter,
    // table and buttons.
    _blocker = new BlockerRegion(area);
    // The first load is queued onto the FX thread after _blocker is assigned, so bindTo never sees
    // a null blocker.
    JFXThread.runSafe(() -> _blocker.bindTo(new RefreshTask()));
    return _blocker;
  }

  @Override
  protected void runCreateTask() {
    _blocker.bindTo(new CreateTask());
  }

  @Override
  public void runRefreshTask() {
    // Before buildNode has run there is no blocker, so a task is only constructed; either way the
    // editing marker is cleared.
    if (_blocker != null)
      _blocker.bindTo(new RefreshTask());
    else
      new RefreshTask();
    currentEditing = null;
  }

  @JFXThreadSafe
  private void updateTable(final List<CreatureClassTemplate> CreatureClassTemplates) {
    // All list changes happen on the FX thread. setAll also fires the listener added in buildNode,
    // so filtering is refreshed there as well as by the explicit call.
    JFXThread.runSafe(() -> {
      peekUnfilteredItems().setAll(CreatureClassTemplates);
      updateTable();
      notifyInvalidationListeners();
    });
  }

  @Override
  public void update(Object commonCreatureClassTemplate) {
    // Objects that are not templates are ignored; templates are passed to the inherited
    // runUpdateTask.
    if (commonCreatureClassTemplate instanceof CreatureClassTemplate) {
      runUpdateTask((CreatureClassTemplate) commonCreatureClassTemplate);
    }
  }

  private void handleSyncCellCall(CreatureClassTemplate peeked) {
    // Collects the creatures that use this template before the selection window opens.
    Set<GenericCreatureModel> creatureModels = LibrarySynchronizationTool.findCreaturesWith(peeked, abstractApp);
    SyncCreatureWindowFX window = new SyncCreatureWindowFX(
            creatureModels,
            JFXDialog.findWindow(instance.peekNode())
    );
    // The window blocks until it closes, so its selection and the update-library and update-map
    // flags are read only after the user is done.
    window.showdAndWait();
    abstractApp.accessCreatureClassTemplateLibrary().performSyncSequence(peeked, window.getSelected(), window.isUpdateLib(), window.isUpdateMap());
    // Changes are broadcast after the sync sequence, and the rules consoles are refreshed last so
    // they show the synced state.
    abstractApp.accessCreatureClassTemplateLibrary().broadcastChanges();
    abstractApp.refreshRulesConsoles();
  }

  private class SyncCell extends NodeTableCell<CreatureClassTemplate, Boolean> {
    protected Button _button = JFXLAF.Bttn.icon("sync");

    public SyncCell() {
    }

    protected final CreatureClassTemplate peek() {
      // Uses the filtered item at the cell's index so the row matches what is visible after
      // filtering.
      return peekFilteredItem(getIndex());
    }

    protected EventHandler<ActionEvent> peekHandler() {
      return (event -> {
        CreatureClassTemplate peeked = peek();
        handleSyncCellCall(peeked);
      });
    }

    @Override
    protected Node prepGraphic(Boolean item) {
      _button.setDisable(item);
      // A fresh handler is attached each time the graphic is prepared, and peek() resolves the row
      // only when the button is clicked.
      _button.setOnAction(event -> peekHandler().handle(event));
      return _button;
    }

    @Override
    protected void releaseGraphic() {
    }
  }

  private class EditCell extends NodeTableCell<CreatureClassTemplate, Boolean> {
    protected Button _button = JFXLAF.Bttn.icon("edit");

    public EditCell() {
    }

    protected final CreatureClassTemplate peek() {
      return peekFilteredItem(getIndex());
    }

    protected EventHandler<ActionEvent> peekHandler() {
      return (event -> {
        // Locked templates get an info dialog instead of an editor; runEdit's index lock still
        // applies to editable ones.
        if (peek().isEditable()) {
          currentEditing = peek();
          runEdit(currentEditing, getIndex());
        } else
          JFXDialog.info(this, "This element is locked!");
      });
    }

    @Override
    protected Node prepGraphic(Boolean item) {
      // Disabled when the value is false, meaning the template is encrypted.
      _button.setDisable(!item);
      _button.setOnAction(event -> peekHandler().handle(event));
      return _button;
    }

    @Override
    protected void releaseGraphic() {
    }
  }

  private class SyncAllTask extends BlockerTask {
    @Override
    protected void performTask() {
      abstractApp.accessCreatureClassTemplateLibrary().forceSyncAll();
    }
  }

  private class CreateTask extends BlockerTask {

    @Override
    protected void performTask() {
      // A failed create is only printed; the refresh and the filter reset below still run.
      try {
        abstractApp.accessCreatureClassTemplateLibrary().createInStorage();
      } catch (Exception e) {
        e.printStackTrace();
      }
      runRefreshTask();
      // Clearing the filter after the refresh lets every row, including any newly created one, be
      // listed.
      peekFilter().reset();
    }
  }

  private class RefreshTask extends BlockerTask {

    @Override
    protected void performTask() {
      // Reloads storage first, then refreshAfterStorageChanged, and only then reads the template
      // list so the table receives the reloaded data.
      abstractApp.accessCreatureClassTemplateLibrary().reloadFromStorage();
      abstractApp.accessCreatureClassTemplateLibrary().refreshAfterStorageChanged();
      updateTable(abstractApp.accessCreatureClassTemplateLibrary().getCreatureClassTemplates());
    }
  }
}
