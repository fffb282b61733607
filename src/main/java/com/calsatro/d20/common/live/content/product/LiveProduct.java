/*
 * Base for purchasable products. Subclasses supply a priority that drives sorting, and may refine
 * equality through equalsHelper, which equals calls only after confirming that both objects have
 * exactly the same runtime class.
 */
package com.calsatro.d20.common.live.content.product;

public abstract class LiveProduct implements Comparable<LiveProduct>
{
	public int compareTo(final LiveProduct other)
	{
		final Integer thisPriority = Integer.valueOf(this.definePriority());
		final Integer otherPriority = Integer.valueOf(other.definePriority());

		// Inverted
		return thisPriority.compareTo(otherPriority) * -1;
	}

	protected abstract int definePriority();

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}

	/**
	 * @param o
	 *
	 * @return The exact class @equals plus inner check.
	 */
	@Override
	public final boolean equals(final Object o)
	{
		boolean equal = false;
		if (o instanceof LiveProduct)
		{
			final LiveProduct you = (LiveProduct)o;
			equal = getClass().equals(o.getClass()) ? equalsHelper(you) : false;
		}

		return equal;
	}

	protected boolean equalsHelper(final LiveProduct o)
	{
		return true;
	}
}
