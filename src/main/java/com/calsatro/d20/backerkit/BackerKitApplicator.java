/*
 * Applies parsed crowdfunding orders to user accounts on the live server. main loads the parser's
 * XML output and the fulfillment ledger, then applyOrders logs on with credentials from system
 * properties and works through each order key's promises in sorted order. A promise is skipped if
 * it has no username or the ledger already holds it. applyPromise looks the user up with an admin
 * command, then grants the product either through a command with a continuation or through the
 * creator services. Successes go into the ledger, and both CSV logs are written before logoff.
 * main then saves the ledger even when applying failed.
 */
package com.calsatro.d20.backerkit;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.control.event.ProgressListener;
import com.calsatro.d20.common.live.LiveConnectionProvider;
import com.calsatro.d20.common.live.content.license.UserRecord;
import com.calsatro.d20.common.live.content.product.LiveCommandProduct;
import com.calsatro.d20.common.live.content.product.LiveCreatorProduct;
import com.calsatro.d20.common.live.content.product.LiveProduct;
import com.calsatro.d20.common.live.content.product.LiveProductCommandException;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.CmdContinuation;
import com.calsatro.d20server.communications.messages.CmdResponse;
import com.calsatro.d20server.communications.transport.AdminTransport;
import com.calsatro.transport2.client.TransportClient;
import com.calsatro.userdb.communications.interfaces.anon.LogonServices;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BackerKitApplicator extends BackerKitCommon {

	/**
	 * Upper bound on order keys handled per run; applyOrders stops after that many keys, counting
	 * keys and not promises.
	 */
	private static final int MAX_LOOPS = Integer.MAX_VALUE;

	private static final Logger LOG = Logger.getLogger(BackerKitApplicator.class);

	/**
	 * System property holding the logon name; logon throws before connecting if it or the password
	 * property is unset.
	 */
	private static final String USER_PROPERTY = "BackerKitUser";

	private static final String PASS_PROPERTY = "BackerKitPass";

	/**
	 * Any exception from reading the input, applying or saving the ledger ends the process with
	 * exit code -1.
	 */
	public static void main(String[] args) {
		final BackerKitApplicator processor = new BackerKitApplicator();

		try {
			final BackerKitParserOutput parserOutput = readOutput();

			final FulfillmentLedger ledger = loadLedger();

			try {
				processor.applyOrders(parserOutput, ledger);
			} finally {
				File fLedger = ledgerFile();
				// The ledger is saved even when applyOrders throws, so grants made before the
				// error are kept in the saved file.
				XML.toXML(ledger, fLedger);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}

	}

	private static void setServerOverride() {
		System.setProperty("d20ServerHostOverride", "203.0.113.10");
		System.setProperty("d20ServerPortOverride", "8034");
	}

	/**
	 * Set by applyOrders right after logon; invokeAdmin, invokeAdminCont and the creator
	 * fulfilment all use it, so none may run before it is set.
	 */
	private AdminTransport adminTransport;

	private void applyOrders(BackerKitParserOutput parserOutput, FulfillmentLedger ledger) throws Exception {
		final LiveConnectionProvider live = new BackerKitLive();
		TransportClient client = null;

		int index = 0;

		Logga logActions = new Logga("actions");
		Logga logExceptions = new Logga("exceptions");

		try {
			logon(live);

			client = live.accessTransport();

			this.adminTransport = (AdminTransport) client.accessServerStub();

			// Sent once before any per-user command; its response is not inspected.
			invokeAdmin("ro false");

			final Map<FulfillmentOrderKey, List<FulfillmentPromise>> promises = parserOutput.getCmds();

			for (Map.Entry<FulfillmentOrderKey, List<FulfillmentPromise>> entry : promises.entrySet()) {

				final FulfillmentOrderKey key = entry.getKey();
				LOG.info("Processing GUID: " + key);

				final List<FulfillmentPromise> list = entry.getValue();
				// The promises are sorted in a copy by their natural ordering, so the lists inside
				// the parser output stay as parsed.
				List<FulfillmentPromise> sortedList = new ArrayList<FulfillmentPromise>(list);
				Collections.sort(sortedList);

				for (FulfillmentPromise promise : sortedList) {

					if (promise.hasUsername() == false) {
						logExceptions.log(key, promise.getProduct().toString(), "Username not provided", "");
						LOG.warn("  INVALID cmd: " + promise);
						continue;
					}

					// The ledger is checked before any server call, so a rerun skips promises that
					// an earlier run already recorded.
					if (ledger.isRedundant(key, promise)) {
						LOG.debug("  IGNORED redundant " + promise.toString());
						continue;
					}

					if (applyPromise(key, promise, logActions, logExceptions)) {

						logActions.log(key, promise.getProduct().toString(), "Fulfilled", promise.toString());
						LOG.info("  APPLIED " + promise.toString());

						// Only successful grants are recorded, so a failed promise is tried again
						// on the next run.
						ledger.recognize(key, promise);
					} else {
						LOG.info("  FAIL " + promise.toString());
					}
				}

				if (++index > MAX_LOOPS)
				{
					LOG.warn("Quitting early after " + MAX_LOOPS);
					break;
				}
			}
		} finally {
			// Runs even if logon or a grant throws. logoff does nothing when client is still null,
			// which is the case if logon failed.
			logActions.write();
			logExceptions.write();

			logoff(client);
		}

	}

	/**
	 * Joins guid, email, id, product, verb and details, each wrapped in double quotes, with commas
	 * between them. For key (g,e,i) with "P", "Fulfilled", "d" it gives
	 * "g","e","i","P","Fulfilled","d". A null key leaves out the first three fields.
	 */
	private static String buildLogLine(FulfillmentOrderKey key, String product, String verb, String details) {
		List<String> fields = new ArrayList<String>();

		if (null != key) {
			fields.add(key.getGuid());
			fields.add(key.getEmail());
			fields.add(key.getId());
		}

		fields.add(product);
		fields.add(verb);
		fields.add(details);

		StringBuilder sb = new StringBuilder();
		for (String field : fields) {
			if (sb.length() > 0)
				sb.append(',');

			sb.append('"').append(field).append('"');
		}

		return sb.toString();
	}

	/**
	 * Keeps CSV lines in memory until write; the constructor adds a header row built from a key
	 * whose fields are the column names.
	 */
	private static class Logga {
		private final List<String> lines;

		private final String prefix;

		Logga(String prefix) {
			this.prefix = prefix;
			this.lines = new LinkedList<String>();

			log(new FulfillmentOrderKey("guid", "email", "id"), "product", "reason", "data");
		}

		void log(FulfillmentOrderKey key, String product, String reason, String details) {
			lines.add(buildLogLine(key, product, reason, details));
		}

		/**
		 * The file is named prefix plus a yyyy-MM-dd_HH-mm-ss timestamp plus .csv, under the
		 * BackerKit directory. Errors are logged and not thrown, so the second log and logoff
		 * still run.
		 */
		void write() {
			try {
				String now = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
				File f = relativeFile(prefix + now + ".csv");
				FileLibrary.writeLinesToFile(lines.toArray(new String[lines.size()]), f);
			} catch (Exception e) {
				LOG.error("Failed to write: " + prefix, e);
			}
		}
	}

	/**
	 * Returns true only when a grant was issued. A missing or ambiguous user, an unexpected
	 * product type or a LiveProductCommandException all give false.
	 */
	private boolean applyPromise(FulfillmentOrderKey key, FulfillmentPromise promise, Logga logActions,
			Logga logExceptions)
			throws Exception {

		final String username = promise.peekScrubbedUsername();
		CmdResponse response = invokeAdmin("luu " + username);
		final String userInfo = response.getResponse();
		List<UserRecord> records;
		try {
			// A response that cannot be parsed counts as zero records, so it is logged as a user
			// not found.
			records = UserRecord.extractRecords(userInfo);
		} catch (UserVisibleException uve) {
			records = Collections.emptyList();
		}

		// Zero matches and several matches are both rejected; a grant needs exactly one user.
		if (records.size() != 1) {
			logExceptions.log(key, describe(promise), "Username not in Database", username);
			LOG.warn("  USER NOT FOUND not in Database: " + username);
			return false;
		}

		final UserRecord user = records.get(0);

		LOG.debug("found user: " + user);

		try {
			final LiveProduct product = promise.getProduct();

			if (product instanceof LiveCommandProduct) {
				LiveCommandProduct commandProduct = (LiveCommandProduct) product;
				String command = commandProduct.declareCommand(user);
				CmdResponse rspCmd = invokeAdmin(command);

				// The command is expected to return a continuation; "1" is set as its response and
				// also sent as the follow-up command.
				final CmdContinuation continuation = rspCmd.getContinuation();
				continuation.setResponse("1");

				invokeAdminCont("1", continuation);
			} else if (product instanceof LiveCreatorProduct) {
				LiveCreatorProduct creatorProduct = (LiveCreatorProduct) product;
				// Uses the same admin stub cast to DLCCreatorServices, so the stub must implement
				// both interfaces.
				creatorProduct.fulfill((DLCCreatorServices) this.adminTransport, user);
			} else {
				LOG.error("Unexpected product: " + product.getClass());
				return false;
			}

			return true;
		} catch (LiveProductCommandException lpce) {
			String error = lpce.getMessage();

			// An "already owns product" error gives false without an exception-log entry, so the
			// promise is not put in the ledger and comes up again on the next run.
			if (error.contains("already owns product")) {
				LOG.debug("Ignoring already owns product exception", lpce);
				return false;
			} else {
				final String details = describe(promise);
				logExceptions.log(key, details, error, username);
				LOG.warn("  NETWORK ISSUE failed to apply product", lpce);
				return false;
			}
		}
	}

	/**
	 * Gives the promise's simple class name, an underscore and the product's toString.
	 */
	private static String describe(FulfillmentPromise promise) {
		return promise.getClass().getSimpleName() + '_' + promise.getProduct();
	}

	private CmdResponse invokeAdmin(String command) {
		LOG.trace("Invoking: " + command);
		final CmdResponse response = this.adminTransport.invokeAdminCommand(command);
		LOG.trace("Response: " + response);
		return response;
	}

	private CmdResponse invokeAdminCont(String command, CmdContinuation continuation) {
		LOG.trace("Invoking: " + command);
		final CmdResponse response = this.adminTransport.invokeAdminCommandCont(command, continuation);
		LOG.trace("Response: " + response);
		return response;
	}

	/**
	 * The password property is passed to the server as it is, as a digest.
	 */
	private static void logon(LiveConnectionProvider live) throws Exception {

		final String user = System.getProperty(USER_PROPERTY);
		if (null == user)
			throw new Exception("Missing " + USER_PROPERTY);

		final String pwdDigest = System.getProperty(PASS_PROPERTY);
		if (null == pwdDigest)
			throw new Exception("Missing " + PASS_PROPERTY);

		LOG.info("Logging on...");
		live.logon(user, pwdDigest, new ProgressListener() {
			@Override
			public void updateProgress(float progress, String message) {
				LOG.info(message + ": " + progress);
			}

			@Override
			public void updateProgress(float progress) {
				LOG.info(Float.toString(progress));
			}

			@Override
			public void updateMessage(String message) {
				LOG.info(message);
			}
		});
	}

	private static void logoff(TransportClient client) {
		if (null != client) {
			LOG.info("Logging off...");
			((LogonServices) client.accessServerStub()).logoff();
		}
	}

	/**
	 * Reads the file that BackerKitParser.main writes, so the parser must run first; a decoding
	 * error is rethrown with the file's path.
	 */
	private static BackerKitParserOutput readOutput() throws Exception {
		File fInput = BackerKitParser.outputFile();
		if (!fInput.isFile())
			throw new Exception("No input file found: " + fInput.getAbsolutePath());

		BackerKitParserOutput parserOutput;
		try {
			parserOutput = (BackerKitParserOutput) XML.fromXML(fInput);
		} catch (Exception e) {
			throw new Exception("Failed to decode input: " + fInput.getAbsolutePath(), e);
		}
		return parserOutput;
	}

	private static File ledgerFile() {
		return relativeFile("BackerKitLedger.xml");
	}

	/**
	 * A missing file gives an empty ledger. An unreadable one is logged and also gives an empty
	 * ledger, which main later saves over that file.
	 */
	private static FulfillmentLedger loadLedger() {
		try {
			final File f = ledgerFile();
			if (!f.exists()) {
				return new FulfillmentLedger();
			}

			return (FulfillmentLedger) XML.fromXML(f);
		} catch (Exception e) {
			LOG.error("Failed to loadLedger", e);
			return new FulfillmentLedger();
		}
	}
}
