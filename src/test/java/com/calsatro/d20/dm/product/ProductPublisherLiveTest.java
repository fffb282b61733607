package com.calsatro.d20.dm.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20server.communications.exceptions.ProductExistsException;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.standin.StandInCatalog;
import com.calsatro.d20server.standin.StandInFtpServer;
import com.calsatro.d20server.standin.StandInForTests;
import com.calsatro.transport2.common.exceptions.AuthorizationException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.interfaces.anon.RegistrationServices;
import com.calsatro.res.EncryptedEntityKeyCredentials;
import com.calsatro.res.server.RESServerImpl;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The product publisher's calls against the stand-in for the online service, through the GM's
 * own connection (GMLive): the admin makes a company and joins a user to it, as the Admin
 * Manager's company tab does; the publisher then finds the user's companies as WelcomeCard does
 * and registers a product as NewProductCard does. The stand-in's FTP server takes what the
 * publisher uploads, on a free port that d20FtpHostOverride/d20FtpPortOverride point at, and its
 * catalogue's HTTP server the product's content.
 */
class ProductPublisherLiveTest {
	@TempDir
	File folder;

	private StandInForTests standIn;
	private StandInFtpServer ftp;
	private GMLive admin;
	private GMLive carol;

	@BeforeEach
	void start() throws Exception {
		standIn = new StandInForTests(folder, "admin", "1,3");
		ftp = new StandInFtpServer(standIn.service, new File(folder, "ftp"), 0);
		System.setProperty("d20FtpHostOverride", "127.0.0.1");
		System.setProperty("d20FtpPortOverride", String.valueOf(ftp.getPort()));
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
		ftp.stop();
		System.clearProperty("d20FtpHostOverride");
		System.clearProperty("d20FtpPortOverride");
	}

	/**
	 * The admin makes the company Acme Maps and joins carol to it; returns carol's ID.
	 */
	private int joinCarolToAcme(DLCAdminServices admins) {
		admins.createOrUpdateCompany(0, "Acme Maps");
		CompanyDetails company = admins.getAllCompanies().get(0);
		int carolID = admins.matchUser("carol").get(0).getID();
		admins.associateCompanies(carolID, Collections.singleton(company.getId()));
		return carolID;
	}

	@Test
	void onlyACreatorOfTheCompanyRegistersProducts() throws Exception {
		DLCAdminServices admins = (DLCAdminServices) admin.accessTransport().accessServerStub();
		int carolID = joinCarolToAcme(admins);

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

	/**
	 * Upload on a new product of two creatures, by the GM whose licence names carol: the package is
	 * built, the description and image go up by FTP into the product's folder, the package goes to
	 * the address that the upload key names and is checked, and the product is gifted to carol.
	 */
	@Test
	void publishingUploadsTheDescriptionAndImageByFtp() throws Exception {
		DLCAdminServices admins = (DLCAdminServices) admin.accessTransport().accessServerStub();
		admins.setDLCCreatorRole(joinCarolToAcme(admins), true);
		DLCCreatorServices creator = carol.peekCreator();
		ProductPublisherModel model = new ProductPublisherModel();
		model.setCompany(new CompanyHandle(creator.getAssociatedCompanies().get(0)));
		model.setFtpUser("carol");
		model.pokeFtpPass("secret");
		int productID = creator.requestDLCFileUpload(model.buildProduct("Two Orcs", "Acme Maps/Two Orcs", "Creatures", 30), false).getProductID();

		DM dm = JudgeBench.start(new File(folder, "campaign"));
		// the licence holder, as DM.buildCryptPacket takes it from the licence's USERNAME
		JudgeBench.set(EncryptedEntityKeyCredentials.class, JudgeBench.get(RESServerImpl.class, dm.accessRES(), "credentials"), "_serverOwner", "carol");
		ProductBlueprintModel blueprint = new ProductBlueprintModel(new ProductHandle(productID, "Acme Maps/Two Orcs", "Two Orcs", "Creatures", 30));
		for (String name : Arrays.asList("Orc", "Orc Chieftain")) {
			CreatureTemplate creature = new CreatureTemplate();
			creature.setName(name);
			StoredCreatureTemplateReference stored = new StoredCreatureTemplateReference(creature);
			dm.addStoredCreature(stored);
			blueprint.getCreatures().add(stored.getID());
		}
		blueprint.setImagePath("res/img/d20pro-16.png");
		blueprint.setThumbPath("res/img/d20pro-16.png");
		blueprint.pokeDescription("Two *orcs*");
		Constructor<ProductPublisherWRP> constructor = ProductPublisherWRP.class.getDeclaredConstructor(DM.class);
		constructor.setAccessible(true);
		ProductPublisherWRP wrp = constructor.newInstance(dm);
		JudgeBench.set(ProductPublisherWRP.class, wrp, "model", model);
		// the password that the Marketplace prompt takes
		JudgeBench.set(ProductPublisherWRP.class, null, "marketplacePassword", "secret");
		StandInCatalog catalog = new StandInCatalog(standIn.service, new File(folder, "ftp"));
		try {
			// in a window, which the "Uploaded successfully" message takes as its owner
			SwingUtilities.invokeAndWait(() -> new JFrame().add(wrp));
			new UploadProductLogic(wrp, blueprint).upload();
		}
		finally {
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					window.dispose();
			});
			catalog.stop();
			JudgeBench.set(ProductPublisherWRP.class, null, "marketplacePassword", null);
		}
		File uploaded = new File(folder, "ftp/" + productID);
		assertEquals("<p>Two <em>orcs</em></p>", new String(Files.readAllBytes(new File(uploaded, "desc.html").toPath())).trim());
		assertTrue(new File(uploaded, "image.png").isFile());
		assertTrue(new File(uploaded, "content.glavball").length() > 0);
		assertEquals(Collections.singletonList(productID), carol.peekCatalog().getOwnedProductIDs());
	}

	/**
	 * An image that the publisher takes is scaled to fit its 940x720 on both sides, also when the
	 * width is over by more pixels but the height by more in proportion.
	 */
	@Test
	void anImageIsConstrainedToFitBothSides() throws Exception {
		File image = new File(folder, "cover.png");
		ImageIO.write(new BufferedImage(1500, 1200, BufferedImage.TYPE_INT_RGB), "png", image);

		assertTrue(ProductPublisherWRP.constrainSize(image, null));
		BufferedImage constrained = ImageIO.read(image);
		assertEquals(900, constrained.getWidth());
		assertEquals(720, constrained.getHeight());
	}

	@Test
	void aWrongFtpPasswordIsRefusedWithThePublishersMessage() {
		UserVisibleException refused = assertThrows(UserVisibleException.class, () -> ProductPublisherFTPUtil.test("carol", "wrong", new ProgressAdapter()));
		assertTrue(refused.getMessage().startsWith("Your FTP username/password combination were not recognized."));
	}
}
