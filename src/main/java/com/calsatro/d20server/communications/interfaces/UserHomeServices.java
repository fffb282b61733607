package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.messages.CouponDetails;
import com.calsatro.d20server.communications.messages.LicenseData;
import com.calsatro.d20server.communications.messages.PurchaseDirector;
import com.calsatro.d20server.communications.messages.PurchaseOption;
import com.calsatro.d20server.communications.messages.UserHomeUpdate;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.userdb.communications.exceptions.ChangePasswordException;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A logged-on user's account: licences, purchases, coupons and details.
 */
public interface UserHomeServices {
	public UserHomeUpdate refresh() throws TransportException;

	public CalsatroUserAuthorizations getUserAuthorizations() throws TransportException;

	public CalsatroUserDetails getUserDetails() throws TransportException;

	public void updateUserDetails(CalsatroUserDetails details) throws TransportException;

	/**
	 * @param currentPassword the current password, encoded by Credentials.encodePassword
	 * @param newPassword the new password, encoded the same way
	 */
	public void changePassword(String currentPassword, String newPassword) throws ChangePasswordException, TransportException;

	public LicenseData fetchLicense(int licenseID) throws TransportException;

	public void startTrialPeriod() throws TransportException;

	/**
	 * Turns a licence file of the old format (its text) into a licence of the account.
	 */
	public void upgradeOldFormatLicense(String licenseFile) throws TransportException;

	/**
	 * @return the purchase options, by kind of purchase: "new", "upgrade" and "addSlots"
	 */
	public Map<String, ArrayList<PurchaseOption>> fetchPurchaseOptions() throws TransportException;

	public List<CouponDetails> getCoupons() throws TransportException;

	public void enterCouponCode(String code) throws TransportException;

	/**
	 * @param couponID the coupon to use, or 0 for none
	 */
	public PurchaseDirector purchaseNewLicense(String product, int extraSlots, int couponID) throws TransportException;

	public PurchaseDirector purchaseLicenseUpgrade(int licenseID, int extraSlots, int couponID) throws TransportException;

	public PurchaseDirector purchaseExtraSlots(int licenseID, int slotsToAdd, int couponID) throws TransportException;
}
