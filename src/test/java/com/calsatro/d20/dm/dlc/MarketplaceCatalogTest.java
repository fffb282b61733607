package com.calsatro.d20.dm.dlc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.standin.StandInForTests;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GM's marketplace catalogue against the stand-in for the online service, through GMLive and
 * MarketplaceProductsReport: it lists the products that an admin has published and not deleted.
 */
class MarketplaceCatalogTest {
	@TempDir
	File folder;

	private StandInForTests standIn;
	private GMLive admin;

	@BeforeEach
	void start() throws Exception {
		standIn = new StandInForTests(folder, "admin", "1,2,3");
		admin = GMLive.trivial(null);
		admin.logon("admin", "secret", new ProgressAdapter());
	}

	@AfterEach
	void stop() {
		admin.disconnect();
		standIn.close();
	}

	private ProductMetaData register(String specifier) throws Exception {
		ProductMetaData product = new ProductMetaData(specifier, specifier, "Fantasy Maps", 50, "", "Acme Maps", "", "", 1, "3.4.8");
		// The id comes from the upload response; the report keys its products by this id.
		product.setId(admin.peekCreator().requestDLCFileUpload(product, false).getProductID());
		return product;
	}

	@Test
	void catalogueListsThePublishedProductsOnly() throws Exception {
		// The client's server stub is cast to the admin interface so the test can create companies
		// and publish or delete products directly.
		DLCAdminServices admins = (DLCAdminServices) admin.accessTransport().accessServerStub();
		// The company name matches the one in each product's metadata and the prefix of its file
		// specifier.
		admins.createOrUpdateCompany(0, "Acme Maps");
		ProductMetaData caves = register("Acme Maps/Caves");
		ProductMetaData keep = register("Acme Maps/Keep");
		// Registered products that are not yet published must not appear.
		assertTrue(MarketplaceProductsReport.populate(admin).getAllPublishedProducts().isEmpty());

		admins.publishProductInfo(caves.getFileSpecifier(), true);
		admins.publishProductInfo(keep.getFileSpecifier(), true);
		// Keep is published and then deleted, so only Caves should remain listed.
		admins.deleteProductInfo(keep.getFileSpecifier(), true);
		MarketplaceProductsReport report = MarketplaceProductsReport.populate(admin);
		assertEquals(Collections.singleton(caves.getId()), report.getAllPublishedProducts().keySet());
		assertEquals("Acme Maps/Caves", report.getAllPublishedProducts().get(caves.getId()).getFileSpecifier());

	}
}
