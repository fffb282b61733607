/*
 * Tests the GM's resource server. One test puts a 40 by 30 PNG in the creature category, rescans
 * it, and waits until a joined player's image provider returns an image of that size. The other
 * runs a standalone RESServerImpl on the temporary folder and checks that a rename whose copy
 * cannot succeed leaves both the original file and the entity's file in place.
 */
package com.calsatro.res;

import static com.calsatro.d20.dm.transport.GameTable.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.transport.GameTable;
import com.calsatro.d20.pc.PC;
import com.calsatro.res.server.RESEntity;
import com.calsatro.res.server.RESServerImpl;
import com.calsatro.util.CryptPacket;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GM's resource server hands its images to a player's resource client over the game's
 * transport.
 */
class ResServedToPlayerTest {
	@TempDir
	File root;

	@Test
	void judgesTokenImageIsServedToThePlayer() throws Exception {
		GameTable table = new GameTable(root);
		try {
			// The image goes in the creature category's subfolder under the GM's resource
			// location.
			File token = new File(table.dm.getRESLocation(), ImageProvider.Categories.CREATURE + "/orc.png");
			token.getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", token);
			// The rescan lists the new file, so getID can look it up by category and file name.
			table.dm.accessRES().scanForChanges(ImageProvider.Categories.CREATURE);
			short id = table.dm.accessRES().getID(ImageProvider.Categories.CREATURE, "orc.png");

			PC ann = table.join("Ann", "pw");
			AtomicReference<Image> shown = new AtomicReference<>();
			Runnable look = () -> shown.set(ann.accessImageProvider().getCreatureImage(id));
			// The first lookup runs once before polling begins. The poll repeats it on the event
			// thread until the returned image is 40 wide, because the GM's image reaches the
			// player only after some delay.
			SwingUtilities.invokeAndWait(look);
			await(() -> {
				try {
					SwingUtilities.invokeAndWait(look);
				}
				catch (Exception e) {
					// await's condition cannot throw checked exceptions, so any failure from
					// invokeAndWait is wrapped in an unchecked one.
					throw new IllegalStateException(e);
				}
				return shown.get().getWidth(null) == 40;
			});
			assertEquals(30, shown.get().getHeight(null));
		}
		finally {
			table.close();
		}
	}

	@Test
	void aMoveWhoseCopyFailsKeepsTheImage() throws Exception {
		RESServerImpl res = new RESServerImpl(root, (short) 512, false, null, GameTable.JUDGE, new CryptPacket(null, GameTable.JUDGE));
		String category = ImageProvider.Categories.CREATURE;
		File token = new File(root, category + "/orc.png");
		token.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", token);
		res.scanForChanges(category);

		List<RESEntity> listing = new ArrayList<>(res.getListing(category));
		// The rename is made on a copy of the listing and reaches the files only when that copy is
		// applied with updateListing.
		listing.get(0).move("goblin.png");
		// A folder where the moved file should go makes the copy fail.
		new File(token.getParentFile(), "goblin.png").mkdir();
		// Applying the listing tries to copy the file onto the new name, and the directory already
		// there makes that copy fail.
		res.updateListing(category, listing);
		assertTrue(token.isFile());
		// The entity's ID still resolves to an existing file.
		assertTrue(res.getEntityFile(category, listing.get(0).getID()).isFile());
	}
}
