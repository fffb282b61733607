package com.lorbenix.jadvanced.document;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A document listener that ignores every event; override the ones needed.
 */
public abstract class DocumentAdapter implements DocumentListener {
	public void insertUpdate(DocumentEvent e) {
	}

	public void removeUpdate(DocumentEvent e) {
	}

	public void changedUpdate(DocumentEvent e) {
	}
}
