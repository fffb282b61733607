/*
 * Hosts extension plugins in a permanent tabletop gump, loading them through a HotFactoryLocator
 * on the relative extensions directory. The first activate, or the Reload menu item, creates a
 * RefreshLogic that runs on its own thread behind the animated blocker. That worker closes the
 * current plugins and saves their state, rescans the jars, and opens each plugin with its own
 * services object and saved state. It then stacks one ExtensionHolder per plugin on the Swing
 * thread. The reloading flag hides plugin submenus and disables Reload while a load runs, and the
 * plugins list is shared between the worker and the UI.
 */
package com.calsatro.d20.common.extensions;

import com.ralvavia.plugin.api.ExtensionPlugin;
import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.plugin.Factory;
import com.calsatro.common.plugin.HotFactoryLocator;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ExtensionsGump extends AbstractTabletopGump
{	
	/**
	 * The minimum size is also the default gump size in buildDefaultModel.
	 */
	private static final int MIN_WIDTH = 126;
	private static final int MIN_HEIGHT = 75;
	
	private final AbstractApp<?> app;
	/**
	 * Stays null until the first activate; after that it is reused and cleared by
	 * disposeExtensions, never replaced.
	 */
	private List<ExtensionPlugin> plugins;
	private BlockerView blocker;
	/**
	 * True from the moment a load is requested until the worker's finally block resets it on the
	 * Swing thread.
	 */
	private boolean reloading;

	public static final String PLUGIN_DIR = "extensions";
	/**
	 * Assigned by the Swing bootstrap task after each load, so pack needs a completed load first.
	 */
	private JPanel content;
	
	public ExtensionsGump(AbstractApp<?> app)
	{
		this.reloading = false;
		this.app = app;
		this.plugins = null;
	}
	
	@Override
	public void activate()
	{
		super.activate();
		
		boolean isFirst = false;
		// The synchronized check lets only one activate call create the list and start the first
		// load.
		synchronized(this)
		{
			if(null==this.plugins)
			{
				isFirst = true;
				this.plugins = new ArrayList<ExtensionPlugin>();
			}
		}
		
		if(isFirst)
		{
			reloading = true;
			// The constructor starts its own worker thread, so no further call is needed.
			new RefreshLogic();
		}
	}

	public static boolean areExtensionsPresent()
	{
		// Checked relative to the working directory, not the campaign root used for state files.
		return new File(PLUGIN_DIR).isDirectory();
	}
	
	private File stateFile(ExtensionPlugin plugin)
	{
		// State lives under campaign root/extensions/state with one file per plugin class, so a
		// class named Dice maps to Dice.state; plugins sharing a simple class name share a file.
		final File stateDir = new File(new File(this.app.accessCampaign().getRoot(), PLUGIN_DIR), "state");
		return new File(stateDir, plugin.getClass().getSimpleName()+".state");
	}
	
	private byte[] loadState(ExtensionPlugin plugin)
	{
		final File stateFile = stateFile(plugin);
		// Returns null when no state file exists or reading fails, so plugins receive null state
		// in both cases.
		if(stateFile.isFile())
			try
			{
				return FileLibrary.getBytesFromSmallFile(stateFile);
			}
			catch (Exception x)
			{
				LoggingManager.warn(ExtensionsGump.class, "Failed to load file: "+stateFile.getAbsolutePath(), x);
			}
		
		return null;
	}
	
	/**
	 * The plugin argument is not used; the whole content panel is revalidated and repainted.
	 */
	void pack(ExtensionPlugin plugin)
	{
		this.content.validate();
		this.content.repaint();
	}

	public void disposeExtensions()
	{
		if(null!=this.plugins)
		{
			try
			{
				// Because the try wraps the whole loop, an exception from one closeExtension ends
				// the loop, skipping later plugins, yet the list is still cleared below.
				for(ExtensionPlugin ex:this.plugins)
				{
					byte[] data = ex.closeExtension();
					// A null result saves nothing and leaves any earlier state file in place.
					if(null!=data)
					{
						File stateFile = stateFile(ex);
						try
						{
							FileLibrary.ensurePathExists(stateFile);
							FileLibrary.writeDataToFile(data, stateFile);
						}
						catch (Exception x)
						{
							LoggingManager.warn(ExtensionsGump.class, "Failed to save Extension state to file: "+stateFile.getAbsolutePath(), x);
						}
					}
					
				}
			}
			catch (Exception x)
			{
				LoggingManager.severe(ExtensionsGump.class, "Failed to dispose", x);
			}
			
			// Cleared in place rather than nulled, so activate does not treat a later call as the
			// first.
			this.plugins.clear();
		}
	}
	
	@Override
	public String accessTitle()
	{
		return "Extensions";
	}

	@Override
	public Dimension defineMinimumSize()
	{
		return new Dimension(MIN_WIDTH, MIN_HEIGHT);
	}

	@Override
	public Icon defineStartMenuIcon()
	{
		return LAF.StartMenu.HELP_ICON;
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu()
	{
		ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
		
		// While a load runs, only the disabled reload item is offered.
		if(!this.reloading)
		{
			if(null!=this.plugins)
			{
				int pluginCount = 0;
				for(ExtensionPlugin ex:this.plugins)
				{
					List<JMenuItem> exItems = ex.buildExtensionContextMenu();
					// Plugins returning null get no submenu; null entries inside the list become
					// separators.
					if(null!=exItems)
					{
						JMenu menu = D20LF.Mn.menu(ex.getPluginName());
						for(JMenuItem item:exItems)
						{
							if(null!=item)
								menu.add(item);
							else
								menu.addSeparator();
						}
						items.add(menu);
						pluginCount++;
					}
				}
				
				// A null entry acts as a separator before the reload item
				if(pluginCount>0)
					items.add(null);
			}
		}
		
		@SuppressWarnings("serial")
		class ReloadAction extends AbstractAction
		{
			ReloadAction()
			{
				// Reads reloading when the menu is built, so a menu opened during a load shows a
				// disabled item.
				if(reloading)
				{
					putValue(NAME, "Reloading...");
					putValue(SHORT_DESCRIPTION, "Please wait for the current loading to complete.");
					setEnabled(false);
				}
				else
				{
					putValue(NAME, "Reload");
					putValue(SHORT_DESCRIPTION, "Reloads all Extensions from disk.");
				}
			}
			
			public void actionPerformed(ActionEvent e)
			{
				// Set before starting the worker so a menu built meanwhile shows the disabled
				// item.
				reloading = true;
				new RefreshLogic();
			}
		}
		items.add(D20LF.Mn.menuItem(new ReloadAction()));
		
		return items;
	}

	@Override
	public boolean isPermanent()
	{
		return true;
	}

	@Override
	public JComponent declarePrimaryFocus()
	{
		return null;
	}

	@Override
	protected JComponent buildGumpContent()
	{
		this.blocker = D20LF.Spcl.blocker(LAF.Area.clear());
		this.blocker.setAnimated(true);
		return this.blocker;
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView host)
	{
		Dimension dim = host.getSize();
		// Centers the minimum-size rectangle in the host; a 1000x600 host gives x=500-63=437 and
		// y=300-37=263.
		return new TabletopGumpModel(new Rectangle((dim.width/2)-(MIN_WIDTH/2), (dim.height/2)-(MIN_HEIGHT/2), MIN_WIDTH, MIN_HEIGHT));
	}
	
	private class ExtensionHolder extends JComponent
	{			
		ExtensionHolder(ExtensionPlugin ex)
		{
			JLabel name = LAF.Label.left(ex.getPluginName());
			name.setName("ExtensionFG");
			
			JComponent head = LAF.Area.synth("ExtensionBG");
			head.add(name);
			
			JComponent area;
			try
			{
				// An exception here is shown in place as a collapsed message in a 50-pixel-high
				// scroll pane, so one failing plugin does not stop the others from being shown.
				area = ex.buildExtensionContent();
			}
			catch(Exception x)
			{
				JScrollPane sPane = LAF.Area.sPane(D20LF.T.info(ObjectLibrary.buildCollapsedExceptionMessage(x), 12));
				sPane.setPreferredSize(new Dimension(10, 50));
				area = sPane;
			}
			
			JPanel foot = LAF.Area.color(head.getBackground());
			// A two-pixel strip in the header colour closes each plugin's block.
			PanelFactory.fixHeight(foot, 2);
			
			setLayout(new BorderLayout());
			add(head, BorderLayout.NORTH);
			add(area, BorderLayout.CENTER);
			add(foot, BorderLayout.SOUTH);
		}
	}
	
	private class RefreshLogic extends BlockerControl
	{		
		RefreshLogic()
		{
			// Uses the blocker built by buildGumpContent to show the loading message.
			super(RefreshLogic.class,"Loading Extensions...", blocker);
			this.startThread();
		}
		
		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		protected void work() 
		{
			try
			{
				MinPause pause = MinPause.quick();
				
				// Current plugins are closed and saved first, so a reload carries each plugin's
				// state through disk.
				disposeExtensions();
				
				HotFactoryLocator locator = new HotFactoryLocator(PLUGIN_DIR);
				// Plugins are added only when the scan reports jar changes; otherwise the list
				// stays empty after the dispose above.
				if(locator.scanForJarChanges())
				{
					ArrayList<Factory> factories = locator.getFactories();
					for(Factory factory:factories)
						plugins.addAll(factory.getPlugins());
				}
				
				for(ExtensionPlugin ex:plugins)
					ex.openExtension(new ExtensionServicesImpl(app, ExtensionsGump.this, ex), loadState(ex));
				
				pause.conclude();
				
				SwingSafe.runLater(new SafeRunnable("Extensions Bootstrap")
				{
					@Override
					protected void safeRun()
					{
						JComponent centerArea = Box.createVerticalBox();
						boolean first = true;
						for(ExtensionPlugin ex:plugins)
						{
							// A 4-pixel strut goes between holders, never before the first.
							if(first == false)
								centerArea.add(Box.createVerticalStrut(4));
							
							centerArea.add(new ExtensionHolder(ex));
							
							first = false;
						}
						// Stored so pack can revalidate it later.
						content = LAF.Area.Hugging.top(centerArea);
						blocker.setContent(LAF.Area.sPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
					}
				});
			}
			catch (Exception x)
			{
				LoggingManager.severe(RefreshLogic.class, "Failed to bootstrap", x);
				// Unlike the success path, this runs on the worker thread rather than through
				// SwingSafe.
				blocker.setContent(LAF.Label.common("Unexpected error please see log"));
			}
			finally
			{
				// Queued on the Swing thread whether the load succeeded or failed, so Reload
				// becomes available again either way.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						reloading = false;
					}
				});
			}
		}
	}
}
