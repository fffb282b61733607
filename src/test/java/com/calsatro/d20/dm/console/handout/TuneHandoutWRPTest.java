/*
 * Checks that the handout library's Tune panel rescales a stored PNG image handout. An 8x6
 * transparent PNG is stored through the DM, and the panel is built on the event thread. Its
 * private rescaleReference method is then invoked by name with a factor of 0.5. The bytes the DM
 * now serves for that handout must decode to an image 4 pixels wide.
 */
package com.calsatro.d20.dm.console.handout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.handout.HandoutTemplate;
import com.calsatro.d20.dm.handout.StoredHandoutReference;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Tune dialog of the handout library on a stored image handout.
 */
class TuneHandoutWRPTest {
	@TempDir
	File temp;

	/**
	 * A PNG handout is rescaled and stored again in the format of its bytes.
	 */
	@Test
	void aPngHandoutIsRescaled() throws Exception {
		DM dm = JudgeBench.start(new File(temp, "c"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The image is only encoded as PNG bytes; its pixels are all transparent and play no part
		// in the check.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB), "png", png);
		HandoutTemplate template = new HandoutTemplate();
		template.setName("Map");
		template.setType(HandoutTemplate.DataType.IMG);
		template.setFilenameExtension("png");
		template.assignRawData(png.toByteArray());
		StoredHandoutReference map = new StoredHandoutReference(template);
		dm.addStoredHandout(map);

		TuneHandoutWRP[] wrp = new TuneHandoutWRP[1];
		SwingUtilities.invokeAndWait(() -> wrp[0] = new TuneHandoutWRP(dm, List.of(map), () -> null));
		// Invoked reflectively by name, so it must match the panel's method; 8 pixels times 0.5
		// gives the expected width of 4.
		JudgeBench.call(TuneHandoutWRP.class, wrp[0], "rescaleReference", map, 0.5f);

		// The data is read back through the DM by identifier rather than from the template, so the
		// check covers what was actually stored.
		BufferedImage rescaled = ImageIO.read(new ByteArrayInputStream(dm.provideHandoutData(new HandoutIdentifier(map)).getData()));
		assertEquals(4, rescaled.getWidth());
	}
}
