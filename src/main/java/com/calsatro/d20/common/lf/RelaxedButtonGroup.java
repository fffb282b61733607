/*
 * Keeps a list of buttons and gives each one an item listener. When any button becomes selected,
 * the listener deselects all the others, which makes the group exclusive while still allowing all
 * buttons to be off.
 */
package com.calsatro.d20.common.lf;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/**
 * Like a button group: selecting one button deselects the others, but all buttons may be left deselected.
 */
public class RelaxedButtonGroup
{

	private final List<AbstractButton> buttons;

	public RelaxedButtonGroup()
	{
		this.buttons = new ArrayList<AbstractButton>();
	}

	public void add(final AbstractButton button)
	{
		this.buttons.add(button);

		// Each Forcer captures its own button, so it clears every button except that one.
		class Forcer implements ItemListener
		{
			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				// Deselection events are ignored, so the setSelected(false) calls below do not
				// trigger further clearing.
				if(e.getStateChange() != ItemEvent.SELECTED)
					return;

				for(final AbstractButton otherButton : RelaxedButtonGroup.this.buttons)
				{
					if(otherButton != button)
						otherButton.setSelected(false);
				}
			}
		}
		;

		// The listener is attached to the button's model, so selection changes made through the
		// model are handled too.
		button.getModel().addItemListener(new Forcer());
	}
}
