/*
 * Paints a progress bar with a one-pixel outline and a gradient-filled bar, taking colours from
 * three style keys. The border is drawn inside the component's insets. The foreground keeps a
 * gradient per painter instance through SynthUtil.verticalGradient.
 */
package com.calsatro.d20.synth;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JProgressBar;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class ProgressBarGradientPainter extends SynthPainter {
    
    private static final String GRADIENT_COLOR0_KEY = "Gradient_Color0",
                                GRADIENT_COLOR1_KEY = "Gradient_Color1",
                                GRADIENT_COLOR2_KEY = "Gradient_Color2";
    
    private GradientPaint gradientPaint;
    
    @Override
    public void paintProgressBarBorder( SynthContext context, 
                                        Graphics g, 
                                        int x, int y, 
                                        int width, int height, 
                                        int orientation) {
        JProgressBar bar = (JProgressBar) context.getComponent();
        Insets insets = bar.getInsets();
        x += insets.left;
        y += insets.top;
        width -= (insets.left + insets.right);
        height -= (insets.top + insets.bottom);
        // Example: x=2 and width=10 after insets give right=11. The top line then runs from 3 to
        // 10, so the four corner pixels stay unpainted.
        int bottom = y + height - 1;
        int right = x + width - 1;
        
        // Colour0 sets the outline, while Colour1 and Colour2 are the gradient's top and bottom
        // colours.
        g.setColor( SynthUtil.resolveColor(context, GRADIENT_COLOR0_KEY, "000000") );
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x + 1, bottom, x + width - 2, bottom);
        g.drawLine(x, y + 1, x, bottom - 1);
        g.drawLine(right, y + 1, right, bottom - 1);
    }
    
    @Override
    public void paintProgressBarForeground( SynthContext context, 
                                              Graphics g, 
                                              int x, int y, 
                                              int width, int height, 
                                              int orientation) {
        // Built from the call's y and height and reused until either of them changes.
        this.gradientPaint = SynthUtil.verticalGradient(this.gradientPaint, context, x, y, height,
                GRADIENT_COLOR1_KEY, "C0C0C0", GRADIENT_COLOR2_KEY, "404040");

        Graphics2D g2D = (Graphics2D) g;
        g2D.setPaint(this.gradientPaint);
        // The fill leaves one pixel free on every side of the given rectangle: width 50 fills 48
        // columns starting at x + 1.
        g2D.fillRect(x + 1, y + 1, 
                     width - 2,
                     height - 2);
        g2D.setPaint(null);
    }
}
