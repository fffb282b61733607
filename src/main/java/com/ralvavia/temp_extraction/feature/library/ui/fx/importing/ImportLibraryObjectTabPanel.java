/*
 * Builds the JavaFX content of one import tab. It shows a table of the received objects with a
 * conflict count per row, and a footer with a Check All box, an optional folder button and four
 * mutually exclusive import-method boxes. build must run before getSelected or
 * getSelectedImportMehtod, because the table and check boxes are only created there. Callers read
 * back the checked objects and the chosen method's display name, which
 * ImportLibraryObjectService.importObjects can then apply.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.importing;

import com.ralvavia.temp_extraction.feature.library.ui.fx.importing.common.CommonImportTabPanel;
import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.common.D20LF;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ImportLibraryObjectTabPanel implements CommonImportTabPanel<LibraryObject> {



    private final CommonRulesLibrary library;

    private Node node;
    private javafx.scene.layout.BorderPane borderPane;
    private javafx.scene.control.CheckBox checkAll;
    private javafx.scene.control.Button folder;
    private ImportLibraryObjectTable table;
    /**
     * Objects offered for import. They become the table rows in build.
     */
    private List<LibraryObject> recieved;
    /**
     * Optional. The folder button exists only when this is set, and it opens this path's parent
     * directory.
     */
    private String folderPath;
    /**
     * The four method boxes, in the order MergeAll, MergeEnabled, PreserveEnabled,
     * PreserveDisabled. toggleCheckBoxes keeps exactly one of them selected.
     */
    private List<javafx.scene.control.CheckBox> importMethod;

    public ImportLibraryObjectTabPanel(CommonRulesLibrary library, List<LibraryObject> recieved) {
        this.recieved = recieved;
        this.library = library;
    }

    public ImportLibraryObjectTabPanel(CommonRulesLibrary library, List<LibraryObject> recieved, String folderPath) {
        this(library, recieved);
        this.folderPath = folderPath;
    }

    /**
     * Returns null until build has run, after which it returns the cached border pane.
     */
    public Node peekNode() {
        return node;
    }

    public CommonRulesLibrary getLibrary() {
        return library;
    }


    @Override
    public Node build() {
        if( library == null ) {
        }
        // The table is created first because the Check All handler and getSelected both use it.
        table = new ImportLibraryObjectTable(ImportLibraryObjectService.buildTable(recieved, library));
        // Must run before the footer is filled, since the footer adds the folder button only when
        // it is non-null.
        buildFolderButton();
        buildCheckAll();
        HBox footer = new HBox();
        footer.getChildren().add(checkAll);
        HBox.setHgrow(checkAll, Priority.ALWAYS);
        if (folder != null) {
            footer.getChildren().add(folder);
            HBox.setHgrow(folder, Priority.ALWAYS);
        }
        footer.getChildren().addAll(buildImportSettings());


        borderPane = JFXLAF.Pn.borderPane();
        borderPane.setBottom(footer);
        borderPane.setCenter(table.buildNode());
        node = borderPane;
        return borderPane;
    }

    private void buildCheckAll() {
        checkAll = new javafx.scene.control.CheckBox("Check All");
        checkAll.setAlignment(Pos.CENTER_LEFT);
        // Setting the selection in code does not fire this action handler, so the table rows are
        // not touched while the box is built.
        checkAll.setOnAction(event -> table.checkAll(checkAll.isSelected()));
        checkAll.setSelected(true);
    }

    private Node buildImportSettings() {
        importMethod = new ArrayList<>();
        javafx.scene.control.CheckBox mergeAll = new javafx.scene.control.CheckBox(ImportTypes.MergeAll.getName());
        importMethod.add(mergeAll);
        mergeAll.setTooltip(new javafx.scene.control.Tooltip("remove all like named features; replace with new feature"));
        mergeAll.setAlignment(Pos.CENTER_RIGHT);
        mergeAll.setOnAction(event -> toggleCheckBoxes(mergeAll));
        javafx.scene.control.CheckBox mergeEnabled = new javafx.scene.control.CheckBox(ImportTypes.MergeEnabled.getName());
        importMethod.add(mergeEnabled);
        mergeEnabled.setTooltip(new javafx.scene.control.Tooltip("only replace enabled feature; leave disabled features in place"));
        mergeEnabled.setAlignment(Pos.CENTER_RIGHT);
        mergeEnabled.setOnAction(event -> toggleCheckBoxes(mergeEnabled));
        javafx.scene.control.CheckBox preserveEnabled = new javafx.scene.control.CheckBox(ImportTypes.PreserveEnabled.getName());
        importMethod.add(preserveEnabled);
        preserveEnabled.setTooltip(new javafx.scene.control.Tooltip(" keep current enabled feature; import new feature as disabled entry"));
        preserveEnabled.setAlignment(Pos.CENTER_RIGHT);
        preserveEnabled.setOnAction(event -> toggleCheckBoxes(preserveEnabled));
        javafx.scene.control.CheckBox preserveDisabled = new javafx.scene.control.CheckBox(ImportTypes.PreserveDisabled.getName());
        // PreserveDisabled is the method preselected when the tab opens.
        preserveDisabled.setSelected(true);
        importMethod.add(preserveDisabled);
        preserveDisabled.setTooltip(new javafx.scene.control.Tooltip("disable current enabled feature; import new feature as enabled entry"));
        preserveDisabled.setAlignment(Pos.CENTER_RIGHT);
        preserveDisabled.setOnAction(event -> toggleCheckBoxes(preserveDisabled));

        VBox vBox = new VBox();
        vBox.getChildren().addAll(importMethod);
        HBox.setHgrow(vBox, Priority.ALWAYS);
        return vBox;

    }

    /**
     * Selecting one box clears the other three. Unchecking the current box re-selects it, so at
     * least one method always stays chosen. For example, clicking MergeEnabled while
     * PreserveDisabled is set leaves only MergeEnabled checked, and clicking it again leaves it
     * checked.
     */
    private void toggleCheckBoxes(javafx.scene.control.CheckBox current) {
        for (javafx.scene.control.CheckBox checkBox : importMethod) {
            if (!checkBox.equals(current)) {
                if (current.isSelected()) {
                    checkBox.setSelected(!current.isSelected());
                } else {
                    current.setSelected(true);
                }
            }
        }
    }

    /**
     * Returns the display name, not the enum, so callers have to map it back to an ImportTypes
     * value. MergeAll's name is a fallback for when no box is selected.
     */
    public String getSelectedImportMehtod() {
        for (javafx.scene.control.CheckBox checkBox : importMethod) {
            if (checkBox.isSelected()) {
                return checkBox.getText();
            }
        }
        return ImportTypes.MergeAll.getName();
    }

    private void buildFolderButton() {
        if (folderPath != null) {
            folder = JFXLAF.Bttn.Sty.folder();
            folder.setOnAction(event -> openFolder());
            folder.setAlignment(Pos.CENTER_RIGHT);
        }
    }

    /**
     * Opens the parent of folderPath in the system file browser. Any failure, including a platform
     * without desktop support, is reported in an error dialog that shows the absolute path.
     */
    private void openFolder() {
        File root = new File(folderPath).getParentFile();
        try {
            Desktop.getDesktop().open(root);
        } catch (Exception e) {
            D20LF.Dlg.showError(null, "Failed to show Campaign folder: " + root.getAbsolutePath(), e);
        }
    }

    @Override
    public List<LibraryObject> getSelected() {
        List<LibraryObject> objects = new ArrayList<>();
        for (ImportLibraryObjectTable.ImportTableItem item : table.getSelected()) {
            objects.add(item.object);
        }
        return objects;
    }
}
