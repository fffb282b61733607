package com.calsatro.d20.common.live.content.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.dlc.MarketplaceLoginWRP;
import com.calsatro.d20server.client.ServerLocatorImpl;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.standin.StandInCatalog;
import com.calsatro.d20server.standin.StandInFtpServer;
import com.calsatro.d20server.standin.StandInService;
import com.calsatro.transport2.common.handshake.Credentials;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Admin Manager → Update Marketplace against the stand-in, as the FTP user regen (the program's
 * default, with its OverrideFTPPass in place of the prompt for Acquire): Acquire reads the
 * published products from the catalogue address on the online service's host and the config files
 * from the FTP folder's Data/; Regenerate Marketplace, after the refused cached password, prompts
 * again and writes the five files back there.
 */
class UpdateMarketplaceTest {
	@TempDir
	File folder;

	@Test
	@Timeout(120)
	void acquireLoadsThePublishedProductsAndRegenerateUploadsTheFiles() throws Exception {
		File accounts = new File(folder, "accounts.txt");
		Files.write(accounts.toPath(), ("1\tregen\t" + Credentials.encodePassword("regen", "secret") + "\tregen@mail.example\t1,3\n").getBytes());
		StandInService service = new StandInService(accounts);
		service.createOrUpdateCompany(0, "Acme Maps");
		int id = service.requestDLCFileUpload(new ProductMetaData("Acme Maps/Dungeon Tiles", "Dungeon Tiles", "Maps|Tiles", 30, "", "Acme Maps", "", "", 1, "1.0"), false).getProductID();
		service.publishProductInfo("Acme Maps/Dungeon Tiles", true);
		// a home showcase and four featured products, which Regenerate Marketplace asks for
		File data = new File(folder, "ftp/Data");
		data.mkdirs();
		String featured = "<productRef id=\"" + id + "\"/>";
		Files.write(new File(data, "MarketplaceConfig.xml").toPath(), ("<marketplaceConfig><heroItem><imageUrl>http://shop.example/hero.png</imageUrl><imageLink>http://shop.example/</imageLink></heroItem><featured>"
				+ featured + featured + featured + featured + "</featured></marketplaceConfig>").getBytes());

		StandInCatalog catalog = new StandInCatalog(service, new File(folder, "ftp"));
		StandInFtpServer ftp = new StandInFtpServer(service, new File(folder, "ftp"), 0);
		System.setProperty(ServerLocatorImpl.HOST_PROPERTY, "127.0.0.1");
		System.setProperty("d20FtpHostOverride", "127.0.0.1");
		System.setProperty("d20FtpPortOverride", String.valueOf(ftp.getPort()));
		System.setProperty("OverrideFTPPass", "secret");
		try {
			LAF.initLookAndFeel();
			UpdateMarketplaceArea area = new UpdateMarketplaceArea(null);
			SwingUtilities.invokeAndWait(() -> {
				JFrame frame = new JFrame();
				frame.add(area);
				frame.pack();
				frame.setVisible(true);
			});
			SwingUtilities.invokeAndWait(await(area, "Acquire")::doClick);
			AbstractButton regenerate = await(area, "Regenerate Marketplace");
			MarketplaceModel model = ((AcquisitionBundle) JudgeBench.get(UpdateMarketplaceArea.class, area, "bundle"))._model;
			assertEquals("Dungeon Tiles", model.getProducts().get(Integer.toString(id)).getName());
			assertEquals("Maps", model.getCategories().get(0).getName());
			assertEquals("http://shop.example/hero.png", model.getHeroItem().getImageUrl());

			// a cached password that the FTP server refuses: the error, then the prompt again
			System.clearProperty("OverrideFTPPass");
			JudgeBench.set(UpdateMarketplaceArea.class, null, "cachedFtpPassword", "stale");
			SwingUtilities.invokeAndWait(regenerate::doClick);
			SwingUtilities.invokeAndWait(JudgeBench.awaitShowing(D20LF.Dlg.ErrorDialog.class)::doClick_OK);
			MarketplaceLoginWRP prompt = JudgeBench.awaitShowing(MarketplaceLoginWRP.class);
			SwingUtilities.invokeAndWait(() -> {
				((JPasswordField) JudgeBench.find(prompt, JPasswordField.class::isInstance)).setText("secret");
				prompt.doClick_OK();
			});
			// the area goes back to Acquire once the upload has succeeded
			await(area, "Acquire");
			assertTrue(new String(Files.readAllBytes(new File(data, "MarketplaceDataProduction.xml").toPath())).contains("<name>Dungeon Tiles</name>"));
			assertTrue(new String(Files.readAllBytes(new File(data, "MarketplaceCategories.xml").toPath())).contains("<category name=\"Tiles\"/>"));
			assertTrue(new String(Files.readAllBytes(new File(data, "MarketplaceConfig.xml").toPath())).contains("<recentAdditions>"));
		}
		finally {
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					window.dispose();
			});
			ftp.stop();
			catalog.stop();
			System.clearProperty(ServerLocatorImpl.HOST_PROPERTY);
			System.clearProperty("d20FtpHostOverride");
			System.clearProperty("d20FtpPortOverride");
			System.clearProperty("OverrideFTPPass");
		}
	}

	/**
	 * Waits for the button of that text to show in the area.
	 */
	private static AbstractButton await(Container area, String text) throws Exception {
		AbstractButton[] found = new AbstractButton[1];
		while (found[0] == null) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> found[0] = (AbstractButton) JudgeBench.find(area, child -> child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())));
		}
		return found[0];
	}
}
