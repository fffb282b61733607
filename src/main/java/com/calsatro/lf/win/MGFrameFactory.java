/*
 * Builds a JFrame holding one content component: title and resizability are set, the content goes
 * into the content pane and the frame is packed but not shown. A private helper applies
 * default-button, escape-button and initial-focus setup to a frame in the same order as the dialog
 * factory.
 */
package com.calsatro.lf.win;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class MGFrameFactory {
	private MGFrameFactory(){

	}

	private static void initButtons(
		JFrame frame,
		JButton defaultButton,
		final JButton cancelButton,
		final JComponent initialFocus)
	{
		if(defaultButton != null)
			frame.getRootPane().setDefaultButton(defaultButton);

		if(cancelButton != null)
			MGWinUtil.setEscapeButton(frame,cancelButton);

		if(initialFocus == null){
			if(defaultButton != null)
				defaultButton.requestFocus();
		} else
			initialFocus.requestFocus();
	}

	public static JFrame buildFrame(
		String title,
		boolean resizable,
		Component content)
	{
		JFrame frame = new JFrame();
		frame.setTitle(title);

		Container contentPane = frame.getContentPane();
		contentPane.add(content);

		frame.setResizable(resizable);

		frame.pack();

		return frame;
	}
}
