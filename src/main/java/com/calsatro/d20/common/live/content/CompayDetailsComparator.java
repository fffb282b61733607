/*
 * Orders companies by name ignoring case, e.g. "beta" sorts after "Alpha"; a null name on either
 * side throws NullPointerException.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20server.communications.messages.CompanyDetails;

import java.util.Comparator;

public final class CompayDetailsComparator implements Comparator<CompanyDetails>
{
	@Override
	public int compare(CompanyDetails a, CompanyDetails b)
	{
		String nameA = a.getCompanyName();
		String nameB = b.getCompanyName();
		
		return nameA.compareToIgnoreCase(nameB);
	}
}
