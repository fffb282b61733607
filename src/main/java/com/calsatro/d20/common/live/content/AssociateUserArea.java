/*
 * Adds one found user to a given company. The Add button needs exactly one match and asks for
 * confirmation. It then reads the user's current company IDs, adds this company's ID, sends the
 * whole set back and refreshes the company in the companies area. It shares the admin window and
 * the blocker of its ManageCompaniesArea.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.UserDetails;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;

final class AssociateUserArea extends AbstractUserActionArea
{
	private final ManageCompaniesArea _companiesArea;
	private final CompanyDetails _company;
	
	AssociateUserArea(ManageCompaniesArea companiesArea, CompanyDetails company)
	{
		super(companiesArea.wrp(), companiesArea.blocker());

		this._companiesArea = companiesArea;
		this._company = company;
	}
	
	@Override
	protected Action buildAction()
	{
		return new AssociateUserAction();
	}
	
	private class AssociateUserAction extends UsernameAction
	{
		private AssociateUserAction()
		{
			putValue(Action.NAME, "Add");
		}
	
		@Override
		protected String msg()
		{
			return "Adding User to Company...";
		}
	
		@Override
		protected String one(UserDetails user)
		{
			try
			{
				String question = "Associate this Company with:\n  "+formatUser(user)+" ?";
				if(D20LF.Dlg.showConfirmation(AssociateUserArea.this._blocker, question))
				{
					// svcAdmin throws for non-admins; that and any service failure are caught
					// below.
					DLCAdminServices svc = AssociateUserArea.this._wrp.svcAdmin();
					
					int userID = user.getID();
					
					// First resolve current companies
					Set<Integer> companyKeys = resolveCompanyIDs(userID, svc);
					
					// Setup the association
					companyKeys.add(AssociateUserArea.this._company.getId());
					
					// Now perform the association
					svc.associateCompanies(userID, companyKeys);
					
					// Finally refresh the GUI list of Companies
					AssociateUserArea.this._companiesArea.refreshSelectedCompany(
							AssociateUserArea.this._company);
					
					return "Successfully associated.";
				}
				return "Canceled association.";
				
			}
			catch (Exception e)
			{
				D20LF.Dlg.showError(AssociateUserArea.this._blocker, "Failed to associate User", e);
				// After the error dialog, the blocker shows a neutral message instead of a result.
				return "Resuming...";
			}
		}
	
		@Override
		protected String many(List<UserDetails> matches)
		{
			// Associating needs a single user, so several partial matches fail with a pointer to
			// Lookup.
			return tooManyMatchesMsg(matches);
		}
	}

	/**
	 * Collecting into a set means the association call gets every existing company plus the new
	 * one. Adding a company the user already has leaves the set unchanged.
	 */
	static Set<Integer> resolveCompanyIDs(int userID, DLCAdminServices svc)
	{
		List<CompanyDetails> companies = svc.getCompaniesForUser(userID);
		Set<Integer> companyKeys = new HashSet<Integer>();
		for (CompanyDetails company : companies)
			companyKeys.add(company.getId());
		return companyKeys;
	}
}
