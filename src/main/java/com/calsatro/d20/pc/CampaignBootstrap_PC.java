/*
 * Roots a campaign's bootstrap in its own folder under player/campaigns, with preferences under
 * player.
 */
package com.calsatro.d20.pc;

import com.calsatro.d20.common.CampaignBootstrap_Abstract;

import java.io.File;

/**
 * Bootstraps Campaign at PC-Level.
 */
public class CampaignBootstrap_PC extends CampaignBootstrap_Abstract {

	public CampaignBootstrap_PC(String campAlias) {
		super(campaignFolder(campAlias));
	}

	private static File campaignFolder(String campAlias) {
		// For example, alias "demo" gives player/campaigns/demo, relative to the working
		// directory.
		return new File(PLAYER + "/campaigns", campAlias);
	}

	public static final String PLAYER = "player";

	@Override
	protected File getPrefFolderParent() {
		return new File(PLAYER);
	}
}
