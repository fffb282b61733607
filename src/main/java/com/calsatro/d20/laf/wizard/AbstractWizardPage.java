/*
 * Lazily builds a wizard page's Swing content and caches it. The first peekContent call wraps
 * buildContent's result in a container padded by 4, inside a vertical floating area unless
 * doesContentFloat says otherwise, and later calls return that same container.
 */
package com.calsatro.d20.laf.wizard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public abstract class AbstractWizardPage implements WizardPage {
	private JComponent _content = null;

	@Override
	public final JComponent peekContent() {
		if (null == _content) {
			JComponent contentInner = LAF.Area.clear();
			contentInner.setBorder(D20LF.Brdr.padded(4));

			JComponent content = buildContent();

			if (doesContentFloat())
				content = LAF.Area.Floating.vertical(content);
			contentInner.add(content, BorderLayout.CENTER);

			_content = contentInner;
		}

		return _content;
	}

	protected boolean doesContentFloat() {
		return true;
	}
	
	protected abstract JComponent buildContent();

	@Override
	public boolean processCancel() {
		return false;
	}

	/**
	 * Does nothing before peekContent has built the content, so subclasses may call it early.
	 */
	protected void validateAndRepaint() {
		if(null==_content)
			return;
		_content.validate();
		_content.repaint();
	}
}
