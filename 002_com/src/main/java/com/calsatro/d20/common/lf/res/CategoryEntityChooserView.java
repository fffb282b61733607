/*
 * Lets the user pick an image entity from a listing, with a category tree built from
 * slash-separated filename keys on the left and a panel of image tiles for the selected category
 * on the right. Each model swap goes through setTreeModel, which restores the selection last saved
 * for the listing in a static map and fills the tiles through showItemsFor and assignItems.
 * Picking a tile records its ID and notifies EntitySelectionListeners, and a tile's action or an
 * import while in a window triggers OK. Tree and tile work is tied to the Swing event thread.
 */
package com.calsatro.d20.common.lf.res;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.BarGradientPanel;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.win.MGWinUtil;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.threading.SafeRunnable;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A view component used to choose an image entity whose filename key parts are
 * separated by the <code>/</code> character.
 *
 *
 * The tree holds a category node for each leading key part, with the entity
 * placed in the node of its last category.
 */
public class CategoryEntityChooserView extends D20OKCancelReadyPanel
	{
	private final DM dm;
	private final ImageProvider imageProvider;
	private final String listingName;
	private SelectedImageView selectedImageView;
	private JComponent itemsPanel;
	/**
	 * ID last chosen or shown first; it stays 0 until an item is assigned, and getSelectedID
	 * returns it.
	 */
	private short selectedID;
	private EntitySelectionManager selectionManager;
	private JTree tree;
	/**
	 * Path whose items are on show; imageChosen reloads it when not in a window.
	 */
	private TreePath currentPath = null;

	private JComponent headerPanel;

	private JLabel headerLabel;

	private final ImageIcon folderIcon = LAF.Icons.FOLDER_LARGE;

	/**
	 * Static, so the last selected path for each listing name outlives a chooser and is restored
	 * when a new chooser for that listing builds its tree; savePath and getSavedPath check for the
	 * event thread before touching it.
	 */
	private static final Map<String, TreePath> treePaths = new HashMap<String, TreePath>();

	/**
	 * Created by the first addEntitySelectionListener call, so null means no listeners.
	 */
	private ArrayList entitySelectionListeners;

	private JLabel nameLabel;

	private JLabel sizeLabel;

	public CategoryEntityChooserView(DM dm, String name, Collection entities)
		{
		this.dm = dm;
		// The image provider, header and listing name are set before buildContent, because
		// buildContent adds headerPanel and its tree pane already runs setTreeModel, which reads
		// the saved path for listingName and loads tile images through imageProvider.
		this.imageProvider = dm.accessImageProvider();

		createHeader();

		this.listingName = name;

		CategoryTreeNode root = buildTree(entities);

		JComponent buttonChannel = new BarGradientPanel(true);
		buttonChannel.add(PanelFactory.newFloatingPanelH(LAF.Button.common(new ImportImageAction())));

		createHeader();

		buildContent(root, buttonChannel);
		setResizable(true);
		}

	private void createHeader()
		{
		headerPanel = PanelFactory.fixHeight(new BarGradientPanel(), 75);
		headerPanel.setLayout(new BorderLayout());

		headerLabel = D20LF.L.labelCommon("", JLabel.RIGHT, 22);
		headerLabel.setForeground(Color.WHITE);
		headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		PanelFactory.fixHeight(headerPanel, 29);
		headerPanel.add(headerLabel);

		// headerLabel was added without a constraint, which BorderLayout places in the centre, and
		// the folder icon sits to its right.
		headerPanel.add(new JLabel(folderIcon), BorderLayout.EAST);
		}

	private void setHeaderText(String txt)
		{
		headerLabel.setText(txt);
		validate();
		repaint();
		}

	private void imageChosen(final short chosenID)
		{
		// Stored before doClick_OK so that getSelectedID already returns the new ID when OK is
		// triggered.
		selectedID = chosenID;

		if (isInWindow())
			{
			doClick_OK();
			}
		else
			{
			// Outside a window there is no OK step, so the current category is reloaded to show
			// the new tile and listeners are told of the choice.
			showItemsFor(currentPath);
			assignImage(chosenID, null);
			}
		}

	public void assignEntities(final Collection entities)
		{

		// The tree is built inside the runnable and the model swap is handed to D20LF.swingSafe,
		// to match setTreeModel's event-thread check.
		Runnable run = new SafeRunnable("assignEntities")
			{

			@Override
			protected void safeRun()
				{
				CategoryTreeNode root = buildTree(entities);
				setTreeModel(new DefaultTreeModel(root));
				}
			};
		D20LF.swingSafe(run, true);
		}

	/**
	 * Maps a path saved against an older model onto the equal nodes of the current model, level by
	 * level, because buildTree makes new node objects. For example, Root/monsters/dragons resolves
	 * only if the new root equals the saved root, has a child equal to monsters, and that child
	 * has one equal to dragons; any miss is logged and gives null.
	 */
	private static TreePath resolvePath(TreePath path, JTree tree)
		{
		if (null == path)
			{
			return null;
			}

		Object[] nodes = path.getPath();
		CategoryTreeNode parent = (CategoryTreeNode) tree.getModel().getRoot();
		if (!parent.equals(nodes[0]))
			{
			LoggingManager.severe(CategoryEntityChooserView.class, "Failed to regonize root element: " + nodes[0]);
			return null;
			}

		// Entries are overwritten in place so that the returned path holds only nodes of the new
		// model.
		nodes[0] = parent;
		for (int type = 1; type < nodes.length; type++)
			{
			CategoryTreeNode child = findChild(parent, nodes[type], type);
			if (null == child)
				{
				return null;
				}
			parent = child;
			nodes[type] = parent;
			}

		return new TreePath(nodes);

		}

	/**
	 * Scans children from last to first and returns the first equal one; type is the depth and is
	 * used only in the log message.
	 */
	private static CategoryTreeNode findChild(CategoryTreeNode parent, Object node, int type)
		{
		int index = parent.getChildCount();
		while (index-- > 0)
			{
			CategoryTreeNode child = (CategoryTreeNode) parent.getChildAt(index);
			if (child.equals(node))
				{
				return child;
				}
			}
		LoggingManager.severe(CategoryEntityChooserView.class, "Failed to regonize path element " + type + ": " + node);
		return null;
		}

	private void setTreeModel(DefaultTreeModel model)
		{
		D20LF.throwIfNotEventThread();

		// Read before setModel, so that a selection event raised while the model is swapped, which
		// TreeSelector would save, cannot replace it first.
		TreePath path = getSavedPath(listingName);
		tree.setModel(model);

		path = resolvePath(path, tree);

		if (null != path)
			{
			tree.setSelectionPath(path);

			// For a node below the root, its parent is expanded and scrolled into view so the
			// selection shows; a root-only path just expands row 0.
			if (path.getPathCount() > 1)
				{
				TreePath parent = path.getParentPath();
				tree.expandPath(parent);

				tree.makeVisible(parent);
				tree.scrollPathToVisible(parent);
				}
			else
				{
				tree.expandRow(0);
				}
			}
		else
			{
			// With no saved or resolvable path, the root row is selected and expanded, and the
			// selection path is read back for showItemsFor.
			tree.setSelectionRow(0);
			tree.expandRow(0);
			path = tree.getSelectionPath();
			}
		showItemsFor(path);
		}

	protected void buildContent(CategoryTreeNode entityTree, JComponent buttonChannel)
		{
		// The items panel is built before the tree pane, because createTreePane runs setTreeModel
		// and so assignItems, which does nothing while itemsPanel is null.
		JComponent imagesPanel = buildContent_Items();
		JComponent treePanel = PanelFactory.newClearPanel(new BorderLayout());
		treePanel.add(createTreePane(entityTree), BorderLayout.CENTER);
		if (null != buttonChannel)
			{
			buttonChannel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
			treePanel.add(buttonChannel, BorderLayout.NORTH);
			}

		// A 24-pixel minimum width lets the divider push the tiles panel almost closed.
		imagesPanel.setMinimumSize(new Dimension(24, imagesPanel.getMinimumSize().height));
		JSplitPane split = D20LF.Spcl.split(false, treePanel, imagesPanel);
		// The divider starts at the tree panel's preferred width, where createTreePane has fixed
		// the tree scroller at 170.
		final int PREFER_LEFT = (int) treePanel.getPreferredSize().width;
		split.setDividerLocation(PREFER_LEFT);

		setLayout(new BorderLayout());
		add(split, BorderLayout.CENTER);

		setPreferredSize(new Dimension(700, 500));
		}

	public void refresh()
		{
		try
			{
			// The listing is read and the tree is built on the calling thread, and only the model
			// swap goes through swingSafe; a failure reading or building is logged as a warning
			// and leaves the current tree in place.
			Collection entities = dm.accessRES().getListing(listingName);
			final CategoryTreeNode entityTree = buildTree(entities);
			Runnable run = new SafeRunnable("CategoryEntityChooserView.refresh()")
				{

				@Override
				public void safeRun()
					{
					setTreeModel(new DefaultTreeModel(entityTree));
					}
				};
			D20LF.swingSafe(run, true);
			}
		catch(Exception e)
			{
			LoggingManager.warn(CategoryEntityChooserView.class, "Failed to refresh",e);
			}
		}

	private JComponent createTreePane(CategoryTreeNode entityTree)
		{
		tree = new JTree();
		tree.setFont(D20LF.F.common(12));
		// The adapter override supplies TreeSelector as the selection listener the adapter builds.
		JAdvTreeAdapter adapter = new JAdvTreeAdapter(tree)
			{
			@Override
			protected TreeSelectionListener buildTreeSelectionListener()
				{
				return new TreeSelector();
				}
			};

		JScrollPane scroller = LAF.Area.sPane(tree);
		scroller.setOpaque(true);
		scroller.setBackground(MarketLAF.Clr.LIVEBAR_BG_LIGHT);
		PanelFactory.fixWidth(scroller, 170);

		// Setting the model here already selects a node and fills the tiles, so itemsPanel must
		// exist by this point.
		setTreeModel(new DefaultTreeModel(entityTree));

		return scroller;

		}

	private static void savePath(String forName, TreePath path)
		{
		D20LF.throwIfNotEventThread();

		treePaths.put(forName, path);
		}

	private static TreePath getSavedPath(String forName)
		{
		D20LF.throwIfNotEventThread();

		return treePaths.get(forName);
		}

	private class TreeSelector implements TreeSelectionListener
		{
		public void valueChanged(TreeSelectionEvent evt)
			{
			TreePath path = evt.getNewLeadSelectionPath();
			// Saved even when null, so clearing the selection also clears the remembered path for
			// this listing.
			savePath(listingName, path);
			showItemsFor(path);

			if (null != path)
				{

				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				// The header shows parent/node, so dragons under monsters gives monsters/dragons;
				// the root shows only its own name.
				String pageTitle = node.toString();
				if (!node.isRoot())
					{
					pageTitle = node.getParent().toString() + "/" + pageTitle;
					}
				setHeaderText(pageTitle);

				}
			else
				{
				setHeaderText("");
				}
			}
		}

	private void showItemsFor(TreePath path)
		{
		// Recorded first so that imageChosen can reload the same category later; a null path
		// empties the tiles panel.
		currentPath = path;

		if (path == null)
			{
			assignItems(null);
			}
		else
			{
			CategoryTreeNode treenode = (CategoryTreeNode) path.getLastPathComponent();
			assignItems(treenode.accessItems());
			}
		}

	protected JComponent buildContent_Image()
		{
		selectedImageView = new SelectedImageView();

		JComponent westPanel = LAF.Area.Background.two();
		westPanel.setLayout(new BorderLayout(2, 0));
		westPanel.setBorder(D20LF.Brdr.padded(4));

		westPanel.add(selectedImageView, BorderLayout.CENTER);
		return westPanel;
		}

	protected JComponent buildContent_ButtonChannel(Action okCancel)
		{
		JPanel buttonChannel = PanelFactory.newClearPanel(new VerticalFlowLayout());
		buttonChannel.add(LAF.Button.common(okCancel));
		return buttonChannel;
		}

	private class NextTileAction extends ScrollTileAction
		{
		private NextTileAction()
			{
			putValue(Action.NAME, ">");
			}

		@Override
		protected int modifyIndex(int index)
			{
			return index + 1;
			}

		}

	private class PrevTileAction extends ScrollTileAction
		{
		private PrevTileAction()
			{
			putValue(Action.NAME, "<");
			}

		@Override
		protected int modifyIndex(int index)
			{
			return index - 1;
			}

		}

	private abstract class ScrollTileAction extends AbstractAction
		{
		public final void actionPerformed(ActionEvent evt)
			{
			// Wraps around: with 5 tiles, Next from index 4 gives 5, which becomes 0, and Prev
			// from 0 gives -1, which becomes 4. With one tile or none nothing happens, and the
			// target tile is clicked through doClick.
			if (itemsPanel.getComponentCount() > 1)
				{
				int index = findCurrent();
				index = modifyIndex(index);

				if (index < 0)
					{
					index = itemsPanel.getComponentCount() - 1;
					}
				else if (index >= itemsPanel.getComponentCount())
					{
					index = 0;
					}

				CategoryEntityItem tile = (CategoryEntityItem) itemsPanel.getComponent(index);
				tile.doClick();
				}
			}

		protected abstract int modifyIndex(int index);

		/**
		 * Finds the selected tile by identity among itemsPanel's children and throws
		 * IllegalStateException if it is not among them.
		 */
		protected int findCurrent()
			{
			CategoryEntityItem active = selectionManager.getSelected();
			Component[] comps = itemsPanel.getComponents();
			for (int i = 0; i < comps.length; i++)
				{
				if (active == comps[i])
					{
					return i;
					}
				}
			throw new IllegalStateException("Failed to find current");
			}
		}

	/**
	 * Paints its image scaled to best fit its whole area through D20ImageEffects, and paints
	 * nothing while no image is set.
	 */
	private class SelectedImageView extends JComponent
		{
		private Image image;

		private void setImage(Image image)
			{
			this.image = image;
			repaint();
			}

		@Override
		protected void paintComponent(Graphics g)
			{
			if (image != null)
				{
				Graphics2D g2d = (Graphics2D) g;
				Rectangle area = new Rectangle(getSize());
				D20ImageEffects.drawBestFit(g2d, image, area, this);
				}
			}
		}

	/**
	 * Records the ID as the current selection and passes it to each registered
	 * EntitySelectionListener.
	 */
	void assignImage(short entityID, Image image)
		{
		selectedID = entityID;
		notifyEntitySelectionListeners(entityID);
		}

	/**
	 * Header above, a scrollable white tile area in the middle and a name and size footer below;
	 * the tiles sit in itemsPanel, held at the top of the viewport view.
	 */
	protected JComponent buildContent_Items()
		{
		JComponent westPanel = PanelFactory.newClearPanel();

		itemsPanel = PanelFactory.newClearPanel();
		itemsPanel.setBorder(D20LF.Brdr.padded(2));

		JComponent viewportView = LAF.Area.color(Color.WHITE);
		viewportView.add(PanelFactory.newHuggingPanelW(itemsPanel), BorderLayout.NORTH);

		JScrollPane itemsScroller = LAF.Area.sPane(viewportView, 20, 31);
		itemsScroller.setBorder(D20LF.Brdr.common());
		itemsScroller.getHorizontalScrollBar().setUnitIncrement(25);
		itemsScroller.getViewport().addComponentListener(new LAF.Area.SizeMonitor(itemsPanel, 128));

		westPanel.add(headerPanel, BorderLayout.NORTH);
		westPanel.add(itemsScroller, BorderLayout.CENTER);
		westPanel.add(createFooter(), BorderLayout.SOUTH);

		return westPanel;
		}

	private JComponent createFooter()
		{
		JComponent out = LAF.Area.color(Color.WHITE);
		this.nameLabel = LAF.Label.left("");
		this.sizeLabel = LAF.Label.left("");
		out.add(this.nameLabel, BorderLayout.CENTER);
		out.add(this.sizeLabel, BorderLayout.EAST);
		return out;
		}

	private void updateSelectionInfo()
		{
		CategoryEntityItem selection = selectionManager.getSelected();
		// Builds the footer text: the decoded file name plus a size such as " 128x96", or a prompt
		// when no tile is selected; a failure fetching the data is logged and an error text goes
		// into the name label.
		StringBuffer name = new StringBuffer();
		StringBuffer size = new StringBuffer();
		if (null != selection)
			{
			short id = selection.accessID();
			try
				{
					name.append(FileLibrary.decodeIllegalCharacters(dm.accessRES().getEntityFile(this.listingName, id)
							.getName()));
					Dimension dim = selection.peekImageDimension();
					size.append(' ').append(dim.width).append('x').append(dim.height);
				}
			catch(Exception e)
				{
				LoggingManager.severe(CategoryEntityChooserView.class, "Failed to fetchEntityData",e);
				name.append("Entity data not available - please see the log");
				}
			}
		else
			{
			name.append("Please select an image");
			}
		String label = name.toString();
		this.nameLabel.setText(label);
		this.nameLabel.setToolTipText(label);
		this.sizeLabel.setText(size.toString());
		}

	void assignItems(TreeSet images)
		{
		if (itemsPanel == null)
			{
			// Items panel not built yet
			return;
			}
		// Old tiles are always removed, so a null set leaves the panel empty.
		itemsPanel.removeAll();
		if (images != null)
			{
			ChangeListener updateSelect = new ChangeListener()
				{
				public void stateChanged(ChangeEvent e)
					{
					updateSelectionInfo();
					}
				};
			// A fresh manager on each call keeps the previous category's tiles out of the new
			// selection, and updateSelectionInfo refreshes the footer before any tile is added.
			selectionManager = new EntitySelectionManager(); // new every time
			selectionManager.pokeChangeListener(updateSelect);
			updateSelectionInfo();

			// Only the first tile in the set's iteration order is selected and announced to
			// listeners.
			boolean pickFirstImage = true;
			ActionListener okOnDoubleClick = new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					doClick_OK();
					}
				};
			for (Iterator iImages = images.iterator(); iImages.hasNext();)
				{
				// Each element is a boxed Short entity ID, and its image is fetched from
				// imageProvider for each tile.
				short entityID = (Short) iImages.next();
				Image image = imageProvider.getImage(this.listingName, entityID);
				CategoryEntityItem item = new CategoryEntityItem(this, entityID, image, selectionManager);
				item.pokeActionListener(okOnDoubleClick);
				if (pickFirstImage)
					{
					selectionManager.setSelected(item);
					assignImage(entityID, image);
					pickFirstImage = false;
					}
				itemsPanel.add(item);
				}
			}
		// Forces layout of the new tiles and repaints, because the children changed after the
		// panel was shown.
		MGWinUtil.forceValidate(itemsPanel);
		itemsPanel.repaint();
		}

	class MasterSlaveLayout implements LayoutManager
		{
		public void addLayoutComponent(String name, Component component)
			{
			}

		public void removeLayoutComponent(Component component)
			{
			}

		public Dimension preferredLayoutSize(Container container)
			{
			return container.getPreferredSize();
			}

		public Dimension minimumLayoutSize(Container container)
			{
			return container.getMinimumSize();
			}

		/**
		 * Places components in rows at their preferred sizes and wraps when another component of
		 * the same width would not fit. For example, with width 300 and 128-wide tiles the first
		 * goes at x 0, the second at x 128, then 256 + 128 > 300 so the third starts a new row at
		 * x 0, y 128.
		 */
		public void layoutContainer(Container container)
			{
			Component[] components = container.getComponents();
			Dimension size = container.getSize();
			int colY = 0;
			int colX = 0;
			for (int i = 0; i < components.length; i++)
				{
				Component comp = components[i];
				Dimension pref = comp.getPreferredSize();
				comp.setBounds(colX, colY, pref.width, pref.height);
				colX += pref.width;
				if ((colX + pref.width) > size.width)
					{
					colX = 0;
					colY += pref.height;
					}
				}
			}
		}

	private CategoryTreeNode buildTree(Collection entities)
		{
		// Null is rejected; an empty collection yields a root with no children and no items.
		if (entities == null)
			{
			throw new IllegalArgumentException("Aborted attempt to add null entities");
			}
		CategoryTreeNode root = new CategoryTreeNode("Root");
		for (Iterator i = entities.iterator(); i.hasNext();)
			{
			RESEntity entity = (RESEntity) i.next();
			addEntity(root, entity);
			}
		// Sorting runs after all entities are added, so category order does not depend on listing
		// order.
		sortTree(root);
		return root;
		}

	private void sortTree(CategoryTreeNode node)
		{
		ArrayList list = new ArrayList();
		// removing in a for loop is bad! but iterating is no good as the list
		// may have been modified, so do this loop carefully
		for (int i = node.getChildCount() - 1; i >= 0; i--)
			{
			// Children are taken from the last index down, so a removal does not shift the ones
			// still to visit; each subtree is sorted before its node is reattached in sorted
			// order.
			CategoryTreeNode child = (CategoryTreeNode) node.getChildAt(i);
			node.remove(i);
			sortTree(child);
			list.add(child);
			}
		Collections.sort(list);
		for (Iterator i = list.iterator(); i.hasNext();)
			{
			CategoryTreeNode child = (CategoryTreeNode) i.next();
			node.add(child);
			}
		}

	private void addEntity(CategoryTreeNode root, RESEntity entity)
		{
		CategoryTreeNode node = root;
		// entity id's use system independent separator '/'
		StringTokenizer tokens = new StringTokenizer(entity.getFilenameKey(),
				String.valueOf('/'));
		// For the key monsters/dragons/red.png, monsters and dragons are found or created as
		// category nodes, the last token adds no node, and the ID goes into dragons. A one-part
		// key puts the ID in the root, and StringTokenizer skips the empty parts left by doubled
		// slashes.
		while (tokens.hasMoreTokens())
			{
			boolean alreadyThere = false;
			String name = tokens.nextToken();
			// the last token names the entity itself, which goes into the current node
			if (tokens.hasMoreTokens())
				{
				for (Enumeration e = node.children(); e.hasMoreElements();)
					{
					CategoryTreeNode child = (CategoryTreeNode) e.nextElement();
					// Categories are matched on the user object, so the same name under the same
					// parent is reused rather than duplicated.
					if (name.equals(child.getUserObject()))
						{
						alreadyThere = true;
						node = child;
						break;
						}
					}
				if (!alreadyThere)
					{
					CategoryTreeNode child = new CategoryTreeNode(name);
					node.add(child);
					LoggingManager.debug(CategoryEntityChooserView.class,"Adding node " + child
							.getName() + " to " + node.getName());
					node = child;
					}
				}
			}
		node.placeItem(entity.getID());
		}

	/**
	 * Returns 0 until an ID has been recorded.
	 */
	public short getSelectedID()
		{
		return this.selectedID;
		}

	public String getTitle()
		{
		return "Image Chooser";
		}

	/**
	 * Registers for notification that an entity has been selected.
	 */
	public void addEntitySelectionListener(EntitySelectionListener entitySelectionListener)
		{
		if (this.entitySelectionListeners == null)
			this.entitySelectionListeners = new ArrayList();
		// Duplicates are not checked, so a listener added twice is notified twice.
		this.entitySelectionListeners.add(entitySelectionListener);
		}

	/**
	 * Notifies registered listeners that an entity has been selected.
	 */
	public void notifyEntitySelectionListeners(short resID)
		{
		if (this.entitySelectionListeners != null)
			{
			// Listeners run in registration order on the calling thread.
			for (Iterator i = this.entitySelectionListeners.iterator(); i.hasNext();)
				{
				((EntitySelectionListener) i.next()).entitySelected(resID);
				}
			}
		}

	private class ImportImageAction extends AbstractAction
		{
		private ImportImageAction()
			{
			super("Import Image");
			}

		public void actionPerformed(ActionEvent evt)
			{
			// After showDialog returns, an import that was not cancelled has its new ID handled
			// like a tile choice through imageChosen.
			ImportImageWRP wrp = new ImportImageWRP(dm, CategoryEntityChooserView.this,
					CategoryEntityChooserView.this.listingName);
			wrp.showDialog(CategoryEntityChooserView.this);

			if (!wrp.isCancelled())
				{
				short id = wrp.accessChosenID();
				imageChosen(id);
				}
			}
		}
	}
