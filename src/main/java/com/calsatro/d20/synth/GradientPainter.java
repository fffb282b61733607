/*
 * Fills panel and table header backgrounds with a vertical two-colour gradient whose colours come
 * from the style keys, falling back to the hex defaults. Both paint callbacks go through paint,
 * which keeps one gradient per painter instance across calls.
 */
package com.calsatro.d20.synth;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class GradientPainter extends SynthPainter {
    
    private static final String GRADIENT_COLOR1_KEY = "Gradient_Color1",
                                GRADIENT_COLOR2_KEY = "Gradient_Color2";
    
    /**
     * Parsed as base-16 RGB by SynthUtil.resolveColor when the style has no usable value.
     */
    private static final String GRADIENT_COLOR1_DEFAULT = "FF0000",
                                GRADIENT_COLOR2_DEFAULT = "0000FF";
    
    /**
     * Anchored at the x of the call that built it. x is not compared on reuse, which leaves each
     * row's colour unchanged because both gradient points share that x.
     */
    private GradientPaint gradientPaint;
         
    /**
     * The gradient is built from the call's y and height and reused until either of them changes,
     * so the colour span follows the area being painted.
     */
    protected final void paint(SynthContext context, Graphics g, int x, int y, int width, int height) {
        this.gradientPaint = SynthUtil.verticalGradient(this.gradientPaint, context, x, y, height,
                GRADIENT_COLOR1_KEY, GRADIENT_COLOR1_DEFAULT, GRADIENT_COLOR2_KEY, GRADIENT_COLOR2_DEFAULT);
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(this.gradientPaint);
        g2.fillRect(x, y, width, height);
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
