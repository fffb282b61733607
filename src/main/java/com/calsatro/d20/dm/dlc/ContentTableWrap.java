/*
 * Shows a filterable table of products, where each row's status cell offers Import and Delete for
 * local products, Download for remote ones, or a progress bar with a cancel button for the
 * download in progress. Rows pass a filter that chains the base text filter over name and
 * publisher, the category choice and the mode choice from the bottom bar. The category list is
 * rebuilt whenever the unfiltered items change. startDownload stores a progress pair under the
 * product id and starts DownloadLogic on a new thread with a metadata lookup and a Stoppable. The
 * two recognize methods remove that entry on the application thread, and each state change calls
 * updateTable so the cells are rebuilt.
 */
package com.calsatro.d20.dm.dlc;

import com.ralvavia.jfx.node.table.D20FilteredTableWrap;
import com.ralvavia.jfx.node.table.NodeTableCell;
import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.node.table.FilteredTableWrap;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadOnly;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20server.communications.messages.ProductMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.apache.log4j.Logger;

final class ContentTableWrap extends D20FilteredTableWrap<DownloadedProduct> {

	private static final String WILDCARD = "*";
	private static final Logger lg = Logger.getLogger(ContentTableWrap.class);
	/**
	 * One two-slot list shared by every instance and overwritten by each resolveFilterMatchers
	 * call, so a caller must read the returned values before matching the next row.
	 */
	private static final List<String> _matches = FilteredTableWrap.buildReusableMatches(2);

	private final DownloadedContentGump _aspect;
	private final MyContentWrap _wrap;
	private final MarketplaceProductsReport _report;
	private ChoiceBox<ProductMode> _choiceMode;

	/**
	 * Int: Product ID
	 * <p>
	 * Property: Progress Value
	 * <p>
	 * Property: Progress Message
	 */
	private final Map<Integer, Pair<FloatProperty, StringProperty>> _downloadsInProgress;
	/**
	 * Null until buildBottom runs, yet the constructor's list listener dereferences it, so the
	 * unfiltered items must not change before the bottom bar is built.
	 */
	private ChoiceBox<String> _choiceCategory;
	/**
	 * Created fresh for each download and cleared when it ends; the cancel button signals
	 * whichever instance is current.
	 */
	private Stoppable _stopper;

	ContentTableWrap(DownloadedContentGump aspect, MyContentWrap wrap) {
		this._aspect = aspect;
		this._wrap = wrap;
		this._downloadsInProgress = new HashMap<>();
		this._report = new MarketplaceProductsReport();
		// Rebuilds the category choices from the full list: distinct categories go through a set,
		// are sorted and placed after the wildcard, so categories Maps, Tokens, Maps give the
		// items *, Maps, Tokens.
		this.peekUnfilteredItems().addListener((ListChangeListener.Change<? extends DownloadedProduct> c) -> {
			lg.debug("Updating categories");
			Set<String> cats = new HashSet<>();
			for (DownloadedProduct product : c.getList()) {
				cats.add(product.getInfo().getCategory());
			}
			List<String> sorted = new ArrayList<>(cats);
			Collections.sort(sorted);

			SingleSelectionModel<String> selectionModel = _choiceCategory.getSelectionModel();
			String selectedItem = selectionModel.getSelectedItem();
			ObservableList<String> items = _choiceCategory.getItems();
			items.clear();
			items.add(WILDCARD);
			items.addAll(sorted);
			// Restores the category that was selected before the rebuild, or the wildcard if none
			// was, so a reload does not reset the user's filter.
			selectionModel.clearSelection();
			selectionModel.select(null != selectedItem ? selectedItem : WILDCARD);
			_choiceCategory.requestLayout();
		});
	}

	@Override
	protected List<String> resolveFilterMatchers(DownloadedProduct item) {
		DownloadedProductInfo info = item.getInfo();
		_matches.set(0, info.getName());
		_matches.set(1, info.getPublisher());
		return _matches;
	}

	@Override
	protected void configureTable(TableView<DownloadedProduct> table) {
		TableColumn<DownloadedProduct, String> colName = new TableColumn<>("Product Name");
		colName.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getInfo().getName()));

		TableColumn<DownloadedProduct, String> colPublisher = new TableColumn<>("Publisher");
		colPublisher.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getInfo().getPublisher()));

		// The cell value is the whole product rather than a string, because the cell needs the id
		// and the local flag to choose its controls; the fixed width keeps the buttons from being
		// squeezed.
		TableColumn<DownloadedProduct, DownloadedProduct> colStatus = new TableColumn<>("Status");
		colStatus.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue()));
		colStatus.setCellFactory(cell -> new ActionColumnCell());
		colStatus.setMinWidth(78);
		colStatus.setMaxWidth(78);

		ObservableList<TableColumn<DownloadedProduct, ?>> columns = table.getColumns();
		columns.add(colName);
		columns.add(colPublisher);
		columns.add(colStatus);

		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		triggerOnDoubleClick();
		triggerOnEnterKey();
	}

	/**
	 * Empty when nothing is selected, which the filter treats the same as the wildcard.
	 */
	private Optional<String> peekCategory() {
		return Optional.ofNullable(_choiceCategory.getSelectionModel().getSelectedItem());
	}

	@Override
	protected Node buildBottom() {
		_choiceCategory = new ChoiceBox<>();
		// Changing either choice reruns the filter through updateTable; the mode box reacts to its
		// selected-item property rather than an action event.
		_choiceCategory.setOnAction(event -> updateTable());
		_choiceCategory.setTooltip(new Tooltip("Filter to a specific category or " + WILDCARD + " to show all categories"));
		_choiceMode = new ChoiceBox<>();
		_choiceMode.getItems().setAll(ProductMode.values());
		SingleSelectionModel<ProductMode> selectionModel = _choiceMode.getSelectionModel();
		// Selecting the first mode up front ensures the filter always finds a mode to ask.
		selectionModel.selectFirst();
		selectionModel.selectedItemProperty().addListener((ChangeListener<ProductMode>) (obs, old, neo) -> updateTable());

		// The base bottom bar sits in the center, with category on the left and mode on the right.
		BorderPane area = new BorderPane(super.buildBottom());
		area.setLeft(_choiceCategory);
		area.setRight(_choiceMode);
		return area;
	}

	@Override
	protected Function<DownloadedProduct, Boolean> defineFilter(String filter) {
		Function<DownloadedProduct, Boolean> superFilter = super.defineFilter(filter);

		// Checks run in order: text filter, then category, then the in-progress bypass, then mode.
		// A remote product being downloaded therefore stays visible even when the mode rejects
		// remote entries, so its progress row is not hidden.
		return entry -> {
			Boolean supered = superFilter.apply(entry);
			if (!supered)
				return Boolean.FALSE;

			Optional<String> optCategory = peekCategory();
			if (optCategory.isPresent()) {
				String cat = optCategory.get();
				if (!WILDCARD.equals(cat))
					if (!cat.equals(entry.getInfo().getCategory()))
						return Boolean.FALSE;
			}

			if (this._downloadsInProgress.containsKey(entry.peekID()))
				return Boolean.TRUE;

			ProductMode mode = _choiceMode.getSelectionModel().getSelectedItem();
			return entry.isLocal() ? mode.acceptLocal() : mode.acceptRemote();
		};
	}


	/**
	 * Allows only one download at a time: any entry in the progress map makes later calls log a
	 * message and return without starting another.
	 */
	void startDownload(DownloadedProduct product) {
		JFXThread.throwIfNotApplicationThread();

		lg.info("Starting download for: " + product);

		if (!this._downloadsInProgress.isEmpty()) {
			// This should never happen since the UI should disable all download buttons while a
			// download is in progress.
			lg.info("Prevented simo download: " + product);
			return;
		}
		this._stopper = new Stoppable();

		Integer id = product.peekID();
		// This may be null when the report cache does not yet hold the product; the lookup then
		// asks the server.
		ProductMetaData productMetaData = this._report.getAllPublishedProducts().get(id);

		// On a cache miss the lookup builds a fresh report from the server. It merges that report
		// into the cache on the application thread and waits for the merge, and it returns empty
		// if the product is absent or the request throws.
		Function<GMLive, Optional<ProductMetaData>> lookup = live -> {
			lg.debug("Looking for meta data for: " + product);

			if (null != productMetaData) {
				lg.debug("Product already cached");
				return Optional.of(productMetaData);
			}

			try {
				MarketplaceProductsReport report = MarketplaceProductsReport.populate(live);
				final ProductMetaData _productMetaData = report.getAllPublishedProducts().get(id);
				if (null != _productMetaData) {
					JFXThread.runSafeWait(() -> this._report.merge(report));
					return Optional.of(_productMetaData);
				}

				lg.warn("Failed to find product on Server");
			} catch (Exception e1) {
				lg.error("Failed to get product report", e1);
			}

			return Optional.empty();
		};

		try {
			SimpleFloatProperty progressNumber = new SimpleFloatProperty(0);
			SimpleStringProperty progressMessage = new SimpleStringProperty("Initializing...");
			// The entry is registered before the thread starts and before updateTable, so the row
			// redraws as a progress bar and every Download button becomes disabled.
			this._downloadsInProgress.put(id, new Pair<>(progressNumber, progressMessage));
			ProgressListener listen = new ProgressListener() {
				@Override
				public void updateMessage(String message) {
					lg.info("Progress: " + message);
					// The listener may be called from the download thread, so property writes are
					// passed to the application thread.
					JFXThread.runSafe(() -> progressMessage.set(message));
				}

				@Override
				public void updateProgress(float percentComplete) {
					// Scales percent to the 0 to 1 range a ProgressBar expects; 45 becomes 0.45.
					JFXThread.runSafe(() -> progressNumber.set(percentComplete / 100));
				}

				@Override
				public void updateProgress(float percentComplete, String message) {
					updateMessage(message);
					updateProgress(percentComplete);
				}
			};
			DownloadLogic logic = new DownloadLogic(this._aspect, lookup, this._stopper, listen);
			new Thread(logic).start();
			updateTable();
		} catch (Exception e) {
			lg.error("Failed to start download for: " + product, e);
		}
	}

	@JFXThreadOnly
	void recognizeAbortedDownload(ProductMetaData product) {
		JFXThread.throwIfNotApplicationThread();

		this._stopper = null;
		this._downloadsInProgress.remove(DownloadedProduct.peekID(product.getId()));
		updateTable();
	}

	@JFXThreadOnly
	void recognizeProductDownloaded(ProductMetaData product) {
		JFXThread.throwIfNotApplicationThread();

		this._stopper = null;
		this._downloadsInProgress.remove(DownloadedProduct.peekID(product.getId()));
		updateTable();
	}

	@Override
	protected void trigger(DownloadedProduct item) {
		// Double-click or Enter on a row opens that product in the marketplace view.
		this._aspect.showProductInMarketplace(item.peekID());
	}

	@JFXThreadOnly
	MarketplaceProductsReport peekReport() {
		JFXThread.throwIfNotApplicationThread();

		return this._report;
	}

	/**
	 * Rebuilds its graphic from current state each time it is prepared, so updateTable is how
	 * button and progress states get refreshed.
	 */
	private class ActionColumnCell extends NodeTableCell<DownloadedProduct, DownloadedProduct> {
		private ActionColumnCell() {
			super();
		}

		private Node buildLocal(DownloadedProduct product) {
			Button button = JFXCommon.style(new Button("Import"), "button-table");
			button.setOnAction(event -> _aspect.startImport(product.peekID()));
			button.setTooltip(new Tooltip("Import Assets and/or Resources from this Product"));

			Button buttonX = JFXLAF.Bttn.icon("minix");
			buttonX.setOnAction(event -> _wrap.deleteProducts(Collections.singletonList(product)));
			buttonX.setTooltip(new Tooltip("Delete the local copy of this Product"));

			BorderPane pane = new BorderPane(button);
			pane.setRight(buttonX);
			return pane;
		}

		private Node buildRemote(DownloadedProduct product) {
			Button button = JFXCommon.style(new Button("Download"), "button-table");
			// Disabled while any download runs; the flag is read only when the cell is built, so
			// it updates only after updateTable.
			button.setDisable(!_downloadsInProgress.isEmpty());
			button.setOnAction(event -> startDownload(product));
			button.setTooltip(new Tooltip("Download this Product from the Archive"));
			return button;
		}

		@Override
		protected Node prepGraphic(DownloadedProduct product) {
			VBox area = new VBox();

			Integer id = product.peekID();

			Node node;
			if (_downloadsInProgress.containsKey(id)) {
				node = buildDownloadInProgress(id);
			} else {
				node = product.isLocal() ? buildLocal(product) : buildRemote(product);
			}

			area.getChildren().setAll(node);
			area.setFillWidth(true);
			return area;
		}

		private Node buildDownloadInProgress(Integer id) {
			ProgressBar progressBar = new ProgressBar();
			Tooltip tooltip = new Tooltip();
			progressBar.setTooltip(tooltip);

			Pair<FloatProperty, StringProperty> progress = _downloadsInProgress.get(id);
			// Binding keeps the bar and tooltip live while the download thread posts updates; if
			// the entry is already gone, the bar is left unbound.
			if (null != progress) {
				progressBar.progressProperty().bind(progress.getKey());
				tooltip.textProperty().bind(progress.getValue());
			}

			Button buttonX = JFXLAF.Bttn.icon("minix");
			buttonX.setOnAction(event -> {
				// Cancelling only signals the Stoppable and disables this button; the row reverts
				// once recognizeAbortedDownload removes the entry.
				if (null != _stopper) {
					_stopper.signalDeath();
					buttonX.setDisable(true);
				}
			});
			buttonX.setTooltip(new Tooltip("Cancel the download in progress"));

			BorderPane pane = new BorderPane(progressBar);
			pane.setRight(buttonX);
			return pane;
		}

		@Override
		protected void releaseGraphic() {
			// No-op
		}
	}
}
