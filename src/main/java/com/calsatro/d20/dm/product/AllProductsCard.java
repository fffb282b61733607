/*
 * Shows the publisher company's Marketplace products in a sortable table and opens the cards that
 * create, edit or recover them. When the card is built, it loads the category list and fetches the
 * company's products from the server behind a blocking "Synchronizing..." control. The table is
 * then filled on the Swing event thread. Each row holds server metadata. Where the publisher model
 * has a local blueprint for that product id, the blueprint's name, category, price and upload
 * state take precedence. Child cards call back into this card to add or refresh rows, claim a
 * unique file specifier, check name clashes and validate input fields.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserVC;
import com.calsatro.d20.common.lf.LastUpdatedCellRenderer;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.laf.card.AbstractCard;
import com.calsatro.d20.laf.card.MessageCard;
import com.calsatro.d20.laf.card.OKCard;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

final class AllProductsCard extends OKCard
	{
    private static final Logger LOG = Logger.getLogger(AllProductsCard.class);
    
	/**
	 * Connection reused for synchronizing. When null, a new one is opened through the wrapper each
	 * time products are synchronized.
	 */
	private final GMLive gmLive;
	
	private MultiSortTable productTable;
	private JComponent centerPanel;
	private ProductPublisherModel publisherModel;
	private ProductTableModel productTableModel;
	private JButton editButton;
	/**
	 * Sorted, de-duplicated category names. This is null until loadCategories has run.
	 */
	private Vector knownCategories;
	
	AllProductsCard()
		{
		this(null);
		}
	
	AllProductsCard(GMLive gmLive)
    	{
		this.gmLive = gmLive;
    	}
  
	@Override
	protected JButton buildOKButton()
		{
		return LAF.Button.alternate(new AbstractAction("Close") {
				@Override
				public void actionPerformed(ActionEvent e)
					{
					doOK();
					}
			});
		}

	/**
	 * Prefixes the company name and a slash, then appends an increasing counter until no row's
	 * file specifier matches exactly. Each attempt rescans the whole list. For example, for
	 * company Co and specifier maps, it tries Co/maps, then Co/maps1, then Co/maps2, and returns
	 * the first one that is free.
	 */
	String findUniqueSpecifier(String desiredSpecifier)
		{
		String desired = publisherModel.getCompany().getName() + '/' + desiredSpecifier;
		boolean mine = false;
		String mySpecifier = desired;
		int suffix = 0;
		while(!mine)
			{
			boolean collision = false;
			for(ProductRow row:productTableModel.accessList())
				{
				String yourSpecifier = row.metaData.getFileSpecifier();
				if(yourSpecifier.equals(mySpecifier))
					{
					collision = true;
					break;
					}
				}
			
			if(collision)
				{
				mySpecifier = desired + ++suffix;
				LOG.info("Collision, attempting specifier: "+mySpecifier);
				}
			else
				mine = true;
			}
		
		LOG.info("Found unique specifier: "+mySpecifier);
		return mySpecifier;
		}

	/**
	 * Inserts at the top rather than re-sorting, so a newly created product appears first until
	 * the table is rebuilt.
	 */
	void pokeNewProduct(ProductMetaData metaData)
		{
		productTableModel.accessList().add(0, new ProductRow(metaData));
        productTableModel.fireTableDataChanged();
		}

	/**
	 * Replaces the first row found with the same id, scanning from the end. A null argument or an
	 * unknown id changes no row, but the table still gets a data-changed event and repaints.
	 */
	void recognizeUpdatedProduct(ProductMetaData metaData)
		{
		if(null != metaData)
			{
			List<ProductRow> list = productTableModel.accessList();
        	int id = metaData.getId();
			for(int index = list.size(); index--> 0; )
        		{
				ProductRow row = list.get(index);
        		if(row.metaData.getId() != id)
        			continue;
        		
        		LOG.debug("Updated row: "+metaData);
        		list.set(index, new ProductRow(metaData));
        		break;
        		}
			}

		productTableModel.fireTableDataChanged();
		}

	/**
	 * Builds a fresh model and table on each call and adds its scroll pane to centerPanel, so
	 * centerPanel must already exist. OK is re-enabled just before this runs.
	 */
	private void populateTable(List<ProductMetaData> products)
		{
        List<ProductRow> list = new ArrayList<ProductRow>();
        for(ProductMetaData product:products)
            list.add(new ProductRow(product));
        
        Collections.sort(list, new ProductComparator());
        
        productTableModel = new ProductTableModel();
        productTableModel.assignList(list);
        productTable = LAF.Table.common();
        productTable.setModel(productTableModel);
        productTable.addMouseListener(new EliteMouseAdapter() {
				@Override
				public void mousePressed(MouseEvent event)
					{
					// A double left click acts like pressing Edit, so it inherits Edit's
					// single-selection check.
					if(event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2)
						editButton.doClick();
					}
			});
		
		// Column indices come from the ProductTableModel constants and must match the order of
		// declareColumns.
		TableColumnModel tc = productTable.getColumnModel();
		tc.getColumn(ProductTableModel.LIVE).setMaxWidth(28);
		tc.getColumn(ProductTableModel.STATUS).setPreferredWidth(120);
		tc.getColumn(ProductTableModel.STATUS).setMaxWidth(120);
		tc.getColumn(ProductTableModel.GOLD).setMaxWidth(40);
		
        centerPanel.add(LAF.Area.sPane(productTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        
        centerPanel.validate();
        centerPanel.repaint();
		}

	private static class ProductRow
		{
		private final ProductMetaData metaData;

		ProductRow(ProductMetaData metaData)
			{
			this.metaData = metaData;
			}
		}
	
    /**
     * Orders rows so that those with a local blueprint come first, newest upload time first. Among
     * equal times, rows with local changes come first, then uploaded rows. Remaining ties, and
     * rows without a blueprint, fall back to category and then name, both ignoring case.
     */
    private class ProductComparator implements Comparator<ProductRow>
    	{
			public int compare(ProductRow a, ProductRow b)
				{
				ProductBlueprintModel bpA = blueprintFor(a);
				ProductBlueprintModel bpB = blueprintFor(b);
				
				// A row without a blueprint sorts after one that has a blueprint.
				if(null == bpA && null != bpB)
					return 1;
				
				if(null != bpA && null == bpB)
					return -1;
				
				if(null != bpA && null != bpB)
					{
					long workingA = bpA.getLastUploaded();
					long workingB = bpB.getLastUploaded();
					// Descending order: an upload time of 200 sorts before one of 100.
					if(workingB > workingA)
						return 1;
					else if(workingB < workingA)
						return -1;
					else
						{
						boolean changedA = bpA.isLocalChanges();
						boolean changedB = bpB.isLocalChanges();
						if(changedB && !changedA)
							return 1;
						else if(changedA && !changedB)
							return -1;
						
						boolean uploadedA = bpA.isUploaded();
						boolean uploadedB = bpB.isUploaded();
						if(uploadedB && !uploadedA)
							return 1;
						else if(uploadedA && !uploadedB)
							return -1;
						}
					}
				
				int compare = a.metaData.getCategory().compareToIgnoreCase(b.metaData.getCategory());
				if(compare > 0)
					return 1;
				else if(compare < 0)
					return -1;
				else
					return a.metaData.getName().compareToIgnoreCase(b.metaData.getName());
				}

    	}
	
	/**
	 * Returns null when the product is not managed locally, and callers branch on that.
	 */
	private ProductBlueprintModel blueprintFor(ProductRow row)
    	{
    	return publisherModel.peekBlueprint(row.metaData.getId());
    	}

	private JComponent buildToolbar()
		{
		JComponent area = LAF.Area.clear(new GridLayout(1, 0, 2, 0));
		area.add(LAF.Button.common(new NewAction()));
		// Kept in a field so that a double-click in the table can trigger the same action.
		this.editButton = LAF.Button.common(new EditAction());
		area.add(this.editButton);
		area.add(LAF.Button.common(new RecoverAction()));
		area.add(LAF.Button.common(new OptionsAction()));
		return area;
		}
	
	@Override
	protected JComponent buildCenterContent()
		{
		final ProductPublisherWRP wrp = (ProductPublisherWRP)peekWRP();
        this.publisherModel = wrp.peekModel();
        // Without a company, there is nothing to list, so OK (Close) stays enabled and a message
        // card is shown instead. With a company, OK is disabled until the product list has
        // arrived.
        if(this.publisherModel.hasCompany())
        	{
        	setEnabledOK(false);
        	wrp.pokeTitleSuffix("- "+publisherModel.getCompany().getName());
        	// This starts before centerPanel is assigned below. The table is added later through
        	// SwingUtilities.invokeLater in populateTable, which needs both centerPanel and
        	// editButton.
        	synchronizeProducts();
        	}
        else
        	{
        	setEnabledOK(true);
        	pokeCard(new MessageCard("Unexpected lack of Publisher. Please contact Support."));
        	}
        
        this.centerPanel = LAF.Area.clear(0, 2);
        this.centerPanel.setBorder(D20LF.Brdr.padded(2));
        this.centerPanel.add(buildToolbar(), BorderLayout.NORTH);
        						
		return this.centerPanel;
		}
	
	private void synchronizeProducts()
		{
		new AbstractCard.AbstractBlockerControl("Synchronizing...")
			{
			@Override
			protected void doLogic()
				{
				loadCategories();
				
				GMLive gmLive = null;
				ProductPublisherWRP wrp = (ProductPublisherWRP) peekWRP();
				try
					{
					// Uses the connection supplied to the constructor if there is one; otherwise
					// it asks the wrapper to connect. A UserCancelledException from that prompt
					// closes the window.
					gmLive = null != AllProductsCard.this.gmLive?AllProductsCard.this.gmLive:wrp.connect();
				
					try
						{
    					ProductPublisherModel model = wrp.peekModel();
    					CompanyHandle companyHandle = model.getCompany();

    					// The list is final so the Runnable below can hand it to populateTable on
    					// the event thread.
    					final List<ProductMetaData> products = ProductPublisherWRP.peekProductsForCompany(gmLive.peekCreator(), companyHandle);
        				
        				SwingUtilities.invokeLater(new Runnable() {
								public void run()
									{
								    setEnabledOK(true);
									populateTable(products);
									}
        					});
    					}
    				catch(LiveConnectionException e)
    					{
    					D20LF.Dlg.showError(wrp, "Failed to synchronize with Server.", e);
    					// On a server failure, the error is shown and the whole window closes
    					// rather than showing an empty table.
    					disposeWindow();
    					}
    				finally
    					{
    					// Disconnects whether or not listing succeeded, including a connection
    					// that was supplied through the constructor.
    					gmLive.disconnect();
    					}
					}
				catch(UserCancelledException e)
					{
					disposeWindow();
					}
				catch(Exception e)
					{
					D20LF.Dlg.showError(wrp, "Unexpected exception synchronizing with Server.", e);
					disposeWindow();
					}
				}

			private void loadCategories()
				{
				Set set = new HashSet();
		        try
		        	{
		        	// Expects one category per line. A download failure shows the error and falls
		        	// back to the built-in list.
		        	String rawList = ProductPublisherWRP.downloadFile("Categories", "http://www.vendor.example/MarketplaceWeb/categories.txt");
		        	for(StringTokenizer st=new StringTokenizer(rawList, "\n"); st.hasMoreTokens();)
		        		set.add(st.nextToken());
		        	}
		        catch(UserVisibleException e)
		        	{
		        	D20LF.Dlg.showError(peekWRP(), e);
		        	for(String token:defaultCategories())
		        		set.add(token);
		        	}
			    
			    // The HashSet drops repeated names, including the ones repeated in the defaults,
			    // before the Vector is sorted alphabetically.
			    knownCategories = new Vector(set);
			    Collections.sort(knownCategories);
				}
			};
		}
	
	private static String[] defaultCategories()
		{
		return  new String[] {
				"Overhead Tokens", "D&D 3.5 Supplement", "Fantasy Maps",
				"D&D 3.5 Module", "D&D 3.5 Mini", "Rules",
				"Standard Tokens", "Overhead Tokens", "Map Tile Sets",
				"Pathfinder Adventure Path", "Ship Tile Sets", "Pathfinder Supplement",
				"Pathfinder Adventure", "Core Books", "D&D 3.5 Module",
				"Pathfinder Module"
			};
		}
	
	/**
	 * Maps each row to five columns. Name, category and price come from the local blueprint when
	 * there is one, otherwise from the server metadata. Live shows the published flag as a Boolean
	 * so it renders as a checkbox.
	 */
	private class ProductTableModel extends AbstractTableModelBackedByList<ProductRow>
		{
		static final int LIVE		= 0;
		static final int NAME		= 1;
		static final int STATUS		= 2;
		static final int CATEGORY	= 3;
		static final int GOLD		= 4;
		
		@Override
		public Object resolveValue(ProductRow row, int column)
			{
			final ProductMetaData metaData = row.metaData;
			final ProductBlueprintModel model = blueprintFor(row);
			
			switch (column)
				{
				case NAME:
					return nameOf(metaData, model);
				case STATUS:
					return statusOf(metaData, model);
				case CATEGORY:
					return categoryOf(metaData, model);
				case GOLD:
					return goldOf(metaData, model);
				case LIVE:
					return row.metaData.isPublished();
				default:
					return "?";
				}
			}
		
		private String nameOf(final ProductMetaData metaData, final ProductBlueprintModel model)
        	{
			return null != model?model.getHandle().getName():metaData.getName();
        	}
		
		private String categoryOf(final ProductMetaData metaData, final ProductBlueprintModel model)
        	{
			return null != model?model.getHandle().getCategory():metaData.getCategory();
        	}
		
		private int goldOf(final ProductMetaData metaData, final ProductBlueprintModel model)
        	{
			return null != model?model.getHandle().getPrice():metaData.getPrice();
        	}
		
		/**
		 * Fills the column headed "Last Uploaded". It shows "Remote only" without a blueprint and
		 * "*Local changes" when there are unsaved edits; otherwise it shows the formatted upload
		 * time.
		 */
		private String statusOf(final ProductMetaData metaData, final ProductBlueprintModel model)
        	{
			if(null == model)
				return "Remote only";
			
			if(model.isLocalChanges())
				return "*Local changes";
			
			return LastUpdatedCellRenderer.format(model.getLastUploaded());
        	}
		
		private Long lastUploadedOf(ProductRow row)
			{
			ProductBlueprintModel bp = publisherModel.peekBlueprint(row.metaData.getId());
			if(null != bp)
				return bp.getLastUploaded();
			
			return -1L;
			}
		
		public String[] declareColumns()
			{
			return new String[]{"Live","Product Name", "Last Uploaded", "Category", "Gold"};
			}
		
		@Override
		public Class<?> getColumnClass(int c)
			{
			switch (c)
				{
				case LIVE:
					return Boolean.class;
	
				default:
					return super.getColumnClass(c);
				}
			}
		}
	
    /**
     * Runs process only when exactly one row is selected. Zero or several selected rows produce an
     * error dialog instead.
     */
    private abstract class SingleSelectionAction extends AbstractAction
    	{
    	SingleSelectionAction(String text)
    		{
    		super(text);
    		}

    	@Override
    	public final void actionPerformed(ActionEvent ignore)
    		{
    		int[] rows = productTable.getSelectedModelRows();
    		if(rows.length == 1)
    			process(productTableModel.accessRow(rows[0]));
    		else
    	    	D20LF.Dlg.showError(peekWRP(), "Please select exactly one Product and try again.");
    		}

		protected abstract void process(ProductRow accessRow);

    	}
    
    private class EditAction extends SingleSelectionAction
    	{
    	EditAction()
        	{
        	super("Edit");
        	putValue(Action.SHORT_DESCRIPTION, "Edits the selected Product");
        	}

		@Override
		protected void process(ProductRow row)
			{
			final int id = row.metaData.getId();
			if(!publisherModel.hasBlueprint(id))
				{
				if(!D20LF.Dlg.showConfirmation(peekWRP(), "This Product is not being managed locally by the Campaign. Any changes made will overwrite the Server copy. Are you sure?"))
					return;
				
				final ProductBlueprintModel addedModel = publisherModel.addBlueprint(new ProductHandle(row.metaData));
				new AbstractCard.AbstractBlockerControl("Saving...")
					{
					@Override
					protected void doLogic()
						{
						ProductPublisherWRP wrp = (ProductPublisherWRP)peekWRP();
						wrp.saveModel();
		            	openEditor(addedModel);
						}
					};
				}
			else
				{
				ProductBlueprintModel model = publisherModel.peekBlueprint(id);
				openEditor(model);
				}
			}

		private void openEditor(final ProductBlueprintModel model)
        	{
			pokeCard(new ManageProductCard((ProductPublisherWRP)peekWRP(), model, AllProductsCard.this));
        	}
    	}
    
    private class NewAction extends AbstractAction
    	{
    	NewAction()
        	{
        	super("New");
        	}

		@Override
		public void actionPerformed(ActionEvent e)
			{
			pokeCard(new NewProductCard(AllProductsCard.this));
			}
    	}
    
    private class RecoverAction extends SingleSelectionAction
    	{
    	RecoverAction()
        	{
        	super("Recover");
        	putValue(Action.SHORT_DESCRIPTION, "Recover the original Product assets uploaded to the Marketplace.");
        	}

		@Override
		protected void process(ProductRow row)
			{
			pokeCard(new RecoverProductCard(AllProductsCard.this, row.metaData));
			}
    	}

    private class OptionsAction extends AbstractAction
    	{
    	OptionsAction()
        	{
        	super("Options");
        	}

		@Override
		public void actionPerformed(ActionEvent e)
			{
			final ProductPublisherWRP wrp = (ProductPublisherWRP)peekWRP();
			final PublisherOptionsWRP optionsWRP = new PublisherOptionsWRP(wrp);
			optionsWRP.showDialog(peekWRP());
			
			if(!optionsWRP.isCancelled())
				{
				// Option changes are applied to the model and saved only when the dialog was not
				// cancelled.
				optionsWRP.apply(publisherModel);
				
				new AbstractCard.AbstractBlockerControl("Saving...")
					{
					@Override
					protected void doLogic()
						{
						wrp.saveModel();
						}
					};
				}
			}
    	}
    
	/**
	 * Returns the shared Vector itself, not a copy.
	 */
	Vector peekKnownCategories()
		{
		return this.knownCategories;
		}

	/**
	 * An empty result moves focus to the offending component and throws a message naming the
	 * missing field. Any other value is returned unchanged.
	 */
	static String acquire(String verbose, String result, JComponent componentToFocus) throws UserVisibleException
		{
		if(result.isEmpty())
			{
			componentToFocus.requestFocus();
			throw new UserVisibleException("Please enter the "+verbose+" for this Product.");
			}
		else
			return result;
		}

	/**
	 * Trims the text first, so a field containing only spaces counts as empty.
	 */
	static String acquire(String verbose, JTextField field) throws UserVisibleException
		{
		return acquire(verbose, field.getText().trim(), field);
		}
	
	/**
	 * When the file is optional, the filename is returned as-is, even if it is empty. When it is
	 * required, the path must be non-empty and name an existing regular file; otherwise the
	 * picker's text field gets focus and a UserVisibleException is thrown.
	 */
	static String acquire(String verbose, FileChooserVC picker, boolean isRequired) throws UserVisibleException
		{
		final String path = picker.peekFilename();
		if(!isRequired)
			return path;
		else
			{
			final String result = acquire("path to the "+verbose+" file", path, picker.peekTextField());
			if(new File(result).isFile())
				return result;
			else
				{
				picker.peekTextField().requestFocus();
				throw new UserVisibleException("Unable to access the "+verbose+" file: "+result);
				}
			}
		}
	
	@Override
	protected void recognizeOK()
		{
		// Closing disposes the whole window, not only this card.
		disposeWindow();
		}
	
	static class ExistingProductByNameException extends UserVisibleException
    	{
		ExistingProductByNameException()
	    	{
	    	super("There is already a product by this Name. Please choose a different one.");
	    	}
    	}

	/**
	 * Matches the name exactly and case-sensitively against the local blueprint name when there is
	 * one, otherwise against the server name. The row whose id equals excludeId is skipped, so a
	 * product can keep its own name when edited.
	 */
	boolean hasProductByName(String name, int excludeId)
		{
		for(ProductRow row:productTableModel.accessList())
			{
			int id = row.metaData.getId();
			String existingName = publisherModel.hasBlueprint(id)
								?publisherModel.peekBlueprint(id).getHandle().getName()
								:row.metaData.getName();
			
			if(existingName.equals(name) && row.metaData.getId() != excludeId)
				return true;
			}

		return false;
		}

	boolean hasProductByName(String name)
		{
		// Passes -1 as the excluded id.
		return hasProductByName(name, -1);
		}
	}
