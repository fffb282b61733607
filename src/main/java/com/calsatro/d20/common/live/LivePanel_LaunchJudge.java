/*
 * Judge launch form with an alias row, a read-only campaign row and hidden advanced rows for the
 * password and port; it has no IP field. OK stays disabled until postInitialize finds an active
 * campaign; the first time none is found, the frame switches to a transition panel that opens the
 * campaign manager. launch sets up the DM app with the connection blocking, session password, port
 * and campaign, and titles it with the resolved host address and the port.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.LabeledPanel;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.options.WhatIsMyIPAddressWRP;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.MinPause;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class LivePanel_LaunchJudge extends LivePanel_LaunchAbstract
{
	private JTextField campaignField;
	private final boolean preventConnections;
	private CampaignBootstrap_DM campaign;
	/**
	 * Limits the no-campaign prompt to once per panel, so returning from the campaign manager
	 * without activating one does not redirect again.
	 */
	private boolean promptPending = true;

    LivePanel_LaunchJudge(boolean preventConnections)
	{
		this.preventConnections = preventConnections;
		this.campaign = null;
	}

	@Override
	protected String defineType()
	{
		return "Judge";
	}

	@Override
	protected LivePanelOKCancelConstruct buildConstruct()
	{
		LivePanelOKCancelConstruct construct = super.buildConstruct();
		// Disabled until postInitialize finds an active campaign.
		construct.setEnabledOK(false);
		return construct;
	}

	protected void preLaunch() throws UserVisibleException
	{
	}

	protected void launch(AbstractApp target) throws Exception
	{
		DM dm = (DM) target;
		if ( preventConnections )
		{
			dm.preventPlayerConnections();
		}

		// A blank field gives an empty session password.
		dm.accessAuthenticator().setSessionPassword(new String(accessPassword()));

		// The port is checked again here and its parsed value used, e.g. "10101" becomes 10101.
		int port = validatePort();
		dm.assignServerPort(port);

		// Uses the campaign that postInitialize loaded.
		CreateCampaignWRP.createMissingResFiles(this.campaign.getRoot());
		dm.assignCampaign(this.campaign);

		String ip = resolveHostAddress();
		dm.pokeTitleIP(ip + ":" + port);
	}

	/**
	 * Tries the public address, then the local one, and returns "?IP?" when neither is available.
	 */
	private String resolveHostAddress()
	{
        BlockerView blockable = accessWRP().accessBlockable();

		String ip = WhatIsMyIPAddressWRP.resolvePublicIP(blockable);
		if ( WhatIsMyIPAddressWRP.isAvailable(ip))
		{
			return ip;
		}

		// Fall back to the local address
		ip = WhatIsMyIPAddressWRP.resolveLocalIP(blockable);
		if ( WhatIsMyIPAddressWRP.isAvailable(ip))
		{
			return ip;
		}

		// Neither address could be resolved
		return "?IP?";
	}

	protected LabeledPanel buildContent_LaunchOptions()
	{
		// The order here should match the order below
		String[] constraints = {
				LivePanel_LaunchAbstract.Labels.NAME,
				Labels.CAMPAIGN,
				null, null,
				LivePanel_LaunchAbstract.Labels.PASS,
				LivePanel_LaunchAbstract.Labels.PORT
		};

		JComponent[] s = new JComponent[] {
				getUsername(),
				buildCampaignRow(),
				LabeledPanel.strut(4),
				buildAdvancedButtonRow(),
				getPassword(),
				getPort()
		};

		return D20LF.Pnl.labeled(buildContent_Tints(constraints, 20), s, 0);
	}

	private void openCampaignManager()
	{
		LiveFrameWRP uiFrame = accessWRP();
		uiFrame.assignPanel(new LivePanel_ManageCampaigns(this));
	}

	private JComponent buildCampaignRow()
	{
		this.campaignField = LAF.Text.field();
		campaignField.setFont(D20LF.F.common(16f));
		campaignField.setToolTipText(Tooltips.CAMPAIGN);
		campaignField.setEditable(false);
		campaignField.setCursor(new Cursor(Cursor.HAND_CURSOR));

		AbstractAction manageAction = new AbstractAction("Manage...")
		{
			public void actionPerformed(ActionEvent e)
			{
				openCampaignManager();
			}
		};

		// Clicking the read-only field acts like pressing the Manage button.
		new ButtonMimicAdapter(campaignField, manageAction);

		JComponent row = LAF.Area.clear(new BorderLayout(2, 0));
		row.add(campaignField, BorderLayout.CENTER);
		row.add(LAF.Button.common(manageAction), BorderLayout.EAST);

		return row;
	}

    @Override
    protected int defineFirstAdvancedRow()
    {
        return 4;
    }

	@Override
	protected void postInitialize()
	{
		// Reloaded every time the form initializes, so a campaign activated in the manager shows
		// up on return.
		this.campaign = LivePanel_ManageCampaigns.loadActiveCampaign();

		if ( null == this.campaign && this.promptPending )
		{

			class LiveTask_NoActiveCampaign implements LivePanel_Transition.Task
			{
				public LivePanel_Abstract defineFallback(LiveFrameWRP uiFrame)
				{
					return LivePanel_LaunchJudge.this;
				}

				public void performTask(LiveFrameWRP uiFrame) throws UserVisibleException
				{
					// Shows the prompt for the MinPause delay before the campaign manager replaces
					// it.
					MinPause delay = MinPause.shortSentence();
					uiFrame.accessBlockable().updateMessage("Please activate a Campaign...");
					delay.conclude();

					openCampaignManager();
				}
			}

			LiveFrameWRP uiFrame = accessWRP();
			uiFrame.assignPanel(new LivePanel_Transition(new LiveTask_NoActiveCampaign()));
			this.promptPending = false;
		}

		final boolean enable = null != this.campaign;
		final LivePanelOKCancelConstruct construct = peekConstruct();
		construct.setEnabledOK(enable);

		// "<click here>" invites a click, which opens the manager through the ButtonMimicAdapter.
		campaignField.setText(enable ? this.campaign.accessCampaignName() : "<click here>");
	}

	/**
	 * With no IP field, initialize skips the IP history and validateInput skips the IP check.
	 */
	protected boolean showIP()
	{
		return false;
	}

	@Override
	protected String getLogonPropertiesPath()
	{
		return "dm/";
	}

	protected File getFile_LogonPropertiesFolder()
	{
		// A relative path, so properties resolve to judge/pref/launch.prp under the working
		// directory.
		return new File("judge");
	}

	@Override
	protected String peekTitleIP()
	{
		return "?";
	}

    @Override
    protected Class<? extends AbstractApp> defineTarget() {
        return DM.class;
    }
}
