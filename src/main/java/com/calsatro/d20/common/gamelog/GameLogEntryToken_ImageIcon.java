/*
 * Builds a log token that shows a creature image as a 32 by 32 inline icon in a styled game log,
 * optionally with an HP change number painted over it. buildStyle looks up or creates a document
 * Style named from the image id and delta, draws the creature image from the pane's ImageProvider
 * onto a canvas, overlays the delta through paintDelta and stores the icon in that style. render
 * inserts a single character carrying the style, and clearStyles drops the cached style so the
 * next build repaints it. The public static paintDelta and paintSaveResult draw outlined numbers
 * or a save marker onto any Graphics2D and share drawOutlinedText.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.console.creature.EffectImpactHPDeltaDue;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class GameLogEntryToken_ImageIcon extends GameLogEntryToken_Abstract {
    /**
     * Save outcome codes; paintSaveResult draws nothing for 0, a green star for 1 and a red star
     * for any other value.
     */
    public static final byte SAVE_NONE = 0;
    public static final byte SAVE_MADE = 1;
    public static final byte SAVE_FAIL = 2;
    private final short imageID;
    private final String label;
    /**
     * Integer.MIN_VALUE marks no HP change; any other value, including 0, is painted over the icon
     * and becomes part of the style name.
     */
    private int hpDelta;
    /**
     * Starts at SAVE_NONE and changes only through assignSaveResult.
     */
    private byte saveResult;

    GameLogEntryToken_ImageIcon(String label, short imageID) {
        this.hpDelta = Integer.MIN_VALUE;
        this.saveResult = 0;
        this.label = label;
        this.imageID = imageID;
    }

    /**
     * The delta takes effect at the next buildStyle, because it is part of the style name; for
     * example image 7 with delta -5 maps to style "Icon7_overlayed-5".
     */
    public void assignHPDelta(int hpDelta) {
        this.hpDelta = hpDelta;
    }

    public void assignSaveResult(byte s) {
        this.saveResult = s;
    }

    @Override
    public Dimension declareSize() {
        // Fixed at 32 by 32 pixels whatever the image or overlay.
        return new Dimension(0 + 32, 32);
    }

    /**
     * Styles are cached in the document by name, so every token with the same image and delta
     * reuses one icon and only the first call draws it; encoding the delta in the name keeps
     * tokens with different deltas from sharing an overlay.
     */
    public Style buildStyle(GameLogPane glPane) {
        StyledDocument document = glPane.getDocument();
        String styleName = "Icon" + this.getImageID();
        if (Integer.MIN_VALUE != this.hpDelta) {
            styleName = String.valueOf(styleName) + "_overlayed" + this.hpDelta;
        }
        Style style = document.getStyle(styleName);
        Style parentStyle = document.getStyle("standard");
        ImageIcon icon = null;
        if (style == null) {
            final ImageProvider provider = glPane.getImageProvider();

            // The creature image is scaled to ICON_SIZE; if the provider throws, the failure is
            // logged and the canvas is used without the creature drawn, so a style is still
            // created and cached.
            BufferedImage canvas = JAdvImageFactory.newImageARGB(ICON_SIZE.width, ICON_SIZE.height);
            Graphics2D g = (Graphics2D) canvas.getGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            try {
                g.drawImage(provider.getCreatureImage(getImageID()), 0, 0, ICON_SIZE.width, ICON_SIZE.height, null);
            } catch (final Exception exception) {
                LoggingManager.severe(GameLogEntryToken_ImageIcon.class, "Failed to getCreatureImage", exception);
            }

            icon = new ImageIcon(canvas);

            // The scaled icon is copied onto a second canvas of the same size and the number is
            // painted on that copy; paintDelta at y -1 puts the top of the text at the upper edge.
            if (Integer.MIN_VALUE != this.hpDelta) {
                BufferedImage paintedCanvas = JAdvImageFactory.newImageARGB(icon.getIconWidth(), icon.getIconHeight());
                Graphics2D g2 = (Graphics2D) paintedCanvas.getGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.drawImage(icon.getImage(), 0, 0, glPane.getTextPane());
                paintDelta(g2, 0, -1, this.hpDelta, false);
                icon = new ImageIcon(paintedCanvas);
            }

            // Deriving from "standard" keeps the log's font and colour; the icon attribute makes
            // the text pane draw the image in place of the styled character.
            style = document.addStyle(styleName, parentStyle);
            StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
            StyleConstants.setIcon(style, icon);
        }
        return style;
    }

    @Override
    public String toLogfileString() {
        // Icons add nothing to the plain-text log file.
        return "";
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.label);
        sb.append(" #");
        sb.append(this.imageID);
        return sb.toString();
    }

    /**
     * Short form draws the marker 17 pixels down at the left edge; the int argument is the save
     * result code, not an x coordinate.
     */
    public static void paintSaveResult(Graphics2D g2, int x) {
        paintSaveResult(g2, 0, 17, x);
    }

    public static void paintSaveResult(Graphics2D g2, int topLeftX, int topLeftY, int result) {
        if (0 == result) {
            return;
        }
        Color color;
        String string;
        if (1 == result) {
            color = Color.GREEN;
            string = "*";
        } else {
            color = Color.RED;
            string = "*";
        }
        Font font = D20LF.F.common(22.0f);
        int xa = topLeftX + 1;
        // drawString positions text by its baseline, so adding the font's max ascent, less one,
        // puts the top of the glyphs near topLeftY.
        int ya = topLeftY + g2.getFontMetrics(font).getMaxAscent() - 1;
        g2.setFont(font);
        drawOutlinedText(g2, xa, ya, color, string);
    }

    public static void paintDelta(Graphics2D g2, EffectImpactHPDeltaDue pulse) {
        // Takes the delta and the override flag from the pulse and paints at the origin.
        paintDelta(g2, 0, 0, pulse.resolveDelta(), pulse.hasOverride());
    }

    /**
     * Only the magnitude is drawn, so both 5 and -5 print "5"; the sign shows only through the
     * colour GameLogColors picks for the signed delta.
     */
    public static void paintDelta(Graphics2D g2, int topLeftX, int topLeftY, int delta, boolean isOverrided) {
        Font font = D20LF.F.common(isOverrided ? 15.0f : 16.0f);
        StringBuffer sb = new StringBuffer();
        if (delta >= 0) {
            sb.append(delta);
        } else {
            sb.append(-delta);
        }
        // Overridden deltas use 15pt italic instead of 16pt plain.
        if (isOverrided) {
            font = font.deriveFont(Font.ITALIC);
        }
        Color color = GameLogColors.resolveHPDelta(delta).getColor();
        int xa = topLeftX + 1;
        int ya = topLeftY + g2.getFontMetrics(font).getMaxAscent() - 1;
        g2.setFont(font);
        drawOutlinedText(g2, xa, ya, color, sb.toString());
    }

    /**
     * Drawing the text in black at all eight one-pixel neighbours, then in the chosen colour on
     * top, leaves a one-pixel black outline that keeps the text readable over any image.
     */
    private static void drawOutlinedText(Graphics2D g2, int xa, int ya, Color color, String string) {
        g2.setColor(Color.BLACK);
        g2.drawString(string, xa + 1, ya);
        g2.drawString(string, xa - 1, ya);
        g2.drawString(string, xa, ya + 1);
        g2.drawString(string, xa, ya - 1);
        g2.drawString(string, xa + 1, ya + 1);
        g2.drawString(string, xa - 1, ya - 1);
        g2.drawString(string, xa - 1, ya + 1);
        g2.drawString(string, xa + 1, ya - 1);
        g2.setColor(color);
        g2.drawString(string, xa, ya);
    }

    public short getImageID() {
        return this.imageID;
    }

    @Override
    public void render(EnhancedGameLogPane glPane) {
        StyledDocument document = glPane.getDocument();
        Style style = this.buildStyle(glPane);
        try {
            document.insertString(document.getLength(), " ", style);
        } catch (final BadLocationException exception) {
            LoggingManager.warn(GameLogEntryToken_ImageIcon.class, "Couldn't insert Image Icon into StyledDocument.");
        }
    }

    @Override
    public Style buildStyle(EnhancedGameLogPane glPane) {
        StyledDocument document = glPane.getDocument();
        String styleName = "Icon" + this.getImageID();

        if (Integer.MIN_VALUE != this.hpDelta)
            styleName = styleName + "_overlayed" + this.hpDelta;

        Style returnStyle = document.getStyle(styleName);
        Style parentStyle = document.getStyle("standard");
        ImageIcon icon = null;
        if (returnStyle == null) {
            Image image = glPane.getImageProvider().getCreatureImage(this.getImageID());
            BufferedImage canvas = JAdvImageFactory.newImageARGB(ICON_SIZE.width, ICON_SIZE.height);
            Graphics2D g = (Graphics2D) canvas.getGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(image, 0, 0, ICON_SIZE.width, ICON_SIZE.height, null);
            icon = new ImageIcon(canvas);

            if (Integer.MIN_VALUE != this.hpDelta) {
                BufferedImage paintedCanvas = JAdvImageFactory.newImageARGB(icon.getIconWidth(), icon.getIconHeight());
                Graphics2D g2 = (Graphics2D) paintedCanvas.getGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.drawImage(icon.getImage(), 0, 0, glPane.getGameLogTextPane());
                paintDelta(g2, 0, -1, this.hpDelta, false);
                icon = new ImageIcon(paintedCanvas);
            }

            returnStyle = document.addStyle(styleName, parentStyle);
            StyleConstants.setAlignment(returnStyle, StyleConstants.ALIGN_CENTER);
            StyleConstants.setIcon(returnStyle, icon);
        }
        return returnStyle;
    }

    @Override
    public void clearStyles(EnhancedGameLogPane glPane) {
        StyledDocument document = glPane.getDocument();
        String styleName = "Icon" + this.getImageID();
        if (Integer.MIN_VALUE != this.hpDelta) {
            styleName = String.valueOf(styleName) + "_overlayed" + this.hpDelta;
        }
        if (document.getStyle(styleName) != null) {
            document.removeStyle(styleName);
        }
    }
}
