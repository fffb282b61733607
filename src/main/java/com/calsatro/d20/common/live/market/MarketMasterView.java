/*
 * Master half of the marketplace view. A blocker thread fetches the category's products and the
 * user's owned product IDs. Then, on the Swing thread, it refills the ownership set and builds one
 * summary area per product for the current visualizer. The selected index survives rebuilds and
 * decides what the slave view shows. Swapping visualizers rebuilds the display from the same
 * areas.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

final class MarketMasterView extends JComponent
{
	private final ContentMarketplaceWRP marketplace;
	private final MarketSlaveView slaveView;
	private final List<ProductSummaryArea> areas;
	private final ProductOwnership ownership;

	private MasterViewVisualizer visualizer;
	private final JComponent visualizerHost;
	
	/**
	 * Index into areas of the product shown in the slave view; it falls back to 0 whenever it is
	 * out of range.
	 */
	private int selectedIndex = 0;
	
	MarketMasterView(ContentMarketplaceWRP marketplace, MarketSlaveView slaveView)
	{
		this.marketplace = marketplace;
		this.slaveView = slaveView;
		this.areas = new ArrayList<ProductSummaryArea>();
		this.ownership = new ProductOwnership();
		
		visualizer = new MasterViewVisualizer_HorizontalGallery();
		visualizerHost = PanelFactory.newClearPanel();
		
		setLayout(new BorderLayout());
		add(visualizerHost);
	}
	
	public void assignVisualizer(MasterViewVisualizer visualizer)
	{
		this.visualizer = visualizer;
		rebuild();
	}
	
	private void rebuild()
	{
		visualizerHost.removeAll();
		visualizerHost.add(visualizer.buildVisualizer(areas));
		validate();
		repaint();
		
		// With 3 areas and a stale selectedIndex of 5, area 0 is shown; an empty list clears the
		// slave view.
		if(!areas.isEmpty())
		{
			if(selectedIndex >= areas.size())
				selectedIndex = 0;
			
			showSelected(areas.get(selectedIndex));
		}
		else
			slaveView.showNothing();
	}
	
	private void showSelected(ProductSummaryArea area)
	{
		boolean isP = ownership.contains(area.product.getId());
		slaveView.show(area, isP);
	}
	
	void markOwned(int pid)
	{
		ownership.add(Integer.valueOf(pid));
	}
	
	void refresh(BlockerView blocker)
	{
		class RefreshLogic extends BlockerControl
		{
			RefreshLogic()
			{
				super(RefreshLogic.class.getName(), "Refreshing...", blocker, false);
				startThread();
			}
			
			@Override
			protected void work()
			{
				try
				{
					final List<ProductMetaData> productsForCategory = marketplace.getProductsForCategory();
					LoggingManager.info(MarketMasterView.class, "Retrieved products: "+ObjectLibrary.formatList(productsForCategory, "\n"));
					final List<Integer> ownedProductIDs = marketplace.catalogServices().getOwnedProductIDs();
					
					class Swinger extends SafeRunnable
					{
						Swinger()
						{
							super(Swinger.class.getName());
						}
						
						@Override
						protected void safeRun()
						{
							// Maintain ownership
							ownership.clear();
							// Refilled in place because every area built below receives this same
							// set instance.
							ownership.addAll(ownedProductIDs);
							
							// Areas take the visualizer's compact setting at this moment; a later
							// visualizer swap reuses them without recomputing it.
							areas.clear();
							for(ProductMetaData meta : productsForCategory)
							{
								areas.add(new ProductSummaryArea(meta, 
									ownership, 
									visualizer.compact(),
									new Provider()));
							}
							
							rebuild();
						}
					}
					
					// Ownership, areas and selection change only in this Swing-thread runnable,
					// after both remote calls have succeeded.
					D20LF.swingSafe(new Swinger(), true);
				}
				catch(Exception e)
				{
					LoggingManager.severe(MarketMasterView.class, "Failed to refresh", e);
					
					// Any fetch failure shows an error and closes the whole marketplace window, so
					// a partial catalog is never installed.
					D20LF.Dlg.showError(MarketMasterView.this, "Closing Markeplace due to an unexpected exception, please see log.");
					marketplace.disposeWindow();
				}
			}
			
			private class Provider implements SelectProductActionProvider
			{
				public Action buildSelectProductAction(ProductSummaryArea area, final Ownership ownership)
				{
					class SelectProductAction extends AbstractAction
					{
						public void actionPerformed(ActionEvent e)
						{
							final ProductSummaryArea productArea = area;
							
							slaveView.show(productArea, ownership.isOwned(productArea.product));
							
							// Recording the index lets the next rebuild reselect this product
							// while it is still at that position in areas.
							selectedIndex = areas.indexOf(productArea);
							if(selectedIndex == -1)
							{
								LoggingManager.severe(MarketMasterView.class, "Product not in catalog: "+productArea.product);
								selectedIndex = 0;
							}
						}
					}
					
					return new SelectProductAction();
				}
			}
		}
		
		new RefreshLogic();
	}
	
	boolean allowClosingWindow()
	{
		return slaveView.allowClosingWindow();
	}
	
	private static class ProductOwnership extends HashSet<Integer> implements Ownership
	{
		public boolean isOwned(ProductMetaData product)
		{
			final int digest = product.getId();
			return contains(Integer.valueOf(digest));
		}
	}
}
