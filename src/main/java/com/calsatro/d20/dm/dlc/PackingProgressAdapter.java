/*
 * Reports packing progress on a blocker view, turning each percent update into a "Packing" banner
 * message.
 */
package com.calsatro.d20.dm.dlc;

import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.d20.common.live.market.ContentMarketplaceWRP;
import com.calsatro.d20.laf.BlockerView;

public class PackingProgressAdapter
		extends ProgressAdapter {
	private final BlockerView view;

	public PackingProgressAdapter(BlockerView view) {
		this.view = view;
	}

	@Override
	public void updateProgress(float percent) {
		this.view.setBanner(ContentMarketplaceWRP.progressMessage("Packing", percent));
	}
}
