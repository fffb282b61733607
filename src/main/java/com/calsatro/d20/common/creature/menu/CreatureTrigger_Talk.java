/*
 * Adds a "Talk" creature menu trigger that opens a decision dialog for the first chosen creature,
 * where the user types a line and picks how the creature delivers it. The dialog body is a bold,
 * scrolling text area that takes focus on open, and the console holds five buttons, each backed by
 * a DialogAction subclass. A click, or the matching Ctrl-letter typed in the text area, builds a
 * game log entry from the creature and the text through GameLogTokenFactory.Dialog. The entry is
 * passed to the app's recognizeDialog_Speech, and then the dialog's commit button is clicked.
 * Typer clicks the button fields, so it relies on buildContent_Console having run first.
 */
package com.calsatro.d20.common.creature.menu;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * Registers under the name "Talk" with the TALK hot key, and its only work is to open a
 * StoryDecision.
 */
public class CreatureTrigger_Talk extends CreatureTrigger_Abstract {

	public CreatureTrigger_Talk(AbstractApp app) {
		super("Talk", CommonHotKeys.Creature.TALK, app);
	}

	@Override
	protected void trigger(AbstractCreatureInPlay[] cip) {
		// The default limits allow exactly one target, so cip[0] is always present.
		accessApp().demandDecision(new StoryDecision(cip[0]));
	}

	private class StoryDecision extends DecisionVC {

		/**
		 * The speaker given to every log entry builder below.
		 */
		private final AbstractCreatureInPlay play;

		private StoryDecision(AbstractCreatureInPlay play) {
			super("Talk: " + play.getTemplate().getName());
			this.play = play;
		}

		/**
		 * Null until buildContent_Body runs; hasText and every action read the text from it.
		 */
		private JTextArea textArea;

		@Override
		protected JComponent buildContent_Body() {
			this.textArea = D20LF.T.info("", 16);
			D20LF.F.goBold(this.textArea);
			this.textArea.addKeyListener(new Typer());
			JScrollPane body = LAF.Area.sPane(this.textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			JComponent content = PanelFactory.newClearPanel();
			content.add(body, BorderLayout.CENTER);
			content.setBorder(D20LF.Brdr.padded(4));
			// The text area is kept at a fixed height of 50.
			PanelFactory.fixHeight(content, 50);
			return content;
		}

		/**
		 * Set in buildContent_Console and used by Typer, so a key press runs the same action as a
		 * mouse click, including the empty-text check.
		 */
		private JButton sayButton, doButton, emoteButton, whisperButton,
				yellButton;

		@Override
		protected JComponent buildContent_Console() {
			JPanel buttons = PanelFactory.newClearPanel(new FlowLayout(
					FlowLayout.CENTER, 4, 4));
			buttons.add(this.sayButton = LAF.Button.common(new SayAction()));
			buttons.add(this.doButton = LAF.Button.common(new DoAction()));
			buttons.add(this.emoteButton = LAF
					.Button.common(new EmoteAction()));
			buttons.add(this.whisperButton = LAF.Button.common(new WhisperAction()));
			buttons.add(this.yellButton = LAF.Button.common(new YellAction()));

			return PanelFactory.newFloatingPanelH(buttons);
		}

		@Override
		protected JComponent declareInitialFocus() {
			return this.textArea;
		}

		/**
		 * Does nothing: the log entry has already been sent by the action before it clicks commit.
		 */
		@Override
		public void commit() {
			// IGNORE
		}

		private boolean hasText() {
			// Whitespace-only text counts as empty.
			return this.textArea.getText().trim().length() > 0;
		}

		@Override
		public void cleanup() {
			// IGNORE
		}

		/**
		 * For example, "Creature says "text"" followed by the Ctrl+S accelerator text.
		 */
		private String buildHint(String text, char key) {
			// The key stroke is built from the given letter plus the Ctrl mask. For example, 'W'
			// with "whispers \"text\"" gives "Creature whispers "text"" followed by a space and
			// LAF's text for Ctrl+W.
			StringBuilder sb = new StringBuilder();
			sb.append("Creature ");
			String accText = LAF.getAccText(KeyStroke.getKeyStroke(key,
					KeyEvent.CTRL_DOWN_MASK));
			sb.append(text).append(' ').append(accText);
			return sb.toString();
		}

		/**
		 * Subclasses supply only a label, a hint and the entry builder. actionPerformed is final,
		 * so every button shares the same empty check and send-then-commit order.
		 */
		private abstract class DialogAction extends AbstractAction {

			private DialogAction(String name, String shortDescr) {
				super(name);
				// "ShortDescription" is the Swing Action key for the tooltip.
				putValue("ShortDescription", shortDescr);
			}

			/**
			 * Called only when hasText is true. The text is passed untrimmed: "  hi " passes the
			 * check and is sent with its spaces.
			 */
			protected abstract GameLogEntry recognizeDialog(
					ActionEvent actionevent);

			@Override
			public final void actionPerformed(ActionEvent e) {
				// Empty text only returns focus to the text area. Otherwise the log entry is sent
				// first, then the dialog is committed.
				if (hasText()) {
					CreatureTrigger_Talk.this.accessApp().recognizeDialog_Speech(recognizeDialog(e));
					doClick_Commit();
				} else StoryDecision.this.textArea.requestFocus();
			}
		}

		/**
		 * Only keyTyped is overridden, so key presses and releases go to the text area unchanged.
		 */
		private class Typer extends KeyAdapter {

			// Ctrl+S, Ctrl+D, Ctrl+E, Ctrl+W and Ctrl+Y arrive as control characters.
			@Override
			public void keyTyped(KeyEvent e) {
				// Without Ctrl nothing happens here, so ordinary typing only edits the text.
				if (e.isControlDown()) {
					char c = e.getKeyChar();
					// Each code matches the letter shown in that action's hint.
					if (c == 19) StoryDecision.this.sayButton.doClick();
					else if (c == 4) StoryDecision.this.doButton.doClick();
					else if (c == 5) StoryDecision.this.emoteButton.doClick();
					else if (c == 23) StoryDecision.this.whisperButton.doClick();
					else if (c == 25) StoryDecision.this.yellButton.doClick();

				}
			}
		}

		private class SayAction extends DialogAction {

			private SayAction() {
				super("Say", buildHint("says \"text\"", 'S'));
			}

			@Override
			protected final GameLogEntry recognizeDialog(ActionEvent e) {
				return GameLogTokenFactory.Dialog.buildSay(StoryDecision.this.play, StoryDecision.this.textArea.getText());
			}
		}

		private class DoAction extends DialogAction {

			private DoAction() {
				// The hint is the bare text, so it reads "Creature text" followed by the Ctrl+D
				// accelerator text.
				super("Do", buildHint("text", 'D'));
			}

			@Override
			protected final GameLogEntry recognizeDialog(ActionEvent e) {
				return GameLogTokenFactory.Dialog.buildDo(StoryDecision.this.play, StoryDecision.this.textArea.getText());
			}
		}

		private class EmoteAction extends DialogAction {

			private EmoteAction() {
				// The label is wrapped in asterisks to match the hint's *text*.
				super("*emote*", buildHint("*text*", 'E'));
			}

			@Override
			protected final GameLogEntry recognizeDialog(ActionEvent e) {
				return GameLogTokenFactory.Dialog.buildEmote(StoryDecision.this.play, StoryDecision.this.textArea.getText());
			}
		}

		private class WhisperAction extends DialogAction {

			private WhisperAction() {
				super("whisper", buildHint("whispers \"text\"", 'W'));
			}

			@Override
			protected final GameLogEntry recognizeDialog(ActionEvent e) {
				return GameLogTokenFactory.Dialog.buildWhisper(StoryDecision.this.play, StoryDecision.this.textArea.getText());
			}
		}

		private class YellAction extends DialogAction {

			private YellAction() {
				// The label is in upper case to match the upper-case text that is sent.
				super("YELL", buildHint("yells \"TEXT\"", 'Y'));
			}

			@Override
			protected final GameLogEntry recognizeDialog(ActionEvent e) {
				// Yelled text is always sent in upper case.
				return GameLogTokenFactory.Dialog.buildYell(StoryDecision.this.play, StoryDecision.this.textArea.getText().toUpperCase());
			}
		}
	}
}
