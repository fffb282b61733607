/*
 * Shows two borderless text fields side by side with a divider icon between them, inside a single
 * white box with a black 1-pixel border, for entering a ratio. The fields' own borders are removed
 * so only the outer border is visible.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RatioTextField extends JComponent
{
	private JTextField left;
	private JTextField right;
	private JLabel divider;
	private ImageIcon dividerIcon = LAF.Icons.DIVIDER;
	
	public RatioTextField()
	{
		// The setters strip each field's border and must run before init, which adds the stored
		// fields to the layout.
		this.setLeft(new JTextField());
		this.setRight(new JTextField());
		this.init();
	}

	public RatioTextField(JTextField left, JTextField right)
	{
		this.setLeft(left);
		this.setRight(right);
		this.init();
	}
	
	private void init()
	{
		this.setLayout(new BorderLayout());
		this.setOpaque(true);
		this.setBackground(Color.WHITE);
		this.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

		this.divider = new JLabel(this.dividerIcon);
		this.divider.setOpaque(true);
		// The divider copies the white background so it blends with the fields.
		this.divider.setBackground(this.getBackground());
		
		// WEST and EAST keep the fields at their preferred widths, and the divider in CENTER takes
		// any extra width.
		this.add(this.left, BorderLayout.WEST);
		this.add(this.divider, BorderLayout.CENTER);
		this.add(this.right, BorderLayout.EAST);
	}
	
	private JTextField stripBorder(JTextField field)
	{
		field.setBorder(BorderFactory.createEmptyBorder());
		return field;
	}

	public JTextField getLeft()
	{
		return left;
	}

	public JTextField getRight()
	{
		return right;
	}

	public JLabel getDivider()
	{
		return divider;
	}

	/**
	 * Only strips the border and stores the field. The field is added to the layout in init alone,
	 * so calling this afterwards does not place the new field on screen.
	 */
	public void setLeft(JTextField left)
	{
		this.left = stripBorder(left);
	}

	public void setRight(JTextField right)
	{
		this.right = stripBorder(right);
	}	
}
