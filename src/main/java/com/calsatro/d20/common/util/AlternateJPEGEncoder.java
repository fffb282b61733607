/*
 * Saves any image as a JPEG at quality 0.9. encode copies the input into an opaque RGB image, then
 * writes that copy with the first ImageIO JPEG writer using explicit compression.
 */
package com.calsatro.d20.common.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes JPEG files from any image, including those with an alpha channel, which the plain
 * ImageIO JPEG writer refuses: the image is first flattened onto black.
 */
public final class AlternateJPEGEncoder {
	private static final float QUALITY = 0.9f;

	private AlternateJPEGEncoder() {
	}

	public static void encode(BufferedImage image, File file) throws IOException {
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		try {
			g.drawImage(image, 0, 0, Color.BLACK, null);
		} finally {
			g.dispose();
		}

		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			// createImageOutputStream returns null rather than throwing when no stream provider
			// can handle the file, hence this check.
			if (null == out)
				throw new IOException("Cannot write to " + file);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(QUALITY);
			writer.setOutput(out);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			// Disposed in finally so the writer's resources are released even when writing fails;
			// the stream is closed first by try-with-resources.
			writer.dispose();
		}
	}
}
