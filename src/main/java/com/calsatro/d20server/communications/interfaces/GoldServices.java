package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.messages.PurchaseGold;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.util.List;

/**
 * The user's gold, the marketplace's currency.
 */
public interface GoldServices {
	public int getGoldBalance() throws TransportException;

	/**
	 * @return the amounts of gold on sale
	 */
	public List<PurchaseGold> getGoldPurchases() throws TransportException;

	public void redeemGoldVoucherCode(String code) throws TransportException;
}
