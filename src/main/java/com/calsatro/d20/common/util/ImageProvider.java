/*
 * Maps short image IDs in three categories (creature, item, floor) to AWT images. IDs in a small
 * reserved range are served from tables built when the provider is constructed: a generated
 * default icon for creatures and items, and 2x2 color swatches for floors. Other IDs go to the
 * subclass's getEntityAsImage. A null result or an exception from that call becomes a
 * category-specific fallback image rather than an error. getImage(category, id) dispatches on the
 * category code, and getAnonymous gives each category's slot-0 or placeholder image.
 */
package com.calsatro.d20.common.util;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20ImageEffects;
import com.calsatro.res.UnknownEntityException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class ImageProvider {

	/**
	 * Receives one of the Categories codes and an ID outside the reserved table range, or a
	 * negative ID. The Floor, Item and Creature lookups each turn a null return or either
	 * exception into their own fallback image.
	 */
	protected abstract Image getEntityAsImage(
			String category, short imageID)
			throws UnknownEntityException, IOException;

	/**
	 * For creatures and items this is reserved slot 0, the generated default icon. Floors, and any
	 * other code, get the shared 2x2 placeholder; other codes also log at severe level.
	 */
	protected final Image getAnonymous(String category) {
		if(Categories.CREATURE.equals(category))
			return this.creatureImages.getImage(ANONYMOUS);
		
		if(Categories.ITEM.equals(category))
			return this.itemImages.getImage(ANONYMOUS);
		
		if(Categories.FLOOR.equals(category))
			return placeholderImage;
		
		LoggingManager.severe(ImageProvider.class, "Unexpected category: "+category);
		
		return placeholderImage;
	}

	/**
	 * Holds the short codes passed as the category argument throughout this class, plus readable
	 * names for them.
	 */
	public static class Categories {
		private static final Logger LOG = Logger.getLogger(Categories.class);

		public static final String CREATURE = "CTR";
		public static final String FLOOR = "FLR";
		public static final String ITEM = "ITEM";
		public static final String BIG = "BIG";
		
		/**
		 * Only CTR, FLR and ITEM have names. BIG and any other code are logged as errors and
		 * returned unchanged, so describe("BIG") yields "BIG".
		 */
		public static String describe(String category) {
			if(CREATURE.equals(category))
				return "Creature";
			
			if(FLOOR.equals(category))
				return "Floor";
			
			if(ITEM.equals(category))
				return "Item";
			
			LOG.error("Unknown category: "+category);
			return category;
		}

		/**
		 * For example, "CTR" gives "All Creature Images".
		 */
		public static String defineRootName(String category) {
			return "All " + describe(category) + " Images";
		}
	}

	private final Creature creatureImages = new Creature();

	private final Item itemImages = new Item();

	/**
	 * Draws two crossing diagonals on a 2x2 ARGB image, light gray from (0,0) to (1,1) and gray
	 * from (0,1) to (1,0), so all four pixels are set.
	 */
	private static Image createPlaceholderImage() {
		Dimension size = new Dimension(2,2);

		BufferedImage image = JAdvImageFactory.newImageARGB(size.width, size.height);
		Graphics2D g2d = (Graphics2D) image.getGraphics();

		g2d.setColor(Color.LIGHT_GRAY);
		g2d.drawLine(0, 0, 1, 1);

		g2d.setColor(Color.GRAY);
		g2d.drawLine(0, 1, 1, 0);

		return image;
	}
	/**
	 * Static, so it is built once when the class loads and is shared by every provider instance
	 * and its Floor lookup.
	 */
	private static Image placeholderImage = createPlaceholderImage();

	public static final short EMPTY = 0;
	public static final short ANONYMOUS = EMPTY;
	public static final short TOTAL_RESERVED = 512;
	/**
	 * 512 / 4 = 128, so creature and item IDs 0 to 127 resolve from the in-memory tables.
	 */
	public static final short NUM_RESERVED_IMAGES = TOTAL_RESERVED / 4;

	private final Floor floorImages = new Floor();

	public class Floor {

		/**
		 * Indexed by floor image ID 0 to 255. The swatch in colorImages at the same index is drawn
		 * from this color.
		 */
		private Color[] reservedColors;

		private Image[] colorImages;

		private Image[] patternImages;

		private Floor() {
			initColors();
			initPatterns();
			unknownImage = JAdvImageFactory.newLabelImage("?", D20LF.F.common(10f), Color.RED);
		}

		/**
		 * Fills all 256 slots with BLACK first, so any slot the later steps skip still holds a
		 * valid color.
		 */
		private void initColors() {
			// By default, everything is BLACK
			reservedColors = new Color[NUM_RESERVED_COLORS];
			for(int c=0;c<reservedColors.length;c++)
				reservedColors[c] = Color.BLACK;

			// The named colors take slots 0 to 10. Slots 11 to 15 keep the default BLACK, because
			// the shade runs start at slot 16.
			int i=0;
			// Add in the monochromes
			reservedColors[i++] = Color.BLACK;
			reservedColors[i++] = Color.WHITE;
			reservedColors[i++] = D20LF.C.paper();
			reservedColors[i++] = Color.LIGHT_GRAY;
			reservedColors[i++] = Color.GRAY;
			reservedColors[i++] = Color.DARK_GRAY;

			// Add in these before shades
			reservedColors[i++] = Color.RED;
			reservedColors[i++] = Color.GREEN;
			reservedColors[i++] = Color.BLUE;
			reservedColors[i++] = Color.YELLOW;
			reservedColors[i++] = Color.ORANGE;

			// Add in the base colors
			int div = 1;
			addShades(new Color(0xff, 0x00, 0x00), div++);
			addShades(new Color(0xff, 0xff, 0x00), div++);
			addShades(new Color(0x00, 0xff, 0x00), div++);
			addShades(new Color(0x00, 0xff, 0xff), div++);
			addShades(new Color(0x00, 0x00, 0xff), div++);
			addShades(new Color(0xff, 0x00, 0xff), div++);

			// Add in the 'lighter' colors
			addShades(new Color(0xff, 0x80, 0x80), div++);
			addShades(new Color(0x80, 0xff, 0x80), div++);
			addShades(new Color(0x80, 0x80, 0xff), div++);
			addShades(new Color(0x00, 0x80, 0xff), div++);
			addShades(new Color(0xff, 0x00, 0x80), div++);
			addShades(new Color(0x80, 0xff, 0x00), div++);
			addShades(new Color(0xff, 0x80, 0x00), div++);
			addShades(new Color(0x00, 0xff, 0x80), div++);

			addShades(new Color(0xff, 0xff, 0xff), div++);
			
			// Swatches are built from the finished color table. Later edits to reservedColors, for
			// instance through getReservedFloorColors, do not change these images.
			colorImages = new Image[NUM_RESERVED_COLORS];
			for(int c=0;c<colorImages.length;c++)
				colorImages[c] = JAdvImageFactory.newFilled(2, 2, reservedColors[c]);

		}

		private void initPatterns() {
			patternImages = new Image[NUM_RESERVED_COLORS];
		}

		private static final short SHADES_PER_COLOR = 16;
		/**
		 * Writes 16 shades of color into slots div*16 to div*16+15, fading from full brightness
		 * toward about 11 percent.
		 */
		private void addShades(Color color, int div) {
			int start = div * SHADES_PER_COLOR;
			for(int s=0;s<SHADES_PER_COLOR;s++) {
				int red = color.getRed();
				int grn = color.getGreen();
				int blu = color.getBlue();

				final float OFFSET = 0.05f;
				final float WINDOW = 0.95f;
				float step = 1f - (s / (1f*SHADES_PER_COLOR));
				// factor = step*0.95 + 0.05. At s=0 it is 1.0; at s=8, step is 0.5 and factor is
				// 0.525; at s=15, step is 0.0625 and factor is about 0.109.
				float factor = (step * WINDOW) + OFFSET;

				// The compound assignment truncates back to int. For example, 255 * 0.525 =
				// 133.875 becomes 133, which keeps each channel in Color's 0 to 255 range.
				red *= factor;
				grn *= factor;
				blu *= factor;

				Color newColor = new Color(red, grn, blu);

				this.reservedColors[s+start] = newColor;
			}
		}

		public static final short NUM_RESERVED_COLORS = 256;
		private static final short PATTERN_LIMIT = 256;

		private final Image unknownImage;

		/**
		 * IDs 0 to 255 return a reserved swatch directly. Negative IDs skip the tables and go
		 * straight to the provider.
		 */
		private Image getImage(short imageID) {
			if(imageID>=0) {
				// Check the colors first
				if(imageID<NUM_RESERVED_COLORS)
					return this.colorImages[imageID];

				// Check for a pattern
				int offset = imageID-NUM_RESERVED_COLORS;
				if(offset<this.patternImages.length)
					throw new UnsupportedOperationException("Patterns todo");
			}


			try {
				Image entityImage = ImageProvider.this.getEntityAsImage(Categories.FLOOR, imageID);
				// A null from the provider is logged and replaced by the shared placeholder.
				if(null!=entityImage)
					return entityImage;

				LoggingManager.warn(ImageProvider.class, "Failed to get FLR image for: "+imageID);

				return placeholderImage;
			} catch(UnknownEntityException exc) {
				// Both exception paths return the red "?" label built in the constructor, so
				// callers always get a drawable image.
				LoggingManager.info(ImageProvider.class, "FLR getImage() failed, probably due to invalid imageID");

				return unknownImage;
			} catch(IOException exc) {
				LoggingManager.info(ImageProvider.class, exc.getMessage());

				return unknownImage;
			}
		}
	}

	private class Item {
		private Image[] images;

		private Item() {
			initImages();
		}

		/**
		 * Every one of the 128 slots refers to the same default image object, so all reserved item
		 * IDs draw identically.
		 */
		private void initImages() {
			this.images = new Image[NUM_RESERVED_IMAGES];

			int i = EMPTY;
			this.images[i++] = createDefaultImage();
			while (i < NUM_RESERVED_IMAGES)
				this.images[i++] = this.images[EMPTY];
		}

		/**
		 * Draws a 64x64 gray marker: a triangle with its apex at (32, 6.4) and base at y = 38.4,
		 * set on a bar and a post, using 2-pixel antialiased strokes.
		 */
		private Image createDefaultImage() {

			// Create the image, add anti-aliasing
			Dimension size = new Dimension(64, 64);

			BufferedImage image = JAdvImageFactory.newImageARGB(size.width, size.height);
			Graphics2D g2d = (Graphics2D) image.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setStroke(new BasicStroke(2));


			// Handle a few important facts about the graphics
			g2d.setColor(Color.GRAY);

			// Global defs for ordinates
			int width = size.width, height = size.height;

			// Triangle atop a bar and a post
			Polygon triangle = D20ImageEffects.polygon( 	new double[] {0.5*width, 0.6*width, 0.4*width}, new double[] {0.1*height, 0.6*width, 0.6*width});
			Polygon topBar = D20ImageEffects.polygon( 		new double[] {0.3*width, 0.7*width, 0.7*width, 0.3*width}, new double[] {0.6*height, 0.6*height, 0.65*height, 0.65*height});
			Polygon bottomRect = D20ImageEffects.polygon( 	new double[] {0.45*width, 0.55*width, 0.55*width, 0.45*width}, new double[] {0.65*height, 0.65*height, 0.9*height, 0.9*height});

			// Now fill everything in with nice colors
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.fill(triangle);

			g2d.setColor(Color.GRAY);
			g2d.fill(topBar);
			g2d.fill(bottomRect);

			// Outline everything for added readability
			g2d.setColor(Color.DARK_GRAY);
			// Outlines are drawn after all the fills, so they stay visible on top of the filled
			// shapes.
			g2d.draw(triangle);
			g2d.draw(topBar);
			g2d.draw(bottomRect);

			return image;
		}

		/**
		 * Reserved IDs 0 to 127 come from the table. Any other ID goes to the provider. Either
		 * exception is logged and falls through to slot 0.
		 */
		private Image getImage(short imageID) {
			if (imageID >= 0 && imageID < NUM_RESERVED_IMAGES)
				return this.images[imageID];
			else
				try
				{
					return getEntityAsImage(Categories.ITEM, imageID);
				} catch (UnknownEntityException e) {
					LoggingManager.info(ImageProvider.class, "ITEM getImage() failed, probably due to invalid imageID");
				} catch (IOException e) {
					LoggingManager.warn(ImageProvider.class, e.getMessage());
				}
			return this.images[EMPTY];
		}
	}

	public class Creature {

		private Image[] images;

		private Creature() {
			initImages();
		}

		/**
		 * Draws a 64x64 icon: a gray triangle with base from (1,63) to (63,63) and apex at
		 * (32,32), with a 3-pixel dark outline.
		 */
		private Image createDefaultImage() {

			// Create the image, add anti-aliasing
			Dimension size = new Dimension(64, 64);

			BufferedImage image = JAdvImageFactory.newImageARGB(size.width, size.height);
			Graphics2D g2d = (Graphics2D) image.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			int[] xVals = new int[] { 1, size.width / 2, size.width - 1 };// Shift
			// the
			// polygon
			// over
			// a
			// bit
			int[] yVals = new int[] { size.height - 1, size.height / 2, size.height - 1 };
			Polygon shape = new Polygon(xVals, yVals, 3);

			/* Define the triangle */
			g2d.setStroke(new BasicStroke(3));

			g2d.setColor(Color.GRAY);
			g2d.fill(shape);

			g2d.setColor(Color.DARK_GRAY);
			g2d.draw(shape);

			/* Now the circle */
			g2d.setColor(Color.GRAY);

			g2d.setColor(Color.LIGHT_GRAY);
			// The 31x31 circle at (16,16) is drawn after the triangle and covers its apex.
			g2d.fillOval(size.width / 4, size.height / 4, size.width / 2 - 1, size.height / 2 - 1);

			g2d.setColor(Color.DARK_GRAY);
			g2d.drawOval(size.width / 4, size.height / 4, size.width / 2 - 1, size.height / 2 - 1);

			return image;
		}

		/**
		 * As with items, all 128 reserved slots share one default image object.
		 */
		private void initImages() {
			this.images = new Image[NUM_RESERVED_IMAGES];

			int i = EMPTY;
			this.images[i++] = createDefaultImage();
			while (i < NUM_RESERVED_IMAGES)
				this.images[i++] = this.images[EMPTY];
		}

		/**
		 * Reserved IDs 0 to 127 are served from the table. For other IDs, a null from the provider
		 * or any exception yields slot 0. Unknown IDs log at info level, I/O errors at warn, and
		 * anything else at severe.
		 */
		private Image getImage(short imageID) {
			if (imageID >= 0 && imageID < NUM_RESERVED_IMAGES)
				return this.images[imageID];
			else
				try
				{
					Image entityImage = getEntityAsImage(Categories.CREATURE, imageID);
					if(null!=entityImage)
						return entityImage;

					LoggingManager.warn(ImageProvider.class, "Unexpected null image for creature: "+imageID);
					return this.images[EMPTY];
				} catch (UnknownEntityException e) {
					LoggingManager.info(ImageProvider.class, "CTR getImage() failed, probably due to invalid imageID");
				} catch (IOException e) {
					LoggingManager.warn(ImageProvider.class, e.getMessage());
				} catch (Exception e) {
					// A catch-all for exceptions other than the two declared ones, so a faulty
					// provider still yields the default icon.
					LoggingManager.severe(ImageProvider.class, "Unexpected issue", e);
					return images[EMPTY];
				}

			return this.images[EMPTY];
		}
	}

	public Image getFloorImage(short imageID) {
		return this.floorImages.getImage(imageID);
	}

	/**
	 * Returns the live 256-entry array, not a copy.
	 */
	public Color[] getReservedFloorColors() {
		return this.floorImages.reservedColors;
	}

	public Image getCreatureImage(short imageID) {
		return this.creatureImages.getImage(imageID);
	}

	public Image getItemImage(short imageID){
		return this.itemImages.getImage(imageID);
	}

	/**
	 * Supports only CTR, FLR and ITEM; BIG or any other code throws IllegalArgumentException. A
	 * null category throws NullPointerException, because equals is called on it.
	 */
	public Image getImage(String category, short imageID) {
		if(category.equals(Categories.CREATURE)) {
			return getCreatureImage(imageID);
		}

		if(category.equals(Categories.FLOOR)) {
			return getFloorImage(imageID);
		}
		
		if(category.equals(Categories.ITEM)) {
			return getItemImage(imageID);
		}

		throw new IllegalArgumentException("Unknown category: "+category);
	}


}
