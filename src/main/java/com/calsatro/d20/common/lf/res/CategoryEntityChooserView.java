/*
 * Shows a chooser for the image entities of one category: a folder tree on the left, built from
 * the entities' slash-separated filename keys, and a grid of image tiles for the selected folder
 * on the right, with a path header and an info bar. Selecting a tree node rebuilds the tiles
 * through assignPath and assignItems. The first tile is selected automatically, and each tile
 * selection sets selectedID and notifies the registered EntitySelectionListeners. The last path
 * chosen for each category is kept in a static map and restored whenever the tree model is
 * replaced, so refresh, assignEntities and a new chooser for the same category reopen that folder
 * while its nodes still exist. Importing runs an import dialog and then chooses the ID it reports.
 */
package com.calsatro.d20.common.lf.res;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.BarGradientPanel;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.win.MGWinUtil;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.lorbenix.jadvanced.tree.JAdvTreeAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class CategoryEntityChooserView extends D20OKCancelReadyPanel {
    /**
     * Value that getSelectedID returns while no tile has been selected; selectedID starts at it.
     */
    public static final short NO_SELECTION = -1;
    private final DM dm;
    private final ImageProvider imageProvider;
    private final String category;
    private final File initialFile;
    private SelectedImageView selectedImageView;
    private JComponent itemsPanel;
    private short selectedID = -1;
    private EntitySelectionManager selectionManager;
    private JTree tree;
    /**
     * Path last handed to assignPath; chooseID uses it to rebuild the current folder's tiles.
     */
    private TreePath selectedPath = null;
    private JComponent headerPanel;
    private JLabel pathLabel;
    private final ImageIcon folderIcon = LAF.Icons.FOLDER_LARGE;

    /**
     * Shared by every chooser instance and touched only on the event thread. Each category maps to
     * its last selected path, which may be null after a deselection.
     */
    private static final Map<String, TreePath> pathsByCategory = new HashMap<>();

    public CategoryEntityChooserView(DM dm, String category, Collection entities) {
        this(dm, category, entities, null);
    }

    /**
     * Order matters here: category must be set before buildTreeNode, which names the root after
     * it. buildHeader must run before buildContent, because buildContent_Items places headerPanel
     * and buildTree then fills the tiles.
     */
    public CategoryEntityChooserView(DM dm, String category, Collection entities, File file) {
        this.dm = dm;
        this.imageProvider = dm.accessImageProvider();


        this.initialFile = file;
        this.buildHeader();
        this.category = category;

        CategoryTreeNode root = buildTreeNode(entities);

        JComponent northPanel = new BarGradientPanel(true);
        // Toolbar above the tree that holds the Import Image button.
        northPanel.add(PanelFactory.newFloatingPanelH(LAF.Button.common(new ImportImageAction())));

        buildHeader();
        buildContent(root, northPanel);
        setResizable(true);
    }

    @Override
    protected void recognizeWindowOpened(WindowEvent evt) {
        // An initial file is imported only once the window has opened, so the import runs after
        // the chooser is on screen.
        if (null != this.initialFile)
            importImage(this.initialFile);
    }

    /**
     * Header bar with the current folder path right-aligned in white and the large folder icon at
     * its right end.
     */
    private void buildHeader() {
        headerPanel = PanelFactory.fixHeight(new BarGradientPanel(), 75);
        headerPanel.setLayout(new BorderLayout());

        pathLabel = D20LF.L.labelCommon("", SwingConstants.RIGHT, 22);
        pathLabel.setForeground(Color.WHITE);
        pathLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        PanelFactory.fixHeight(headerPanel, 29);
        headerPanel.add(pathLabel);
        headerPanel.add(new JLabel(folderIcon), BorderLayout.EAST);
    }

    private void setPathText(String text) {
        pathLabel.setText(text);
        // Revalidates so the label is laid out again for its new text.
        validate();
        repaint();
    }

    /**
     * Inside a window, the chosen ID presses OK. Elsewhere, the current folder's tiles are
     * rebuilt, which selects their first tile, so the ID must be set and announced again
     * afterwards.
     */
    private void chooseID(short id) {
        selectedID = id;
        if (isInWindow())
            doClick_OK();
        else {
            assignPath(selectedPath);
            // The rebuild chose the first tile; the imported ID is chosen again and announced.
            assignImage(id, null);
        }
    }

    private void importImage(File actual) {
        ImportImageWRP proc = new ImportImageWRP(dm, this, category, actual);

        proc.showDialog(this);
        // A cancelled import leaves the selection as it was; otherwise the ID the dialog reports
        // is chosen.
        if (!proc.isCancelled())
            chooseID(proc.accessChosenID());
    }

    /**
     * Node building and the model swap both happen inside the Swing-safe runnable, and
     * setTreeModel restores the category's remembered path.
     */
    public void assignEntities(final Collection entities) {
        D20LF.swingSafe(new SafeRunnable("assignEntities") {
            @Override
            protected void safeRun() {
                CategoryTreeNode root = buildTreeNode(entities);

                setTreeModel(new DefaultTreeModel(root));
            }
        }, true);
    }

    /**
     * Maps a path taken from an earlier tree model onto the current model. The root and each later
     * element are replaced by the equal node found in the current tree, so the selection refers to
     * nodes the tree actually contains. Returns null on a null guide, on a root that doesn't
     * match, or on any element without an equal child. For example, a remembered
     * root/monsters/undead with no undead folder left yields null, and setTreeModel then falls
     * back to the root.
     */
    private static TreePath resolvePath(TreePath guide, JTree tree) {
        if (null == guide)
            return null;

        Object[] path = guide.getPath();
        CategoryTreeNode root = (CategoryTreeNode) tree.getModel().getRoot();
        if (root.equals(path[0])) {
            path[0] = root;
            for (int i = 1; i < path.length; ++i) {
                CategoryTreeNode match = findChild(root, path[i], i);
                if (null == match)
                    return null;

                path[i] = match;
                root = match;
            }

            return new TreePath(path);
        }

        LoggingManager.severe(CategoryEntityChooserView.class, "Failed to regonize root element: " + path[0]);
        return null;
    }

    /**
     * Scans the children from last to first and returns the first equal one; index serves only the
     * log message.
     */
    private static CategoryTreeNode findChild(CategoryTreeNode parent, Object child, int index) {
        int remaining = parent.getChildCount();
        while (remaining-- > 0) {
            CategoryTreeNode match = (CategoryTreeNode) parent.getChildAt(remaining);
            if (match.equals(child))
                return match;
        }

        LoggingManager.severe(CategoryEntityChooserView.class, "Failed to regonize path element " + index + ": " + child);
        return null;
    }

    private void setTreeModel(DefaultTreeModel model) {
        // The model swap, the selection, the tile rebuild and the shared path map all belong to
        // the event thread.
        D20LF.throwIfNotEventThread();

        // Read before setModel, because JTree.setModel clears the selection and TreeSelector would
        // then record a null path for the category.
        TreePath previous = recallPath(category);
        tree.setModel(model);
        TreePath next = resolvePath(previous, tree);
        if (null != next) {
            tree.setSelectionPath(next);
            // Below the root, the parent folder is expanded and scrolled into view so the selected
            // node can be seen.
            if (next.getPathCount() > 1) {
                TreePath parent = next.getParentPath();
                tree.expandPath(parent);
                tree.makeVisible(parent);
                tree.scrollPathToVisible(parent);
            } else {
                tree.expandRow(0);
            }
        } else {
            // With no usable remembered path, the root is selected, which TreeSelector also
            // records, and it is then read back as next.
            tree.setSelectionRow(0);
            tree.expandRow(0);
            next = tree.getSelectionPath();
        }
        // Sets the tiles for next directly; a null next empties the tile area.
        assignPath(next);
    }

    /**
     * Tiles are built before the tree, because building the tree sets its model and fills
     * itemsPanel, which must already exist.
     */
    protected void buildContent(CategoryTreeNode root, JComponent northPanel) {
        JComponent itemChannel = buildContent_Items();

        JComponent jcp = PanelFactory.newClearPanel(new BorderLayout());
        jcp.add(buildTree(root), BorderLayout.CENTER);
        if (null != northPanel) {
            northPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
            jcp.add(northPanel, BorderLayout.NORTH);
        }
        // A 24-pixel minimum width lets the divider squeeze the tile area. The divider starts at
        // the tree side's preferred width, where the tree pane is fixed at 170 pixels.
        itemChannel.setMinimumSize(new Dimension(24, itemChannel.getMinimumSize().height));
        final JSplitPane split = D20LF.Spcl.split(false, jcp, itemChannel);
        split.setDividerLocation(jcp.getPreferredSize().width);

        this.setLayout(new BorderLayout());
        this.add(split, BorderLayout.CENTER);
        this.setPreferredSize(new Dimension(700, 500));
    }

    public void refresh() {
        try {
            // The listing and the tree nodes are built on the calling thread, and only the model
            // swap goes to the Swing thread. A failure while fetching or building, including a
            // null listing rejected by buildTreeNode, is logged and leaves the current tree in
            // place.
            final CategoryTreeNode root = this.buildTreeNode(this.dm.accessRES().getListing(category));
            D20LF.swingSafe(new SafeRunnable("CategoryEntityChooserView.refresh()") {
                @Override
                public void safeRun() {
                    setTreeModel(new DefaultTreeModel(root));
                }
            }, true);
        } catch (Exception e) {
            LoggingManager.warn(CategoryEntityChooserView.class, "Failed to refresh", e);
        }
    }

    private JComponent buildTree(CategoryTreeNode root) {
        tree = LAF.Tree.iconOverrider();

        // The adapter takes its selection listener from this override, a TreeSelector. It is set
        // up before setTreeModel runs, so the first selection already updates the header, the
        // tiles and the remembered path.
        new JAdvTreeAdapter(tree) {
            @Override
            protected TreeSelectionListener buildTreeSelectionListener() {
                return new TreeSelector();
            }
        };

        JScrollPane sPane = LAF.Tree.sPane(tree);
        PanelFactory.fixWidth(sPane, 170);

        setTreeModel(new DefaultTreeModel(root));

        return sPane;
    }

    private static void rememberPath(String category, TreePath path) {
        D20LF.throwIfNotEventThread();
        pathsByCategory.put(category, path);
    }

    private static TreePath recallPath(String category) {
        D20LF.throwIfNotEventThread();
        return pathsByCategory.get(category);
    }

    /**
     * Stores the path and shows the IDs held by its last node; a null path empties the tile area.
     */
    private void assignPath(TreePath path) {
        this.selectedPath = path;
        if (path == null)
            assignItems(null);
        else
            assignItems(((CategoryTreeNode) path.getLastPathComponent()).accessItems());
    }

    /**
     * Wraps a new SelectedImageView in a padded background panel.
     */
    protected JComponent buildContent_Image() {
        selectedImageView = new SelectedImageView();

        JComponent panel = LAF.Area.Background.two();
        panel.setLayout(new BorderLayout(2, 0));
        panel.setBorder(D20LF.Brdr.padded(4));
        panel.add(selectedImageView, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Stacks the OK button in a vertical column.
     */
    protected JComponent buildContent_ButtonChannel(Action okAction) {
        JComponent jcp = PanelFactory.newClearPanel(new VerticalFlowLayout());

        jcp.add(LAF.Button.common(okAction));

        return jcp;
    }

    /**
     * Records the chosen ID and tells each listener. It is called when a tile is clicked, when a
     * refill selects its first tile, and by chooseID.
     */
    void assignImage(short id, Image image) {
        selectedID = id;

        notifyEntitySelectionListeners(id);
    }

    /**
     * The header goes at the top, the scrolling white tile area in the middle and the info bar at
     * the bottom. The tile panel sits at the north edge of the white area, so a few tiles stay at
     * the top instead of filling the viewport. The viewport's size monitor is given 128, the
     * tiles' preferred width.
     */
    protected JComponent buildContent_Items() {
        JComponent tileChannel = PanelFactory.newClearPanel();
        this.itemsPanel = PanelFactory.newClearPanel();
        this.itemsPanel.setBorder(D20LF.Brdr.padded(2));
        JComponent stretch = LAF.Area.color(Color.WHITE);
        stretch.add(PanelFactory.newHuggingPanelW(itemsPanel), BorderLayout.NORTH);
        JScrollPane sPane = LAF.Area.sPane(stretch, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sPane.setBorder(D20LF.Brdr.common());
        sPane.getHorizontalScrollBar().setUnitIncrement(25);
        sPane.getViewport().addComponentListener(new LAF.Area.SizeMonitor(itemsPanel, 128));
        tileChannel.add(headerPanel, BorderLayout.NORTH);
        tileChannel.add(sPane, BorderLayout.CENTER);
        tileChannel.add(buildInfoPanel(), BorderLayout.SOUTH);

        return tileChannel;
    }

    /**
     * The file name goes on the left and the image size on the right; refreshInfo fills both
     * labels.
     */
    private JComponent buildInfoPanel() {
        JComponent info = LAF.Area.color(Color.WHITE);

        this.dataLabel = LAF.Label.left("");
        this.sizeLabel = LAF.Label.left("");

        info.add(dataLabel, BorderLayout.CENTER);
        info.add(sizeLabel, BorderLayout.EAST);

        return info;
    }

    private JLabel dataLabel;

    private JLabel sizeLabel;

    /**
     * Needs selectionManager, so it runs only after assignItems has created one. For a selected
     * tile it shows the entity's decoded file name and its size, such as " 128x96"; a tile without
     * an image reports " 0x0". A lookup failure is logged and a notice replaces the name. With no
     * selection it shows a prompt.
     */
    private void refreshInfo() {

        CategoryEntityItem selected = this.selectionManager.getSelected();

        StringBuffer data = new StringBuffer();
        StringBuffer size = new StringBuffer();
        if (null != selected) {
            final short id = selected.accessID();
            try {
                data.append(FileLibrary.decodeIllegalCharacters(this.dm.accessRES().getEntityFile(category, id).getName()));
                Dimension actual = selected.peekImageDimension();
                size.append(' ').append(actual.width).append('x').append(actual.height);
            } catch (Exception e) {
                LoggingManager.severe(CategoryEntityChooserView.class, "Failed to fetchEntityData", e);
                data.append("Entity data not available - please see the log");
            }
        } else {
            data.append("Please select an image");
        }

        String text = data.toString();
        dataLabel.setText(text);
        dataLabel.setToolTipText(text);
        sizeLabel.setText(size.toString());
    }

    /**
     * Returns at once while itemsPanel doesn't exist yet. Otherwise it drops every tile and, for a
     * non-null set, makes a fresh selection manager and one tile per ID in ascending order, as a
     * TreeSet of Short iterates. The first tile is selected and announced: {3, 7, 12} yields tiles
     * 3, 7 and 12, with 3 selected, selectedID 3 and listeners told 3. A null set only empties the
     * area; an empty set also resets the info bar to its prompt.
     */
    void assignItems(TreeSet candidates) {
        if (itemsPanel == null)
            return;

        this.itemsPanel.removeAll();

        if (candidates != null) {
            final ChangeListener changer = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    refreshInfo();
                }
            };

            this.selectionManager = new EntitySelectionManager();
            this.selectionManager.pokeChangeListener(changer);
            // Shows the prompt before any tile exists; selecting the first tile then fires the
            // change listener and shows that tile's data.
            refreshInfo();

            boolean assigned = true;
            final ActionListener clicker = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    doClick_OK();
                }
            };
            for (Object candidate : candidates) {
                short id = (Short) candidate;
                Image image = imageProvider.getImage(category, id);
                CategoryEntityItem item = new CategoryEntityItem(this, id, image, this.selectionManager);
                item.pokeActionListener(clicker);
                if (assigned) {
                    this.selectionManager.setSelected(item);
                    assignImage(id, image);
                    assigned = false;
                }
                this.itemsPanel.add(item);
            }
        }
        // Tiles were swapped on a panel that may already be visible, so it is laid out and painted
        // again.
        MGWinUtil.forceValidate(itemsPanel);
        this.itemsPanel.repaint();
    }

    /**
     * Files each entity under the folder path in its filename key, below a root named for the
     * category, and then sorts every level. Null input is rejected with IllegalArgumentException.
     */
    private CategoryTreeNode buildTreeNode(Collection entities) {
        if (entities == null)
            throw new IllegalArgumentException("Aborted attempt to add null entities");

        CategoryTreeNode root = new CategoryTreeNode(ImageProvider.Categories.defineRootName(category));
        for (Object entitiy : entities) {
            RESEntity entity = (RESEntity) entitiy;

            placeEntity(root, entity);
        }

        sortChildren(root);

        return root;
    }

    /**
     * Detaches the children from the last index down, so the remaining indices stay valid, and
     * sorts each subtree first. It then reattaches the children in the nodes' natural order.
     */
    private void sortChildren(CategoryTreeNode parent) {
        ArrayList children = new ArrayList();
        for (int iChild = parent.getChildCount() - 1; iChild >= 0; --iChild) {
            CategoryTreeNode child = (CategoryTreeNode) parent.getChildAt(iChild);
            parent.remove(iChild);

            sortChildren(child);
            children.add(child);
        }

        Collections.sort(children);

        for (Object aChildren : children) {
            CategoryTreeNode child = (CategoryTreeNode) aChildren;
            parent.add(child);
        }
    }

    /**
     * Splits the filename key at '/' and treats every token but the last as a folder. It descends
     * into the child whose user object equals the token, creating and attaching that child when
     * it's missing. For example, "monsters/undead/skeleton" files the ID under root, monsters,
     * undead, while "skeleton" alone files it under root. StringTokenizer skips empty segments
     * such as the one in "a//b".
     */
    private void placeEntity(CategoryTreeNode root, RESEntity entity) {
        // match keeps the folder that receives the ID. It stays at the starting node when the key
        // has no tokens, while root itself moves down as folders are entered.
        CategoryTreeNode match = root;
        final StringTokenizer parser = new StringTokenizer(entity.getFilenameKey(), String.valueOf('/'));
        while (parser.hasMoreTokens()) {
            boolean found = false;

            String token = parser.nextToken();
            if (parser.hasMoreTokens()) {
                Enumeration children = root.children();
                while (children.hasMoreElements()) {
                    CategoryTreeNode children_node = (CategoryTreeNode) children.nextElement();

                    if (token.equals(children_node.getUserObject())) {
                        root = children_node;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    CategoryTreeNode subfolder = new CategoryTreeNode(token);
                    root.add(subfolder);
                    LoggingManager.debug(CategoryEntityChooserView.class, "Adding node " + subfolder.getName() + " to " + root.getName());
                    root = subfolder;
                }
            } else {
                match = root;
            }
        }
        match.placeItem(entity.getID());
    }

    /**
     * Returns NO_SELECTION only while no tile has been selected. Once a refill has selected its
     * first tile, the ID stays set even if later refills are empty.
     */
    public short getSelectedID() {
        return this.selectedID;
    }

    @Override
    public String getTitle() {
        return "Image Chooser";
    }

    /**
     * Runs on every tree selection change. It stores the new lead path for the category, even when
     * that path is null, rebuilds the tiles and writes the header. The header shows only the node
     * and its parent, so root/monsters/undead reads "monsters/undead", while the root shows its
     * own text.
     */
    private class TreeSelector implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            TreePath selected = e.getNewLeadSelectionPath();
            CategoryEntityChooserView.rememberPath(category, selected);
            CategoryEntityChooserView.this.assignPath(selected);
            if (null != selected) {
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selected.getLastPathComponent();
                String path = selectedNode.toString();
                if (!selectedNode.isRoot())
                    path = selectedNode.getParent().toString() + "/" + path;
                CategoryEntityChooserView.this.setPathText(path);
            } else {
                CategoryEntityChooserView.this.setPathText("");
            }
        }
    }

    /**
     * Runs the import without a file.
     */
    private class ImportImageAction extends AbstractAction {
        private ImportImageAction() {
            super("Import Image");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            importImage(null);
        }
    }

    private class NextTileAction extends ScrollTileAction {

        private NextTileAction() {
            super();
            putValue(NAME, ">");
        }

        @Override
        protected int modifyIndex(int index) {
            return index + 1;
        }
    }

    private class PrevTileAction extends ScrollTileAction {

        private PrevTileAction() {
            super();
            putValue(NAME, "<");
        }

        @Override
        protected int modifyIndex(int index) {
            return index - 1;
        }
    }

    /**
     * Moves the selection one tile in the direction its subclass gives and wraps at both ends;
     * with fewer than two tiles it does nothing. With three tiles and the first selected, a
     * previous step gives -1, which becomes 2, the last tile. The move goes through the tile's
     * doClick, so the ID is recorded and listeners are told.
     */
    private abstract class ScrollTileAction extends AbstractAction {
        @Override
        public final void actionPerformed(ActionEvent e) {
            if (CategoryEntityChooserView.this.itemsPanel.getComponentCount() > 1) {
                int index = findCurrent();

                index = modifyIndex(index);

                if (index < 0)
                    index = CategoryEntityChooserView.this.itemsPanel.getComponentCount() - 1;
                else if (index >= CategoryEntityChooserView.this.itemsPanel.getComponentCount())
                    index = 0;

                CategoryEntityItem item = (CategoryEntityItem) CategoryEntityChooserView.this.itemsPanel.getComponent(index);
                item.doClick();
            }
        }

        protected abstract int modifyIndex(int currentIndex);

        /**
         * Finds the selected tile by identity among itemsPanel's children and throws
         * IllegalStateException when it isn't there.
         */
        protected int findCurrent() {
            CategoryEntityItem selected = CategoryEntityChooserView.this.selectionManager.getSelected();
            Component[] comps = CategoryEntityChooserView.this.itemsPanel.getComponents();
            for (int i = 0; i < comps.length; i++) {
                if (selected == comps[i])
                    return i;

            }

            throw new IllegalStateException("Failed to find current");
        }
    }


    /**
     * Places children left to right at their preferred sizes, and starts a new row once a next
     * child of the same width would pass the right edge, moving down by the current child's
     * height. At width 300 with 128-pixel children, the first two sit at x 0 and 128. Then x
     * reaches 256, and 384 exceeds 300, so the third starts at x 0, y 128. Preferred and minimum
     * sizes come from the container itself.
     */
    class MasterSlaveLayout implements LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component comp) {

        }

        @Override
        public void removeLayoutComponent(Component comp) {

        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {

            return parent.getPreferredSize();
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {

            return parent.getMinimumSize();
        }

        @Override
        public void layoutContainer(Container parent) {
            Component[] components = parent.getComponents();
            Dimension size = parent.getSize();

            int y = 0;
            int x = 0;

            for (Component comp : components) {
                Dimension pref = comp.getPreferredSize();

                comp.setBounds(x, y, pref.width, pref.height);
                x += pref.width;

                // Wrap to the next row
                if (x + pref.width > size.width) {
                    x = 0;
                    y += pref.height;
                }
            }
        }
    }


    /**
     * Paints its image scaled to fit its whole area with the best-fit routine, and nothing while
     * the image is null.
     */
    private class SelectedImageView extends JComponent {
        private SelectedImageView() {

        }

        private Image image;

        private void setImage(Image image) {
            this.image = image;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (this.image != null)
                D20ImageEffects.drawBestFit((Graphics2D) g, this.image, new Rectangle(getSize()), this);
        }
    }


    /**
     * Created on the first registration; until then notification does nothing. Listeners are told
     * in registration order, and one registered twice hears each event twice.
     */
    private ArrayList entitySelectionListeners;


    public void addEntitySelectionListener(EntitySelectionListener esl) {
        if (null == this.entitySelectionListeners)
            this.entitySelectionListeners = new ArrayList();
        this.entitySelectionListeners.add(esl);

    }

    public void notifyEntitySelectionListeners(short id) {
        if (null != this.entitySelectionListeners)
            for (Object entitySelectionListener : this.entitySelectionListeners)
                ((EntitySelectionListener) entitySelectionListener).entitySelected(id);
    }
}
