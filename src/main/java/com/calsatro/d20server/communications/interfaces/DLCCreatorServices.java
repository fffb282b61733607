package com.calsatro.d20server.communications.interfaces;

import com.calsatro.d20server.communications.exceptions.ProductExistsException;
import com.calsatro.d20server.communications.exceptions.PurchaseException;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.DLCContentUploadKey;
import com.calsatro.d20server.communications.messages.DLCDownloadData;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.util.List;

/**
 * The publishers' side of the marketplace: their companies and products, uploads and gifts.
 */
public interface DLCCreatorServices {
	public List<CompanyDetails> getAssociatedCompanies() throws TransportException;

	public List<UserDetails> getUsersAssociatedWithCompany(int companyID) throws TransportException;

	public List<ProductMetaData> getAllProductInfo() throws TransportException;

	/**
	 * Registers the product (or, to replace its content, finds it) and tells where to upload its
	 * content.
	 */
	public DLCContentUploadKey requestDLCFileUpload(ProductMetaData product, boolean replace) throws ProductExistsException, TransportException;

	/**
	 * @return whether the uploaded content of the product matches the SHA-256 of the file that was
	 *         sent
	 */
	public boolean validateDLCFileUpload(String fileSpecifier, String sha256) throws TransportException;

	public void updateProductInfo(ProductMetaData product) throws TransportException;

	public DLCDownloadData getProductMasterFile(String fileSpecifier) throws TransportException;

	public void giftProductToUser(int userID, String fileSpecifier) throws PurchaseException, TransportException;

	/**
	 * @return the user names that were not found
	 */
	public List<String> giftToExactUsernames(String fileSpecifier, List<String> usernames) throws TransportException;
}
