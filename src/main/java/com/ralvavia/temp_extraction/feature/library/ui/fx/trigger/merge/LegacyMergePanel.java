package com.ralvavia.temp_extraction.feature.library.ui.fx.trigger.merge;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * A tab of the legacy import window: the entries of a legacy rules file, each with a check box.
 * Entries whose name the library holds already start unchecked, the others checked.
 */
public abstract class LegacyMergePanel<T extends LibraryObject> {
	private final String legacyPath;
	private final List<T> entries = new ArrayList<T>();
	private final List<CheckBox> boxes = new ArrayList<CheckBox>();

	/**
	 * @param legacyPath the legacy file or folder, which the folder button opens
	 */
	protected LegacyMergePanel(String legacyPath) {
		this.legacyPath = legacyPath;
	}

	/**
	 * The panel, or null when there is nothing to import.
	 */
	public Node build(List<T> legacy, List<T> library) {
		if (legacy == null || legacy.isEmpty())
			return null;
		Set<String> known = new HashSet<String>();
		for (T entry : library)
			known.add(entry.getName().toLowerCase(Locale.ROOT));
		VBox list = new VBox(2);
		for (T entry : legacy) {
			boolean inLibrary = known.contains(entry.getName().toLowerCase(Locale.ROOT));
			CheckBox box = new CheckBox(entry.getName() + (inLibrary ? " (in library)" : ""));
			box.setSelected(!inLibrary);
			this.entries.add(entry);
			this.boxes.add(box);
			list.getChildren().add(box);
		}
		CheckBox all = new CheckBox("Check All");
		all.setOnAction(event -> this.boxes.forEach(box -> box.setSelected(all.isSelected())));
		Button folder = new Button("Open folder");
		folder.setOnAction(event -> openFolder());
		HBox footer = new HBox(8, all, folder);
		footer.setPadding(new Insets(4));
		BorderPane pane = new BorderPane(new ScrollPane(list));
		pane.setBottom(footer);
		return pane;
	}

	public List<T> getSelected() {
		List<T> selected = new ArrayList<T>();
		for (int i = 0; i < this.entries.size(); i++)
			if (this.boxes.get(i).isSelected())
				selected.add(this.entries.get(i));
		return selected;
	}

	private void openFolder() {
		File file = new File(this.legacyPath);
		File folder = file.isDirectory() ? file : file.getParentFile();
		new Thread(() -> {
			try {
				Desktop.getDesktop().open(folder);
			} catch (Exception e) {
				LoggingManager.warn(LegacyMergePanel.class, "Failed to open " + folder, e);
			}
		}, "Open folder").start();
	}
}
