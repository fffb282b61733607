/*
 * Popup opened on top of a parent gump; `commit` marks it inactive and hands over to
 * `commit(D20PopupGump)`. When it loses focus while still active and the focus goes anywhere but
 * the parent, the parent is dismissed too.
 */
package com.calsatro.d20.common.lf;

import java.awt.event.WindowEvent;

public abstract class D20PopupGumpChild extends D20PopupGump {
	private D20PopupGump gump;

	private boolean active = true;

	public D20PopupGumpChild(D20PopupGump gump) {
		this.gump = gump;
	}

	protected final void commit() {
		this.active = false;
		commit(this.gump);
	}

	protected abstract void commit(D20PopupGump paramD20PopupGump);

	protected void dismiss(WindowEvent e) {
		// After a commit, `active` is false, so closing never cascades to the parent.
		boolean dominoEffect = (this.active) && (e.getOppositeWindow() != this.gump.accessWindow());

		if (dominoEffect) {
			this.gump.detachChild();
			this.gump.dismiss(e);
		}
		super.dismiss(e);

		if (!dominoEffect)
			this.gump.detachChild();
	}
}
