package com.calsatro.d20.common.live.content.license;

import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * One line of the user detail area (a license or a product), laid out by BorderLayout.
 */
abstract class AbstractDetailArea extends JComponent {
	AbstractDetailArea() {
		setLayout(new BorderLayout(4, 0));
		setBorder(D20LF.Brdr.padded(2, 8, 2, 0));
	}
}
