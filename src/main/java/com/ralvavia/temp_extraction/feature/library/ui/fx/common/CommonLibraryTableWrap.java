/*
 * JavaFX table of a rules library's entries with a text filter and buttons that work on the
 * library. The full item list is kept in _unfilteredItems, and updateTable copies the matching
 * entries into the table's own items, so selection and row indexes always refer to the filtered
 * rows. Library calls go through runLibraryTask, which runs them in a BlockerTask on the blocker
 * region, shows any failure in an error dialog, and then either reloads the entries through the
 * subclass's refresh task or just filters again. Subclasses must set library, _table and _blocker
 * before these buttons are used, and they supply the columns, the bottom bar and the create and
 * refresh tasks.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.common;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.FxReplaceableSceneParent;
import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.evrenix.jfx.node.SimpleNodeWrap;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.window.JFXDialog;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.dm.DM;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.apache.log4j.Logger;

/**
 * A table of a rules library's entries, filtered by a text, with the buttons that work on the
 * library: refresh, create, enable, disable, export, import, copy and delete. Subclasses build
 * the node, its columns and the create and refresh tasks. The library's work runs in the
 * blocker's tasks, off the JavaFX thread.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class CommonLibraryTableWrap<T extends LibraryObject> extends SimpleNodeWrap implements TableUpdateRequiredListener, Observable {
	// Logs failed library tasks before they are shown to the user.
	private static final Logger lg = Logger.getLogger(CommonLibraryTableWrap.class);

	protected final DM abstractApp;
	protected final FxReplaceableSceneParent featureLibrary;
	// Another reference to this wrapper, for code where this would refer to an inner class.
	protected final CommonLibraryTableWrap<T> instance = this;
	// A new observable list filled from the items passed in; updateTable filters this list, never
	// the table's items.
	protected final ObservableList<T> _unfilteredItems;
	protected final Set<Integer> linesLockedByEditor = new HashSet<Integer>();
	// Set by subclasses; every library task runs against it.
	protected CommonRulesLibrary library;
	// Set by the subclass; until then updateTable does nothing.
	protected TableView<T> _table;
	// Must be set before any library task runs, since runLibraryTask binds its tasks to it.
	protected BlockerRegion _blocker;
	protected T currentEditing;

	// Listeners registered through the Observable interface; notifyInvalidationListeners calls
	// them.
	private final List<InvalidationListener> listeners = new LinkedList<InvalidationListener>();
	// Null until buildFilterHBox runs; updateTable then treats the filter text as empty.
	private Filter filter;

	protected CommonLibraryTableWrap(DM app, List<T> items, FxReplaceableSceneParent featureLibrary) {
		this.abstractApp = app;
		this.featureLibrary = featureLibrary;
		this._unfilteredItems = FXCollections.observableArrayList(items);
	}

	/**
	 * The texts of the entry that the filter text is looked for in.
	 */
	protected abstract List<String> resolveFilterMatchers(T item);

	/**
	 * Acts on the entry the user picked.
	 */
	protected abstract void trigger(T item);

	protected abstract void configureTable(TableView<T> table);

	protected abstract Node buildBottom();

	protected abstract void runCreateTask();

	public abstract void runRefreshTask();

	// The full list, whatever the filter shows.
	public final ObservableList<T> peekUnfilteredItems() {
		return this._unfilteredItems;
	}

	/**
	 * The index counts the rows shown.
	 */
	public final T peekFilteredItem(int index) {
		// Reads the table's items, which hold only the entries that passed the filter.
		return this._table.getItems().get(index);
	}

	public final Filter peekFilter() {
		return this.filter;
	}

	public BlockerRegion getBlocker() {
		return this._blocker;
	}

	/**
	 * Blocks the table while a window it opened is busy.
	 */
	public void addBlocking() {
		// Nothing happens before the subclass has set the blocker.
		if (this._blocker != null)
			this._blocker.setDisable(true);
	}

	public void removeBlocking() {
		if (this._blocker != null)
			this._blocker.setDisable(false);
	}

	protected Node buildFilter() {
		return buildFilterHBox();
	}

	protected HBox buildFilterHBox() {
		// Each call makes a new Filter and replaces the one that updateTable reads.
		this.filter = new Filter();
		return this.filter;
	}

	/**
	 * Shows the entries that match the filter text, ignoring case.
	 */
	public final void updateTable() {
		if (this._table == null)
			return;
		// The text is trimmed and lower-cased, so "  Gob " becomes "gob" and matches an entry
		// whose matcher text is "Goblin".
		final String text = this.filter == null ? "" : this.filter.field.getText().trim().toLowerCase(Locale.ROOT);
		final List<T> shown = new ArrayList<T>();
		// Empty filter text keeps every entry, in the order of the unfiltered list.
		for (T item : this._unfilteredItems)
			if (text.isEmpty() || matches(item, text))
				shown.add(item);
		// setAll replaces the table's rows in one change.
		this._table.getItems().setAll(shown);
	}

	private boolean matches(T item, String text) {
		// Null matcher values are skipped; an entry matches if any of its texts contains the
		// filter text.
		for (String value : resolveFilterMatchers(item))
			if (value != null && value.toLowerCase(Locale.ROOT).contains(text))
				return true;
		return false;
	}

	@Override
	public final void addListener(InvalidationListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public final void removeListener(InvalidationListener listener) {
		this.listeners.remove(listener);
	}

	protected final void notifyInvalidationListeners() {
		// Notifies from a copy, so a listener can remove itself while being called.
		for (InvalidationListener listener : new ArrayList<InvalidationListener>(this.listeners))
			listener.invalidated(this);
	}

	/**
	 * Stores the changed entry and tells the players.
	 */
	protected void runUpdateTask(final T item) {
		// No refresh afterwards: the entry changed in place, so filtering again with updateTable
		// is enough.
		runLibraryTask(() -> {
			this.library.updateInStorage(item);
			this.library.broadcastChanges();
		}, false);
	}

	protected TableColumn<T, Boolean> createBooleanImageColumnTemplate() {
		// A fixed 32-pixel column that cannot be resized or sorted, sized for one icon or check
		// box.
		TableColumn<T, Boolean> col = new TableColumn<T, Boolean>();
		col.setPrefWidth(32);
		col.setMaxWidth(32);
		col.setResizable(false);
		col.setSortable(false);
		return col;
	}

	protected TableColumn<T, String> createNameColumn() {
		TableColumn<T, String> col = new TableColumn<T, String>("Name");
		// Read-only, taken from each entry's name.
		col.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getName()));
		col.setEditable(false);
		return col;
	}

	/**
	 * A check box per entry; changing it enables or disables the entry in the library.
	 */
	protected TableColumn<T, Boolean> buildEnabledColumn() {
		TableColumn<T, Boolean> col = createBooleanImageColumnTemplate();
		col.setEditable(true);
		col.setCellValueFactory(param -> {
			final T item = param.getValue();
			// A new property is made each time the cell value is requested; changing it writes the
			// flag to the entry and stores the entry.
			SimpleBooleanProperty enabled = new SimpleBooleanProperty(item.isEnabled());
			enabled.addListener((observable, was, now) -> {
				item.setEnabled(now);
				runUpdateTask(item);
			});
			return enabled;
		});
		col.setCellFactory(CheckBoxTableCell.forTableColumn(col));
		return col;
	}

	/**
	 * A lock per entry: a locked entry may not be edited. An encrypted entry stays locked.
	 */
	protected TableColumn<T, Boolean> buildLockColumn() {
		TableColumn<T, Boolean> col = createBooleanImageColumnTemplate();
		// The cell value is true when the entry is not editable, that is when it is locked.
		col.setCellValueFactory(param -> new SimpleBooleanProperty(!param.getValue().isEditable()));
		col.setCellFactory(column -> new javafx.scene.control.TableCell<T, Boolean>() {
			private final ToggleButton lock = JFXLAF.TgglBttn.Sty.lock();

			@Override
			protected void updateItem(Boolean locked, boolean empty) {
				super.updateItem(locked, empty);
				// Empty rows and rows without a value show no button.
				if (empty || locked == null) {
					setGraphic(null);
					return;
				}
				// The entry is taken by row index from the filtered items the table shows.
				final T item = getTableView().getItems().get(getIndex());
				this.lock.setSelected(locked);
				// For an encrypted entry the toggle is disabled, so its lock cannot be changed
				// here.
				this.lock.setDisable(item.isEncrypted());
				this.lock.setOnAction(event -> {
					// A selected toggle means locked, so the entry is set to not editable, and
					// then stored.
					item.setEditable(!this.lock.isSelected());
					runUpdateTask(item);
				});
				setGraphic(this.lock);
			}
		});
		return col;
	}

	protected Button createRefreshButton() {
		return button("refresh", "Refresh", this::runRefreshTask);
	}

	protected Button createCreateButton() {
		return button("create", "Create", this::runCreateTask);
	}

	protected Button createEnableButton() {
		// Enable and Disable work on every selected row at once.
		return button("enable", "Enable", () -> setEnabled(selected(), true));
	}

	protected Button createDisableButton() {
		return button("disable", "Disable", () -> setEnabled(selected(), false));
	}

	/**
	 * Writes the chosen entries as XML files into a directory the user picks.
	 */
	protected Button createExportButton() {
		return button("export", "Export", () -> {
			// The selection is copied before the directory dialog opens, so it cannot change while
			// the user picks.
			final List<T> chosen = selected();
			if (chosen.isEmpty())
				return;
			final File dir = new DirectoryChooser().showDialog(JFXDialog.findWindow(peekNode()));
			// A cancelled dialog returns null and nothing is exported; exporting leaves the
			// library unchanged, so the table is only filtered again afterwards.
			if (dir != null)
				runLibraryTask(() -> {
					for (T item : chosen)
						this.library.exportToDirectory(item, dir);
				}, false);
		});
	}

	/**
	 * Adds the entries of XML files the user picks.
	 */
	protected Button createImportButton() {
		return button("import", "Import", () -> {
			FileChooser chooser = new FileChooser();
			// Only files ending in .xml are offered.
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML", "*.xml"));
			final List<File> files = chooser.showOpenMultipleDialog(JFXDialog.findWindow(peekNode()));
			// Null means the user cancelled; after an import the table is reloaded so the new
			// entries show up.
			if (files != null)
				runLibraryTask(() -> {
					for (File file : files)
						this.library.importFromXML(file);
				}, true);
		});
	}

	protected Button createCopyButton() {
		return button("copy", "Copy", () -> {
			final List<T> chosen = selected();
			// Copies are made in storage, then the table is reloaded to show them.
			if (!chosen.isEmpty())
				runLibraryTask(() -> this.library.copyInStorage(chosen), true);
		});
	}

	protected Button createDeleteButton() {
		return button("delete", "Delete", () -> {
			final List<T> chosen = selected();
			// Asks first, naming the count; for 3 selected rows the question is "Delete 3
			// entries?".
			if (!chosen.isEmpty() && JFXDialog.confirm(peekNode(), "Delete " + chosen.size() + " entries?"))
				runLibraryTask(() -> this.library.deleteFromStorage(chosen), true);
		});
	}

	private void setEnabled(final List<T> chosen, final boolean enabled) {
		if (chosen.isEmpty())
			return;
		// The flags are set on the entries at once, on the JavaFX thread, before the task stores
		// and broadcasts them.
		for (T item : chosen)
			item.setEnabled(enabled);
		runLibraryTask(() -> {
			this.library.updateInStorage(chosen);
			this.library.broadcastChanges();
		}, true);
	}

	private List<T> selected() {
		// A copy, so the list does not change if the selection changes while a task uses it.
		return new ArrayList<T>(this._table.getSelectionModel().getSelectedItems());
	}

	private Button button(String icon, String text, Runnable action) {
		Button button = JFXLAF.Bttn.icon(icon);
		button.setText(text);
		button.setOnAction(event -> action.run());
		return button;
	}

	// Like Runnable but allowed to throw checked exceptions, which runLibraryTask catches.
	private interface LibraryWork {
		void run() throws Exception;
	}

	/**
	 * Runs the library work in the blocker; a failure is shown to the user. With refresh, the
	 * table is read anew from the library afterwards.
	 */
	private void runLibraryTask(final LibraryWork work, final boolean refresh) {
		// Binding the task to the blocker runs it through the blocker region.
		this._blocker.bindTo(new BlockerTask() {
			@Override
			protected void performTask() {
				try {
					work.run();
				} catch (Exception e) {
					// The failure is logged and then shown in an error dialog on the JavaFX
					// thread; the refresh or filtering below still runs.
					lg.warn("Library task failed", e);
					JFXThread.runSafe(() -> JFXDialog.error(peekNode(), e.getMessage(), e));
				}
				// Both follow-up steps are handed back to the JavaFX thread, since they change the
				// table.
				if (refresh)
					JFXThread.runSafe(CommonLibraryTableWrap.this::runRefreshTask);
				else
					JFXThread.runSafe(CommonLibraryTableWrap.this::updateTable);
			}
		});
	}

	/**
	 * The filter field above the table; every change filters the table anew.
	 */
	public final class Filter extends HBox {
		private final TextField field = new TextField();

		private Filter() {
			super(4);
			setPadding(new Insets(2));
			this.field.setPromptText("Filter");
			// Every change of the text filters the table again, including a change made by reset.
			this.field.textProperty().addListener((observable, was, now) -> updateTable());
			getChildren().addAll(new Label("Filter:"), this.field);
		}

		/**
		 * Clears the filter text, showing every entry.
		 */
		public void reset() {
			// Routed through runSafe so that reset can be called from threads other than the
			// JavaFX thread.
			JFXThread.runSafe(() -> this.field.setText(""));
		}
	}
}
