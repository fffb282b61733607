/*
 * Serializable value object holding a campaign identifier that is fixed at construction.
 */
package com.calsatro.d20.common;

import java.io.Serializable;

public final class CampaignDefinition implements Serializable {

	private final String id;

	public CampaignDefinition(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}
}
