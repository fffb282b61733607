/*
 * Shows one company's products as a folder tree built from each product's slash-separated file
 * specifier, with an edit panel for the selected leaf beside it, all wrapped in a blocker view.
 * Loading runs off the event thread: refresh fetches every product, keeps those whose company ID
 * matches, then hands the list to the event thread, which replaces productList and rebuilds the
 * tree. Each rebuild creates new node objects, so the previous selection is mapped onto the new
 * tree by node class and label. Static helpers also download and unpack a product's master file
 * into a recovery directory for RecoverAction.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.util.GlavBall;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.lorbenix.jadvanced.tree.JAdvTreeAdapter;
import com.lorbenix.jadvanced.tree.JAdvTreeNode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class MyProductsArea extends JComponent {
	private static final String SEPARATOR = "/";
	static final String TAB_NAME = "My Products";
	
	private final AdminManagerWRP adminWrp;
	private final List<ProductMetaData> productList;
	private final JTree productTree;
	private final JComponent detailPanel;
	private final BlockerView blocker;
	final CompanyDetails _company;
	/**
	 * Last selected path. CreateNewAction also sets it to a predicted path of fresh nodes, and
	 * rebuildTree resolves it against the new model.
	 */
	private TreePath selectedPath = null;
	/**
	 * Set while rebuildTree swaps the model, so the selection events fired by the swap do not
	 * replace the open editor.
	 */
	private boolean ignoreSelection = false;
	/**
	 * Editor for the shown product, or null when the placeholder label is shown.
	 */
	private EditProductArea editArea = null;
	
	public MyProductsArea(AdminManagerWRP wrp, final CompanyDetails company) {
		this.adminWrp = wrp;
		this._company = company;
		this.productList = new ArrayList<ProductMetaData>();
		this.detailPanel = LAF.Area.clear();
		// Starts empty; the first refresh installs the real model.
		this.productTree = new JTree(new Object[] {});
		
		JComponent treePanel = buildTreePanel();		
		final JSplitPane splitPane = D20LF.Spcl.split(false, treePanel, detailPanel);
		splitPane.setDividerLocation(250);		
		this.blocker = MarketLAF.Area.blocker(splitPane);
		this.blocker.setAnimated(true);
		
		setLayout(new BorderLayout());
		add(blocker, BorderLayout.CENTER);
		
		// The task starts its own background thread in its constructor, so the instance need not
		// be kept.
		new InititializeLogic();
	}
	
	AdminManagerWRP wrp() {
		return adminWrp;
	}
	
	BlockerView blocker() {
		return blocker;
	}

	private JComponent buildTreePanel() {
		// The adapter registers the returned TreeSelector on productTree, so the adapter instance
		// itself is not kept.
		new JAdvTreeAdapter(productTree) {
			@Override
			protected TreeSelectionListener buildTreeSelectionListener() {
				return new TreeSelector();
			}
		};
		
		JComponent panel = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		panel.add(LAF.Button.common(new CreateNewAction()), BorderLayout.NORTH);
		panel.add(LAF.Area.sPane(productTree));
		return panel;
	}

	private class TreeSelector implements TreeSelectionListener {

		public void valueChanged(TreeSelectionEvent e) {
			if(ignoreSelection)
				return;
			
			// Only a leaf opens an editor; root and folder selections, or no selection, show the
			// placeholder.
			selectedPath = e.getNewLeadSelectionPath();
			if(null == selectedPath)
				showProduct(null);
			else {
				Object o = selectedPath.getLastPathComponent();				
				if(o instanceof ProductLeafNode) {
					showProduct(((ProductLeafNode)o).product);
				} else {
					showProduct(null);
				}
			}
		}

	}

	private void showProduct(ProductMetaData md) {
		// The current editor is deferred before being dropped, so each replacement goes through it
		// first.
		if(null != editArea)
			editArea.defer();
		
		detailPanel.removeAll();
		if(null != md) {
			detailPanel.add(editArea = new EditProductArea(md, this));
		} else {
			detailPanel.add(LAF.Label.common("Browse the tree to select a Product"));
			editArea = null;
		}

		detailPanel.validate();
		detailPanel.repaint();
		adminWrp.keepAlive();
	}
	
	/**
	 * Runs refresh on a blocker thread. A UserVisibleException is shown as is; any other failure
	 * is logged and shown with a contact-support message.
	 */
	private void startRefresh() {
		class RefreshLogic extends BlockerControl {

			RefreshLogic() {
				super(RefreshLogic.class.getName(), "Refreshing...", blocker, false);
				startThread();
			}
			
			@Override
			protected void work() {
				try {
					refresh();
				} catch (Exception e) {
					if(e instanceof UserVisibleException)
						D20LF.Dlg.showError(blocker, (UserVisibleException)e);
					else {
						String error = "Failed to refresh";
						LoggingManager.severe(AdminManagerWRP.class, error, e);
						D20LF.Dlg.showErrorContactSupport(blocker, error);
					}
				}
			}
			
		}
		
		new RefreshLogic();		
	}

	void revertProductTo(ProductMetaData md) {
		// Clearing editArea first keeps showProduct from deferring the editor being reverted; a
		// new EditProductArea is then built for md.
		editArea = null;
		showProduct(md);
	}

	private void rebuildTree() {
		ProductRootNode root = new ProductRootNode();			

		for(final ProductMetaData product: productList) {
			addProductToTree(root, product);
		}

		sortTree(root);
		
		ignoreSelection = true;
		productTree.setModel(new DefaultTreeModel(root));
		ignoreSelection = false;
		
		// May return a shorter path when the old leaf is gone, e.g. Root/Maps/Crypt with Crypt
		// removed gives Root/Maps.
		selectedPath = restoreSelection(selectedPath, productTree);
		if(null != selectedPath) {
			productTree.setSelectionPath(selectedPath);
			
			// A deeper path expands and scrolls to its parent; a root-only path expands row 0.
			if(selectedPath.getPathCount() > 1) {
				TreePath parent = selectedPath.getParentPath();
				productTree.expandPath(parent);
				productTree.makeVisible(parent);
				productTree.scrollPathToVisible(parent);
			} else {
				productTree.expandRow(0);
			}
		} else {
			// With nothing to restore, the root row is selected and expanded.
			productTree.setSelectionRow(0);
			productTree.expandRow(0);
		}
	}

	/**
	 * Children are removed from last to first so the remaining indices stay valid, each subtree is
	 * sorted recursively, then all are re-added in NodeComparator order.
	 */
	private static void sortTree(ProductNode rootNode) {
		final ArrayList<ProductNode> list = new ArrayList<ProductNode>();
		
		for(int index=rootNode.getChildCount() - 1;index>=0;index--) {
			ProductNode child = (ProductNode) rootNode.getChildAt(index);
			rootNode.remove(index);
			sortTree(child);
			list.add(child);
		}
		
		Collections.sort(list, new NodeComparator());
		
		for(ProductNode node : list) {
			rootNode.add(node);
		}
	}
	
	/**
	 * Every token but the last becomes a folder, reusing an existing folder child with that label
	 * (leaf children are skipped), and the last token becomes a leaf holding the product. E.g.
	 * "Maps/Dungeons/Crypt" gives Root > Maps > Dungeons > Crypt. StringTokenizer drops empty
	 * tokens, so "Maps//Crypt" nests like "Maps/Crypt", and a specifier with no tokens adds
	 * nothing.
	 */
	private void addProductToTree(JAdvTreeNode root, ProductMetaData product) {
		StringTokenizer tokenizer = new StringTokenizer(product.getFileSpecifier(), SEPARATOR);
		String previous = null;
		JAdvTreeNode current = root;

		while(tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			// previous trails one token behind, so a token becomes a folder only once another
			// token follows it.
			if(null != previous) {
				ProductNode existingNode = null;
				final int childCount = current.getChildCount();				
				for(int index=0;index < childCount;index++) {
					ProductNode child = (ProductNode) current.getChildAt(index);
					if(child instanceof ProductLeafNode)
						continue;
					
					if(child.getUserObject().equals(previous)) {
						existingNode = child;
						break;
					}
				}
				
				if(null == existingNode) {
					existingNode = new ProductFolderNode(previous);
					current.add(existingNode);
				}
				
				current = existingNode;				
			}
			
			//Advance
			previous = token;
		}
		
		if(null != previous)
			current.add(new ProductLeafNode(previous, product));
	}
	
	/**
	 * The old path holds nodes from the previous model; each element is swapped for the equal node
	 * (same class and label) in the current model. At the first element with no match, the prefix
	 * before it is returned.
	 */
	private static TreePath restoreSelection(final TreePath existingSelectedPath, final JTree productTree) {
		if(null == existingSelectedPath)
			return null;
		
		final Object[] nodePath = existingSelectedPath.getPath();
		final ProductNode currentRoot = (ProductNode) productTree.getModel().getRoot();
		
		{
			final Object predictedRoot = nodePath[0];

			if(currentRoot.equals(predictedRoot))
				nodePath[0] = currentRoot;
			else {
				LoggingManager.severe(AdminManagerWRP.class, "Failed to recognize root element: "+predictedRoot);
				return null;
			}
		}
		
		ProductNode parent = currentRoot;
		// Index 0 was handled above, so matching starts at the first child level.
		for(int index=1; index < nodePath.length; index++) {
			ProductNode child = findChild(parent, nodePath[index], index);
			if(null == child) {
				final Object[] newPathObjects = new Object[index];
				System.arraycopy(nodePath, 0, newPathObjects, 0, index);
				return new TreePath(newPathObjects);
			}
			
			parent = child;
			nodePath[index] = parent;
		}

		return new TreePath(nodePath);
	}
	
	/**
	 * Scans children from last to first; index is used only in the log message.
	 */
	private static ProductNode findChild(ProductNode parent, Object object, int index) {
		for(int count=parent.getChildCount(); count > 0; count--) {
			ProductNode child = (ProductNode) parent.getChildAt(count - 1);
			if(child.equals(object))
				return child;
		}

		LoggingManager.severe(AdminManagerWRP.class, "Failed to recognize path element "+index+": "+object);
		return null;
	}
	
	/**
	 * Illegal characters become spaces, e.g. "A:B" would give "Recovered A B" if ':' is illegal.
	 */
	public static File defineTargetDir(final File parentDir, final String productName) {
		final String legalProductName = FileLibrary.replaceIllegalCharacters(productName, ' ');
		return new File(parentDir, "Recovered "+legalProductName);
	}
	
	/**
	 * Downloads the product's master file to destinationZipFile, unpacks it into targetDir and deletes the downloaded file.
	 */
	public static void recoverProduct(final DLCCreatorServices creatorServices, final CatalogServices catalogServices, 
			final ProductMetaData productMetaData, final File destinationZipFile, File targetDir, 
			ProgressListener listener, final Stoppable stoppable) throws UserVisibleException
	{
		
		final String productSpecifier = productMetaData.getFileSpecifier();
		// Fetched outside the try, so a failure here propagates unwrapped and no temp file cleanup
		// runs.
		final DLCDownloadData master = creatorServices.getProductMasterFile(productSpecifier);

		try {			
			ContentMarketplaceWRP.performSmartDownload(master, destinationZipFile, listener, stoppable, catalogServices);
			
			// If the download was stopped, unpacking is skipped but the temp file is still removed
			// below.
			if(stoppable.stillAlive()) {
				GlavBall glavBall = new GlavBall(destinationZipFile, 1);
				try {
					// Surrounding whitespace is trimmed from the target directory name and
					// targetDir is repointed to the trimmed name.
					String raw = targetDir.getName();
					String safe = raw.trim();
					if(!raw.equals(safe)) {
						LoggingManager.warn(MyProductsArea.class, "Trimmed whitespace from dir: '"+raw+"'");
						targetDir = new File(targetDir.getParentFile(), safe);
					}
					
					glavBall.unpackAllToDir(targetDir, stoppable, listener);
				} finally {
					try {
						// A close failure is only logged, so it cannot replace an exception from
						// unpacking.
						glavBall.close();
					} catch (Exception e) {
						LoggingManager.warn(AdminManagerWRP.class, "Failed to close glavBall", e);
					}
				}
			}
		} catch (Exception e) {
			// Every failure from download or unpack, including UserVisibleException, is rewrapped
			// with this message.
			throw new UserVisibleException("Failed to recover Product", e);
		} finally {
			// The temporary zip is removed on success, failure and stop alike.
			if(destinationZipFile.exists()) {
				destinationZipFile.delete();
			}
		}
	}

	/**
	 * Every root node equals every other root node, which lets restoreSelection match a predicted
	 * root against the current one.
	 */
	static private class ProductRootNode extends ProductNode {

		private ProductRootNode() {
			super("Root");
		}
		
	}
	
	static private class ProductLeafNode extends ProductNode {
		
		private final ProductMetaData product;
		
		private ProductLeafNode(final String name, ProductMetaData product) {
			super(name);
			this.product = product;
		}
		
	}
	
	static private class ProductFolderNode extends ProductNode {
		
		private ProductFolderNode(final String label) {
			super(label);
		}
	}
	
	/**
	 * Nodes are equal when their classes and labels match, so a folder and a leaf with the same
	 * label are not equal.
	 */
	static private abstract class ProductNode extends JAdvTreeNode {
		
		private ProductNode(final String label) {
			super(label);
		}
		
		private String label() {
			return (String) getUserObject();
		}
		
		@Override
		public boolean equals(Object obj) {
			Class<?> definition = getClass();
			if(!definition.equals(obj.getClass()))
				return false;
			
			return label().equals(((ProductNode) obj).label());
		}
		
	}

	/**
	 * Derives a target directory from folders on the selected path, e.g. Root > Maps > Dungeons >
	 * Crypt gives "Maps/Dungeons/". After creation it builds a predicted path of fresh nodes (leaf
	 * with null product) from the new specifier, which rebuildTree resolves to real nodes after
	 * the refresh.
	 */
	private class CreateNewAction extends AbstractAction {
		private CreateNewAction() {
			super("New...");
		}

		public void actionPerformed(ActionEvent e) {
			TreePath existingSelection = productTree.getSelectionPath();
			String targetDir = "";
			if(null != existingSelection) {
				Object[] objects = existingSelection.getPath();
				for(int i=1; i < objects.length; i++) {
					if(objects[i] instanceof ProductFolderNode)
						targetDir += objects[i] + SEPARATOR;
				}
			}
			
			CreateNewProductWRP wrp = new CreateNewProductWRP(adminWrp.svcCreator(), targetDir, MyProductsArea.this);
			wrp.showDialog(blocker);
			
			if(wrp.isCanceled())
				return;
			
			String newFile = wrp.getCreatedSpecifier();
			if(null != newFile) {
				StringTokenizer tokenizer = new StringTokenizer(newFile, SEPARATOR);
				ArrayList<ProductNode> path = new ArrayList<ProductNode>();
				path.add(new ProductRootNode());
				
				while(tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					if(tokenizer.hasMoreTokens()) {
						path.add(new ProductFolderNode(token));
					} else {
						path.add(new ProductLeafNode(token, null));
					}
				}
				
				selectedPath = new TreePath(path.toArray());
			}
			
			// Reached whenever the dialog was not canceled, even if no specifier came back.
			startRefresh();
		}
	}
	
	/**
	 * Folders sort before leaves; within each group labels compare case-insensitively.
	 */
	private static class NodeComparator implements Comparator<ProductNode> {
		public int compare(ProductNode node1, ProductNode node2) {
			boolean node1folder = node1 instanceof ProductFolderNode;
			boolean node2folder = node2 instanceof ProductFolderNode;
			
			if(node1folder && node2folder) {
				return node1.label().compareToIgnoreCase(node2.label());
			}
			
			if(node1folder)
				return -1;
			
			if(node2folder)
				return 1;
			
			return node1.label().compareToIgnoreCase(node2.label());
		}
	}
	
	private class InititializeLogic extends BlockerControl {
		
		private InititializeLogic() {
			super(InititializeLogic.class.getName(), "Initializing "+_company.getCompanyName()+"...", blocker, false);
			// A zero delay shows the blocker at once rather than after a wait.
			setBlockDelay(0);
			startThread();
		}

		@Override
		protected void work() {
			try {
				SwingSafe.providePause(1500L);
				refresh();
			} catch (Exception e) {
				String message = "Failed to build content, please contact Support.";
				D20LF.Dlg.showError(blocker, message , e);
				// On failure the blocker content is replaced by the message, so the tree is not
				// shown.
				blocker.setContent(LAF.Label.common(message));				
			}
		}
		
	}

	/**
	 * Runs the service call on the caller's thread and filters by exact company ID.
	 */
	static List<ProductMetaData> getProductsForCompany(DLCCreatorServices svc, final CompanyDetails company) {
		List<ProductMetaData> list = svc.getAllProductInfo();
		LoggingManager.debug(MyProductsArea.class, "Found "+list.size()+" products");
		
		List<ProductMetaData> finalList = new ArrayList<ProductMetaData>();

		int targetId = company.getId();
		
		for(ProductMetaData product : list) {
			int companyId = product.getCompanyID();
			if(companyId == targetId)
				finalList.add(product);
		}
		
		LoggingManager.debug(MyProductsArea.class, "Matched "+finalList.size()+" products to: "+company.getCompanyName());
		return finalList;
	}

	void refresh() throws Exception {
		// Must run off the event thread; the fetch blocks, while the list swap and rebuild are
		// posted back to the event thread so productList and the tree are touched only there.
		SwingSafe.throwIfEventThread();
			
	    List<ProductMetaData> matchingProductInfos = getProductsForCompany(adminWrp.svcCreator(), _company);

	    SwingSafe.runLater(new SafeRunnable("doIt") {
			@Override
			protected void safeRun() {
				MyProductsArea.this.productList.clear();
			    MyProductsArea.this.productList.addAll(matchingProductInfos);
			    MyProductsArea.this.rebuildTree();
			}
	    });
	}
}
