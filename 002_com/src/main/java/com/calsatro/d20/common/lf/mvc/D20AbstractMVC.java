/*
 * Gives subclasses broadcastTextChange, which listens to a text component's document and turns
 * each content change into notifyChangeListeners.
 */
package com.calsatro.d20.common.lf.mvc;

import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.mvc.AbstractMVC;

import javax.swing.text.JTextComponent;

public abstract class D20AbstractMVC extends AbstractMVC
	{
	protected void broadcastTextChange(JTextComponent component)
		{
		component.getDocument().addDocumentListener(new ContentChangedAdapter()
			{
			protected void recognizeChange()
				{
				notifyChangeListeners();
				}
			});
		}
	}
