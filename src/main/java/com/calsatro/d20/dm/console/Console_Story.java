/*
 * Provides the "Boxed Text" console, where the judge writes free text and announces it to the game
 * log as boxed text. buildContent_Initial creates the text area and the Announce button, so it
 * must run before activate, declareInitialFocus or any action touches them. Announce sends the
 * text and then selects all of it. Paste inserts clipboard text at the caret, and Clear empties
 * the area. Pressing Ctrl+Enter in the area clicks the Announce button, so typing and clicking go
 * through the same action.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Console_Story extends Console_Abstract_Game {

	private final DM dm;
	private JTextArea textArea;
	private JButton announceButton;

	public String getName() {
		return "Boxed Text";
	}

	public Console_Story(DM app) {
		this.dm = app;
	}

	@Override
	protected JComponent buildContent_Initial() {
		// The announce button must exist before buildButtons adds it to the panel and before Typer
		// can click it.
		announceButton = LAF.Button.common(new AnnounceAction());

		textArea = D20LF.T.info("", 12);
		textArea.setFont(D20LF.F.chat());
		textArea.addKeyListener(new Typer());

		JScrollPane scroller = LAF.Area.sPane(textArea);
		scroller.setBorder(BorderFactory.createLoweredBevelBorder());

		JComponent ret = PanelFactory.newClearPanel();
		ret.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
		ret.add(scroller, BorderLayout.CENTER);
		JComponent south = buildButtons();
		ret.add(south, BorderLayout.SOUTH);

		// The panel is fixed at 200 pixels wide, so long lines scroll or wrap inside the scroller
		// instead of widening the console.
		PanelFactory.fixWidth(ret, 200);

		return ret;
	}

	@Override
	public void reap() {
	}

	@Override
	public void activate() {
		// Focus goes straight to the text area so the judge can type as soon as the console is
		// activated.
		textArea.requestFocus();
	}

	@Override
	public JComponent declareInitialFocus() {
		return this.textArea;
	}

	private JComponent buildButtons() {
		JComponent panel = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		panel.add(announceButton);
		panel.add(LAF.Button.common(new PasteAction()));
		panel.add(Box.createHorizontalStrut(4));
		panel.add(LAF.Button.common(new ClearAction()));
		return panel;
	}

	private class ClearAction extends AbstractAction {
		private ClearAction() {
			super("Clear");
			this.putValue(Action.SHORT_DESCRIPTION, "Clears the text field");
		}

		public void actionPerformed(ActionEvent e) {
			textArea.setText("");
			textArea.requestFocus();
		}
	}

	private class PasteAction extends AbstractAction {
		private PasteAction() {
			super("Paste");
			this.putValue(Action.SHORT_DESCRIPTION, "Paste text from the clipboard into the text area");
		}

		public void actionPerformed(ActionEvent e) {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable contents = clipboard.getContents(null);
			// The paste only goes ahead when the clipboard offers a plain string flavor; otherwise
			// an info dialog explains the problem.
			boolean hasTransfserableText =
					(contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor));
			if (hasTransfserableText) {
				try {
					String text = (String) contents.getTransferData(DataFlavor.stringFlavor);
					// replaceSelection puts the text at the caret, replacing any selected text
					// rather than the whole contents.
					textArea.replaceSelection(text);
				} catch (Exception ex) {
					// Any failure to read the data is shown as an error dialog instead of being
					// thrown out of the handler.
					D20LF.Dlg.showError(textArea, "Unable to paste: " + ex.getMessage());
				}
			} else {
				D20LF.Dlg.showInfo(textArea, "The clipboard does not contain text.  Please make a new copy of the text and try again.");
			}
		}
	}

	private class AnnounceAction extends AbstractAction {
		private AnnounceAction() {
			super("Announce");
			this.putValue(Action.SHORT_DESCRIPTION, "Create boxed text from the above (Ctrl+Enter)");
		}

		public void actionPerformed(ActionEvent e) {
			String text = textArea.getText();
			// An empty area sends nothing, yet the select-all and focus steps below still run.
			if (text.length() > 0)
				dm.addBoxedTextToGameLog(text);
			// Selecting everything after an announce lets the next typing overwrite the old text,
			// while it stays available to send again.
			textArea.selectAll();
			textArea.requestFocus();
		}
	}

	private class Typer extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent e) {
			if (e.isControlDown()) {
				char c = e.getKeyChar();
				// A typed Enter arrives as the character '\n', so with Control held it triggers
				// the announce button.
				if (c == '\n') {
					announceButton.doClick();
				}
			}
		}
	}

}
