/*
 * Builds OK or OK/Cancel dialog panels that show a message above a gray checkbox. A Control
 * supplies the title, message, size, checkbox text, initial state and modality. Each build call
 * creates its own factory instance, which owns that panel's checkbox. The panel's close hook
 * reports the checkbox state back to the Control and always allows the window to close.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.calsatro.lf.win.MGOKReadyPanel;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * <code>MessageWithCheckboxWRPFactory</code> is responsible for creating a {@link MGOKReadyPanel} or {@link MGOKCancelReadyPanel} to present a message and receive user selection.
 */
public final class MessageWithCheckboxWRPFactory
{
	/**
	 * {@code Control} instructs <code>MessageWithCheckboxWRPFactory</code> on how to construct the {@link MGWindowReadyPanel}.
	 */
	public interface Control
	{
		public String getTitle();

		public String getMessage();

		public Dimension getMessageSize();

		public String getCheckboxText();

		public boolean isCheckboxSelected();

		/**
		 * Receives the checkbox state each time the built panel is asked to close.
		 */
		public void recognizeSelected(final boolean selected);

		public boolean isModal();
	}

	/**
	 * The local WRP class captures both control and factory, so its close hook can read this
	 * panel's checkbox.
	 */
	public static MGOKReadyPanel buildOK(final Control control)
	{
		final MessageWithCheckboxWRPFactory factory = new MessageWithCheckboxWRPFactory(control);

		@SuppressWarnings("serial")
		class WRP extends D20OKReadyPanel
		{
			@Override
			public String getTitle()
			{
				return control.getTitle();
			}

			@Override
			protected boolean allowClosingWindow()
			{
				// Reports before the window closes and never vetoes the close.
				control.recognizeSelected(factory.checkbox.isSelected());
				return true;
			}
		}

		final WRP wrp = new WRP();
		factory.layoutPanel(wrp, control);

		return wrp;
	}

	public static MGOKCancelReadyPanel buildOKCancel(final Control control)
	{
		final MessageWithCheckboxWRPFactory factory = new MessageWithCheckboxWRPFactory(control);

		@SuppressWarnings("serial")
		class WRP extends D20OKCancelReadyPanel
		{
			@Override
			public String getTitle()
			{
				return control.getTitle();
			}

			@Override
			protected boolean allowClosingWindow()
			{
				control.recognizeSelected(factory.checkbox.isSelected());
				return true;
			}
		}

		final WRP wrp = new WRP();
		// Only the OK/Cancel variant sets the component name "PopupDialog". The OK variant leaves
		// its name unset.
		wrp.setName("PopupDialog");
		factory.layoutPanel(wrp, control);

		return wrp;
	}

	/**
	 * A new Dimension is returned on each call, so callers may modify it.
	 */
	public static Dimension getDefaultMessageSize()
	{
		return new Dimension(400, 350);
	}

	private final JCheckBox checkbox;

	/**
	 * The checkbox is created from the Control's text and initial state, and it is grayed.
	 */
	private MessageWithCheckboxWRPFactory(final Control control)
	{
		this.checkbox = D20LF.Bttn.check(control.getCheckboxText());
		this.checkbox.setSelected(control.isCheckboxSelected());
		this.checkbox.setForeground(Color.GRAY);
	}

	/**
	 * Places the message label in the center and the checkbox in a floating row along the bottom.
	 * It then applies the modality from the Control and makes the panel resizable.
	 */
	private void layoutPanel(final MGWindowReadyPanel panel, final Control control)
	{
		final JComponent anchor = PanelFactory.newClearPanel();
		final D20SmartColorLabel smartLabel = new D20SmartColorLabel(control.getMessage(), control.getMessageSize());

		anchor.add(smartLabel, BorderLayout.CENTER);
		anchor.add(PanelFactory.newFloatingPanelH(this.checkbox), BorderLayout.SOUTH);
		anchor.setBorder(D20LF.Brdr.padded(4, 4, 0, 4));

		panel.setLayout(new BorderLayout());
		panel.add(anchor, BorderLayout.CENTER);
		panel.setModal(control.isModal());
		panel.setResizable(true);
	}
}
