package com.calsatro.d20.common.lf.res;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image chooser opened for a category with no remembered folder, which selects the root.
 */
class CategoryEntityChooserViewTest {
	@TempDir
	File temp;

	@Test
	void aChooserWithNoRememberedFolderShowsTheRootsImages() throws Exception {
		File root = new File(temp, "c");
		File floors = new File(root, "res/FLR");
		floors.mkdirs();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(floors, "stone.png"));
		DM dm = JudgeBench.start(root);

		final CategoryEntityChooserView[] view = new CategoryEntityChooserView[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				view[0] = new CategoryEntityChooserView(dm, "FLR", dm.accessRES().getListing("FLR"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		JComponent tiles = (JComponent) JudgeBench.get(CategoryEntityChooserView.class, view[0], "itemsPanel");
		assertEquals(1, tiles.getComponentCount());
	}
}
