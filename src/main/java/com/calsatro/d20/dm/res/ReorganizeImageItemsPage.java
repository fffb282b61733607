/*
 * Builds a wizard page that shows the managed images of the wizard's category as a folder tree.
 * The user can rearrange the tree by drag and drop, rename with a button or F2, and preview an
 * image by double-clicking a file. The tree is built from each entity's slash-separated filename
 * key and sorted with folders first. From then on the tree alone records pending changes: drops
 * and renames edit nodes, not entities. When Next is pressed the tree is walked, each entity whose
 * folder or name changed is moved to its new key, and all file entities are handed to the wizard.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.LAF.Tree.IconOverrideTreeNode;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.wizard.AbstractWizardPage;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

/**
 * The tree is kept in a field because the drag handler, key listener and actions all read its
 * selection and model after buildContent has run, so buildContent must run before any of them.
 */
final class ReorganizeImageItemsPage extends AbstractWizardPage {
    private static final Logger LOGGER = Logger.getLogger(ReorganizeImageItemsPage.class);
    private final ManageResImagesWizard wizard;
    /**
     * The representation class is this page, so the flavor only matches transfers created by Xfer
     * below, and canImport refuses drops from any other source.
     */
    private static final DataFlavor FLAVOR = new DataFlavor(ReorganizeImageItemsPage.class, "Manage Image Flavor");
    private JTree tree;

    ReorganizeImageItemsPage(final ManageResImagesWizard wizard) {
        this.wizard = wizard;
    }

    /**
     * If reading the listing fails, the error dialog is deferred with invokeLater because the page
     * is still being assembled. Next is disabled so nothing is injected, and a plain label is
     * returned in place of the tree.
     */
    @Override
    protected JComponent buildContent() {
        try {
            this.tree = LAF.Tree.iconOverrider(buildTree());

            // Discontiguous selection lets several files and folders be dragged together, and each
            // selected path becomes one entry in the transferable.
            this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

            this.tree.setDragEnabled(true);
            this.tree.setTransferHandler(new Xfer());

            this.tree.addMouseListener(new EliteMouseAdapter() {
                @Override
                protected void leftClicked(final MouseEvent event) {
                    // Reads the current selection rather than the clicked location. Only a file
                    // node opens the preview; folders and an empty selection do nothing.
                    if (event.getClickCount() == 2) {
                        final TreePath path = tree.getSelectionPath();
                        if (null != path) {
                            final Object obj = path.getLastPathComponent();
                            if (obj instanceof FileTreeNode) {
                                final RESEntityData data = (RESEntityData) ((FileTreeNode) obj).getUserObject();

                                new ImagePreviewWRP(data.entity).showDialog(wizard);
                            }
                        }
                    }
                }
            });

            this.tree.addKeyListener(new Typer());

            JComponent content = new NewFolderAdapter(this.tree).wrapTree("Drag files or folders to move images.", new Action[]{new RenameAction()});
            return content;
        } catch (UserVisibleException uve) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    D20LF.Dlg.showError(wizard, uve);
                }
            });
            wizard.setEnabledNext(false);
            return LAF.Label.common("Unexpected exception. Please contact Support.");
        }
    }

    /**
     * Starts from the wizard's root folder and files each listed entity under folders derived from
     * its key. An IOException from the listing is rethrown as a user-visible error, which
     * buildContent turns into the fallback label.
     */
    private FolderTreeNode buildTree() throws UserVisibleException {
        try {
            FolderTreeNode root = this.wizard.buildRootFolder();

            for (final RESEntity entity : this.wizard._dm.accessRES().getListing(this.wizard._category))
                addEntity(entity, root);

            sortTree(root);

            return root;
        } catch (IOException ioe) {
            throw new UserVisibleException("Failed to access managed assets", ioe);
        }
    }

    /**
     * Reorders the children in place, then recurses into each subfolder. Children are detached
     * from the last index down so that a removal never shifts an index still to be read, and they
     * are re-added in sorted order.
     */
    private static void sortTree(final FolderTreeNode folder) {
        final int originalSize = folder.getChildCount();

        final List<IconOverrideTreeNode> children = new ArrayList<IconOverrideTreeNode>(originalSize);
        for (int ii = originalSize; ii-- > 0; ) {
            children.add((IconOverrideTreeNode) folder.getChildAt(ii));

            folder.remove(ii);
        }

        class Sorter implements Comparator<IconOverrideTreeNode> {

            @Override
            public int compare(final IconOverrideTreeNode node1, final IconOverrideTreeNode node2) {
                final boolean folder1 = node1 instanceof FolderTreeNode;
                final boolean folder2 = node2 instanceof FolderTreeNode;

                // Folders sort before files, and names within each group compare
                // case-insensitively. For example, folder 'Zeta' comes first, then files
                // 'apple.png' and 'Banana.png'.
                if (folder1 && !folder2)
                    return -1;
                else if (!folder1 && folder2)
                    return 1;
                else
                    return node1.getName().compareToIgnoreCase(node2.getName());
            }
        }

        Collections.sort(children, new Sorter());

        for (final IconOverrideTreeNode child : children) {
            folder.add(child);

            if (child instanceof FolderTreeNode)
                sortTree((FolderTreeNode) child);
        }
    }

    /**
     * Splits the key on '/': every token but the last names a folder, and the last names the file.
     * Key 'maps/dungeon/stone.png' yields folders maps and dungeon under root, with file node
     * stone.png in dungeon. StringTokenizer drops empty tokens, so a leading or doubled slash adds
     * no empty folder, and an empty key adds nothing.
     */
    private void addEntity(final RESEntity entity, final FolderTreeNode root) {
        final String filenameKey = entity.getFilenameKey();

        FolderTreeNode dest = root;

        final StringTokenizer st = new StringTokenizer(filenameKey, "/");
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();

            if (st.hasMoreTokens()) {
                dest = findOrCreateFolder(token, dest);
            } else {
                dest.add(new RESFileNode(new RESEntityData(entity, token)));
            }
        }
    }

    /**
     * Returns the first child folder whose name equals the token exactly (case-sensitive), so
     * entities sharing a prefix share folder nodes. Otherwise it appends a new folder marked
     * established.
     */
    private FolderTreeNode findOrCreateFolder(final String name, final FolderTreeNode node) {
        for (int ii = 0, s = node.getChildCount(); ii < s; ii++) {
            final TreeNode childAt = node.getChildAt(ii);
            if (childAt instanceof FolderTreeNode) {
                final FolderTreeNode folderNode = (FolderTreeNode) childAt;

                final String compare = folderNode.peekName();

                if (compare.equals(name))
                    return folderNode;
            }
        }

        final FolderTreeNode prop = new FolderTreeNode(new ResFolder(name));
        node.add(prop);

        return prop;
    }

    /**
     * Records each node's toString, root included. validateDestination later skips the first
     * element and matches the rest against the toString values of child nodes.
     */
    private static List<String> pathToList(final TreePath path) {
        final List<String> list = new ArrayList<String>(path.getPathCount());
        for (final Object object : path.getPath())
            list.add(object.toString());

        return list;
    }

    @Override
    public boolean processCancel() {
        return !D20LF.Dlg.showConfirmation(this.wizard, "Are you sure you want to cancel?");
    }

    /**
     * collectEntities moves each entity whose computed key differs and gathers every file entity,
     * and the whole collection is injected into the wizard. The page returns itself rather than a
     * following page.
     */
    @Override
    public WizardPage processNext() throws UserVisibleException {
        final FolderTreeNode root = (FolderTreeNode) tree.getModel().getRoot();

        final Collection<RESEntity> collection = new ArrayList<RESEntity>();
        collectEntities(root, collection, null);
        this.wizard.inject(collection);

        return this;
    }

    private boolean containsDeleted(final IconOverrideTreeNode node) {
        final ResTreeObject object = (ResTreeObject) node.getUserObject();

        if (object.isMarkedDeleted())
            return true;

        if (node instanceof FolderTreeNode) {
            final FolderTreeNode folder = (FolderTreeNode) node;

            for (int ii = 0, s = folder.getChildCount(); ii < s; ii++) {
                final IconOverrideTreeNode child = (IconOverrideTreeNode) folder.getChildAt(ii);

                if (containsDeleted(child))
                    return true;
            }
        }

        return false;
    }

    /**
     * A null parentPath marks the root, which adds no segment. Below the root, segments are joined
     * with '/': root gives '', folder a gives 'a', and its child b gives 'a/b'.
     */
    private void collectEntities(final FolderTreeNode node, final Collection<RESEntity> collection, final String parentPath) {
        String path;
        if (null == parentPath)
            path = "";
        else {
            path = !parentPath.isEmpty() ? parentPath + '/' : parentPath;
            path += node.peekName();
        }

        // The set is per folder, so the same file name may appear in different folders. Child
        // folder names are never added to it, so files are only made unique against other files.
        final Set<String> uniquifier = new HashSet<String>();

        for (int ii = 0, s = node.getChildCount(); ii < s; ii++) {
            final IconOverrideTreeNode child = (IconOverrideTreeNode) node.getChildAt(ii);
            if (child instanceof FolderTreeNode) {
                collectEntities((FolderTreeNode) child, collection, path);
            } else {
                final RESEntityData data = (RESEntityData) child.getUserObject();

                // Prefix underscores until the name is unique within this folder
                String requestedName = data.getName();
                String actualName = requestedName;

                // Each collision adds one more underscore: a second 'x.png' in a folder becomes
                // '_x.png' and a third becomes '__x.png'. Files are visited in child order, so the
                // earliest one keeps its name.
                while (uniquifier.contains(actualName)) {
                    actualName = '_' + actualName;
                }

                if (!actualName.equals(requestedName))
                    LOGGER.info("Renamed: " + requestedName + " to: " + actualName + " to avoid filename collision.");

                uniquifier.add(actualName);

                // At the root the key is the bare name; file 'x.png' in folder 'a/b' gets
                // 'a/b/x.png'.
                final String desiredFilenameKey = path.isEmpty() ? actualName : path + '/' + actualName;

                // Only changed entities are moved, but every file entity is added to the
                // collection whether moved or not.
                if (!data.entity.getFilenameKey().equals(desiredFilenameKey)) {
                    data.entity.move(desiredFilenameKey);

                    LOGGER.debug("Moved entity to: " + data.entity.getFilenameKey());
                }

                collection.add(data.entity);
            }
        }
    }

    @Override
    public void showPage() {
    }

    @Override
    protected boolean doesContentFloat() {
        return false;
    }

    /**
     * Reports the name held in its data, which RenameAction may replace, not the entity's filename
     * key.
     */
    private static class RESFileNode extends FileTreeNode {
        RESFileNode(final RESEntityData data) {
            super(data);
        }

        @Override
        public String peekName() {
            return ((RESEntityData) getUserObject()).getName();
        }
    }

    /**
     * Pairs an entity with the name shown in the tree. The name starts as the last segment of the
     * key and may differ after a rename until processNext moves the entity.
     */
    private static class RESEntityData extends ResTreeObject {
        private final RESEntity entity;

        RESEntityData(final RESEntity entity, final String name) {
            super(name);
            this.entity = entity;
        }

        @Override
        protected String peekBaseName() {
            return getName();
        }
    }

    /**
     * Handles drags within this tree. It exports the selected paths as lists of node strings and,
     * on drop, resolves them back to nodes and reparents them.
     */
    private class Xfer extends TransferHandler {
        @SuppressWarnings("unchecked")
        @Override
        public boolean importData(final JComponent comp, final Transferable transferable) {
            // The target is taken from the tree's current selection; with no selection the drop is
            // refused with a message.
            final TreePath destination = tree.getSelectionPath();

            LOGGER.debug("Drop on path: " + destination);

            if (null == destination) {
                D20LF.Dlg.showError(ReorganizeImageItemsPage.this.wizard, "Please specify a valid destination");
                return false;
            }

            final IconOverrideTreeNode destinationTreeNode = (IconOverrideTreeNode) destination.getLastPathComponent();
            // Dropping on a file targets the folder that contains it.
            final FolderTreeNode destinationFolderNode = destinationTreeNode instanceof FolderTreeNode ? (FolderTreeNode) destinationTreeNode : (FolderTreeNode) destinationTreeNode.getParent();

            LOGGER.debug("Drop on: " + destinationFolderNode);

            try {
                // 1. Validate ability to move all items
                final List<IconOverrideTreeNode> sourceNodes = new ArrayList<IconOverrideTreeNode>();
                // Every path is resolved and checked before any node moves, so one bad path leaves
                // the tree untouched.
                final List<List<String>> sourcePaths = (List<List<String>>) transferable.getTransferData(FLAVOR);
                for (final List<String> sourcePath : sourcePaths)
                    sourceNodes.add(validateDestination(sourcePath, destinationFolderNode));

                // 2. Perform move
                moveNodes(asNodeList(sourceNodes), destinationFolderNode);
            } catch (final UserVisibleException uve) {
                D20LF.Dlg.showError(ReorganizeImageItemsPage.this.wizard, uve);
                return false;
            } catch (final Exception e) {
                D20LF.Dlg.showError(ReorganizeImageItemsPage.this.wizard, "Unexpected exception", e);
                return false;
            }

            return true;
        }

        /**
         * Walks from the root, matching each step against the toString of the children and taking
         * the first match. A step with no matching child raises a user-visible error.
         */
        private IconOverrideTreeNode validateDestination(final List<String> path, final IconOverrideTreeNode destinationNode) throws UserVisibleException {
            LOGGER.debug("Validating path: " + ObjectLibrary.formatList(path, ", "));

            IconOverrideTreeNode node = (IconOverrideTreeNode) tree.getModel().getRoot();

            final Iterator<String> iter = path.iterator();

            // createTransferable only exports paths longer than one element, so there is always a
            // root entry to skip and at least one step to match.
            iter.next(); // pass root

            while (iter.hasNext()) {
                final String step = iter.next();

                boolean found = false;

                for (int ii = 0, s = node.getChildCount(); ii < s; ii++) {
                    final IconOverrideTreeNode childAt = (IconOverrideTreeNode) node.getChildAt(ii);

                    if (step.equals(childAt.toString())) {
                        node = childAt;
                        found = true;
                        break;
                    }
                }

                if (!found)
                    throw new UserVisibleException("Step not found: " + step);
            }

            // A node cannot be moved into its own subtree
            if (node.isNodeDescendant(destinationNode))
                throw new UserVisibleException(node.toString() + " cannot be moved to " + destinationNode + " because it is a direct descendant.");

            return node;
        }

        private List<IconOverrideTreeNode> asNodeList(final List<IconOverrideTreeNode> nodes) {
            return nodes;
        }

        /**
         * Expanded paths are captured first because reload rebuilds the view from the root and
         * collapses it; they are reapplied afterwards. Each node is detached from its parent and
         * appended at the end of the destination, so moved nodes are not re-sorted.
         */
        private void moveNodes(final List<IconOverrideTreeNode> nodes, final FolderTreeNode destination) {
            final List expandedPaths = LAF.Tree.findExpanded(tree);

            for (final IconOverrideTreeNode node : nodes) {
                ((FolderTreeNode) node.getParent()).remove(node);
                destination.add(node);
            }

            ((DefaultTreeModel) tree.getModel()).reload();

            LAF.Tree.restoreExpanded(tree, expandedPaths);
        }

        @Override
        public boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors) {
            for (final DataFlavor flavor : transferFlavors)
                if (flavor.equals(FLAVOR))
                    return true;

            return false;
        }

        /**
         * Skips a selected root, whose path has one element, and returns null when nothing else is
         * selected, so no drag starts.
         */
        @Override
        protected Transferable createTransferable(final JComponent c) {
            final TreePath[] paths = tree.getSelectionPaths();
            if (null == paths)
                return null;

            final List<List<String>> list = new ArrayList<List<String>>(paths.length);
            for (final TreePath path : paths) {
                if (path.getPathCount() > 1)
                    list.add(pathToList(path));
            }

            if (list.isEmpty())
                return null;

            return new ReorgTransferable(list);
        }

        @Override
        public int getSourceActions(final JComponent comp) {
            return MOVE | COPY;
        }
    }

    /**
     * Holds the path lists by reference. getTransferData returns them whatever flavor is asked
     * for, since canImport only admits FLAVOR.
     */
    private class ReorgTransferable implements Transferable {
        private final List<List<String>> paths;

        private ReorgTransferable(final List<List<String>> paths) {
            this.paths = paths;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{FLAVOR};
        }

        @Override
        public boolean isDataFlavorSupported(final DataFlavor flavor) {
            return flavor.equals(FLAVOR);
        }

        @Override
        public Object getTransferData(final DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
            return this.paths;
        }
    }

    /**
     * Opens with a loading blocker and replaces its content with the image, or with a message,
     * once loading finishes.
     */
    private class ImagePreviewWRP extends D20OKReadyPanel {
        private final RESEntity entity;
        private final BlockerView blocker;
        private Image image;

        ImagePreviewWRP(final RESEntity entity) {
            this.entity = entity;
            this.blocker = LAF.Area.blocker(LAF.Label.dialog("Loading..."));
            this.image = null;

            setResizable(true);

            setLayout(new BorderLayout());
            add(this.blocker);

            setPreferredSize(new Dimension(400, 400));

            // Constructing the loader starts it, so the instance is not kept.
            new LoadImageLogic();
        }

        @Override
        public String getTitle() {
            return this.entity.getFilenameKey();
        }

        private class LoadImageLogic extends BlockerControl {

            LoadImageLogic() {
                super(LoadImageLogic.class, "Loading image...", ImagePreviewWRP.this.blocker);

                startThread();
            }

            @Override
            protected void work() {
                // The category code chooses the provider method. Any category other than the three
                // handled yields no image, which shows the not-available label.
                final short id = ImagePreviewWRP.this.entity.getID();

                final ImageProvider provider = ReorganizeImageItemsPage.this.wizard._dm.accessImageProvider();

                final Image fImg;

                if ("CTR".equals(wizard._category))
                    fImg = provider.getCreatureImage(id);
                else if ("FLR".equals(wizard._category))
                    fImg = provider.getFloorImage(id);
                else if ("ITEM".equals(wizard._category))
                    fImg = provider.getItemImage(id);
                else
                    fImg = null;

                // The field and the blocker content are changed through invokeLater so that Swing
                // state is updated on the event dispatch thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ImagePreviewWRP.this.image = fImg;

                        if (null != ImagePreviewWRP.this.image) {
                            blocker.setContent(new Renderer());
                        } else {
                            blocker.setContent(LAF.Label.common("Image not availalbe"));
                        }
                    }
                });
            }
        }

        /**
         * Paints the loaded image fitted to the component's bounds; it is installed only once the
         * image is non-null.
         */
        private class Renderer extends JComponent {
            @Override
            protected void paintComponent(final Graphics g) {
                super.paintComponent(g);
                final Graphics2D g2D = (Graphics2D) g;
                D20ImageEffects.drawBestFit(g2D, ImagePreviewWRP.this.image, getBounds(), this);
            }
        }
    }

    private class DeleteAction extends AbstractAction {
        DeleteAction() {
            super("Delete");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final TreePath[] paths = tree.getSelectionPaths();
            if (null != paths) {
                final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();

                for (final TreePath path : paths) {
                    final IconOverrideTreeNode node = (IconOverrideTreeNode) path.getLastPathComponent();

                    final ResTreeObject data = (ResTreeObject) node.getUserObject();
                    data.setDeleted(true);

                    model.nodeChanged(node);
                }
            } else {
                D20LF.Dlg.showError(ReorganizeImageItemsPage.this.wizard, "Please select at least one item to delete.");
            }
        }
    }

    /**
     * Renames exactly one selected node, in the tree only; the entity's stored key changes later,
     * in processNext. The extension is kept out of the prompt and appended again afterwards.
     */
    private class RenameAction extends AbstractAction {

        RenameAction() {
            super("Rename");
        }

        /**
         * Prompts again until the trimmed text has no illegal character, starting each retry from
         * the last entry. Blank input cancels through UserCancelledException. The zero char from
         * hasIllegalFileCharacter means the name passed.
         */
        private String promptName(final String baseName) throws UserCancelledException {
            String modifiedName = baseName;

            while (true) {
                modifiedName = D20LF.Dlg.showPromptForText(ReorganizeImageItemsPage.this.wizard, "Rename", modifiedName, 10).trim();

                if (modifiedName.isEmpty())
                    throw new UserCancelledException("empty");

                final char illegalChar = FileLibrary.hasIllegalFileCharacter(modifiedName);
                if (0 == illegalChar)
                    return modifiedName;

                D20LF.Dlg.showError(ReorganizeImageItemsPage.this.wizard, "The character '" + illegalChar + "' is not allowed.");
            }
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final int[] rows = tree.getSelectionRows();
            if (null != rows && rows.length == 1) {
                final IconOverrideTreeNode node = (IconOverrideTreeNode) tree.getSelectionPath().getLastPathComponent();

                try {
                    final String name = node.peekName();
                    final String baseName = FileLibrary.snipExtension(name);

                    // The extension is whatever snipExtension removed. If 'goblin.png' gives base
                    // 'goblin', the extension is '.png', and entering 'orc' produces 'orc.png'. If
                    // nothing was removed, the extension is empty.
                    final String extension = baseName.length() < name.length() ? name.substring(baseName.length()) : "";

                    final String modifiedName = promptName(baseName);
                    final String newName = modifiedName + extension;

                    if (node instanceof FolderTreeNode) {
                        final ResFolder folder = (ResFolder) node.getUserObject();

                        // A renamed folder keeps its established flag, so a new folder still shows
                        // its marker.
                        node.setUserObject(new ResFolder(newName, folder._established));
                    } else {
                        final RESEntityData data = (RESEntityData) node.getUserObject();

                        // The new data object keeps the same entity, so processNext still reaches
                        // and moves it.
                        node.setUserObject(new RESEntityData(data.entity, newName));
                    }

                    ((DefaultTreeModel) tree.getModel()).nodeChanged(node);
                } catch (final UserCancelledException uce) {
                    // ignore
                }
            } else {
                D20LF.Dlg.showError(ReorganizeImageItemsPage.this.wizard, "Please select exactly one item to rename.");
            }
        }
    }

    /**
     * F2 runs the same rename as the button. The null event does no harm because actionPerformed
     * never reads it.
     */
    private class Typer extends KeyAdapter {
        @Override
        public void keyPressed(final KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_F2) {
                new RenameAction().actionPerformed(null);
            }
        }
    }

    @Override
    public boolean isFinisher() {
        return true;
    }
}
