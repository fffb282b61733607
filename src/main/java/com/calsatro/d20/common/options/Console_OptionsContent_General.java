/*
 * Builds the General options tab as a vertical stack of areas. These are a two-column grid of
 * preference checkboxes with three more checkboxes below it, a grid of hint and desktop reset
 * buttons, the image shaper's own panel, and a memory view shown only while Advanced is checked.
 * Most checkboxes are driven by BasicPreferenceToggleAction subclasses that each store one boolean
 * key in the app's preferences, and some also act on the app right away. The Java warning checkbox
 * instead creates or deletes a flag file in the working directory. The inner action classes reach
 * the app through the outer tab's field.
 */
package com.calsatro.d20.common.options;

import com.calsatro.common.systemextensions.ExtensionFactory;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public abstract class Console_OptionsContent_General extends TabbedStackContent {
	private final AbstractApp<?> app;

	public Console_OptionsContent_General(AbstractApp<?> app) {
		this.app = app;
	}

	@Override
	public String getName() {
		return "General";
	}

	@Override
	public JComponent buildContent() {
		Box box = Box.createVerticalBox();

		box.add(buildToggleArea());

		box.add(Box.createVerticalStrut(4));

		box.add(buildButtonArea());

		box.add(Box.createVerticalStrut(4));

		// The image shaper comes from the preferences and builds its own section from the app.
		box.add(this.app.accessPreferences().peekImageShaper().buildContent(this.app));

		box.add(Box.createVerticalStrut(4));

		box.add(new MemoryArea());

		box.setBorder(D20LF.Brdr.padded(2));

		return PanelFactory.newHuggingPanelN(box);
	}

	private JComponent buildToggleArea() {
		// Each of these actions stores its click under its own key; their order here is the order
		// of the two-column grid, filled row by row.
		AbstractToggleAction[] toggles = new AbstractToggleAction[] {
				new ToggleSoundAction(),
				new ToggleCreatureBorderAction(),
				new ToggleShowIDAction(),
				new ToggleAutocrollAction(),
				new ToggleMouseCursorZoomAction(),
				new ToggleNativeAction(),
				new ToggleHintsAction(),
				new ToggleGumpOpaqueAction(),
				new ToggleConfirmExitAction(),
				new ToggleShowGameTimeAction(),
				new ToggleTooltipsAction(),
				new ToggleAltSoundAction(),
		};

		D20PreferencesModel model = this.app.accessPreferences();

		// Zero rows: GridLayout adds rows as needed for two columns.
		JComponent center = PanelFactory.newClearPanel(new GridLayout(0, 2));
		for ( int i = 0; i < toggles.length; i++ ) {
			// Built directly from the action rather than through wrapInCheck, so peekCheck on
			// these actions stays null.
			JCheckBox check = D20LF.Bttn.check(toggles[i]);
			// Preselect only when the stored value is true.
			if ( model.accessBoolean(toggles[i].getKey()))
				check.setSelected(true);

			center.add(check);
		}

		JComponent south = LAF.Area.clear(new GridLayout(0, 1));

		// wrapInCheck preselects the box from the stored key and remembers it in the action.
		JCheckBox declareAttacksOneClick = new ToggleDeclareAttacksOneClickAction().wrapInCheck();
		south.add(declareAttacksOneClick);
		JCheckBox showCreatureMenuButton = new ToggleShowCreatureMenuButtonAction().wrapInCheck();
		south.add(showCreatureMenuButton);
		// Not a preference action: its state comes from the flag file, not from the preferences
		// model.
		JCheckBox showJavaCheck = new ToggleShowJavaCheckWarningAction().buildCheckBox();
		south.add(showJavaCheck);

		JComponent layer = LAF.Area.clear();
		layer.add(center, BorderLayout.NORTH);
		layer.add(south, BorderLayout.SOUTH);

		return layer;
	}

	private JComponent buildButtonArea() {
		Action[] actions = {
				new ShowRandomHintsAction(),
				new ResetFrameMemoryAction(),
				new ResetRandomHintsAction(),
				new ResetContextHintsAction(),
		};
		// Two rows of two with 2 pixels between columns, which fits the four actions above.
		JComponent common = PanelFactory.newClearPanel(new GridLayout(2, 2, 2, 0));
		for ( Action action : actions ) {
			common.add(LAF.Button.common(action));
		}

		return common;
	}

	private class ToggleSoundAction extends AbstractToggleAction {
		private ToggleSoundAction() {
			super("Sound On", "soundOn");
		}

		@Override
		protected void performAdditional(boolean selected) {
			// Switches sound immediately; the base class then stores soundOn.
			app.accessSound().setOn(selected);
		}
	}

	private class ToggleShowJavaCheckWarningAction extends AbstractAction {
		ToggleShowJavaCheckWarningAction() {
			super("Warn for Java 8");
			putValue(SHORT_DESCRIPTION, new HTMLTooltip()
					.append("d20Pro does not officially support Java 8.").br()
					.append("You are encouraged to use Java 7 for best performance.").br()
					.append("Uncheck this box to skip the warning in the future")
					.conclude());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The source is the checkbox, whose state has already changed when this runs.
			JToggleButton button = (JToggleButton) event.getSource();
			File suppressFlagFile = suppressFlagFile();

			// odd semantics here because button is labeled as check "Warn for Java 8" but the code refers to "Suppress"
			if (!button.isSelected()) {
				// unchecked = suppressed so add the file
				try {
					// createNewFile returns false without error when the file already exists, so
					// unchecking again leaves things as they are.
					suppressFlagFile.createNewFile();
				} catch (IOException e) {
					D20LF.Dlg.showError(button, new UserVisibleException("Unable to toggle. Please contact Support.", e));
					// Resyncs the box with the file: it is checked exactly when no flag file
					// exists. For example, if creation failed and no file exists, the box goes
					// back to checked.
					button.setSelected(!suppressFlagFile.exists());
				}
			} else {
				// checked = unsuppressed so delete the file
				if (!suppressFlagFile.delete()) {
					D20LF.Dlg.showError(button, "Unable to untoggle. Please contact Support.");
					// delete also returns false when the file is already gone; in that case exists
					// is false and the box stays checked.
					button.setSelected(!suppressFlagFile.exists());
				}
			}
		}

		private JCheckBox buildCheckBox() {
			JCheckBox check = BasicPreferenceToggleAction.buildCheckBox(this);
			// Checked means warn, that is, the flag file is absent.
			if (!suppressJavaCheck()) {
				check.setSelected(true);
			}
			return check;
		}
	}

	/**
	 * A relative name, so the flag lives in the process working directory.
	 */
	private static File suppressFlagFile() {
		return new File(".suppressJavaVersionCheck");
	}
	public static boolean suppressJavaCheck() {return suppressFlagFile().exists();}

	private class ToggleShowCreatureMenuButtonAction extends BasicPreferenceToggleAction {
		private ToggleShowCreatureMenuButtonAction() {
			super(app, "Show menu button when Creature selected", "showCreatureMenuButton");
			putValue(SHORT_DESCRIPTION,
					"When selected, selecting a single Creature will cause a small button to appear to access the main menu");
		}
	}

	private class ToggleDeclareAttacksOneClickAction extends BasicPreferenceToggleAction {
		private ToggleDeclareAttacksOneClickAction() {
			super(app, "Declare Attacks without confirmation", "declareAttacksOneClick");
			putValue(SHORT_DESCRIPTION,"When selected, Attacks are declared immediately by pressing them. Else you must also press OK (legacy)");
		}
	}

	private class ToggleAltSoundAction extends AbstractToggleAction {
		private ToggleAltSoundAction() {
			super("Use Alternate Sound", "altSound");
			putValue(SHORT_DESCRIPTION, "Engage the alternate library for sound. Try this if you experience problems with sound playback.");
		}

		@Override
		protected void performAdditional(boolean selected) {
			// The base actionPerformed also assigns altSound with the same value right after this
			// and then saves.
			app.accessPreferences().assignBoolean("altSound", selected);
		}
	}

	private class ToggleFullScreenAction extends AbstractAction {

		private ToggleFullScreenAction() {
			super("Full Screen Mode");
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			JToggleButton button = (JToggleButton) event.getSource();

			if (button.isSelected()) {
				app.enterFullScreen();
			} else {
				app.exitFullScreen();
			}

			// Reads back the real mode, so the button and the stored fullScreen value follow what
			// the app actually reached. For example, if entering full screen did not succeed, the
			// box is unchecked again.
			boolean selected = app.isFullScreen();

			button.setSelected(selected);

			app.accessPreferences().assignBoolean("fullScreen", selected);
			app.savePreferences();
		}
	}

	private class ToggleCreatureBorderAction extends AbstractToggleAction {
		private ToggleCreatureBorderAction() {
			super("Show Mini Border", "showCreatureBorder");
			putValue(SHORT_DESCRIPTION, "Toggles whether the colored team borders are shown on the Map.");
		}

		@Override
		protected void performAdditional(boolean selected) {
			// Repaints the map so team borders appear or vanish at once; showCreatureBorder is
			// stored by the base class.
			app.accessMapView().repaint();
		}
	}

	private class ToggleShowGameTimeAction extends AbstractToggleAction {
		private ToggleShowGameTimeAction() {
			super("Show Game Time", "showGameTime");
			putValue(SHORT_DESCRIPTION, "Toggles whether the game time is shown.");
		}

		@Override
		protected void performAdditional(boolean selected) {
			app.accessMainView().setTimeVisible(selected);
		}
	}

	private class ToggleHintsAction extends AbstractToggleAction {
		private ToggleHintsAction() {
			super("Allow Hint Popups", "allowHints");
			putValue(SHORT_DESCRIPTION, "Toggles whether popup hints are shown.");
		}
	}

	private class ToggleNativeAction extends AbstractToggleAction {
		private ToggleNativeAction() {
			super("Native File Chooser", "nativeFileChooser");
			// Enabled only on Windows; elsewhere the box shows the stored value but cannot be
			// clicked.
			boolean allow = ExtensionFactory.isWindows();
			setEnabled(allow);
			if ( allow )
				putValue(SHORT_DESCRIPTION, "Whether to Java's file chooser or the native one provided by you OS");
			else
				putValue(SHORT_DESCRIPTION, "Native component is not yet available on this OS");
		}

		@Override
		protected boolean allow(boolean selected, JComponent parent) {
			// Only turning the option on asks for confirmation; declining makes the base class
			// uncheck the box and skip storing the key.
			if ( selected ) {
				String msg = "WARNING: the native file chooser does not work with all versions of Java.  After turning this option on, if d20Pro stops working correctly when choosing files you must force quit and then run again and turn this option back off.\n\nA more permanent solution to this problem will be released soon.";
				return D20LF.Dlg.showConfirmation(parent, msg);
			} else
				return true;
		}
	}

	private class ToggleMouseCursorZoomAction extends AbstractToggleAction {
		private ToggleMouseCursorZoomAction() {
			super("Mouse Zoom", "mousezoom");
		}
	}

	private class ToggleAutocrollAction extends AbstractToggleAction {
		private ToggleAutocrollAction() {
			super("Map Autoscroll", "autoscroll");
		}
	}

	private class ToggleShowIDAction extends AbstractToggleAction {
		private ToggleShowIDAction() {
			super("Show ID", "imageIDOn");
		}

		@Override
		protected void performAdditional(boolean selected) {
			// Called before the base class assigns imageIDOn, so the preference still holds the
			// old value during this call.
			app.recognizeCreatureIDShowing();
		}
	}

	private class ToggleConfirmExitAction extends AbstractToggleAction {
		private ToggleConfirmExitAction() {
			super("Confirm on Exit", "confirmExit");
			putValue(SHORT_DESCRIPTION, "Whether to show a prompt when exiting d20Pro");
		}
	}

	private class ToggleGumpOpaqueAction extends AbstractToggleAction {
		private ToggleGumpOpaqueAction() {
			super("Opaque Windows", "opaqueGump");
            HTMLTooltip toolTip = new HTMLTooltip();
            toolTip.append("Whether the windows will be see through or not.").br();
            toolTip.append("Opaque windows are less processor intensive and").br();
            toolTip.append("are recommended if your display is sluggish.");
            putValue(SHORT_DESCRIPTION, toolTip.conclude());

		}

		@Override
		protected void performAdditional(boolean selected) {
			// Repaints the main view so the window opacity change shows without waiting.
			app.accessMainView().repaint();
		}
	}

	private class ToggleTooltipsAction extends AbstractToggleAction {
		private ToggleTooltipsAction() {
			super("Enable tooltips", "showTooltips");
			putValue(SHORT_DESCRIPTION, "When selected tooltips appear normally. Touch screen users are recommended to disable tooltips.");
		}
	}

	/**
	 * Supplies the outer tab's app so the toggle subclasses need only a label and a preference
	 * key.
	 */
	protected abstract class AbstractToggleAction extends BasicPreferenceToggleAction {
		protected AbstractToggleAction(String text, String key) {
			super(app, text, key);
		}
	}

	private class ShowRandomHintsAction extends AbstractAction {

		private ShowRandomHintsAction() {
			super("Show Random Hint");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			D20PreferencesModel prefs = app.accessPreferences();
			boolean hintAllowed = prefs.accessBoolean("allowHints");
			// Three outcomes: hints disabled gives a message, a hint shown gives nothing more, and
			// triggerRandomHint returning false gives the all-suppressed message.
			if ( !hintAllowed )
				D20LF.Dlg.showInfo(app.accessFrame(), "Click on Allow Hint Popups to turn on see hints.");
			else if ( !app.triggerRandomHint() )
				D20LF.Dlg.showInfo(app.accessFrame(), "Each random popup hint has been suppressed.  Please click Reset Random Hints to get them back.");
		}
	}

	private class ResetRandomHintsAction extends AbstractAction {

		private ResetRandomHintsAction() {
			super("Reset Random Hints");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			app.resetRandomHints();

			D20LF.Dlg.showInfo(app.accessFrame(), "Random popup hints have been reset.  Previously suppressed hints will now be shown.");
		}
	}

	private class ResetContextHintsAction extends AbstractAction {

		private ResetContextHintsAction() {
			super("Reset Context Hints");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			app.resetContextHints();

			D20LF.Dlg.showInfo(app.accessFrame(), "Context popup hints have been reset.  Previously suppressed hints will now be shown.");
		}
	}

	private class ResetFrameMemoryAction extends AbstractAction {

		private ResetFrameMemoryAction() {
			super("Reset Desktop");
			putValue(SHORT_DESCRIPTION, "Resets the locations of the floating Windows");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Both the in-memory window positions and their saved file are cleared; the dialog
			// asks for a restart to apply it.
			app.accessFramesPersistModel().clear();

			File file = app.getPrefFile_GumpMemory();
			file.delete();

			D20LF.Dlg.showInfo(app.accessFrame(), "Please restart d20Pro now for the reset to apply");
		}
	}

	private class MemoryArea extends JComponent implements ActionListener {
		private final JPanel mem;

		MemoryArea() {

			D20PreferencesModel prefs = app.accessPreferences();

			// The Advanced state is itself a saved preference, so the memory view's visibility is
			// restored the next time the tab is built.
			boolean advanced = prefs.accessBoolean("showGeneralAdvanced");

			JCheckBox advancedCheck = LAF.Check.common("Advanced");
			advancedCheck.setSelected(advanced);
			advancedCheck.addActionListener(this);

			setLayout(new BorderLayout(0, 4));
			add(LAF.Area.Floating.horizontal(advancedCheck), BorderLayout.NORTH);

			// The memory view is always built; it is only hidden while Advanced is off.
			this.mem = PanelFactory.newFloatingPanelH(new MemoryView(app));
			add(this.mem, BorderLayout.SOUTH);
			this.mem.setVisible(advanced);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Advanced is a plain checkbox with this area as its listener, not a preference
			// action, so this method stores and saves the key itself.
			JCheckBox advancedCheck = (JCheckBox) ae.getSource();
			boolean selected = advancedCheck.isSelected();

			app.accessPreferences().assignBoolean("showGeneralAdvanced", selected);
			app.savePreferences();

			this.mem.setVisible(selected);

			// Forces a layout pass so the area grows or shrinks around the shown or hidden memory
			// view.
			MGWinUtil.forceValidate(this);
			repaint();
		}
	}
}
