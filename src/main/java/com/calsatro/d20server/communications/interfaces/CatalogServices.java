package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.exceptions.PurchaseException;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.util.List;
import java.util.Map;

/**
 * The marketplace's catalogue: the published products, the user's own, buying and downloading.
 */
public interface CatalogServices {
	/**
	 * How a download ended, told to the server by ordinal.
	 */
	public enum DLCDownloadResult {
		SUCCESS, CANCEL, FAILURE
	}

	/**
	 * @return the published products by ID
	 */
	public Map<Integer, ProductMetaData> getAllPublishedProducts() throws TransportException;

	public List<Integer> getOwnedProductIDs() throws TransportException;

	/**
	 * @return the key that decrypts the user's downloaded products
	 */
	public String getUsersDLCKey() throws TransportException;

	public void purchaseProduct(int productID) throws PurchaseException, TransportException;

	public DLCDownloadData prepareProductForDownload(int productID) throws TransportException;

	/**
	 * @return whether the first bytes of the segment, as held, are right to resume from
	 */
	public boolean validatePartialSegment(int productID, int segmentID, long length, String md5) throws TransportException;

	/**
	 * @param result the ordinal of a DLCDownloadResult
	 */
	public void notifyOnDownloadComplete(int productID, int result, String message) throws TransportException;
}
