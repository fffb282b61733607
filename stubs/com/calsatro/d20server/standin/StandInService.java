/*
 * The answers of the stand-in for the vendor's online service (see StandInServer). It keeps the
 * accounts (in memory, and in the accounts file when one is given: one account a line, its ID,
 * user name, encoded password, e-mail address, roles and content key, tab-separated; a role can be
 * given by editing the file), the publisher companies and the products' records (in memory): a
 * creator's request to upload registers the product, an admin publishes it into the catalogue, and
 * a gift makes a user its owner. Sign-in accepts a registered user with the right password. Every
 * licence call is refused: no licence, trial or upgrade. Billing answers unpaid: no purchase,
 * coupon or gold goes through. Each account gets its own random content key when it is made (a
 * line without one gets one when the file is read); the service hands it to the account, which
 * decrypts the content it bought with it. It is no licence. While its catalogue's HTTP server runs
 * (StandInCatalog), the upload key names the address there that takes a product's content, which
 * is kept in the folder that the stand-in serves, and the upload is checked against its SHA-256;
 * otherwise the key names no place to upload to. Downloads are refused. Of the admin command
 * line, which is the licence server's, it answers "ro false" and the lookups of a user by name
 * ("luu") and by e-mail address ("lue"), with no licences; every other command is refused.
 */
package com.calsatro.d20server.standin;

import com.calsatro.common.FileLibrary;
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
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.PurchaseDirector;
import com.calsatro.d20server.communications.messages.PurchaseGold;
import com.calsatro.d20server.communications.messages.PurchaseOption;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.d20server.communications.messages.UserHomeUpdate;
import com.calsatro.d20server.communications.transport.AdminTransport;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport2.common.exceptions.AuthorizationException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.exceptions.ChangePasswordException;
import com.calsatro.userdb.communications.exceptions.RegistrationException;
import com.calsatro.userdb.communications.interfaces.UserRoles;
import com.calsatro.userdb.communications.interfaces.anon.LogonServices;
import com.calsatro.userdb.communications.interfaces.anon.RegistrationServices;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;
import com.calsatro.userdb.communications.transport.AnonymousTransport;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class StandInService implements LogonServices, AnonymousTransport, RegistrationServices, UserHomeServices, CatalogServices, GoldServices, DLCCreatorServices, DLCAdminServices, AdminTransport {
	private static final String NO_LICENCES = "This stand-in for the online service grants no licences.";
	private static final String NO_PAYMENT = "This stand-in for the online service takes no payment: no purchase, coupon or gold goes through.";
	private static final String NO_CONTENT = "This stand-in for the online service hands out no product content: downloads are refused.";

	/**
	 * An account: what the service keeps of a registered user.
	 */
	public static final class Account {
		private final int id;
		private final String username;
		private volatile String encodedPassword;
		private volatile String email;
		private final TreeSet<Integer> roles = new TreeSet<Integer>();
		private final String contentKey;

		private Account(int id, String username, String encodedPassword, String email, String contentKey) {
			this.id = id;
			this.username = username;
			this.encodedPassword = encodedPassword;
			this.email = email;
			this.contentKey = contentKey;
		}

		public synchronized boolean isAuthorizedForRole(int role) {
			return roles.contains(role);
		}

		private synchronized CalsatroUserAuthorizations authorizations() {
			int[] held = new int[roles.size()];
			int i = 0;
			for (int role : roles)
				held[i++] = role;
			return new CalsatroUserAuthorizations(held);
		}

		private UserDetails details() {
			return new UserDetails(id, username, email);
		}

		private synchronized String rolesText() {
			StringBuilder text = new StringBuilder();
			for (int role : roles)
				text.append(text.length() == 0 ? "" : ",").append(role);
			return text.toString();
		}

		/**
		 * @return the account as the admin command line's lookup shows one user, in the form that
		 *         UserRecord.extractRecords reads: a "---" line, the ID, user name, roles and e-mail
		 *         address, then the licences and the products, each list ended by a blank line (a
		 *         lone space); the stand-in lists neither
		 */
		private String record() {
			return "---\nID: " + id + "\nUsername: " + username + "\nRoles: " + rolesText() + "\nEmail: " + email + "\n \n[Licenses]\n \n[Products]\n \n";
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * @return a new content key: 32 random bytes as hex text, the form in which the program keeps
	 *         it in the account's key file and hands it to the decryption as the password
	 */
	private static String newContentKey() {
		byte[] key = new byte[32];
		RANDOM.nextBytes(key);
		return HexFormat.of().formatHex(key);
	}

	private final File accountsFile;
	private final TreeMap<String, Account> accountsByName = new TreeMap<String, Account>(String.CASE_INSENSITIVE_ORDER);
	private final TreeMap<Integer, CompanyDetails> companies = new TreeMap<Integer, CompanyDetails>();
	private final HashMap<Integer, TreeSet<Integer>> companiesByAccount = new HashMap<Integer, TreeSet<Integer>>();
	private final TreeMap<Integer, ProductMetaData> products = new TreeMap<Integer, ProductMetaData>();
	private final HashMap<Integer, TreeSet<Integer>> productsByOwner = new HashMap<Integer, TreeSet<Integer>>();
	private volatile File contentFolder;
	private volatile String uploadAddress;

	/**
	 * @param accountsFile where the accounts are kept, or null to keep them in memory only
	 */
	public StandInService(File accountsFile) throws IOException {
		this.accountsFile = accountsFile;
		if (accountsFile != null && accountsFile.isFile()) {
			for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.split("\t", -1);
				if (fields.length < 5)
					continue;
				Account account = new Account(Integer.parseInt(fields[0]), fields[1], fields[2], fields[3], fields.length > 5 ? fields[5] : newContentKey());
				for (String role : fields[4].split(","))
					if (!role.trim().isEmpty())
						account.roles.add(Integer.valueOf(role.trim()));
				accountsByName.put(account.username, account);
			}
			// keeps the content keys given to lines that had none
			saveAccounts();
		}
	}

	private synchronized void saveAccounts() {
		if (accountsFile == null)
			return;
		StringBuilder text = new StringBuilder();
		for (Account account : accountsByName.values()) {
			text.append(account.id).append('\t').append(account.username).append('\t').append(account.encodedPassword).append('\t').append(account.email).append('\t');
			text.append(account.rolesText()).append('\t').append(account.contentKey).append('\n');
		}
		try {
			Files.write(accountsFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException err) {
			LoggingManager.warn(StandInService.class, "Unable to save the accounts to " + accountsFile, err);
		}
	}

	/**
	 * @return the account logged on in the session of the current request
	 */
	private static Account account() {
		Account account = StandInServer.Session.current().getAccount();
		if (account == null)
			throw new AuthorizationException("Please log on first.");
		return account;
	}

	private synchronized Account accountByID(int userID) {
		for (Account account : accountsByName.values())
			if (account.id == userID)
				return account;
		throw new AuthorizationException("There is no user " + userID + ".");
	}

	private synchronized ProductMetaData productBySpecifier(String fileSpecifier) {
		for (ProductMetaData product : products.values())
			if (product.getFileSpecifier().equals(fileSpecifier))
				return product;
		return null;
	}

	private synchronized void own(int userID, ProductMetaData product) {
		if (!productsByOwner.containsKey(userID))
			productsByOwner.put(userID, new TreeSet<Integer>());
		productsByOwner.get(userID).add(product.getId());
	}

	private static boolean holdsControlCharacters(String text) {
		return text.codePoints().anyMatch(Character::isISOControl);
	}

	// LogonServices

	/**
	 * The program's callers never set force; sessions of the same user may stand side by side.
	 */
	public void logon(Credentials credentials, boolean force) throws AuthenticationException {
		Account account;
		synchronized (this) {
			account = accountsByName.get(credentials.getUsername());
		}
		if (account == null || !account.encodedPassword.equals(credentials.getEncodedPassword())) {
			LoggingManager.info(StandInService.class, "Refused the logon of " + credentials.getUsername());
			throw new AuthenticationException("Invalid username or password.");
		}
		StandInServer.Session.current().setAccount(account);
		LoggingManager.info(StandInService.class, "Logged on: " + account.username);
	}

	public void logoff() {
		StandInServer.Session.current().setAccount(null);
	}

	// AnonymousTransport

	public void ping() {
	}

	// RegistrationServices

	public void registerUser(Credentials credentials, CalsatroUserDetails details) throws RegistrationException {
		String username = credentials.getUsername();
		String email = details.getEmail();
		if (username == null || username.trim().isEmpty() || holdsControlCharacters(username))
			throw new RegistrationException("Please choose a username.");
		if (email == null || email.trim().isEmpty() || holdsControlCharacters(email))
			throw new RegistrationException("Please give an email address.");
		synchronized (this) {
			if (accountsByName.containsKey(username))
				throw new RegistrationException("The username " + username + " is taken. Please choose another.");
			int id = 1;
			for (Account account : accountsByName.values())
				id = Math.max(id, account.id + 1);
			Account account = new Account(id, username, credentials.getEncodedPassword(), email, newContentKey());
			account.roles.add(UserRoles.ROLE_USER);
			accountsByName.put(username, account);
		}
		saveAccounts();
		LoggingManager.info(StandInService.class, "Registered: " + username);
	}

	// UserHomeServices

	public UserHomeUpdate refresh() {
		account();
		return new UserHomeUpdate(new ArrayList<LicenseDetails>());
	}

	public CalsatroUserAuthorizations getUserAuthorizations() {
		return account().authorizations();
	}

	public CalsatroUserDetails getUserDetails() {
		return new CalsatroUserDetails(account().email);
	}

	public void updateUserDetails(CalsatroUserDetails details) {
		String email = details.getEmail();
		if (email == null || email.trim().isEmpty() || holdsControlCharacters(email))
			throw new AuthorizationException("Please give an email address.");
		account().email = email;
		saveAccounts();
	}

	public void changePassword(String currentPassword, String newPassword) throws ChangePasswordException {
		Account account = account();
		synchronized (account) {
			if (!account.encodedPassword.equals(currentPassword))
				throw new ChangePasswordException("Your current password is not correct.");
			account.encodedPassword = newPassword;
		}
		saveAccounts();
	}

	public LicenseData fetchLicense(int licenseID) {
		throw new AuthorizationException(NO_LICENCES);
	}

	public void startTrialPeriod() {
		throw new AuthorizationException(NO_LICENCES);
	}

	public void upgradeOldFormatLicense(String licenseFile) {
		throw new AuthorizationException(NO_LICENCES);
	}

	/**
	 * Nothing is on sale.
	 */
	public Map<String, ArrayList<PurchaseOption>> fetchPurchaseOptions() {
		Map<String, ArrayList<PurchaseOption>> options = new HashMap<String, ArrayList<PurchaseOption>>();
		options.put("new", new ArrayList<PurchaseOption>());
		options.put("upgrade", new ArrayList<PurchaseOption>());
		options.put("addSlots", new ArrayList<PurchaseOption>());
		return options;
	}

	public List<CouponDetails> getCoupons() {
		return new ArrayList<CouponDetails>();
	}

	public void enterCouponCode(String code) {
		throw new AuthorizationException(NO_PAYMENT);
	}

	public PurchaseDirector purchaseNewLicense(String product, int extraSlots, int couponID) {
		throw new AuthorizationException(NO_PAYMENT);
	}

	public PurchaseDirector purchaseLicenseUpgrade(int licenseID, int extraSlots, int couponID) {
		throw new AuthorizationException(NO_PAYMENT);
	}

	public PurchaseDirector purchaseExtraSlots(int licenseID, int slotsToAdd, int couponID) {
		throw new AuthorizationException(NO_PAYMENT);
	}

	// CatalogServices

	public synchronized Map<Integer, ProductMetaData> getAllPublishedProducts() {
		Map<Integer, ProductMetaData> published = new LinkedHashMap<Integer, ProductMetaData>();
		for (ProductMetaData product : products.values())
			if (product.isPublished() && !product.isDeleted())
				published.put(product.getId(), product);
		return published;
	}

	public synchronized List<Integer> getOwnedProductIDs() {
		TreeSet<Integer> owned = productsByOwner.get(account().id);
		return owned == null ? new ArrayList<Integer>() : new ArrayList<Integer>(owned);
	}

	public String getUsersDLCKey() {
		return account().contentKey;
	}

	public void purchaseProduct(int productID) throws PurchaseException {
		throw new PurchaseException(NO_PAYMENT);
	}

	public DLCDownloadData prepareProductForDownload(int productID) {
		throw new AuthorizationException(NO_CONTENT);
	}

	public boolean validatePartialSegment(int productID, int segmentID, long length, String md5) {
		return false;
	}

	public void notifyOnDownloadComplete(int productID, int result, String message) {
		LoggingManager.info(StandInService.class, "Download of product " + productID + " ended: " + result + " " + message);
	}

	// GoldServices

	public int getGoldBalance() {
		return 0;
	}

	public List<PurchaseGold> getGoldPurchases() {
		return new ArrayList<PurchaseGold>();
	}

	public void redeemGoldVoucherCode(String code) {
		throw new AuthorizationException(NO_PAYMENT);
	}

	// DLCCreatorServices

	public synchronized List<CompanyDetails> getAssociatedCompanies() {
		return getCompaniesForUser(account().id);
	}

	public synchronized List<UserDetails> getUsersAssociatedWithCompany(int companyID) {
		List<UserDetails> members = new ArrayList<UserDetails>();
		for (Account account : accountsByName.values())
			if (companiesByAccount.containsKey(account.id) && companiesByAccount.get(account.id).contains(companyID))
				members.add(account.details());
		return members;
	}

	public synchronized List<ProductMetaData> getAllProductInfo() {
		return new ArrayList<ProductMetaData>(products.values());
	}

	/**
	 * Registers the product under a new ID, or with replace takes the new record of the one of
	 * the same file specifier. The key names the address that takes the product's content, or no
	 * place when the catalogue's HTTP server does not run.
	 */
	public synchronized DLCContentUploadKey requestDLCFileUpload(ProductMetaData product, boolean replace) throws ProductExistsException {
		ProductMetaData held = productBySpecifier(product.getFileSpecifier());
		if (held != null && !replace)
			throw new ProductExistsException("There is already a product " + product.getFileSpecifier() + ".");
		if (held == null && !companies.containsKey(product.getCompanyID()))
			throw new AuthorizationException("There is no company " + product.getCompanyID() + ".");
		product.setId(held != null ? held.getId() : products.isEmpty() ? 1 : products.lastKey() + 1);
		product.setPublished(held != null && held.isPublished());
		product.setDeleted(held != null && held.isDeleted());
		products.put(product.getId(), product);
		return new DLCContentUploadKey(product.getId(), uploadAddress == null ? null : uploadAddress + product.getId());
	}

	/**
	 * @return whether the content kept for the product has that SHA-256
	 */
	public boolean validateDLCFileUpload(String fileSpecifier, String sha256) {
		ProductMetaData product = productBySpecifier(fileSpecifier);
		try {
			return product != null && contentFolder != null && FileLibrary.sha256File(contentFile(product.getId())).equals(sha256);
		}
		catch (IOException err) {
			LoggingManager.warn(StandInService.class, "Unable to read the content of " + fileSpecifier, err);
			return false;
		}
	}

	/**
	 * Replaces the record of the product of that ID; whether it is published or deleted is the
	 * admins' to change.
	 */
	public synchronized void updateProductInfo(ProductMetaData product) {
		ProductMetaData held = products.get(product.getId());
		if (held == null)
			throw new AuthorizationException("There is no product " + product.getId() + ".");
		product.setPublished(held.isPublished());
		product.setDeleted(held.isDeleted());
		products.put(product.getId(), product);
	}

	public DLCDownloadData getProductMasterFile(String fileSpecifier) {
		throw new AuthorizationException(NO_CONTENT);
	}

	public synchronized void giftProductToUser(int userID, String fileSpecifier) throws PurchaseException {
		ProductMetaData product = productBySpecifier(fileSpecifier);
		if (product == null)
			throw new PurchaseException("There is no product " + fileSpecifier + ".");
		own(accountByID(userID).id, product);
	}

	public synchronized List<String> giftToExactUsernames(String fileSpecifier, List<String> usernames) {
		ProductMetaData product = productBySpecifier(fileSpecifier);
		if (product == null)
			throw new AuthorizationException("There is no product " + fileSpecifier + ".");
		List<String> notFound = new ArrayList<String>();
		for (String username : usernames) {
			Account account = accountsByName.get(username);
			if (account == null || !account.username.equals(username))
				notFound.add(username);
			else
				own(account.id, product);
		}
		return notFound;
	}

	// DLCAdminServices

	public synchronized List<CompanyDetails> getAllCompanies() {
		return new ArrayList<CompanyDetails>(companies.values());
	}

	public synchronized void createOrUpdateCompany(int companyID, String name) {
		if (companyID == 0)
			companyID = companies.isEmpty() ? 1 : companies.lastKey() + 1;
		else if (!companies.containsKey(companyID))
			throw new AuthorizationException("There is no company " + companyID + ".");
		companies.put(companyID, new CompanyDetails(companyID, name));
	}

	public synchronized List<CompanyDetails> getCompaniesForUser(int userID) {
		List<CompanyDetails> associated = new ArrayList<CompanyDetails>();
		if (companiesByAccount.containsKey(userID))
			for (int companyID : companiesByAccount.get(userID))
				associated.add(companies.get(companyID));
		return associated;
	}

	public synchronized void associateCompanies(int userID, Set<Integer> companyIDs) {
		accountByID(userID);
		TreeSet<Integer> associated = new TreeSet<Integer>(companyIDs);
		associated.retainAll(companies.keySet());
		companiesByAccount.put(userID, associated);
	}

	public synchronized List<UserDetails> matchUser(String lookup) {
		String wanted = lookup.trim().toLowerCase();
		List<UserDetails> matches = new ArrayList<UserDetails>();
		for (Account account : accountsByName.values())
			if (account.username.toLowerCase().contains(wanted) || account.email.toLowerCase().contains(wanted))
				matches.add(account.details());
		return matches;
	}

	public void setDLCCreatorRole(int userID, boolean creator) {
		Account account = accountByID(userID);
		synchronized (account) {
			if (creator)
				account.roles.add(UserRoles.ROLE_CREATOR);
			else
				account.roles.remove(UserRoles.ROLE_CREATOR);
		}
		saveAccounts();
	}

	public Map<Integer, CalsatroUserAuthorizations> fetchRolesForUsers(Set<Integer> userIDs) {
		Map<Integer, CalsatroUserAuthorizations> roles = new LinkedHashMap<Integer, CalsatroUserAuthorizations>();
		for (int userID : userIDs)
			roles.put(userID, accountByID(userID).authorizations());
		return roles;
	}

	public synchronized void publishProductInfo(String fileSpecifier, boolean published) {
		ProductMetaData product = productBySpecifier(fileSpecifier);
		if (product == null)
			throw new AuthorizationException("There is no product " + fileSpecifier + ".");
		product.setPublished(published);
	}

	public synchronized void deleteProductInfo(String fileSpecifier, boolean deleted) {
		ProductMetaData product = productBySpecifier(fileSpecifier);
		if (product == null)
			throw new AuthorizationException("There is no product " + fileSpecifier + ".");
		product.setDeleted(deleted);
	}

	// AdminTransport

	/**
	 * Answers "ro false" (the read-only mode off, which the callers ask for first), and "luu
	 * <user name>" and "lue <e-mail address>" with the record of the one account of that name or
	 * address, the list of several (a "Multiple" line, then one line each) or, when there is none,
	 * a line that is neither. Every other command is the licence server's (licences and their
	 * statistics) and refused.
	 */
	public CmdResponse invokeAdminCommand(String command) {
		if (command.equals("ro false"))
			return new CmdResponse("Read-only: false", null);
		String[] words = command.split(" ", 2);
		if (words.length < 2 || !(words[0].equals("luu") || words[0].equals("lue")))
			throw new AuthorizationException(NO_LICENCES);
		List<Account> found = new ArrayList<Account>();
		synchronized (this) {
			for (Account account : accountsByName.values())
				if ((words[0].equals("luu") ? account.username : account.email).equalsIgnoreCase(words[1]))
					found.add(account);
		}
		if (found.isEmpty())
			return new CmdResponse("No user matches " + words[1], null);
		if (found.size() == 1)
			return new CmdResponse(found.get(0).record(), null);
		StringBuilder text = new StringBuilder("Multiple users\n");
		for (Account account : found)
			text.append("\tUser: ").append(account.username).append('(').append(account.id).append(") email: ").append(account.email).append('\n');
		return new CmdResponse(text.toString(), null);
	}

	public CmdResponse invokeAdminCommandCont(String command, CmdContinuation continuation) {
		return invokeAdminCommand(command);
	}

	// StandInFtpServer

	/**
	 * @return whether the account of that user name holds that password, encoded as at logon
	 */
	public synchronized boolean holdsPassword(String username, String encodedPassword) {
		Account account = accountsByName.get(username);
		return account != null && account.encodedPassword.equals(encodedPassword);
	}

	// StandInCatalog

	/**
	 * Takes the products' content: the upload key names the address (the product's ID is added to
	 * it), and the content is kept in the folder.
	 */
	void takeContentInto(File folder, String address) {
		contentFolder = folder;
		uploadAddress = address;
	}

	File contentFile(int productID) {
		return new File(contentFolder, productID + "/content.glavball");
	}
}
