package com.lorbenix.jadvanced.event;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One listener for documents, change sources and actions: any edit or change calls
 * recognizeChange.
 */
public abstract class ContentChangedAdapter implements DocumentListener, ChangeListener, ActionListener {
	protected abstract void recognizeChange();

	public void insertUpdate(DocumentEvent e) {
		recognizeChange();
	}

	public void removeUpdate(DocumentEvent e) {
		recognizeChange();
	}

	public void changedUpdate(DocumentEvent e) {
		recognizeChange();
	}

	public void stateChanged(ChangeEvent e) {
		recognizeChange();
	}

	public void actionPerformed(ActionEvent e) {
		recognizeChange();
	}
}
