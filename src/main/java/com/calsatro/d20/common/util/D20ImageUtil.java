/*
 * Static image helpers for loading, scaling, squaring, colour analysis and writing images to disk.
 * Loading goes through one shared loader per source type (file, URL, byte array), and each rejects
 * null or zero-sized results with a UserVisibleException. constrainSize ties the pieces together:
 * it loads a file, scales it to fit the bounds, picks the output format from the file extension
 * and overwrites the file through writeToFile. writeToFile sends JPG and JPEG to
 * AlternateJPEGEncoder and other formats to ImageIO, and on failure removes any partial file.
 */
package com.calsatro.d20.common.util;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class D20ImageUtil {
	private static final Logger log = Logger.getLogger(D20ImageUtil.class);

	private static final FileImageLoader fileLoader = new FileImageLoader();
	private static final URLImageLoader urlLoader = new URLImageLoader();
	private static final ByteArrayImageLoader byteArrayLoader = new ByteArrayImageLoader();

	/**
	 * Extensions are compared case-insensitively against each constant's extension in declaration
	 * order, so "jpg" resolves to JPG; an extension matching none, such as "jpeg" or "bmp", falls
	 * back to JPG.
	 */
	public static Format resolveFormat(File file) {
		String ext = FileLibrary.getExtension(file);

		for (Format format : Format.values()) {
			if (format.matches(ext)) {
				log.debug("Resolved format: " + format + " for: " + file.getAbsolutePath());
				return format;
			}
		}

		log.info("Falling back to JPG format for: " + file.getAbsolutePath());
		return Format.JPG;
	}

	private D20ImageUtil() {
		// static utility class
	}

	public static void writeToFile(File file, Image image, ImageObserver observer, Format format) throws UserVisibleException {
		BufferedImage bufferedImage;
		// A non-buffered image is first drawn into a new ARGB image of the size reported through
		// the observer, since both writers take a BufferedImage.
		if (image instanceof BufferedImage) {
			bufferedImage = (BufferedImage) image;
		} else {
			bufferedImage = JAdvImageFactory.newImageARGB(image.getWidth(observer), image.getHeight(observer));
			bufferedImage.getGraphics().drawImage(image, 0, 0, observer);
		}

		try {
			if (Format.JPG != format && Format.JPEG != format) {
				log.info("Using ImageIO to write image to file: " + file);
				ImageIO.write(bufferedImage, format.asExtension(), file);
			} else {
				log.info("Using alternate JPEG encoder to write image to file: " + file);
				AlternateJPEGEncoder.encode(bufferedImage, file);
			}
		} catch (Exception e) {
			String msg = "Failed to write image";
			log.warn(msg, e);
			deleteOrphanedFile(file);
			throw new UserVisibleException(msg, e);
		} catch (Error e) {
			deleteOrphanedFile(file);
			throw e;
		}
	}

	/**
	 * Deletes only when a regular file exists at the path; a failed delete is only logged, not
	 * thrown.
	 */
	private static void deleteOrphanedFile(File file) {
		if (file.isFile()) {
			boolean deleted = file.delete();

			if (!deleted) {
				log.warn("Failed to delete orphaned file: " + file.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns false and leaves the file untouched when it already fits; otherwise it overwrites
	 * the file with a scaled copy in the format resolved from its extension and returns true.
	 */
	public static boolean constrainSize(File file, int maxWidth, int maxHeight, ImageObserver observer) throws UserVisibleException {
		BufferedImage original = loadImage(file);

		int widthOver = original.getWidth() - maxWidth;
		int heightOver = original.getHeight() - maxHeight;

		if (0 >= widthOver && 0 >= heightOver)
			return false;

		int scaledWidth, scaledHeight;
		// The side that overshoots most relative to its limit is pinned to its limit and the other
		// keeps the aspect ratio. Example: 1000x500 into 400x400 gives ratios 1.5 and 0.25, so
		// width becomes 400 and height 500*0.4 = 200.
		if ((double) widthOver / maxWidth >= (double) heightOver / maxHeight) {
			scaledWidth = maxWidth;
			scaledHeight = (int) (((double) original.getHeight()) * (((double) scaledWidth) / original.getWidth()));
		} else {
			scaledHeight = maxHeight;
			scaledWidth = (int) (((double) original.getWidth()) * (((double) scaledHeight) / original.getHeight()));
		}

		log.info("Constrained (" + original.getWidth() + "," + original.getHeight() + "" + scaledWidth + "," + scaledHeight + "): " + file.getAbsolutePath());

		BufferedImage scaled = JAdvImageFactory.newImageARGB(scaledWidth, scaledHeight);

		Graphics g = scaled.getGraphics();
		g.drawImage(original, 0, 0, scaledWidth, scaledHeight, 0, 0, original.getWidth(), original.getHeight(), observer);

		Format format = resolveFormat(file);

		writeToFile(file, scaled, observer, format);

		return true;
	}

	public static class ImageFormat {
		public static final String //
				PNG = "PNG", //
				JPG = "JPG";

		public static final String[] CHOICES = { PNG, JPG };
	}

	public static enum Format {
		PNG("png"), JPG("jpg"), JPEG("jpg", "jpeg"), GIF("gif");

		private Format(String extension) {
			this(extension, extension);
		}

		private Format(String extension, String alias) {
			this.extension = extension;
		}

		private String extension;

		public String asExtension() {
			return this.extension;
		}

		public String asExtensionWithDot() {
			return ".".concat(this.extension);
		}

		public boolean matches(String extension) {
			return this.extension.equalsIgnoreCase(extension);
		}

		private static final Format[] FORMATS = { PNG, JPG, JPEG, GIF };
	}

	public static boolean isSquare(Image baseImage, JComponent comp) {
		return baseImage.getWidth(comp) == baseImage.getHeight(comp);
	}

	/**
	 * Centres the image on a square canvas as wide as its longer side; a 300x200 image gives
	 * maxDim 300, offX 0 and offY (300-200)/2 = 50. A null fillColor leaves the background
	 * unfilled in a new ARGB image.
	 */
	public static BufferedImage makeSquare(Image baseImage, Color fillColor, JComponent comp) {
		int origX = baseImage.getWidth(comp);
		int origY = baseImage.getHeight(comp);

		int maxDim = Math.max(origX, origY);

		int offX = (maxDim - origX) / 2;
		int offY = (maxDim - origY) / 2;

		BufferedImage square;
		if (null == fillColor)
			square = JAdvImageFactory.newImageARGB(maxDim, maxDim);
		else
			square = JAdvImageFactory.newFilled(maxDim, maxDim, fillColor);

		java.awt.Graphics g = square.getGraphics();
		g.drawImage(baseImage, offX, offY, offX + origX, offY + origY, 0, 0, origX, origY, comp);

		return square;
	}

	public static BufferedImage makeSquare(Image baseImage, JComponent comp) {
		return makeSquare(baseImage, null, comp);
	}

	public static Color stripAlpha(Color color) {
		// Keeps the red, green and blue channels and sets alpha to 255, which makes the colour
		// fully opaque.
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), 255);
	}

	/**
	 * Returns false for a null array or one shorter than the prefix, so callers need no separate
	 * length check.
	 */
	private static boolean startsWith(byte[] arr, byte[] test) {
		if (null == arr || arr.length < test.length)
			return false;

		for (int i = 0; i < test.length; i++) {
			byte a = arr[i];
			byte b = test[i];

			if (a != b) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Input starting with the two bytes checked here is reported as JPEG; anything else, including
	 * null or shorter input, is reported as PNG.
	 */
	public static Format determineImageFormat(byte[] imgData) {
		try {
			if (startsWith(imgData, new byte[] { (byte) 0xFF, (byte) 0xD8 }))
				return Format.JPEG;
		} catch (Exception e) {
			log.warn("Failed to determine image format", e);
		}

		return Format.PNG;
	}

	/**
	 * Chooses a contrasting base colour by a majority vote over all pixels: a pixel whose average
	 * of red, green and blue exceeds 128 counts as light. Example: (200,200,100) averages 166 and
	 * is light. More light than dark pixels gives WHITE; a tie gives BLACK.
	 */
	public static Color deriveCommonColor(Image image, ImageObserver observer) {
		int weight = 32;

		int imgW = image.getWidth(observer);
		int imgH = image.getHeight(observer);

		BufferedImage bufferedImage = JAdvImageFactory.newImageARGB(imgW, imgH);
		Graphics g = bufferedImage.getGraphics();

		g.drawImage(image, 0, 0, observer);

		final int FOR_X = bufferedImage.getWidth();
		final int FOR_Y = bufferedImage.getHeight();

		int greyish = 0, colory = 0;

		int[] rgbArr = newRgbArray();

		for (int x = 0; x < FOR_X; x++)
			for (int y = 0; y < FOR_Y; y++) {
				int rgb = bufferedImage.getRGB(x, y);

				splitRgb(rgbArr, rgb);

				int avg = (rgbArr[0] + rgbArr[1] + rgbArr[2]) / 3;

				if (avg > 128)
					greyish++;
				else
					colory++;
			}

		return greyish > colory ? Color.WHITE : Color.BLACK;
	}

	/**
	 * Fills the given three-element array in place with red, green and blue, taken from bits
	 * 16-23, 8-15 and 0-7 of the packed value; bits 24-31 are ignored.
	 */
	private static void splitRgb(int[] rgbArr, int rgb) {
		int red = (rgb >> 16) & 0xFF;
		int green = (rgb >> 8) & 0xFF;
		int blue = rgb & 0xFF;

		rgbArr[0] = red;
		rgbArr[1] = green;
		rgbArr[2] = blue;
	}

	public static int[] getRGBArr(int rgb) {
		int[] rgbArr = newRgbArray();
		splitRgb(rgbArr, rgb);
		return rgbArr;
	}

	/**
	 * Creates an array holding red, green and blue components.
	 */
	private static int[] newRgbArray() {
		return new int[3];
	}

	/**
	 * @throws UserVisibleException
	 *             for anything truly hard failure on image related activity, ie
	 *             handle OutOfMemoryError, etc
	 */
	public static BufferedImage loadImage(URL url) throws UserVisibleException {
		return urlLoader.load(url);
	}

	/**
	 * @throws UserVisibleException
	 *             for anything truly hard failure on image related activity, ie
	 *             handle OutOfMemoryError, etc
	 */
	public static BufferedImage loadImage(File file) throws UserVisibleException {
		return fileLoader.load(file);
	}

	/**
	 * @throws UserVisibleException
	 *             for anything truly hard failure on image related activity, ie
	 *             handle OutOfMemoryError, etc
	 */
	public static BufferedImage loadImage(byte[] imgBytes) throws UserVisibleException {
		return byteArrayLoader.load(imgBytes);
	}

	/**
	 * Width is the string's advance width; height is max ascent plus max descent for the font, not
	 * the height of the actual glyphs.
	 */
	public static Dimension getTextDim(Graphics g, String textVal, Font font) {
		FontMetrics fm = g.getFontMetrics(font);
		return new Dimension(fm.stringWidth(textVal), fm.getMaxAscent() + fm.getMaxDescent());
	}

	/**
	 * The new image is filled with backColor first and the icon is painted over it at the origin,
	 * so transparent parts of the icon show the background.
	 */
	public static ImageIcon addBackground(Icon icon, Color backColor, JComponent comp) {
		BufferedImage src = JAdvImageFactory.newFilled(icon.getIconWidth(), icon.getIconHeight(), backColor);

		icon.paintIcon(comp, src.getGraphics(), 0, 0);
		return new ImageIcon(src);
	}

	private static class ByteArrayImageLoader extends ImageLoader<byte[]> {

		@Override
		protected String description(byte[] imgBytes) {
			return "Byte Array";
		}

		@Override
		protected BufferedImage read(byte[] imgBytes) throws Throwable {
			// The stream is closed in finally even when reading fails; a close failure is only
			// logged.
			ByteArrayInputStream bais = null;

			try {
				bais = new ByteArrayInputStream(imgBytes);
				return ImageIO.read(bais);
			} finally {
				if (null != bais)
					try {
						bais.close();
					} catch (Exception e) {
						log.warn("Failed to close ByteArrayInputStream", e);
					}
			}
		}

	}

	private static class URLImageLoader extends ImageLoader<URL> {

		@Override
		protected String description(URL url) {
			return "URL: " + url.toString();
		}

		@Override
		protected BufferedImage read(URL url) throws Throwable {
			return ImageIO.read(url);
		}

	}

	private static class FileImageLoader extends ImageLoader<File> {

		@Override
		protected String description(File file) {
			return "File: " + file.getAbsolutePath();
		}

		@Override
		protected BufferedImage read(File file) throws Throwable {
			return ImageIO.read(file);
		}

	}

	/**
	 * Template for the three loaders: subclasses supply read and a description for messages, and
	 * load applies the shared validity checks and error translation.
	 */
	private abstract static class ImageLoader<S> {
		abstract protected String description(S source);

		abstract protected BufferedImage read(S source) throws Throwable;

		/**
		 * The UserVisibleExceptions thrown inside this try are also caught by the Throwable clause
		 * below and wrapped as the cause of a new one; OutOfMemoryError is caught first and
		 * becomes D20LF.OOM.
		 */
		final BufferedImage load(S source) throws UserVisibleException {
			try {
				BufferedImage image = read(source);

				if (null == image)
					throw new UserVisibleException(description(source) + " does not contain a valid image.");

				if (image.getWidth() < 1 || image.getHeight() < 1)
					throw new UserVisibleException(description(source) + " does not contain an image with valid size.");

				return image;
			} catch (OutOfMemoryError e) {
				throw new D20LF.OOM("Failed to load image from file: " + description(source), e);
			} catch (Throwable e) {
				// An IIOException with exactly the message "Unsupported Image Type" gets a message
				// asking the user to re-save the image with an RGB colour model; every other
				// failure gets a generic message naming the source.
				if (e instanceof IIOException && e.getMessage().equals("Unsupported Image Type"))
					throw new UserVisibleException("Failed to load this image. Please try to save it with an RGB color model and try again.", e);
				else
					throw new UserVisibleException("Failed to load image from " + description(source), e);
			}
		}
	}
}
