/*
 * Shows one image scaled to best fit the component, loading it from a URL off the event thread
 * behind an animated "Loading..." blocker. A request counter lets only the latest assignImage call
 * install its result. Failed or empty loads fall back to a "?" placeholder that is built once per
 * color and cached in a shared map. With no image, painting draws a faint outline instead.
 */
package com.calsatro.d20.common.live.market;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class BalancedImageArea extends JComponent
{
	private Image image;
	private final BlockerView blocker;
	
	public BalancedImageArea()
	{
		blocker = MarketLAF.Area.blocker(PanelFactory.newClearPanel());
		blocker.setAnimated(true);
		
		setLayout(new BorderLayout());
		add(blocker);
	}
	
	public BalancedImageArea(Image image)
	{
		this();
		this.image = image;
	}
	
	public BalancedImageArea(String url)
	{
		this();
		assignImage(url);
	}
	
	/**
	 * Bumped on every assignImage call; a load whose captured id no longer matches it is obsolete.
	 */
	private volatile int loadCounter = 0;
	
	public void assignImage(final String url)
	{
		SwingSafe.throwIfNotEventThread();
		
		loadCounter+=1;
		
		// Clearing first shows the empty outline while loading; a null url stops here, having
		// already invalidated any pending load.
		image = null;
		repaint();
		
		if(null == url)
			return;
		
		class LoadImageLogic extends BlockerControl
		{
			private final int requestId;
		
			LoadImageLogic(int requestId)
			{
				super(LoadImageLogic.class.getName(), "Loading...", blocker, false);
				this.requestId = requestId;
				setBlockDelay(750);
				startThread();
			}
		
			@Override
			protected void work()
			{
				final ImageIcon icon = loadIcon(url);
				
				D20LF.swingSafe(new SafeRunnable("assignImage")
				{
					@Override
					protected void safeRun()
					{
						// Calls A then B raise the counter to 1 then 2; when A's load finishes, 1
						// differs from 2, so its icon is dropped.
						if(requestId == loadCounter)
						{
							// A URL that yields no readable image gives a non-positive icon size,
							// so the placeholder is used instead.
							if(icon.getIconWidth()>0 &&
								icon.getIconHeight()>0)
							{
								image = icon.getImage();
							}
							else
							{
								LoggingManager.warn(BalancedImageArea.class, "No icon returned for: "+url);
								image = buildMIA(BalancedImageArea.this).getImage();
							}
							
							repaint();
						}
						else
							LoggingManager.debug(LoadImageLogic.class, "Discarding obsolete load");
					}
				}, true);
			}
		}
		
		new LoadImageLogic(loadCounter);
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		if(null!=image)
		{	
			Rectangle container = new Rectangle(getSize());
			D20ImageEffects.drawBestFit((Graphics2D)g, image, container, this);
		}
		else
		{
			g.setColor(new Color(0, 0, 0, 100));
			Dimension size = getSize();
			g.drawRect(0, 0, size.width-1, size.height-1);
		}
	}
	
	private ImageIcon loadIcon(String url)
	{
		if(null != url && !url.isEmpty())
		{
			try
			{
				URL loc = new URL(url);
				return new ImageIcon(loc);
			}
			catch(Exception e)
			{
				LoggingManager.warn(BalancedImageArea.class, "Failed to build image", e);
			}
		}
		
		// A null, empty or malformed URL, or any failure while building the icon, returns the
		// black placeholder.
		return buildMIA(this); // defaults to black
	}
	
	private static Map<Color, ImageIcon> iconCache = new HashMap<Color, ImageIcon>();
	
	public static ImageIcon buildMIA(ImageObserver ob, Color color)
	{
		// Locking the cache keeps one entry per color even when the loader threads call this, so
		// repeat calls get the same ImageIcon.
		synchronized(iconCache)
		{
			ImageIcon cache = iconCache.get(color);
			if(null!=cache)
				return cache;
			
			BufferedImage image = JAdvImageFactory.newLabelImage("?", D20LF.F.common(150), color);
			int unclipped = image.getHeight();
			// The label is redrawn shifted up by a tenth of its height, so a 200-row label is
			// drawn at y = -20, losing its top 20 rows on a canvas that is still 200 high.
			int clippedHeight = (int)(unclipped * 0.10);
			BufferedImage clipped = JAdvImageFactory.newImageARGB(image.getWidth(), unclipped);
			clipped.getGraphics().drawImage(image, 0, -clippedHeight, ob);
			ImageIcon put = new ImageIcon(clipped);
			iconCache.put(color, put);
			return put;
		}
	}
	
	static ImageIcon buildMIA(ImageObserver ob)
	{
		return buildMIA(ob, Color.BLACK);
	}
}
