package com.calsatro.d20.dm.dlc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.d20server.BasicAppDefinitions;
import com.calsatro.d20server.client.ServerLocatorImpl;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.standin.StandInServer;
import com.calsatro.d20server.standin.StandInService;
import com.calsatro.transport2.common.handshake.Credentials;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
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

	private StandInServer server;
	private GMLive admin;

	@BeforeEach
	void start() throws Exception {
		KeyPair keyPair = StandInServer.generateKeyPair();
		File pem = new File(folder, "service.pem");
		StandInServer.writePublicKey(keyPair, pem);
		File accounts = new File(folder, "accounts.txt");
		Files.write(accounts.toPath(), ("1\tadmin\t" + Credentials.createCredentials("admin", "secret").getEncodedPassword() + "\tadmin@mail.example\t1,2,3\n").getBytes());
		server = new StandInServer(0, keyPair, new StandInService(accounts));
		System.setProperty(ServerLocatorImpl.HOST_PROPERTY, "127.0.0.1");
		System.setProperty(ServerLocatorImpl.PORT_PROPERTY, String.valueOf(server.getPort()));
		System.setProperty(BasicAppDefinitions.PUBLIC_KEY_PROPERTY, pem.getPath());

		admin = GMLive.trivial(null);
		admin.logon("admin", "secret", new ProgressAdapter());
	}

	@AfterEach
	void stop() {
		admin.disconnect();
		server.shutdown();
		System.clearProperty(ServerLocatorImpl.HOST_PROPERTY);
		System.clearProperty(ServerLocatorImpl.PORT_PROPERTY);
		System.clearProperty(BasicAppDefinitions.PUBLIC_KEY_PROPERTY);
	}

	private ProductMetaData register(String specifier) throws Exception {
		ProductMetaData product = new ProductMetaData(specifier, specifier, "Fantasy Maps", 50, "", "Acme Maps", "", "", 1, "3.4.8");
		product.setId(admin.peekCreator().requestDLCFileUpload(product, false).getProductID());
		return product;
	}

	@Test
	void catalogueListsThePublishedProductsOnly() throws Exception {
		DLCAdminServices admins = (DLCAdminServices) admin.accessTransport().accessServerStub();
		admins.createOrUpdateCompany(0, "Acme Maps");
		ProductMetaData caves = register("Acme Maps/Caves");
		ProductMetaData keep = register("Acme Maps/Keep");
		assertTrue(MarketplaceProductsReport.populate(admin).getAllPublishedProducts().isEmpty());

		admins.publishProductInfo(caves.getFileSpecifier(), true);
		admins.publishProductInfo(keep.getFileSpecifier(), true);
		admins.deleteProductInfo(keep.getFileSpecifier(), true);
		MarketplaceProductsReport report = MarketplaceProductsReport.populate(admin);
		assertEquals(Collections.singleton(caves.getId()), report.getAllPublishedProducts().keySet());
		assertEquals("Acme Maps/Caves", report.getAllPublishedProducts().get(caves.getId()).getFileSpecifier());

	}
}
