/*
 * Appends log text to the pane's StyledDocument at its end, styled by color. buildStyle chooses
 * the style: the shared boxed-text style when the entry being rendered has an outline, otherwise a
 * per-color style derived from the standard style and cached in the document by its ARGB value.
 * clearStyles removes that cached color style so the next buildStyle creates it again.
 */
package com.calsatro.d20.common.gamelog;

import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

@SuppressWarnings("serial")
public class GameLogEntryToken_Text extends GameLogEntryToken_Abstract {

	private transient Font font;
	
	private final String text;
	
	private transient Dimension size = null;
	
	private final float fontSize;
	
	private static final GameLogColors DEFAULT_COLORS = GameLogColors.DEFAULT;
	private GameLogColors textColor = DEFAULT_COLORS;
	
	/**
	 * This constructor leaves textColor at GameLogColors.DEFAULT.
	 */
	GameLogEntryToken_Text(final String text, final float size) {
		this.text = text;
		this.fontSize = size;
	}
	
	public GameLogEntryToken_Text(final String text, final float size, final GameLogColors textColorIn) {
		this.text = text;
		this.fontSize = size;
		setTextColor(textColorIn);
	}
	
	/**
	 * Null is ignored and the previous color is kept, which at construction is
	 * GameLogColors.DEFAULT.
	 */
	public void setTextColor(final GameLogColors textColorIn) {
		if (null != textColorIn)
			this.textColor = textColorIn;
	}
	
	public String getText() { return text; }
	
	@Override
	public Dimension declareSize() {
		return size;
	}
	
	@Override
	public String toLogfileString() {
		return toString();
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	@Override
	public void render(EnhancedGameLogPane glPane) {
		StyledDocument document = glPane.getDocument();
		Style style = buildStyle(glPane);
		try {
			// A BadLocationException is logged and this token's text is left out of the pane.
			document.insertString(document.getLength(), text, style);
		} catch (BadLocationException e) {
			LoggingManager.warn(GameLogEntryToken_Text.class,
					"Couldn't insert text into text pane.");
		}
	}
	
	@Override
	public Style buildStyle(EnhancedGameLogPane glPane) {
		StyledDocument document = glPane.getDocument();
		Style style = null;
		
		// Entries with an outline all use the shared boxed-text style, and textColor is ignored
		// for them.
		if (glPane.getEntryRenderingToken().getOutline() != null) {
			style = document.getStyle(GameLogPane.BOXEDTEXT_STYLE);
		} else {
			final Style standard = document.getStyle(GameLogPane.STANDARD_STYLE);
			
			final Color color = textColor.getColor();
			
			// Style name uses the ARGB int; opaque white, for example, gives "TextColor-1".
			final int colorCode = color.getRGB();
			style = document.getStyle("TextColor" + colorCode);
			
			// Each color's style is created once and shared by every token of that color. Later
			// calls only look it up.
			if (style == null) {
				style = document.addStyle("TextColor" + colorCode, standard);
				StyleConstants.setForeground(style, color);
			}
		}
		
		return style;
	}
	
	@Override
	public void clearStyles(EnhancedGameLogPane glPane) {
		StyledDocument document = glPane.getDocument();
		// Only the color style is removed. The boxed-text style belongs to the pane and is left
		// alone.
		final int colorCode = textColor.getColor().getRGB();
		if (document.getStyle("TextColor" + colorCode) != null) {
		    document.removeStyle("TextColor" + colorCode);
		}
	}
}
