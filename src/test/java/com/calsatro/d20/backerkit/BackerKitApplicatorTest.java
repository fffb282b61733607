package com.calsatro.d20.backerkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.d20.common.live.content.product.AddGuestSeatsProduct;
import com.calsatro.d20.common.live.content.product.MarketplaceContentProduct;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20server.BasicAppDefinitions;
import com.calsatro.d20server.client.ServerLocatorImpl;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.standin.StandInForTests;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BackerKitApplicator, run as its own program in a folder that holds the parser's XML, against
 * the stand-in for the online service: it gifts the promised content to the existing user, logs
 * the unknown user and the guest seats that have no licence to go to as exceptions, and ends by
 * itself.
 */
class BackerKitApplicatorTest {
	@TempDir
	File folder;

	@Test
	void applicatorGiftsContentToExistingUsersAndEnds() throws Exception {
		try (StandInForTests standIn = new StandInForTests(folder, "admin", "1,2,3", "alice", "1")) {
			GMLive admin = GMLive.trivial(null);
			admin.logon("admin", "secret", new ProgressAdapter());
			((DLCAdminServices) admin.accessTransport().accessServerStub()).createOrUpdateCompany(0, "Acme Maps");
			ProductMetaData caves = new ProductMetaData("Acme Maps/Caves", "Caves", "Fantasy Maps", 50, "", "Acme Maps", "", "", 1, "3.4.8");
			// The id returned by the upload is what alice's catalogue must contain at the end.
			int cavesID = admin.peekCreator().requestDLCFileUpload(caves, false).getProductID();
			// The admin session ends before the applicator logs on with the same account from its
			// own process.
			admin.disconnect();

			BackerKitParserOutput output = new BackerKitParserOutput();
			// Alice's order asks for the content and one guest seat; the seat is expected to be
			// logged as an exception because she has no full licence.
			output.getCmds().put(new FulfillmentOrderKey("g1", "alice@mail.example", "7"), Arrays.<FulfillmentPromise>asList(
					new AddOn(new MarketplaceContentProduct("Acme Maps/Caves"), "alice"), new AddOn(new AddGuestSeatsProduct(1), "alice")));
			output.getCmds().put(new FulfillmentOrderKey("g2", "nobody@mail.example", "8"), Arrays.<FulfillmentPromise>asList(
					new AddOn(new MarketplaceContentProduct("Acme Maps/Caves"), "nobody")));
			File backerKit = new File(folder, "BackerKit");
			backerKit.mkdirs();
			// The file is written under a BackerKit folder because the child process starts with
			// folder as its working directory.
			XML.toXML(output, new File(backerKit, "BackerKitParserOutput.xml"));

			Process applicator = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.text=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt=ALL-UNNAMED",
					"--add-opens", "java.desktop/java.awt.font=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt.geom=ALL-UNNAMED",
					"-cp", System.getProperty("java.class.path"), "-DBackerKitUser=admin", "-DBackerKitPass=secret",
					"-D" + ServerLocatorImpl.HOST_PROPERTY + "=127.0.0.1", "-D" + ServerLocatorImpl.PORT_PROPERTY + "=" + standIn.server.getPort(),
					"-D" + BasicAppDefinitions.PUBLIC_KEY_PROPERTY + "=" + standIn.publicKey.getAbsolutePath(), BackerKitApplicator.class.getName())
					.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "applicator.log")).start();
			boolean ended = applicator.waitFor(60, TimeUnit.SECONDS);
			// Kills the child if the wait timed out, so a hung process cannot outlive the test.
			applicator.destroyForcibly();
			assertTrue(ended, "the applicator did not end by itself");
			// On failure, the assertion message shows the child's combined output from
			// applicator.log.
			assertEquals(0, applicator.exitValue(), new String(Files.readAllBytes(new File(folder, "applicator.log").toPath())));

			GMLive alice = GMLive.trivial(null);
			alice.logon("alice", "secret", new ProgressAdapter());
			assertEquals(Collections.singletonList(cavesID), alice.peekCatalog().getOwnedProductIDs());
			alice.disconnect();
			// Reads the first file in the BackerKit folder whose name starts with "exceptions".
			String exceptions = new String(Files.readAllBytes(backerKit.listFiles((dir, name) -> name.startsWith("exceptions"))[0].toPath()));
			assertTrue(exceptions.contains("\"Username not in Database\",\"nobody\""), exceptions);
			assertTrue(exceptions.contains("alice: No Full License found to receive Guest Seats."), exceptions);
		}
	}
}
