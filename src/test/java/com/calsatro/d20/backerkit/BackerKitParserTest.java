/*
 * Feeds hand-built sheet rows to the reward and add-on parsers and checks the promises collected
 * under one order key. It then round-trips the parser output and a FulfillmentLedger through XML,
 * so a promise recorded before a rerun is recognised as already granted.
 */
package com.calsatro.d20.backerkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.live.content.product.AddGuestSeatsProduct;
import com.calsatro.d20.common.live.content.product.FullLicenseProduct;
import com.calsatro.d20.common.live.content.product.MarketplaceContentProduct;
import com.calsatro.d20.common.util.XML;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The BackerKit parsers on sheet rows (as readWorkbook gives them), the hand-over to the
 * applicator through the XML file, and the ledger that keeps a rerun from granting twice.
 */
class BackerKitParserTest {
	@TempDir
	File folder;

	/**
	 * Makes a row of width empty cells and fills the cells given as column index and value pairs;
	 * row(3, "1", "x") gives ["", "x", ""].
	 */
	private static List<String> row(int width, String... cells) {
		List<String> row = new ArrayList<String>(Collections.nCopies(width, ""));
		for (int i = 0; i < cells.length; i += 2)
			row.set(Integer.parseInt(cells[i]), cells[i + 1]);
		return row;
	}

	@Test
	void rewardsAndAddOnsBecomePromisesForTheResolvedUsers() throws Exception {
		BackerKitParserOutput output = new BackerKitParserOutput();
		new BackerKitRewardParser().processData(Arrays.asList(
				row(144, "0", "g1", "2", "7", "5", "al@mail.example", "14", "50.0", "128", "FULL LICENSE: boxed", "142", "Enter a d20Pro account name: Al Ray"),
				row(144, "0", "g2", "2", "8", "5", "bo@mail.example", "14", "1.0", "128", "FULL LICENSE")), output);
		new BackerKitAddOnParser().processData(Collections.singletonList(
				row(22, "0", "g1", "2", "7", "5", "al@mail.example", "20", "No, Yes bob", "21", "Add a Guest Seat, Pathfinder Bestiary")), output);

		FulfillmentOrderKey key = new FulfillmentOrderKey("g1", "al@mail.example", "7");
		// Only the g1 order is expected, so the g2 reward row yields no promise.
		assertEquals(Collections.singleton(key), output.getCmds().keySet());
		// The expected username is the text after the colon in column 142 of the reward row.
		assertEquals("Al Ray", output.getUsernames().get(key));
		List<FulfillmentPromise> promises = output.getCmds().get(key);
		// Crow's Rest Island appears twice as equal add-ons for "Al Ray"; the ledger check below
		// treats the two differently.
		assertEquals(Arrays.asList(
				new Reward(new FullLicenseProduct(2), "Al Ray"),
				new AddOn(new MarketplaceContentProduct("A0 Crow's Rest Island"), "Al Ray"),
				new AddOn(new AddGuestSeatsProduct(1), "Al Ray"),
				new AddOn(new MarketplaceContentProduct("MindGene/Paizo/Bestiary/Bestiary1"), "bob"),
				new AddOn(new MarketplaceContentProduct("A0 Crow's Rest Island"), "Al Ray")), promises);
		// The scrubbed username replaces the space, turning "Al Ray" into "Al_Ray".
		assertEquals("Al_Ray", promises.get(0).peekScrubbedUsername());

		File file = new File(folder, "BackerKitParserOutput.xml");
		XML.toXML(output, file);
		BackerKitParserOutput read = (BackerKitParserOutput) XML.fromXML(file);
		// The XML round trip must yield promises equal to the originals.
		assertEquals(promises, read.getCmds().get(key));

		FulfillmentLedger ledger = new FulfillmentLedger();
		ledger.recognize(key, promises.get(1));
		File ledgerFile = new File(folder, "BackerKitLedger.xml");
		XML.toXML(ledger, ledgerFile);
		FulfillmentLedger rerun = (FulfillmentLedger) XML.fromXML(ledgerFile);
		// Only promise 1 was recognised. Promise 4 equals it, yet after reloading the ledger it is
		// expected not to count as redundant.
		assertTrue(rerun.isRedundant(key, read.getCmds().get(key).get(1)));
		assertFalse(rerun.isRedundant(key, read.getCmds().get(key).get(4)));
	}
}
