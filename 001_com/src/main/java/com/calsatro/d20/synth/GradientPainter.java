package com.calsatro.d20.synth;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class GradientPainter extends SynthPainter {
    
    private static final String GRADIENT_COLOR1_KEY = "Gradient_Color1",
                                GRADIENT_COLOR2_KEY = "Gradient_Color2";
    
    /**
     * Hex RGB strings, used when the style has no value for the key.
     */
    private static final String GRADIENT_COLOR1_DEFAULT = "FF0000",
                                GRADIENT_COLOR2_DEFAULT = "0000FF";
    
    private GradientPaint gradientPaint;
         
    /**
     * The gradient colours are resolved on the first call and kept. Each call sets the colour
     * span from its own x, y and height, so the span follows the area being painted.
     */
    protected final void paint(SynthContext context, Graphics g, int x, int y, int width, int height) {
        if( null == gradientPaint ) {
            Color startColor = SynthUtil.resolveColor(context, GRADIENT_COLOR1_KEY, GRADIENT_COLOR1_DEFAULT),
                    endColor = SynthUtil.resolveColor(context, GRADIENT_COLOR2_KEY, GRADIENT_COLOR2_DEFAULT);
            this.gradientPaint = new GradientPaint(x, y, startColor, x, y + height, endColor);
        }
        this.gradientPaint = new GradientPaint(x, y, gradientPaint.getColor1(), x, y + height, gradientPaint.getColor2());
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(this.gradientPaint);
        g2.fillRect(x, y, width, height);
        // Clears the paint so the next user of this Graphics does not inherit the gradient.
        g2.setPaint(null);
    }
    
    @Override
    public void paintPanelBackground(SynthContext context, Graphics g, int x, int y, int width, int height) {
        paint(context, g, x, y, width, height);
    }
    
    @Override
    public void paintTableHeaderBackground(SynthContext context, Graphics g, int x, int y, int width, int height) {
        paint(context, g, x, y, width, height);
    }
}
