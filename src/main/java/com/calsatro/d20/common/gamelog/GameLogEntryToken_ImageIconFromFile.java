/*
 * Builds a log token whose icon is loaded from an image file path, with an optional text label
 * painted over its middle. buildStyle stores the icon in a document Style keyed by path plus
 * overlay and rebuilds it on every call. render inserts the overlay text and a space with that
 * style, and toLogfileString writes only the overlay text to the log file.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class GameLogEntryToken_ImageIconFromFile extends GameLogEntryToken_Abstract {
	private final String path;
	private final String overlay;
	private Dimension size;

	public GameLogEntryToken_ImageIconFromFile(final String path, final String overlay, final float scale) {
		this.path = path;
		this.overlay = overlay;
	}
	
	/**
	 * A null or empty overlay gives the path itself as the key; otherwise the overlay is appended
	 * directly, so "a.png" with "3" gives "a.png3".
	 */
	private String buildStyleKey() {
		if (null == overlay || overlay.length() == 0) {
			return path;
		} else {
			StringBuffer key = new StringBuffer(path);
			key.append(overlay);
			return key.toString();
		}
	}
	
	/**
	 * Only a null overlay skips painting; otherwise the file image is copied onto a canvas of its
	 * own size and the label is drawn in black at two offsets under a white copy, giving it a
	 * shadow.
	 */
	private ImageIcon buildOverlayIcon(final GameLogPane glPane) {
		ImageIcon icon = new ImageIcon(path);
		if (null == overlay) {
			return icon;
		} else {
			final int width = icon.getIconWidth();
			final int height = icon.getIconHeight();
			final BufferedImage paintedCanvas = JAdvImageFactory.newImageARGB(width, height);
			final Graphics2D g2 = (Graphics2D) paintedCanvas.getGraphics();
			g2.drawImage(icon.getImage(), 0, 0, glPane.getTextPane());
			
			// Half the width and height, less one in y, anchor the label.
			final int x = width / 2;
			final int y = height / 2 - 1;
			
			final Font font = D20LF.F.common(18f);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			JAdvImageFactory.paintLabel(g2, x + 1, y, overlay, font, Color.BLACK);
			JAdvImageFactory.paintLabel(g2, x - 1, y - 2, overlay, font, Color.BLACK);
			JAdvImageFactory.paintLabel(g2, x, y - 1, overlay, font, Color.WHITE);
			
			return new ImageIcon(paintedCanvas);
		}
	}

	@Override
	public final Dimension declareSize() {
		return size;
	}
	
	@Override
	public String toLogfileString() {
		return overlay;
	}
	
	@Override
	public final void render(EnhancedGameLogPane glPane) {
		StyledDocument document = glPane.getDocument();
		Style style = buildStyle(glPane);
		try {
			document.insertString(document.getLength(), overlay + " ", style);
		} catch (BadLocationException e) {
			LoggingManager.warn(GameLogEntryToken_ImageIconFromFile.class,
					"Failed to insert", e);
		}
	}
	
	@Override
	public Style buildStyle(EnhancedGameLogPane glPane) {
		StyledDocument document = glPane.getDocument();
		String styleKey = buildStyleKey();
		Style style = document.getStyle(styleKey);
		if (style == null) {
			Style standard = document.getStyle(GameLogPane.STANDARD_STYLE);
			style = document.addStyle(styleKey, standard);
			StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
			StyleConstants.setIcon(style, buildOverlayIcon(glPane));
		} else {
			// an existing style is dropped and rebuilt with a freshly painted icon
			document.removeStyle(styleKey);
			// The recursion goes only one level deep, since the style under this key was just
			// removed and the second call takes the create branch.
			style = buildStyle(glPane);
		}
		
		return style;
	}
	
	@Override
	public void clearStyles(EnhancedGameLogPane glPane) {
		StyledDocument document = glPane.getDocument();
		String styleKey = buildStyleKey();
		if (document.getStyle(styleKey) != null) {
		    document.removeStyle(styleKey);
		}
	}

	/**
	 * Same drawing as the GameLogPane overload with the labels moved: black at the anchor point
	 * and two pixels up-left, white one pixel up-left between them.
	 */
	private ImageIcon buildOverlayIcon(final EnhancedGameLogPane glPane) {
		ImageIcon icon = new ImageIcon(path);
		if (null == overlay) {
			return icon;
		} else {
			final int width = icon.getIconWidth();
			final int height = icon.getIconHeight();
			final BufferedImage paintedCanvas = JAdvImageFactory.newImageARGB(width, height);
			final Graphics2D g2 = (Graphics2D) paintedCanvas.getGraphics();
			g2.drawImage(icon.getImage(), 0, 0, glPane.getGameLogTextPane());
			
			final int x = width / 2;
			final int y = height / 2 - 1;
			
			final Font font = D20LF.F.common(18f);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			JAdvImageFactory.paintLabel(g2, x, y, overlay, font, Color.BLACK);
			JAdvImageFactory.paintLabel(g2, x - 2, y - 2, overlay, font, Color.BLACK);
			JAdvImageFactory.paintLabel(g2, x - 1, y - 1, overlay, font, Color.WHITE);
			
			return new ImageIcon(paintedCanvas);
		}
	}
}
