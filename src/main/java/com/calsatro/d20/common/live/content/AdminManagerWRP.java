/*
 * Builds the non-modal, resizable admin manager window. The constructor shows a blocker and starts
 * InititializeLogic on a background thread. That logic takes the server stub from the live frame,
 * casts it to the creator and catalog service interfaces, checks the admin role, and keeps the
 * stub as the admin service only for admins. Content is then built in ShowContentLogic: non-admins
 * get only the marketplace creator area, while admins get tabs whose selection change deactivates
 * the previous area and activates the new one. svcCatalog, svcCreator and peekStub return null
 * until initialization has assigned them.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.common.live.content.license.ManageLicensesArea;
import com.calsatro.d20.common.live.content.license.ManageStatsArea;
import com.calsatro.d20.common.live.content.manage.AnalyzeMarketplaceArea;
import com.calsatro.d20.common.live.content.manage.UpdateMarketplaceArea;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.calsatro.transport2.client.BaseServerStub;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class AdminManagerWRP extends MGWindowReadyPanel
{
	private static final Logger LOG = Logger.getLogger(AdminManagerWRP.class);

	private final LiveFrameWRP _liveFrame;
	/**
	 * The blocker fills the whole window; it shows progress messages during background work and
	 * later holds the built content.
	 */
	private final BlockerView _blocker;

	private BaseServerStub _stub;
	private DLCAdminServices _adminServices;
	private DLCCreatorServices _creatorServices;
	private CatalogServices _catalogServices;
	
	/**
	 * The area most recently activated; it stays null until the first admin area is activated.
	 */
	private AbstractManageArea _activeArea;
	/**
	 * Stays false until InititializeLogic reads the user's authorizations, so before then isAdmin
	 * reports false and svcAdmin throws.
	 */
	private boolean _admin;

	public AdminManagerWRP(LiveFrameWRP liveFrame)
	{
		this._activeArea = null;
		this._admin = false;

		this._liveFrame = liveFrame;

		this._blocker = MarketLAF.Area.blocker(LAF.Area.clear());
		this._blocker.setAnimated(true);

		setLayout(new BorderLayout());
		add(this._blocker);

		setPreferredSize(new Dimension(800, 600));
		setModal(false);
		setResizable(true);
		setHovering(true);

		// Constructing the logic starts its thread, so initialization runs in the background after
		// the constructor returns.
		new InititializeLogic();
	}

	private class InititializeLogic extends BlockerControl
	{
		private InititializeLogic()
		{
			super(InititializeLogic.class.getName(), "Initializing...", AdminManagerWRP.this._blocker, false);
			startThread();
		}

		@Override
		protected void work()
		{
			try
			{
				AdminManagerWRP.this._stub = AdminManagerWRP.this._liveFrame.accessTransport().accessServerStub();
				// Both casts use the same stub object; a failed cast falls into the catch below,
				// which closes the window.
				AdminManagerWRP.this._creatorServices = (DLCCreatorServices) AdminManagerWRP.this._stub;
				AdminManagerWRP.this._catalogServices = (CatalogServices) AdminManagerWRP.this._stub;

				// Role 3 is the admin role
				AdminManagerWRP.this._admin = AdminManagerWRP.this._liveFrame.accessUserHomeServices().getUserAuthorizations().isAuthorizedForRole(3);

				// Non-admins get null here, which makes svcAdmin throw instead of handing out the
				// stub.
				AdminManagerWRP.this._adminServices = AdminManagerWRP.this._admin ? (DLCAdminServices)AdminManagerWRP.this._stub : null;

				SwingSafe.runWait(new ShowContentLogic());
			}
			catch (Exception e)
			{
				// User-visible errors show their own message, and anything else is logged with a
				// contact-support prompt; in both cases the window is then closed.
				if (e instanceof UserVisibleException)
					D20LF.Dlg.showError(AdminManagerWRP.this._blocker, (UserVisibleException) e);
				else
				{
					String title = "Failed to initialize";
					LOG.error(title, e);
					D20LF.Dlg.showErrorContactSupport(AdminManagerWRP.this._blocker, title);
				}

				AdminManagerWRP.this.disposeWindow();
			}
		}

		class ShowContentLogic extends SafeRunnable
		{

			ShowContentLogic()
			{
				super(ShowContentLogic.class.getName());
			}

			@Override
			protected void safeRun()
			{
				try
				{
					// The creator area is the whole content for non-admins and becomes the Manage
					// Products tab for admins.
					JComponent content = new MarketplaceCreatorArea(AdminManagerWRP.this);
					
					if(isAdmin())
					{
						final JTabbedPane tabs = D20LF.Spcl.tabs();

						final ManageLicensesArea firstArea = new ManageLicensesArea(AdminManagerWRP.this);
						tabs.addTab("Manage Users", firstArea);
						tabs.addTab("Analyze Marketplace", new AnalyzeMarketplaceArea(AdminManagerWRP.this));
						tabs.addTab("Update Marketplace", new UpdateMarketplaceArea(AdminManagerWRP.this));
						tabs.addTab("Manage Products", content);
						tabs.addTab("Manage Companies", new ManageCompaniesArea(AdminManagerWRP.this));
						tabs.addTab("Generate Stats", new ManageStatsArea(AdminManagerWRP.this));
						tabs.addChangeListener(new KeepAliveChangeAdapter(AdminManagerWRP.this));
						tabs.addChangeListener(new ChangeListener()
						{
							@Override
							public void stateChanged(ChangeEvent e)
							{
								if(null != AdminManagerWRP.this._activeArea)
								{
									try
									{
										AdminManagerWRP.this._activeArea.deactivate();
									}
									catch (Exception eDeactiv)
									{
										LOG.error("Failed to deactivate: "+AdminManagerWRP.this._activeArea, eDeactiv);
									}
								}
								
								// Every tab component must be an AbstractManageArea for this cast
								// to work. A failure to deactivate is logged and does not stop the
								// new tab from being activated.
								AbstractManageArea area = (AbstractManageArea)tabs.getSelectedComponent();
								area.activate();
								AdminManagerWRP.this._activeArea = area;
							}
						});
						
						// The first tab is selected while it is added, before this listener
						// exists, so it gets no change event and is activated here instead,
						// deferred until after the content is set.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								firstArea.activate();
								AdminManagerWRP.this._activeArea = firstArea;
							}
						});
						
						content = tabs;
					}

					AdminManagerWRP.this._blocker.setContent(content);
				}
				catch (Exception e)
				{
					// On failure the blocker shows this message as a plain label rather than
					// staying empty.
					String msg = "Failed to build content, please contact Support.";
					D20LF.Dlg.showError(AdminManagerWRP.this._blocker, msg, e);
					AdminManagerWRP.this._blocker.setContent(LAF.Label.common(msg));
				}
			}
		}
	}

	public CatalogServices svcCatalog()
	{
		return this._catalogServices;
	}

	public DLCCreatorServices svcCreator()
	{
		return this._creatorServices;
	}

	/**
	 * Throws rather than returning null, so a caller that is not admin, or that runs before
	 * initialization, fails at once.
	 */
	public DLCAdminServices svcAdmin()
	{
		if(null == this._adminServices)
			throw new UnsupportedOperationException("calling code incorrectly believes that it's admin");
		
		return this._adminServices;
	}

	@Override
	public String getTitle()
	{
		return LiveFrameWRP.decorateTitle("Admin Manager");
	}

	boolean isAdmin()
	{
		return this._admin;
	}

	public BaseServerStub peekStub()
	{
		return this._stub;
	}

	public void keepAlive()
	{
		this._liveFrame.keepAlive();
	}

	/**
	 * Puts a label of the title plus a colon above the content with a 2-pixel gap; e.g. "Users"
	 * becomes "Users:".
	 */
	static JComponent buildContent_Titled(final String title, final JComponent content)
	{
		final JComponent container = LAF.Area.clear(new BorderLayout(0, 2));
		container.add(LAF.Label.common(title + ':'), BorderLayout.NORTH);
		container.add(content, BorderLayout.CENTER);
		return container;
	}
}
