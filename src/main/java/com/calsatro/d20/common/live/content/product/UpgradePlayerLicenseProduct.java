package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.LicenseRecord;
import com.calsatro.d20.common.live.content.license.UserRecord;

/**
 * Turns the user's first paid player license into a Full +2 license.
 */
public class UpgradePlayerLicenseProduct extends LiveCommandProduct
{
	private static final int UPGRADED_GUEST_SEATS = 2;

	@Override
	public String declareCommand(final UserRecord user) throws LiveProductCommandException
	{
		for (final LicenseRecord license : user.getLicenses())
		{
			if (!license.isTrial() && license.isPlayer())
				return AddGuestSeatsProduct.updateCommand(user, license, UPGRADED_GUEST_SEATS);
		}

		throw new LiveProductCommandException(user, "No Player License found to upgrade.");
	}

	@Override
	protected int definePriority()
	{
		// After a player license (500) is granted, before guest seats (10) are added.
		return 100;
	}
}
