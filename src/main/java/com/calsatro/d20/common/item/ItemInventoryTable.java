/*
 * Swing table of item templates that can be dragged out as copies and opened through mouse clicks.
 * A double click outside columns 5 to 7 opens the pool editor in a JavaFX window. A single click
 * on column 5 runs the image chooser, on column 6 opens an info window, and on column 7 runs a
 * creature sync. linesLockedByEditor stops a row from getting a second editor until its window
 * hides, and this table registers with each editor so that update repaints the data.
 */
package com.calsatro.d20.common.item;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.WebViewWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.pool.editor.AssignAndEditPoolWindow;
import com.ralvavia.temp_extraction.feature.library.ui.fx.sync.SyncCreatureWindowFX;
import com.ralvavia.temp_extraction.plugin.feature.model.Feature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.ralvavia.temp_extraction.plugin.feature.service.library.sync.LibrarySynchronizationTool;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.item.ItemInventoryTableModel;
import com.lorbenix.jadvanced.dnd.DnDDragAdapter;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

public class ItemInventoryTable extends GenericItemInventoryTable implements TableUpdateRequiredListener {

    /**
     * Applied to -1; if it yields an ID, that ID is stored in column 5 of the clicked row.
     */
    private final Optional<Function<Short, Optional<Short>>> _imageChooser;
    private AbstractApp abstractApp;
    private CreatureTemplate currentEditingCreature;
    private ItemInventoryTable instance;
    /**
     * Model rows with an open pool editor; synchronized because rows are added on the calling
     * thread and removed from the FX window's hiding handler.
     */
    private Set<Integer> linesLockedByEditor;

    public ItemInventoryTable(AbstractApp app, Optional<Function<Short, Optional<Short>>> imageChooser, boolean inLibrary) {
        super(new ItemInventoryTableModel(app.accessImageProvider()));
        _imageChooser = imageChooser;
        this.abstractApp = app;
        this.linesLockedByEditor = Collections.synchronizedSet(new HashSet<>());

        addMouseListener(new Clicker());

        // Start dragging
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, buildDnDDragAdapter());
        instance = this;
    }

    public ItemInventoryTable(AbstractApp app, Optional<Function<Short, Optional<Short>>> imageChooser, CreatureTemplate mob) {
        // The creature's local pools are offered in the pool editor.
        this(app, imageChooser, false);
        this.currentEditingCreature = mob;
    }

    protected DnDDragAdapter buildDnDDragAdapter() {
        return new DnDDragAdapter() {

            protected Transferable getTransferable() {
                // The transferable is built from the selected model row when the drag starts.
                int selection = getSelectedModelRow();
                ItemTemplate item = model().accessItem(selection);
                return new ItemTemplateTransferable(item);
            }

        };
    }

    private ItemInventoryTableModel model() {
        return (ItemInventoryTableModel) getModel();
    }

    @Override
    public void refreshItems(List<ItemTemplate> items) {
        // Sorts the caller's list in place by ItemTemplate's natural order before handing it to
        // the model.
        Collections.sort(items);
        model().assignList(items);
    }

    public void newItem(ItemTemplate item) {
        // Sorting is cancelled first; the table then selects model row 0 and scrolls to it.
        this.cancelSorting();
        this.model().newItem(item);
        this.setSelectedModelRow(0);
        this.scrollSelectionToVisible();
    }

    public void runEditor(ItemTemplate template) {
        // Finds the template's model row so the editor can lock that row.
        this.runPoolEditor(template, this.accessModel().accessRow(template));
    }

    protected void runPoolEditor(ItemTemplate itemTemplate, Integer index) {
        // A row already in the set is ignored, so clicking again while its editor is open does
        // nothing.
        if (!linesLockedByEditor.contains(index)) {
            this.linesLockedByEditor.add(index);
            JFXThread.runSafe(() -> {
                List<Feature> featureList = new ArrayList<>();
                // The editor is given the features of cloned copies of the library's behaviours.
                for (FeatureBehavior behavior : this.abstractApp.accessFeatureBehaviorLibrary().getClonedFeatureBehaviors()) {
                    featureList.add(behavior.getFeature());
                }
                List<Pool> localPools = new ArrayList<>();
                // Local pools come only from a creature being edited; otherwise the editor gets an
                // empty list.
                if (currentEditingCreature != null) {
                    localPools.addAll(currentEditingCreature.getCreaturePoolContainer().getLocalPools());
                }
                AssignAndEditPoolWindow poolWindow = new AssignAndEditPoolWindow(itemTemplate, localPools, featureList, this.abstractApp, false);
                // Registers this table so edits made in the window trigger update.
                poolWindow.getListeners().add(instance);
                poolWindow.build();
                // The row is unlocked when the editor window hides.
                poolWindow.getStage().setOnHiding((ev) -> linesLockedByEditor.remove(index));
            });
        }
    }

    private void runSync(ItemTemplate template) {
        JFXThread.runSafe(() -> {
            // Finds creatures that use the template and shows the choice window modally; the
            // chosen creatures and the two update flags then drive the sync. Broadcasting and
            // console refresh run on the Swing thread. abstractApp must be a DM for these casts.
            Set<GenericCreatureModel> creatureModels = LibrarySynchronizationTool.findCreaturesWith(template, abstractApp);
            SyncCreatureWindowFX window = new SyncCreatureWindowFX(creatureModels, null);
            window.showdAndWait();
            ((DM) abstractApp).accessFeatureTriggerLibrary().performSyncSequence(template, window.getSelected(), window.isUpdateLib(), window.isUpdateMap());
            SwingUtilities.invokeLater(() -> {
                ((DM) abstractApp).accessFeatureTriggerLibrary().broadcastChanges();
                ((DM) abstractApp).refreshRulesConsoles();
            });
        });
    }


    /**
     * An item changed in the pool editor is shown anew.
     */
    @Override
    public void update(Object changed) {
        // Changes to anything other than an ItemTemplate are ignored.
        if (changed instanceof ItemTemplate)
            accessModel().fireTableDataChanged();
    }

    private class Clicker extends EliteMouseAdapter {
        protected void leftClicked(MouseEvent me) {
            Point mouseAt = me.getPoint();
            // Negative when the click is below the last row, so such clicks do nothing.
            int row = modelRowAtPoint(mouseAt);
            if (row >= 0) {
                ItemTemplate template = ((ItemInventoryTableModel) dataModel).accessItem(modelRowAtPoint(mouseAt));
                int col = columnAtPoint(mouseAt);
                if (me.getClickCount() >= 2) {
                    // Columns 5 to 7 have their own single-click actions, so double clicks there
                    // do not open the editor.
                    if (col != 5 && col != 6 && col != 7) {
                        runPoolEditor(template, row);
                        me.consume();
                    }
                }

                if (me.getClickCount() == 1) {
                    if (col == 5 && _imageChooser.isPresent())
                        actionPerformed(modelRowAtPoint(mouseAt));
                    if (col == 6) {
                        runInfoWindow(template);
                    }
                    if (col == 7) {
                        runSync(template);
                    }
                }
            }

        }

        private void runInfoWindow(ItemTemplate itemTemplate) {
            // The image is fetched on the calling thread and converted on the FX thread;
            // runSafeWait blocks until the window is shown, so flush runs only after the
            // conversion.
            BufferedImage buf = (BufferedImage) abstractApp.accessImageProvider().getItemImage(itemTemplate.accessImageID());
            JFXThread.runSafeWait(() -> {
                Image image = SwingFXUtils.toFXImage(buf, null);
                WebViewWindow info = new WebViewWindow(itemTemplate.accessInfo(), image);
                info.setTitle(itemTemplate.getName());
                info.show();
            });
            buf.flush();
        }

        public void actionPerformed(int row) {
            _imageChooser.ifPresent(f -> {
                // An empty result leaves the cell as it was.
                Optional<Short> result = f.apply((short) -1);
                result.ifPresent(id -> getModel().setValueAt(id, row, 5));
            });
        }
    }

}
