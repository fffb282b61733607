/*
 * Modal dialog offering one choice per radio button, laid out in a single column, with the first
 * option selected at the start. The static choose method shows the dialog, converts Cancel into
 * UserCancelledException, and returns the selected Choice. Double-clicking an option with the left
 * button acts as pressing OK. peekChoice maps the selected button back to its Choice through the
 * index the two arrays share.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserCancelledException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class MultipleChoiceDialog extends MGOKCancelReadyPanel
{
	/**
	 * A label shown on the radio button, plus an optional tooltip used only when it is non-null.
	 */
	public static class Choice
	{
		private final String label;
		private final String tooltip;

		public Choice(final String label)
		{
			this(label, null);
		}

		public Choice(final String label, final String tooltip)
		{
			this.label = label;
			this.tooltip = tooltip;
		}
	}

	private final String title;
	private final Choice[] choices;
	/**
	 * Parallel to choices, so buttons[i] represents choices[i].
	 */
	private final JRadioButton[] buttons;

	public MultipleChoiceDialog(final Choice[] choices, final String title)
	{
		this.choices = choices;
		this.title = title;

		this.buttons = new JRadioButton[choices.length];

		final ButtonGroup group = new ButtonGroup();
		setBorder(D20LF.Brdr.padded(4));
		// Zero rows and one column means a single column that grows with the number of choices.
		// The 4 is the horizontal gap, and the vertical gap is 0.
		setLayout(new GridLayout(0, 1, 4, 0));
		for(int i = 0; i < choices.length; i++)
		{
			final Choice choice = choices[i];

			final JRadioButton button = LAF.Radio.dialog(choice.label);
			button.setFont(D20LF.F.common(16.0F));

			if(null != choice.tooltip)
				button.setToolTipText(choice.tooltip);

			group.add(button);

			// Preselecting the first button means peekChoice always finds a selection when there
			// is at least one choice.
			if(0 == i)
				button.setSelected(true);

			this.buttons[i] = button;

			add(button);

			button.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseReleased(MouseEvent e)
				{
					// Acts on the release of the second click of a left-button double-click.
					if((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2))
					{
						doClick_OK();
					}
				}
			});
		}

		setHovering(true);
		setModal(true);
	}

	@Override
	protected Component buildEnhancedWindowContent()
	{
		// Wraps this panel, which holds the radio buttons, inside a bordered summary area. The
		// OK/Cancel buttons go below it.
		final JPanel summary = LAF.Area.clear();
		summary.setBorder(getBorderContent());
		summary.add(this, BorderLayout.CENTER);

		final JPanel content = new JPanel(new BorderLayout(0, 4));
		content.setBorder(getBorderWindow());

		content.add(summary, BorderLayout.CENTER);
		content.add(buildContentOKCancel(), BorderLayout.SOUTH);

		content.setName("PopupDialog");
		return content;
	}

	public static Choice choose(final JComponent parent, final Choice[] choices)
			throws UserCancelledException
	{
		final MultipleChoiceDialog dialog = new MultipleChoiceDialog(choices, "Choose");
		dialog.showDialog(parent);

		if(dialog.isCancelled())
			throw new UserCancelledException("User didn't click OK");

		return dialog.peekChoice();
	}

	public Choice peekChoice()
	{
		if(isCancelled())
			throw new UnsupportedOperationException("Choice not valid if canceled");

		// Scans from the last index down to 0 and returns the Choice whose button is selected. The
		// ButtonGroup allows at most one.
		for(int a = this.choices.length; a-- > 0; )
		{
			final JRadioButton oneButton = this.buttons[a];
			if(oneButton.isSelected())
				return this.choices[a];
		}

		// Reached only when no button is selected, for example with an empty choices array.
		throw new IllegalStateException("Nothing was selected");
	}

	@Override
	public String getTitle()
	{
		return this.title;
	}
}
