/*
 * Fills the whole component with a left-to-right linear gradient between two colors.
 */
package com.calsatro.d20.common.lf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class D20GradientPanel_Horizontal extends JComponent {
	
	private Color startColor;
	private Color endColor;
 
	public D20GradientPanel_Horizontal(Color startColor, Color endColor) {
		this.startColor = startColor;
		this.endColor = endColor;
	}
	 
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		int w = getWidth();
		int h = getHeight();
		
		// Paints on a copy of the Graphics and disposes it afterwards, so the gradient paint does
		// not carry over to later painting.
		Graphics2D g2d = (Graphics2D)g.create();
		// Both points have y=0, so color varies only across the width: startColor at x=0, endColor
		// at x=w, the same down each column.
		GradientPaint gradient = new GradientPaint(0, 0, this.startColor, w, 0, this.endColor);
		g2d.setPaint(gradient);
		g2d.fillRect(0, 0, w, h);
		
		if(g2d!=null)
			g2d.dispose();
	 }
	 
}
