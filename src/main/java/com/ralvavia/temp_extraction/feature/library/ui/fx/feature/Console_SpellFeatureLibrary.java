/*
 * Shows the spell behaviors of the DM's feature behavior library in a JavaFX table inside a Swing
 * panel, with a filter on top and a row of library buttons below. The table and scene are built on
 * the JavaFX thread the first time the content is requested. Creating and refreshing run as
 * blocker tasks that reload the library and then replace the table's items on the JavaFX thread.
 * An editor may put its own root into the scene for a while, and restoring the table's root starts
 * a reload first.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.feature;

import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.feature.library.ui.fx.common.CommonLibraryTableWrap;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Game;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * The GM's library of spell behaviors: what casting each spell does.
 */
public class Console_SpellFeatureLibrary extends Console_Abstract_Game implements FxReplaceableSceneParent {
	private final DM dm;
	/**
	 * Set on the calling thread, while the scene inside it is filled later on the JavaFX thread.
	 */
	private JFXPanel fxPanel;
	private Scene scene;
	/**
	 * Holds the table's root while setTempParent shows another one, so that restoreParent can put
	 * it back.
	 */
	private Parent stash;
	/**
	 * Null until the JavaFX task in buildContent_Initial has run, which is why the blocking and
	 * reload methods check for it.
	 */
	private SpellTableWrap table;

	public Console_SpellFeatureLibrary(DM dm) {
		this.dm = dm;
	}

	@Override
	public void reap() {
	}

	@Override
	public String getName() {
		return "Spell Library";
	}

	@Override
	public Icon defineStartMenuIcon() {
		return LAF.StartMenu.LIBRARY_ICON;
	}

	public void reloadTable() {
		if (this.table != null)
			this.table.runRefreshTask();
	}

	@Override
	protected JComponent buildContent_Initial() {
		this.fxPanel = new JFXPanel();
		// The panel is returned at once, so table and scene may still be null for a short time
		// after this call.
		JFXThread.runSafe(() -> {
			this.table = new SpellTableWrap(this.dm, this.dm.accessFeatureBehaviorLibrary().getFeatureBehaviorList(Feature.TYPE_SPELL), this);
			BorderPane border = new BorderPane(this.table.peekNode());
			this.scene = new Scene(border);
			JFXCommon.loadCSS(this.scene, JFXLAF.peekCSS());
			this.fxPanel.setScene(this.scene);
		});
		return this.fxPanel;
	}

	@Override
	public void setTempParent(Parent parent) {
		// Needs the scene built in buildContent_Initial; before that, scene is null and this call
		// fails.
		this.stash = this.scene.getRoot();
		this.scene.setRoot(parent);
	}

	@Override
	public void restoreParent() {
		// The reload starts before the old root comes back, so the table picks up changes made
		// while the other parent was shown.
		reloadTable();
		this.scene.setRoot(this.stash);
	}

	@Override
	public void addBlocking() {
		if (this.table != null)
			this.table.addBlocking();
	}

	@Override
	public void removeBlocking() {
		if (this.table != null)
			this.table.removeBlocking();
	}

	private static class SpellTableWrap extends CommonLibraryTableWrap<FeatureBehavior> {

		SpellTableWrap(DM dm, List<FeatureBehavior> spells, FxReplaceableSceneParent console) {
			super(dm, spells, console);
			this.library = dm.accessFeatureBehaviorLibrary();
		}

		@Override
		protected List<String> resolveFilterMatchers(FeatureBehavior item) {
			// The filter text is matched against these three values, so a spell can be found by
			// its source or product as well as by its name.
			return Arrays.asList(item.getName(), item.getSource(), item.getProduct());
		}

		@Override
		protected void trigger(FeatureBehavior item) {
		}

		@Override
		protected void configureTable(TableView<FeatureBehavior> table) {
			table.getColumns().add(buildEnabledColumn());
			table.getColumns().add(createNameColumn());
			table.getColumns().add(textColumn("Source", FeatureBehavior::getSource));
			table.getColumns().add(textColumn("Module/Product", FeatureBehavior::getProduct));
			table.getColumns().add(buildLockColumn());
			table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
			table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			table.setEditable(true);
		}

		private TableColumn<FeatureBehavior, String> textColumn(String title, java.util.function.Function<FeatureBehavior, String> value) {
			TableColumn<FeatureBehavior, String> col = new TableColumn<FeatureBehavior, String>(title);
			col.setCellValueFactory(param -> new ReadOnlyStringWrapper(value.apply(param.getValue())));
			return col;
		}

		@Override
		protected Node buildBottom() {
			return new FlowPane(4, 4, createRefreshButton(), createCreateButton(), createEnableButton(), createDisableButton(),
					createExportButton(), createImportButton(), createCopyButton(), createDeleteButton());
		}

		@Override
		protected Node buildNode() {
			this._table = new TableView<FeatureBehavior>();
			configureTable(this._table);
			// Any change to the unfiltered list, such as the setAll in runRefreshTask, applies the
			// filter again to the table's rows.
			this._unfilteredItems.addListener((javafx.collections.ListChangeListener<FeatureBehavior>) c -> updateTable());
			BorderPane area = new BorderPane(this._table);
			area.setTop(buildFilter());
			area.setBottom(buildBottom());
			// The blocker wraps the whole area, so the filter and the buttons are covered as well
			// as the table while a task runs.
			this._blocker = new BlockerRegion(area);
			// Fills the table once now, because the listener above only reacts to later changes.
			updateTable();
			return this._blocker;
		}

		/**
		 * Stores a new spell behavior.
		 */
		@Override
		protected void runCreateTask() {
			this._blocker.bindTo(new BlockerTask() {
				@Override
				protected void performTask() {
					try {
						// A failure is only logged, and the refresh below runs either way.
						abstractApp.accessFeatureBehaviorLibrary().addToStorage(abstractApp.accessFeatureBehaviorLibrary().buildDefaultBehavior(Feature.TYPE_SPELL));
					} catch (Exception e) {
						LoggingManager.warn(Console_SpellFeatureLibrary.class, "Failed to create a spell", e);
					}
					runRefreshTask();
				}
			});
		}

		/**
		 * Reads the spells anew from the library.
		 */
		@Override
		public void runRefreshTask() {
			this._blocker.bindTo(new BlockerTask() {
				@Override
				protected void performTask() {
					abstractApp.accessFeatureBehaviorLibrary().reloadFromStorage();
					// Copied into a new list here, so the JavaFX thread receives a snapshot of the
					// reloaded library.
					List<FeatureBehavior> spells = new ArrayList<FeatureBehavior>(abstractApp.accessFeatureBehaviorLibrary().getFeatureBehaviorList(Feature.TYPE_SPELL));
					// The table's items are changed only on the JavaFX thread, and this single
					// setAll fires one change, which triggers one updateTable.
					JFXThread.runSafe(() -> peekUnfilteredItems().setAll(spells));
				}
			});
		}

		@Override
		public void update(Object changed) {
			// Changes to any other kind of object are ignored.
			if (changed instanceof FeatureBehavior)
				runUpdateTask((FeatureBehavior) changed);
		}
	}
}
