/*
 * A popup opened over a parent popup. If it loses focus before committing, it also dismisses the
 * parent, unless focus moved back to the parent window.
 */
package com.calsatro.d20.common.lf;

import java.awt.event.WindowEvent;

public abstract class D20PopupGumpChild extends D20PopupGump
{
	private D20PopupGump gump;
	private boolean dismissesParent = true;

	public D20PopupGumpChild(D20PopupGump parent)
	{
		this.gump = parent;
	}

	protected final void commit()
	{
		// Cleared before delegating, so the focus loss that follows a commit leaves the parent
		// open.
		this.dismissesParent = false;
		commit(gump);
	}

	protected abstract void commit(D20PopupGump parent);

	protected void dismiss(WindowEvent evt)
	{
		final boolean dismissParent = dismissesParent && (evt.getOppositeWindow() != gump.accessWindow());

		if (dismissParent)
		{
			gump.detachChild();
			gump.dismiss(evt);
		}

		super.dismiss(evt);

		if (!dismissParent)
			gump.detachChild();
	}
}
