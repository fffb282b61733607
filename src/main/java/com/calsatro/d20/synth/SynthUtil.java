/*
 * Helpers shared by the painters. They parse hex colour strings, reuse or build vertical
 * gradients, and test state bits.
 */
package com.calsatro.d20.synth;

import java.awt.Color;
import java.awt.GradientPaint;

import javax.swing.plaf.synth.SynthContext;

import org.apache.log4j.Logger;

public class SynthUtil {

    public static Color resolveColor(String colorStr) {
        // Parses the string as base-16 RGB, so "95C2ED" becomes the colour 0x95C2ED. Non-hex input
        // throws NumberFormatException.
        return new Color(Integer.parseInt(colorStr, 16));
    }
    
    private static final Logger LOG = Logger.getLogger(SynthUtil.class);
    
    /**
     * Tries the style's value for key, then def itself, then light gray, logging each failure. The
     * broad catch also covers a null string or style.
     */
    public static Color resolveColor(SynthContext context, String key, String def) {
        String colorStr = "Not yet initialized";
        
        try {
            colorStr = context.getStyle().getString(context, key, def);
            return new Color(Integer.parseInt(colorStr, 16));
        } catch(Exception e) {
            LOG.warn("Failed to resolveColor for key: " + key, e);
        }
        
        try {
            return new Color(Integer.parseInt( def, 16 ));
        } catch(Exception e) {
            LOG.warn("Failed to resolveColor for key: " + key + " and defaultColor: " + colorStr, e);
        }
        
        return Color.LIGHT_GRAY;
    }
    
    /**
     * A vertical gradient from y to y + height: the cached one while it spans exactly that, else
     * one built anew from the style's two colours.
     */
    public static GradientPaint verticalGradient(GradientPaint cached, SynthContext context, int x, int y, int height,
            String startKey, String startDefault, String endKey, String endDefault) {
        // Only the y coordinates are compared. Exact equality works because both sides come from
        // int values.
        if (null != cached && cached.getPoint1().getY() == y && cached.getPoint2().getY() == y + height)
            return cached;
        return new GradientPaint(x, y, resolveColor(context, startKey, startDefault),
                x, y + height, resolveColor(context, endKey, endDefault));
    }
    
    public static boolean hasState(int src, int mask) {
        // True only when every bit of mask is set in src, so a mask of 0 always matches.
        return (src & mask) == mask;
    }
    
    private SynthUtil() {}

}
