/*
 * Parser results passed to the applicator through XML: fulfillment promises grouped by order key,
 * plus a username per key. The constructor's LinkedHashMaps keep keys in insertion order. The
 * setters replace a whole map rather than merging into it.
 */
package com.calsatro.d20.backerkit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BackerKitParserOutput {
	private Map<FulfillmentOrderKey, List<FulfillmentPromise>> cmds;

	private Map<FulfillmentOrderKey, String> usernames;

	public BackerKitParserOutput() {
		this.cmds = new LinkedHashMap<FulfillmentOrderKey, List<FulfillmentPromise>>();
		this.usernames = new LinkedHashMap<FulfillmentOrderKey, String>();
	}

	public Map<FulfillmentOrderKey, List<FulfillmentPromise>> getCmds() {
		return this.cmds;
	}

	@Deprecated
	public void setCmds(Map<FulfillmentOrderKey, List<FulfillmentPromise>> cmds) {
		this.cmds = cmds;
	}

	public Map<FulfillmentOrderKey, String> getUsernames() {
		return this.usernames;
	}
	
	@Deprecated
	public void setUsernames(Map<FulfillmentOrderKey, String> usernames) {
		this.usernames = usernames;
	}
}
