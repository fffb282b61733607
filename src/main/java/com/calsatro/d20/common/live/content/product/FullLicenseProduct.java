/*
 * Produces an "al" command that adds a Full license with a guest-seat count to a user; user 7 with
 * 2 seats gives "al 7 Full+2". Priority 1000 is the highest among the products shown, so the
 * inverted ordering sorts it first. Equality compares only the seat count.
 */
package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.UserRecord;

public class FullLicenseProduct extends LiveCommandProduct
{
	private int guestSeats;

	@Deprecated
	public FullLicenseProduct()
	{
		this(-1);
	}

	public FullLicenseProduct(final int guestSeats)
	{
		this.guestSeats = guestSeats;
	}

	@Override
	public String declareCommand(UserRecord user)
	{
		return "al "+user.getUserID()+" Full+"+this.guestSeats;
	}

	@Override
	protected int definePriority()
	{
		return 1000;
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
	protected boolean equalsHelper(final LiveProduct o)
	{
		return this.guestSeats == ((FullLicenseProduct)o).guestSeats;
	}

	@Override
	public String toString()
	{
		return super.toString() + '+' + this.guestSeats;
	}
}
