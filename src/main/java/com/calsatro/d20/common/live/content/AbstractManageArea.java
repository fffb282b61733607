/*
 * Base for admin tab areas that keeps a one-shot flag. By default activateSubsequent repeats
 * activateInitial, so an area that overrides only activateInitial redoes that work on every
 * activation; deactivate is an empty hook.
 */
package com.calsatro.d20.common.live.content;

import javax.swing.JComponent;

public abstract class AbstractManageArea extends JComponent
{
	private boolean _initial;

	public AbstractManageArea()
	{
		this._initial = true;
	}

	/**
	 * Runs activateInitial on the first activation and activateSubsequent afterwards.
	 */
	public final void activate()
	{
		if (this._initial)
		{
			this._initial = false;
			activateInitial();
		}
		else
			activateSubsequent();
	}

	protected void activateInitial()
	{
		// NOOP
	}

	protected void activateSubsequent()
	{
		activateInitial();
	}

	public void deactivate()
	{
		// NOOP
	}
}
