/*
 * Fulfills a product by asking the creator service to gift the content named by the specifier to
 * the user, rather than by emitting a command string. Every failure becomes a
 * LiveProductCommandException. Purchase errors keep their own message, while any other exception
 * is logged and reported with a message naming the specifier and the user. Equality and toString
 * both use the specifier.
 */
package com.calsatro.d20.common.live.content.product;

import com.calsatro.d20.common.live.content.license.UserRecord;
import com.calsatro.d20server.communications.exceptions.PurchaseException;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;

import org.apache.log4j.Logger;

public class MarketplaceContentProduct extends LiveCreatorProduct
{
	private static final Logger LOG = Logger.getLogger(MarketplaceContentProduct.class);

	private String specifier;

	@Deprecated
	public MarketplaceContentProduct()
	{
		this("");
	}

	public MarketplaceContentProduct(final String specifier)
	{
		this.specifier = specifier;
	}

	@Override
	public void fulfill(DLCCreatorServices creator, UserRecord user) throws LiveProductCommandException
	{
		try
		{
			// The user ID is cast to int for the gift call.
			creator.giftProductToUser((int) user.getUserID(), this.specifier);
		}
		catch (final PurchaseException pe)
		{
			throw new LiveProductCommandException(user, pe.getMessage());
		}
		catch (final Exception e)
		{
			final String msg = "Failed to gift: " + this.specifier + " to: " + user;
			LOG.error(msg, e);
			throw new LiveProductCommandException(user, msg);
		}
	}

	@Override
	protected int definePriority()
	{
		// Priority 5 sorts this after guest-seat (10) and full-license (1000) products.
		return 5;
	}

	/**
	 * @return the specifier
	 */
	public String getSpecifier()
	{
		return specifier;
	}

	/**
	 * @param specifier
	 *            the specifier to set
	 */
	public void setSpecifier(String specifier)
	{
		this.specifier = specifier;
	}

	@Override
	protected boolean equalsHelper(final LiveProduct o)
	{
		return this.specifier.equals(((MarketplaceContentProduct)o).specifier);
	}

	@Override
	public String toString()
	{
		return super.toString() + '(' + this.specifier + ')';
	}
}
