package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.UserRecord;

public class PlayerLicenseProduct extends LiveCommandProduct
{
	@Override
	public String declareCommand(final UserRecord user)
	{
		// Builds text such as "al 42 Player" for user 42.
		return "al "+user.getUserID()+" Player";
	}

	@Override
	protected int definePriority()
	{
		// Ahead of the player license upgrade (100), which needs the license in place.
		return 500;
	}
}
