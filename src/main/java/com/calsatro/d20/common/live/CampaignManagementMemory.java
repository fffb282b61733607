/*
 * Remembers which campaign is active, as a root name taken from a DM bootstrap, or null when
 * created empty.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.dm.CampaignBootstrap_DM;

public class CampaignManagementMemory {

	private String _active;

	CampaignManagementMemory(CampaignBootstrap_DM dm) {
		_active = dm.peekRootName();
	}

	public CampaignManagementMemory() {
		_active = null;
	}

	public String getActive() {
		return _active;
	}

	public void setActive(String active) {
		this._active = active;
	}
}
