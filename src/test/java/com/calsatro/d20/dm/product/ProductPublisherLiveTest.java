package com.calsatro.d20.dm.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20server.BasicAppDefinitions;
import com.calsatro.d20server.client.ServerLocatorImpl;
import com.calsatro.d20server.communications.exceptions.ProductExistsException;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.standin.StandInServer;
import com.calsatro.d20server.standin.StandInService;
import com.calsatro.transport2.common.exceptions.AuthorizationException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.interfaces.anon.RegistrationServices;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The product publisher's calls against the stand-in for the online service, through the GM's
 * own connection (GMLive): the admin makes a company and joins a user to it, as the Admin
 * Manager's company tab does; the publisher then finds the user's companies as WelcomeCard does
 * and registers a product as NewProductCard does.
 */
class ProductPublisherLiveTest {
	@TempDir
	File folder;

	private StandInServer server;
	private GMLive admin;
	private GMLive carol;

	@BeforeEach
	void start() throws Exception {
		KeyPair keyPair = StandInServer.generateKeyPair();
		File pem = new File(folder, "service.pem");
		StandInServer.writePublicKey(keyPair, pem);
		File accounts = new File(folder, "accounts.txt");
		Files.write(accounts.toPath(), ("1\tadmin\t" + Credentials.createCredentials("admin", "secret").getEncodedPassword() + "\tadmin@mail.example\t1,3\n").getBytes());
		server = new StandInServer(0, keyPair, new StandInService(accounts));
		System.setProperty(ServerLocatorImpl.HOST_PROPERTY, "127.0.0.1");
		System.setProperty(ServerLocatorImpl.PORT_PROPERTY, String.valueOf(server.getPort()));
		System.setProperty(BasicAppDefinitions.PUBLIC_KEY_PROPERTY, pem.getPath());

		admin = GMLive.trivial(null);
		admin.logon("admin", "secret", new ProgressAdapter());
		((RegistrationServices) admin.accessTransport().accessServerStub()).registerUser(Credentials.createCredentials("carol", "secret"), new CalsatroUserDetails("carol@mail.example"));
		carol = GMLive.trivial(null);
		carol.logon("carol", "secret", new ProgressAdapter());
	}

	@AfterEach
	void stop() {
		admin.disconnect();
		carol.disconnect();
		server.shutdown();
		System.clearProperty(ServerLocatorImpl.HOST_PROPERTY);
		System.clearProperty(ServerLocatorImpl.PORT_PROPERTY);
		System.clearProperty(BasicAppDefinitions.PUBLIC_KEY_PROPERTY);
	}

	@Test
	void onlyACreatorOfTheCompanyRegistersProducts() throws Exception {
		DLCAdminServices admins = (DLCAdminServices) admin.accessTransport().accessServerStub();
		admins.createOrUpdateCompany(0, "Acme Maps");
		CompanyDetails company = admins.getAllCompanies().get(0);
		int carolID = admins.matchUser("carol").get(0).getID();
		admins.associateCompanies(carolID, Collections.singleton(company.getId()));

		DLCCreatorServices creator = carol.peekCreator();
		assertThrows(AuthorizationException.class, creator::getAssociatedCompanies);

		admins.setDLCCreatorRole(carolID, true);
		List<CompanyDetails> companies = creator.getAssociatedCompanies();
		assertEquals("Acme Maps", companies.get(0).getCompanyName());

		ProductPublisherModel model = new ProductPublisherModel();
		model.setCompany(new CompanyHandle(companies.get(0)));
		ProductMetaData product = model.buildProduct("Dungeon Tiles", "Acme Maps/Dungeon Tiles", "Map Tile Sets", 30);
		int productID = creator.requestDLCFileUpload(product, false).getProductID();
		assertThrows(ProductExistsException.class, () -> creator.requestDLCFileUpload(product, false));

		List<ProductMetaData> listed = ProductPublisherWRP.peekProductsForCompany(creator, model.getCompany());
		assertEquals(1, listed.size());
		assertEquals(productID, listed.get(0).getId());
		assertEquals("Dungeon Tiles", listed.get(0).getName());
	}
}
