/*
 * Turns a guest-seat purchase into a text command. declareCommand takes the first of the user's
 * licenses that is neither a trial nor a player license. It emits a "ul" line that sets that
 * license's guest count to its current count plus this product's seats. If no such license exists,
 * it throws instead.
 */
package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.LicenseRecord;
import com.calsatro.d20.common.live.content.license.UserRecord;

public class AddGuestSeatsProduct extends LiveCommandProduct
{
	private int guestSeats;

	@Deprecated
	public AddGuestSeatsProduct()
	{
		this(-1);
	}

	public AddGuestSeatsProduct(final int numSeats)
	{
		this.guestSeats = numSeats;
	}

	@Override
	public String declareCommand(final UserRecord user) throws LiveProductCommandException
	{
		for (final LicenseRecord license : user.getLicenses())
		{
			if (!license.isTrial())
			{
				if (!license.isPlayer()) // assume Full
					return updateCommand(user, license, license.getNumGuests() + this.guestSeats);
			}
		}

		throw new LiveProductCommandException(user, "No Full License found to receive Guest Seats.");
	}

	public static String updateCommand(UserRecord user, LicenseRecord license, int numGuests)
	{
		// Fields are space-separated, so user 7, license 3 and 5 guests yield "ul 7 3 5".
		return "ul "+user.getUserID()+" "+license.getLicenseID()+" "+numGuests;
	}

	@Override
	protected int definePriority()
	{
		return 10;
	}

	public int getGuestSeats()
	{
		return this.guestSeats;
	}

	public void setGuestSeats(int numSeats)
	{
		this.guestSeats = numSeats;
	}

	@Override
	protected boolean equalsHelper(final LiveProduct obj)
	{
		return this.guestSeats == ((AddGuestSeatsProduct)obj).guestSeats;
	}

	@Override
	public String toString()
	{
		return super.toString() + '+' + this.guestSeats;
	}
}
