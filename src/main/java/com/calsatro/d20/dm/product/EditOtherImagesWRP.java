/*
 * Edits a product's list of extra image paths as a column of file-chooser rows, each with its own
 * remove button. The Add button is enabled only while fewer than five rows are shown. Each
 * FileChooserRow registers its chooser in chooserRows when built and removes it when deleted,
 * keeping chooserRows in step with the rows in rowsPanel. resolvePaths reads the chosen file names
 * back from those choosers.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.FileChooserVC;
import com.calsatro.d20.dm.DM;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

final class EditOtherImagesWRP extends D20OKCancelReadyPanel {

    private final DM dm;
    /**
     * One entry per row on screen; resolvePaths reads only this list, not the panel.
     */
    private final List<FileChooserVC> chooserRows;
    private final JComponent rowsPanel;
    private final String basePath;

    private final JButton addButton;

    EditOtherImagesWRP(DM dm, List<String> list, String basePath) {
        this.dm = dm;
        this.basePath = basePath;

        chooserRows = new ArrayList<>();

        rowsPanel = LAF.Area.clear(new GridLayout(0, 1, 0, 2));
        rowsPanel.setBorder(D20LF.Brdr.padded(2));

        addButton = LAF.Button.common(new AddRowAction());

        // One row per existing path; a list longer than five still shows every row, with Add
        // disabled.
        for (Iterator<String> it = list.iterator(); it.hasNext(); ) {
            String filename = it.next();
            FileChooserRow row = new FileChooserRow(filename);
            rowsPanel.add(row);
        }
        // A blank row is offered, and focused, whenever there is room for another image.
        if (list.size() < 5) {
            final FileChooserRow row = new FileChooserRow("");
            rowsPanel.add(row);
            setInitialFocusComponent(row.chooser.peekTextField());
        }

        updateAddButton();

        setLayout(new BorderLayout(0, 2));
        add(addButton, BorderLayout.SOUTH);
        add(LAF.Area.sPane(LAF.Area.Hugging.top(rowsPanel), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

        setPreferredSize(new Dimension(750, 200));
        setResizable(true);
        setHovering(true);
    }

    /**
     * Counts the rows on the panel, so it must run after any add or remove; with five or more
     * rows, Add is disabled.
     */
    private void updateAddButton() {
        addButton.setEnabled(rowsPanel.getComponentCount() < 5);
    }

    /**
     * Blank rows are skipped and duplicate names collapse to one, and because a HashSet is used,
     * the returned order need not match the rows.
     */
    List<String> resolvePaths() {
        final Set<String> set = new HashSet<>();
        for (final FileChooserVC vc : chooserRows) {
            String filename = vc.peekFilename();
            if (!filename.isEmpty()) {
                set.add(filename);
            }
        }
        return new ArrayList<>(set);
    }

    @Override
    public String getTitle() {
        return "Edit Other Images";
    }

    private class FileChooserRow extends JComponent {

        private final FileChooserVC chooser;

        FileChooserRow(String imagePath) {
            chooser = new FileChooserVC(dm, basePath);
            chooser.pokeFilename(imagePath);
            // Registering here keeps chooserRows in step with the panel however a row is created.
            chooserRows.add(chooser);

            setLayout(new BorderLayout());
            add(chooser.buildView());
            add(LAF.Button.miniX(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // After validate and repaint lay out the remaining rows, the chooser is
                    // dropped from chooserRows so resolvePaths ignores the deleted row, and Add is
                    // re-enabled once fewer than five rows remain.
                    rowsPanel.remove(FileChooserRow.this);
                    EditOtherImagesWRP.this.validate();
                    EditOtherImagesWRP.this.repaint();
                    chooserRows.remove(chooser);
                    updateAddButton();
                }
            }), BorderLayout.EAST);
        }
    }

    private class AddRowAction extends AbstractAction {

        AddRowAction() {
            super("Add");
            putValue(SHORT_DESCRIPTION, "A Product is limited to five (5) additional images.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final FileChooserRow row = new FileChooserRow("");
            rowsPanel.add(row);
            // Validating first gives the new row its bounds, so scrollRectToVisible scrolls to its
            // real position.
            validate();
            repaint();
            rowsPanel.scrollRectToVisible(row.getBounds());
            row.chooser.peekTextField().requestFocus();
            updateAddButton();
        }
    }
}
