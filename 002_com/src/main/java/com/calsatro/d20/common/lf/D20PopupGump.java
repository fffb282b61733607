/*
 * Base for small popups shown in an undecorated `JWindow` over a parent component; subclasses
 * supply the center content and `commit`. `showWindow` first assembles an optional title bar, a
 * console with an OK button and the content. It then packs the window, centers it at a point, and
 * installs a focus listener so that losing focus dismisses the popup. OK runs `commit` and
 * disposes the window; a `UserVisibleException` instead opens an error child popup and keeps this
 * one open. While a child is attached, focus loss does not dispose this window. When the window
 * closes, focus returns to the app's map view.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class D20PopupGump {
	/**
	 * Set by `showWindow` and cleared by `recognizeWindowClosed`, so the map view is refocused at
	 * most once per showing.
	 */
	private AbstractApp app;

	private JWindow window;

	/**
	 * Assigned in `buildContent_Console`; it stays null if a subclass overrides the console, and
	 * then `doClick_OK` commits directly.
	 */
	private JButton okButton;

	/**
	 * Checked right after content is built, so a subclass that calls `markForDeath` during
	 * building makes `showWindow` return null without creating a window.
	 */
	private boolean markedForDeath = false;

	protected abstract JComponent buildContent();

	private JComponent buildWindowContent() {
		JComponent contentSet = PanelFactory.newClearPanel();

		JComponent titleBar = buildContent_TitleBar();

		JComponent console = buildContent_Console();

		// The 2-pixel top padding applies only when there is no title bar, since the title bar
		// brings its own separator line. For example, with no title bar but a console, the empty
		// border is (2, 2, 0, 2).
		int compensation_N = 2;
		if (titleBar != null) {
			contentSet.add(D20PanelFactory.buildContent_NorthWithLine(titleBar), "North");
			compensation_N = 0;
		}

		// The title bar and console are built before this call, so `buildContent` can already rely
		// on `okButton` and `declareTitle` having been used.
		contentSet.add(buildContent(), "Center");

		int compensation_S = 2;
		if (console != null) {
			contentSet.add(D20PanelFactory.buildContent_SouthWithLine(console), "South");
			compensation_S = 0;
		}
		Border border = BorderFactory.createCompoundBorder(D20LF.Brdr.outline(), BorderFactory.createEmptyBorder(compensation_N, 2, compensation_S, 2));
		contentSet.setBorder(border);

		JPanel background = LAF.Area.Background.one();
		background.add(contentSet, "Center");
		return background;
	}

	protected String declareTitle() {
		return "";
	}

	protected JComponent buildContent_TitleBar() {
		JLabel title_L = D20LF.L.labelCommon(declareTitle(), SwingConstants.CENTER, 10);
		title_L.setCursor(new Cursor(Cursor.HAND_CURSOR));

		JPanel titlePanel = PanelFactory.newClearPanel();
		titlePanel.add(title_L, "Center");
		// The empty West panel is given the discard button's width so the title label stays
		// centered.
		if (showDiscardButton()) {
			JComponent discard = LAF.Button.miniXInWrapper(new DismissAction());
			titlePanel.add(discard, "East");
			JPanel compensation = PanelFactory.newClearPanel();
			PanelFactory.matchWidth(compensation, discard);
			titlePanel.add(compensation, "West");
		}
		return titlePanel;
	}

	protected boolean showDiscardButton() {
		return true;
	}

	protected JPanel buildContent_ConsoleEmpty() {
		return PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
	}

	protected JComponent buildContent_Console() {
		JPanel consoleCenter = buildContent_ConsoleEmpty();

		okButton = LAF.Button.ok(new OKAction());
		consoleCenter.add(okButton);

		JPanel console = PanelFactory.newClearPanel();
		console.add(consoleCenter, "Center");

		// Elements are cast to `Component`, so the list may hold only components.
		List buttons = declareAdditionalWestButtons();
		if (buttons != null) {
			JPanel consoleWest = buildContent_ConsoleEmpty();
			for (Object button : buttons)
				consoleWest.add((Component) button);
			console.add(consoleWest, "West");

			// keeps the OK button centered
			JPanel compensationEast = PanelFactory.newClearPanel();
			PanelFactory.matchWidth(compensationEast, consoleWest);
			console.add(compensationEast, "East");
		}
		return console;
	}

	protected List declareAdditionalWestButtons() {
		return null;
	}

	/**
	 * Lets subclasses hook other controls, such as a text field's Enter action, to the same path
	 * as the OK button.
	 */
	protected ActionListener useClickOK_ActionListener() {
		return new OKClicker();
	}

	/**
	 * Clicking the real button runs `OKAction` through the button's own listeners; without a
	 * button, the commit happens directly.
	 */
	protected void doClick_OK() {
		if (okButton != null)
			okButton.doClick();
		else
			commitAndClose();
	}

	/**
	 * The window is disposed only after `commit` returns normally. On a `UserVisibleException`,
	 * the window stays open and an error child is centered over its content pane.
	 */
	private void commitAndClose() {
		try {
			commit();

			window.dispose();
		} catch (UserVisibleException e) {
			D20PopupGumpChild_Error child = new D20PopupGumpChild_Error(this, e.getMessage());
			showChild(child, (JComponent) window.getContentPane());
		}
	}

	protected abstract void commit() throws UserVisibleException;

	protected void cancel() {
	}

	protected void markForDeath() {
		this.markedForDeath = true;
	}

	/**
	 * Centers on the parent's midpoint; a parent at (100, 50) sized 400x300 gives (300, 200).
	 * `getLocationOnScreen` requires the parent to be showing.
	 */
	public final Window showWindow(AbstractApp app, Component parent) {
		Point loc = parent.getLocationOnScreen();
		Dimension parentSize = parent.getSize();
		loc.translate(parentSize.width / 2, parentSize.height / 2);
		return showWindow(app, parent, loc);
	}

	/**
	 * The focus listener is attached before `setVisible`, so the first focus loss already
	 * dismisses. The close listener is added last, after the initial focus request.
	 */
	public final Window showWindow(AbstractApp app, Component parent, Point location) {
		this.app = app;

		JComponent content = buildWindowContent();
		if (markedForDeath)
			return null;

		Window parent_W = SwingUtilities.windowForComponent(parent);
		window = new JWindow(parent_W);
		window.getContentPane().add(content);
		window.pack();

		MGWinUtil.centerWindowAt(window, location, true);

		// Created per showing; `showChild`, `detachChild` and `dismiss` read it, so they depend on
		// `showWindow` having run.
		dismisser = new Dismisser();
		window.addWindowFocusListener(dismisser);
		window.setVisible(true);

		JComponent initialFocus = declareInitialFocus();
		if (initialFocus != null)
			initialFocus.requestFocus();

		window.addWindowListener(new WindowActivity());
		return window;
	}

	private Dismisser dismisser;

	protected JComponent declareInitialFocus() {
		return null;
	}

	/**
	 * The child's window is recorded so that this popup's own focus loss while the child is open
	 * does not dispose it. A child marked for death records null.
	 */
	public void showChild(D20PopupGumpChild child, JComponent peer) {
		Point centralPoint = peer.getLocationOnScreen();
		Dimension size = peer.getSize();
		centralPoint.translate(size.width / 2, size.height / 2);

		dismisser.child = child.showWindow(this.app, this.window, centralPoint);
	}

	protected void detachChild() {
		dismisser.child = null;
	}

	/**
	 * `cancel` runs on every focus loss, even when an attached child keeps the window from being
	 * disposed.
	 */
	protected void dismiss(WindowEvent e) {
		if (this.dismisser.child == null) {
			this.window.dispose();
		}
		cancel();
	}

	protected final Window accessWindow() {
		return window;
	}

	protected void pack() {
		window.pack();
		Point centerOfWindow = MGWinUtil.getCenterOfWindow(this.window);
		MGWinUtil.centerWindowAt(window, centerOfWindow, true);
	}

	private class Dismisser extends WindowAdapter {
		private Window child;

		/**
		 * Routed through `dismiss` so subclasses such as child popups can change what focus loss
		 * does.
		 */
		public void windowLostFocus(WindowEvent e) {
			D20PopupGump.this.dismiss(e);
		}

		private Dismisser() {
			this.child = null;
		}
	}

	/**
	 * Attach to a list to commit on selection: once the selection stops adjusting and the subclass
	 * accepts it, OK is clicked.
	 */
	public abstract class SelectionGopher implements ListSelectionListener {
		protected SelectionGopher() {
		}

		public final void valueChanged(ListSelectionEvent e) {
			if ((!e.getValueIsAdjusting()) && (isSelectionValid())) {
				D20PopupGump.this.doClick_OK();
			}
		}

		protected abstract boolean isSelectionValid();
	}

	private class WindowActivity extends WindowAdapter {
		public void windowClosed(WindowEvent e) {
			D20PopupGump.this.recognizeWindowClosed(e);
		}

		private WindowActivity() {
		}
	}

	private class OKClicker implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			D20PopupGump.this.doClick_OK();
		}

		private OKClicker() {
		}
	}

	private class OKAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			D20PopupGump.this.commitAndClose();
		}

		private OKAction() {
		}
	}

	private class DismissAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			D20PopupGump.this.window.dispose();
		}

		private DismissAction() {
		}
	}

	/**
	 * Nulling `app` makes repeated close events harmless after the first refocus.
	 */
	protected void recognizeWindowClosed(WindowEvent e) {
		if (this.app != null) {
			this.app.accessMapView().requestFocus();
			this.app = null;
		}
	}
}
