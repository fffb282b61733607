package com.calsatro.d20.dm.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20server.communications.exceptions.ProductExistsException;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.standin.StandInForTests;
import com.calsatro.transport2.common.exceptions.AuthorizationException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.interfaces.anon.RegistrationServices;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;

import java.io.File;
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

	private StandInForTests standIn;
	private GMLive admin;
	private GMLive carol;

	@BeforeEach
	void start() throws Exception {
		standIn = new StandInForTests(folder, "admin", "1,3");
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
		standIn.close();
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
