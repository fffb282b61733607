/*
 * Provides the game log's command line: text typed into the field, or a macro reference, is
 * trimmed and handed to a command cluster that is built from the controller's default command and
 * command templates. Pressing Enter in the field clicks the submit button, which parses the text
 * and then clears the field. Pressing Escape passes focus to the app's map view.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.chat.macro.ChatMacroMonitor;
import com.calsatro.d20.common.command.CommandCluster;
import com.calsatro.d20.common.command.CommandTemplate;
import com.lorbenix.jadvanced.event.KeyPressedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class EnhancedGameLogInputPanel extends JComponent implements ChatMacroMonitor{

	private final AbstractApp app;
	private final CommandCluster commandCluster;
	private JTextField inputText;
	private JButton submitButton;

	public static interface Controller{
		public AbstractApp accessApp();

		public CommandTemplate defineDefaultCommand();

		public List<CommandTemplate> defineCommands();

		public boolean showNetworkBusy();
	}

	EnhancedGameLogInputPanel(Controller controller) {

		this.app = controller.accessApp();
		// The default command is given to the cluster before the controller's other templates are
		// registered on it.
		this.commandCluster = new CommandCluster(this.app, controller.defineDefaultCommand());

		for(CommandTemplate template: controller.defineCommands()) {
			this.commandCluster.registerCommand(template);
		}// end forEachTemplate

		// The layout is built last, after the app and the command cluster are in place.
		buildLayout();
	}

	JTextField getInputText() {
		return inputText;
	}

	static JComponent wrapCompact(JComponent subject) {
		// Adds a 1 pixel empty border on the top, left and bottom, and none on the right.
		return D20LF.Brdr.any(subject, BorderFactory.createEmptyBorder(1, 1, 1, 0));
	}

	private void buildLayout() {
		submitButton = LAF.Button.png("chat", new SubmitAction());

		inputText = LAF.Text.field();
		inputText.setName("GameLogInput");
		inputText.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		inputText.setOpaque(false);
		inputText.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Sends Enter through the button so that typed input and button presses share the
				// same SubmitAction.
				submitButton.doClick();
			}
		});
		inputText.addKeyListener(new TextHotKeys());

		JPanel inputHost = PanelFactory.newClearPanel();
		// The submit button goes on the left of the host and the " >" caption on its right, ahead
		// of the text field.
		inputHost.add(wrapCompact(submitButton), BorderLayout.WEST);

		JLabel captionLabel = LAF.Label.common(" >");
		captionLabel.setName("GameLogInput");
		inputHost.add(captionLabel, BorderLayout.EAST);

		setLayout(new BorderLayout());
		add(inputHost, BorderLayout.WEST);
		add(inputText, BorderLayout.CENTER);
	}


	private void parseInput(String rawInput) {
		// A null reference, such as from a macro, is ignored.
		if(null == rawInput) return;

		String inputText = rawInput.trim();
		// Blank input is dropped, so "   " trims to "" and never reaches the command cluster.
		if(inputText.length() > 0)
			this.commandCluster.parseCommand(inputText);
	}

	@Override
	public void executeMacro(String ref) {
		parseInput(ref);
	}

	private class SubmitAction extends AbstractAction{

		private SubmitAction() {
			super("Enter");
			putValue(SHORT_DESCRIPTION, "Press to enter input to the game log");
		}

		public void actionPerformed(ActionEvent e) {
			String rawInput = inputText.getText().trim();
			parseInput(rawInput);
			// The field is cleared even when the input was blank and nothing was parsed.
			inputText.setText("");
		}
	}

    private class TextHotKeys extends KeyPressedAdapter {
        @Override
        public void pressedEscape() {
            app.accessMapView().requestFocus();
        }
    }
}
