package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The admins' management of the marketplace's companies and their users.
 */
public interface DLCAdminServices {
	public List<CompanyDetails> getAllCompanies() throws TransportException;

	/**
	 * @param companyID the company to rename, or 0 to create one
	 */
	public void createOrUpdateCompany(int companyID, String name) throws TransportException;

	public List<CompanyDetails> getCompaniesForUser(int userID) throws TransportException;

	/**
	 * Makes the user a member of exactly the given companies.
	 */
	public void associateCompanies(int userID, Set<Integer> companyIDs) throws TransportException;

	/**
	 * @return the users whose name or e-mail address matches
	 */
	public List<UserDetails> matchUser(String lookup) throws TransportException;

	/**
	 * Gives the user the creator role, or takes it away.
	 */
	public void setDLCCreatorRole(int userID, boolean creator) throws TransportException;

	/**
	 * @return the roles of the users, by user ID
	 */
	public Map<Integer, CalsatroUserAuthorizations> fetchRolesForUsers(Set<Integer> userIDs) throws TransportException;

	public void publishProductInfo(String fileSpecifier, boolean published) throws TransportException;

	public void deleteProductInfo(String fileSpecifier, boolean deleted) throws TransportException;
}
