/*
 * Calls keepAlive on the admin wrapper for every change event it receives, whatever its source.
 */
package com.calsatro.d20.common.live.content;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class KeepAliveChangeAdapter implements ChangeListener {

	private final AdminManagerWRP wrp;

	KeepAliveChangeAdapter(AdminManagerWRP wrp) {
		this.wrp = wrp;
	}

	public void stateChanged(ChangeEvent e) {
		this.wrp.keepAlive();
	}
}
