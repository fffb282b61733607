package com.calsatro.res;

import static com.calsatro.d20.dm.transport.GameTable.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.transport.GameTable;
import com.calsatro.d20.pc.PC;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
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
			File token = new File(table.dm.getRESLocation(), ImageProvider.Categories.CREATURE + "/orc.png");
			token.getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", token);
			table.dm.accessRES().scanForChanges(ImageProvider.Categories.CREATURE);
			short id = table.dm.accessRES().getID(ImageProvider.Categories.CREATURE, "orc.png");

			PC ann = table.join("Ann", "pw");
			AtomicReference<Image> shown = new AtomicReference<>();
			Runnable look = () -> shown.set(ann.accessImageProvider().getCreatureImage(id));
			SwingUtilities.invokeAndWait(look);
			await(() -> {
				try {
					SwingUtilities.invokeAndWait(look);
				}
				catch (Exception e) {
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
}
