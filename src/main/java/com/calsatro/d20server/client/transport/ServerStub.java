/*
 * Implements the client side of the service interfaces by forwarding every call to
 * BaseServerStub.invokeServerMethod. Each call passes the method name, a Class array naming the
 * declared parameter types in order, and the arguments. Methods that declare a checked exception
 * pass that exception class as the first argument. Results come back untyped and are cast to the
 * declared return type; int and boolean results are cast to Integer or Boolean and unboxed. No
 * fields are kept here, so any connection state lives in BaseServerStub.
 */
package com.calsatro.d20server.client.transport;

import com.calsatro.d20server.communications.exceptions.ProductExistsException;
import com.calsatro.d20server.communications.exceptions.PurchaseException;
import com.calsatro.d20server.communications.interfaces.CatalogServices;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.interfaces.GoldServices;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.CmdContinuation;
import com.calsatro.d20server.communications.messages.CmdResponse;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.CouponDetails;
import com.calsatro.d20server.communications.messages.DLCContentUploadKey;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.LicenseData;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.PurchaseDirector;
import com.calsatro.d20server.communications.messages.PurchaseGold;
import com.calsatro.d20server.communications.messages.PurchaseOption;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.d20server.communications.messages.UserHomeUpdate;
import com.calsatro.d20server.communications.transport.AdminTransport;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport2.client.BaseServerStub;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.exceptions.ChangePasswordException;
import com.calsatro.userdb.communications.exceptions.RegistrationException;
import com.calsatro.userdb.communications.interfaces.anon.LogonServices;
import com.calsatro.userdb.communications.interfaces.anon.RegistrationServices;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;
import com.calsatro.userdb.communications.transport.AnonymousTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client's stub of the online service: each call of one of the service's interfaces goes to
 * the server as a remote invocation of the method of the same name.
 */
@SuppressWarnings("unchecked")
public class ServerStub extends BaseServerStub implements LogonServices, AnonymousTransport, RegistrationServices, UserHomeServices, CatalogServices, GoldServices, DLCCreatorServices, DLCAdminServices, AdminTransport {
	// LogonServices

	public void logon(Credentials credentials, boolean force) throws AuthenticationException {
		// AuthenticationException.class goes first to match the throws clause; boolean.class names
		// the primitive parameter type, while force itself is autoboxed into the argument list.
		invokeServerMethod(AuthenticationException.class, "logon", new Class[] { Credentials.class, boolean.class }, credentials, force);
	}

	public void logoff() {
		// An empty Class array marks a method with no parameters, and no arguments follow.
		invokeServerMethod("logoff", new Class[0]);
	}

	// AnonymousTransport

	public void ping() {
		invokeServerMethod("ping", new Class[0]);
	}

	// RegistrationServices

	public void registerUser(Credentials credentials, CalsatroUserDetails details) throws RegistrationException {
		// Same pattern as logon, with RegistrationException as the declared failure.
		invokeServerMethod(RegistrationException.class, "registerUser", new Class[] { Credentials.class, CalsatroUserDetails.class }, credentials, details);
	}

	// UserHomeServices

	public UserHomeUpdate refresh() {
		// The untyped result is cast to UserHomeUpdate; a result of any other type throws
		// ClassCastException here, on the client.
		return (UserHomeUpdate) invokeServerMethod("refresh", new Class[0]);
	}

	public CalsatroUserAuthorizations getUserAuthorizations() {
		return (CalsatroUserAuthorizations) invokeServerMethod("getUserAuthorizations", new Class[0]);
	}

	public CalsatroUserDetails getUserDetails() {
		return (CalsatroUserDetails) invokeServerMethod("getUserDetails", new Class[0]);
	}

	/**
	 * Void methods ignore whatever the invocation returns.
	 */
	public void updateUserDetails(CalsatroUserDetails details) {
		invokeServerMethod("updateUserDetails", new Class[] { CalsatroUserDetails.class }, details);
	}

	/**
	 * The two String.class entries line up with currentPassword and newPassword in that order, so
	 * the arguments must not be swapped.
	 */
	public void changePassword(String currentPassword, String newPassword) throws ChangePasswordException {
		invokeServerMethod(ChangePasswordException.class, "changePassword", new Class[] { String.class, String.class }, currentPassword, newPassword);
	}

	/**
	 * int.class, not Integer.class, matches the interface method's primitive parameter; licenseID
	 * is boxed only to travel in the varargs list.
	 */
	public LicenseData fetchLicense(int licenseID) {
		return (LicenseData) invokeServerMethod("fetchLicense", new Class[] { int.class }, licenseID);
	}

	public void startTrialPeriod() {
		invokeServerMethod("startTrialPeriod", new Class[0]);
	}

	public void upgradeOldFormatLicense(String licenseFile) {
		invokeServerMethod("upgradeOldFormatLicense", new Class[] { String.class }, licenseFile);
	}

	/**
	 * Generic types are erased, so this cast checks only that the result is a Map; keys and values
	 * are checked only when read, which the class-wide unchecked suppression allows.
	 */
	public Map<String, ArrayList<PurchaseOption>> fetchPurchaseOptions() {
		return (Map<String, ArrayList<PurchaseOption>>) invokeServerMethod("fetchPurchaseOptions", new Class[0]);
	}

	/**
	 * Erased cast: a List is checked, not its CouponDetails elements.
	 */
	public List<CouponDetails> getCoupons() {
		return (List<CouponDetails>) invokeServerMethod("getCoupons", new Class[0]);
	}

	public void enterCouponCode(String code) {
		invokeServerMethod("enterCouponCode", new Class[] { String.class }, code);
	}

	/**
	 * Three parameters, listed as String, int, int in the same order as product, extraSlots and
	 * couponID.
	 */
	public PurchaseDirector purchaseNewLicense(String product, int extraSlots, int couponID) {
		return (PurchaseDirector) invokeServerMethod("purchaseNewLicense", new Class[] { String.class, int.class, int.class }, product, extraSlots, couponID);
	}

	public PurchaseDirector purchaseLicenseUpgrade(int licenseID, int extraSlots, int couponID) {
		return (PurchaseDirector) invokeServerMethod("purchaseLicenseUpgrade", new Class[] { int.class, int.class, int.class }, licenseID, extraSlots, couponID);
	}

	public PurchaseDirector purchaseExtraSlots(int licenseID, int slotsToAdd, int couponID) {
		return (PurchaseDirector) invokeServerMethod("purchaseExtraSlots", new Class[] { int.class, int.class, int.class }, licenseID, slotsToAdd, couponID);
	}

	// CatalogServices

	public Map<Integer, ProductMetaData> getAllPublishedProducts() {
		// Only the Map type is checked; the Integer keys and ProductMetaData values are not.
		return (Map<Integer, ProductMetaData>) invokeServerMethod("getAllPublishedProducts", new Class[0]);
	}

	public List<Integer> getOwnedProductIDs() {
		return (List<Integer>) invokeServerMethod("getOwnedProductIDs", new Class[0]);
	}

	public String getUsersDLCKey() {
		return (String) invokeServerMethod("getUsersDLCKey", new Class[0]);
	}

	/**
	 * PurchaseException.class comes first because purchaseProduct declares it, although nothing is
	 * returned.
	 */
	public void purchaseProduct(int productID) throws PurchaseException {
		invokeServerMethod(PurchaseException.class, "purchaseProduct", new Class[] { int.class }, productID);
	}

	/**
	 * Single int parameter; the DLCDownloadData result is cast like the other object results.
	 */
	public DLCDownloadData prepareProductForDownload(int productID) {
		return (DLCDownloadData) invokeServerMethod("prepareProductForDownload", new Class[] { int.class }, productID);
	}

	/**
	 * The result is cast to Boolean and unboxed, so a null result would throw
	 * NullPointerException; long.class matches the length parameter.
	 */
	public boolean validatePartialSegment(int productID, int segmentID, long length, String md5) {
		return (Boolean) invokeServerMethod("validatePartialSegment", new Class[] { int.class, int.class, long.class, String.class }, productID, segmentID, length, md5);
	}

	/**
	 * Three parameters, two ints then a String, for productID, result and message.
	 */
	public void notifyOnDownloadComplete(int productID, int result, String message) {
		invokeServerMethod("notifyOnDownloadComplete", new Class[] { int.class, int.class, String.class }, productID, result, message);
	}

	// GoldServices

	public int getGoldBalance() {
		// Same unboxing as validatePartialSegment, here from Integer to int.
		return (Integer) invokeServerMethod("getGoldBalance", new Class[0]);
	}

	public List<PurchaseGold> getGoldPurchases() {
		return (List<PurchaseGold>) invokeServerMethod("getGoldPurchases", new Class[0]);
	}

	/**
	 * Void call with one String argument; nothing is returned to check.
	 */
	public void redeemGoldVoucherCode(String code) {
		invokeServerMethod("redeemGoldVoucherCode", new Class[] { String.class }, code);
	}

	// DLCCreatorServices

	public List<CompanyDetails> getAssociatedCompanies() {
		return (List<CompanyDetails>) invokeServerMethod("getAssociatedCompanies", new Class[0]);
	}

	/**
	 * int parameter companyID; the List of UserDetails result is an erased cast.
	 */
	public List<UserDetails> getUsersAssociatedWithCompany(int companyID) {
		return (List<UserDetails>) invokeServerMethod("getUsersAssociatedWithCompany", new Class[] { int.class }, companyID);
	}

	public List<ProductMetaData> getAllProductInfo() {
		return (List<ProductMetaData>) invokeServerMethod("getAllProductInfo", new Class[0]);
	}

	/**
	 * Combines both forms: a declared ProductExistsException passed first and a cast result.
	 */
	public DLCContentUploadKey requestDLCFileUpload(ProductMetaData product, boolean replace) throws ProductExistsException {
		return (DLCContentUploadKey) invokeServerMethod(ProductExistsException.class, "requestDLCFileUpload", new Class[] { ProductMetaData.class, boolean.class }, product, replace);
	}

	/**
	 * Returns a primitive boolean like validatePartialSegment, so a null result would fail on
	 * unboxing.
	 */
	public boolean validateDLCFileUpload(String fileSpecifier, String sha256) {
		return (Boolean) invokeServerMethod("validateDLCFileUpload", new Class[] { String.class, String.class }, fileSpecifier, sha256);
	}

	public void updateProductInfo(ProductMetaData product) {
		invokeServerMethod("updateProductInfo", new Class[] { ProductMetaData.class }, product);
	}

	public DLCDownloadData getProductMasterFile(String fileSpecifier) {
		return (DLCDownloadData) invokeServerMethod("getProductMasterFile", new Class[] { String.class }, fileSpecifier);
	}

	/**
	 * Declares PurchaseException, so its class is passed first although nothing is returned.
	 */
	public void giftProductToUser(int userID, String fileSpecifier) throws PurchaseException {
		invokeServerMethod(PurchaseException.class, "giftProductToUser", new Class[] { int.class, String.class }, userID, fileSpecifier);
	}

	/**
	 * List.class names the declared interface parameter type, not the concrete class of usernames.
	 */
	public List<String> giftToExactUsernames(String fileSpecifier, List<String> usernames) {
		return (List<String>) invokeServerMethod("giftToExactUsernames", new Class[] { String.class, List.class }, fileSpecifier, usernames);
	}

	// DLCAdminServices

	public List<CompanyDetails> getAllCompanies() {
		return (List<CompanyDetails>) invokeServerMethod("getAllCompanies", new Class[0]);
	}

	/**
	 * Parameter types are int then String, in the order of companyID and name.
	 */
	public void createOrUpdateCompany(int companyID, String name) {
		invokeServerMethod("createOrUpdateCompany", new Class[] { int.class, String.class }, companyID, name);
	}

	public List<CompanyDetails> getCompaniesForUser(int userID) {
		return (List<CompanyDetails>) invokeServerMethod("getCompaniesForUser", new Class[] { int.class }, userID);
	}

	/**
	 * Set.class likewise names the declared parameter type for companyIDs.
	 */
	public void associateCompanies(int userID, Set<Integer> companyIDs) {
		invokeServerMethod("associateCompanies", new Class[] { int.class, Set.class }, userID, companyIDs);
	}

	public List<UserDetails> matchUser(String lookup) {
		return (List<UserDetails>) invokeServerMethod("matchUser", new Class[] { String.class }, lookup);
	}

	/**
	 * boolean.class for creator, with the value autoboxed.
	 */
	public void setDLCCreatorRole(int userID, boolean creator) {
		invokeServerMethod("setDLCCreatorRole", new Class[] { int.class, boolean.class }, userID, creator);
	}

	/**
	 * Erased cast again: only the Map itself is checked.
	 */
	public Map<Integer, CalsatroUserAuthorizations> fetchRolesForUsers(Set<Integer> userIDs) {
		return (Map<Integer, CalsatroUserAuthorizations>) invokeServerMethod("fetchRolesForUsers", new Class[] { Set.class }, userIDs);
	}

	public void publishProductInfo(String fileSpecifier, boolean published) {
		invokeServerMethod("publishProductInfo", new Class[] { String.class, boolean.class }, fileSpecifier, published);
	}

	/**
	 * Like publishProductInfo: a String and a boolean, in that order.
	 */
	public void deleteProductInfo(String fileSpecifier, boolean deleted) {
		invokeServerMethod("deleteProductInfo", new Class[] { String.class, boolean.class }, fileSpecifier, deleted);
	}

	// AdminTransport

	public CmdResponse invokeAdminCommand(String command) {
		// One String parameter; the result is cast to CmdResponse.
		return (CmdResponse) invokeServerMethod("invokeAdminCommand", new Class[] { String.class }, command);
	}

	/**
	 * Same as invokeAdminCommand, with a CmdContinuation as the second parameter.
	 */
	public CmdResponse invokeAdminCommandCont(String command, CmdContinuation continuation) {
		return (CmdResponse) invokeServerMethod("invokeAdminCommandCont", new Class[] { String.class, CmdContinuation.class }, command, continuation);
	}
}
