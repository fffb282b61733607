/*
 * Builds a table over the given import items, with an editable check box column bound to each
 * item's own checked property, and read-only columns for name, source and the existing count. The
 * check boxes write straight into the items, so checkAll and getSelected work on the same objects
 * the table shows. The given list is copied into the table's list, so items added to it after
 * buildNode are not shown, although checkAll and getSelected still see them.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.importing;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

/**
 * The entries offered for import, each with a check box (checked at first) and how many entries
 * of the same name the library holds already.
 */
public class ImportLibraryObjectTable {
	private final List<ImportTableItem> items;

	public ImportLibraryObjectTable(List<ImportTableItem> items) {
		this.items = items;
	}

	public Node buildNode() {
		TableView<ImportTableItem> table = new TableView<ImportTableItem>(FXCollections.observableArrayList(this.items));
		table.setEditable(true);
		TableColumn<ImportTableItem, Boolean> checked = new TableColumn<ImportTableItem, Boolean>();
		// Returning the item's own property, rather than a wrapper around its value, lets a ticked
		// box change the item itself.
		checked.setCellValueFactory(param -> param.getValue().checked);
		// CheckBoxTableCell can be toggled only when both the table and the column are editable,
		// so both are set.
		checked.setCellFactory(CheckBoxTableCell.forTableColumn(checked));
		checked.setEditable(true);
		TableColumn<ImportTableItem, String> name = new TableColumn<ImportTableItem, String>("Name");
		name.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().object.getName()));
		TableColumn<ImportTableItem, String> source = new TableColumn<ImportTableItem, String>("Source");
		source.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().object.getSource()));
		TableColumn<ImportTableItem, String> existing = new TableColumn<ImportTableItem, String>("In library");
		// The count is shown as text; for example, two entries of the same name already in the
		// library show as "2".
		existing.setCellValueFactory(param -> new ReadOnlyStringWrapper(Integer.toString(param.getValue().sameCount)));
		table.getColumns().add(checked);
		table.getColumns().add(name);
		table.getColumns().add(source);
		table.getColumns().add(existing);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		return table;
	}

	public void checkAll(boolean check) {
		// The table shows the change right away, because each cell is bound to the same property.
		for (ImportTableItem item : this.items)
			item.checked.set(check);
	}

	public List<ImportTableItem> getSelected() {
		List<ImportTableItem> selected = new ArrayList<ImportTableItem>();
		// The result keeps the order of the given list.
		for (ImportTableItem item : this.items)
			if (item.checked.get())
				selected.add(item);
		return selected;
	}

	public static class ImportTableItem {
		public final LibraryObject object;
		private final int sameCount;
		/**
		 * Starts true, so every item is selected for import unless the user unticks it.
		 */
		private final SimpleBooleanProperty checked = new SimpleBooleanProperty(true);

		/**
		 * @param sameCount how many entries of the same name the library holds
		 */
		public ImportTableItem(LibraryObject object, int sameCount) {
			this.object = object;
			this.sameCount = sameCount;
		}
	}
}
