/*
 * Adds two helpers to AbstractMVC. One relays every change to a text component's document as a
 * change notification; the other returns the view, calling buildView only when isViewValid is
 * false.
 */
package com.calsatro.d20.common.lf.mvc;

import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.mvc.AbstractMVC;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public abstract class D20AbstractMVC extends AbstractMVC {

	protected void broadcastTextChange(final JTextComponent textArea) {
		textArea.getDocument().addDocumentListener(new ContentChangedAdapter() {
			protected void recognizeChange() {
				D20AbstractMVC.this.notifyChangeListeners();
			}
		});
	}

	public final JComponent peekView() {
		return isViewValid() ? getView() : buildView();
	}
}
