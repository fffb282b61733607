/*
 * Shows a chat macro as a button whose label and tooltip are the macro's name; clicking it passes
 * the macro text to the monitor to execute.
 */
package com.calsatro.d20.common.chat.macro;

import com.calsatro.d20.LAF;
import com.lorbenix.jadvanced.mvc.AbstractMVC;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

public class ChatMacroMVC extends AbstractMVC {
	private final String name;
	private final String macro;
	private final ChatMacroMonitor monitor;

	public ChatMacroMVC(String name, String macro, ChatMacroMonitor monitor) {
		this.name = name;
		this.macro = macro;
		this.monitor = monitor;
	}

	@Override
	protected JComponent buildContent_Initial() {
		return LAF.Button.common(new ExecuteMacroAction());
	}

	@Override
	public String toString() {
		// A name "hi" with macro "wave" gives "[hi wave]"; the leading char joins as text because
		// the next operand is a String.
		return '[' + this.name + ' ' + this.macro + ']';
	}

	private class ExecuteMacroAction extends AbstractAction {
		private ExecuteMacroAction() {
			super(name);

			putValue(Action.SHORT_DESCRIPTION, name);
		}

		public void actionPerformed(ActionEvent e) {
			// Passes the outer object's macro text, not the name shown on the button.
			monitor.executeMacro(ChatMacroMVC.this.macro);
		}
	}
}
