package com.calsatro.d20.dm.options;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calsatro.d20.LAF;
import com.calsatro.d20.dm.JudgeBench;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Bulk Image dialog's steps on one image, as its worker runs them.
 */
class BulkImageWRPTest {
	@TempDir
	File temp;

	private static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, Y = 0xFFFFFF00;

	private static int[] row(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), 1, null, 0, image.getWidth());
	}

	/**
	 * A crop keeps the middle columns unscaled, and a wider crop pads both sides.
	 */
	@Test
	void cropTrimsOrPadsWithoutStretching() throws Exception {
		LAF.initLookAndFeel();
		BulkImageWRP wrp = new BulkImageWRP(null);
		BufferedImage image = new BufferedImage(4, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 4, 1, new int[] { R, G, B, Y }, 0, 4);

		assertArrayEquals(new int[] { G, B }, row((BufferedImage) JudgeBench.call(BulkImageWRP.class, wrp, "applyCrop", image, new Dimension(2, 1))));
		assertArrayEquals(new int[] { 0, R, G, B, Y, 0 }, row((BufferedImage) JudgeBench.call(BulkImageWRP.class, wrp, "applyCrop", image, new Dimension(6, 1))));
	}

	/**
	 * A file named as an image that no reader decodes fails as that file alone, so the batch can
	 * go on past it.
	 */
	@Test
	void anUndecodableImageFailsAsThatFile() throws Exception {
		LAF.initLookAndFeel();
		BulkImageWRP wrp = new BulkImageWRP(null);
		File file = new File(temp, "notes.png");
		Files.write(file.toPath(), "not an image".getBytes());

		InvocationTargetException failed = assertThrows(InvocationTargetException.class, () -> JudgeBench.call(BulkImageWRP.class, wrp, "processImage", file));
		assertEquals(UserVisibleException.class, failed.getCause().getClass());
	}
}
