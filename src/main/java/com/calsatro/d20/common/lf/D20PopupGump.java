/*
 * Builds a borderless popup window around content supplied by a subclass. The content is framed by
 * an optional title bar with a close button and a bottom console that holds an OK button and
 * optional extra buttons. showWindow assembles the content, centres the window on a point, and
 * installs a focus listener so that losing focus dismisses the popup unless a child popup is
 * recorded in that listener. OK runs commit and then disposes the window. If commit throws
 * UserVisibleException, the window stays open and an error child popup is shown. Methods that use
 * popupWindow or dismisser need showWindow to have run first.
 */
package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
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
import java.util.Iterator;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class D20PopupGump
{
	private AbstractApp app;
	private JWindow popupWindow;
	private JButton okButton;
	private Dismisser dismisser;
	/**
	 * Set by markForDeath; if this is true once the window content has been built, showWindow
	 * returns null and creates no window.
	 */
	private boolean doomed = false;

	protected abstract JComponent buildContent();

	/**
	 * The title bar and console are built before the subclass content, so okButton is already
	 * assigned when buildContent runs. A null title bar or console drops that region and restores
	 * padding on that edge instead.
	 */
	private JComponent buildWindowContent()
	{
		JComponent projectedContent = PanelFactory.newClearPanel();
		final JComponent contentTitle = buildContent_TitleBar();
		final JComponent contentConsole = buildContent_Console();

		boolean skipNorthPadding = false;
		if (null != contentTitle)
		{
			projectedContent.add(D20PanelFactory.buildContent_NorthWithLine(contentTitle), BorderLayout.NORTH);
			skipNorthPadding = true;
		}

		projectedContent.add(buildContent(), BorderLayout.CENTER);

		boolean skipSouthPadding = false;
		if (null != contentConsole)
		{
			projectedContent.add(D20PanelFactory.buildContent_SouthWithLine(contentConsole), BorderLayout.SOUTH);
			skipSouthPadding = true;
		}

		// The line-separated regions replace the padding on their edges; for example, a title
		// without a console gives insets of 0 top, 2 left, 2 bottom and 2 right.
		projectedContent.setBorder(BorderFactory.createCompoundBorder(
				D20LF.Brdr.outline(),
				BorderFactory.createEmptyBorder(skipNorthPadding ? 0 : 2, 2, skipSouthPadding ? 0 : 2, 2)));

		JPanel projectedBackground = LAF.Area.Background.one();
		projectedBackground.add(projectedContent, BorderLayout.CENTER);

		return projectedBackground;
	}

	protected String declareTitle()
	{
		return "";
	}

	protected JComponent buildContent_TitleBar()
	{
		JLabel labelTitle = D20LF.L.labelCommon(declareTitle(), SwingConstants.CENTER, 10);
		labelTitle.setCursor(new Cursor(Cursor.HAND_CURSOR));

		JPanel projectedTitle = PanelFactory.newClearPanel();
		projectedTitle.add(labelTitle, BorderLayout.CENTER);

		if (showDiscardButton())
		{
			final JComponent miniXInWrapper = LAF.Button.miniXInWrapper(new DismissAction());

			projectedTitle.add(miniXInWrapper, BorderLayout.EAST);

			// An empty panel as wide as the close button sits on the west side, so the title stays
			// centred across the bar.
			JPanel projectedBuffer = PanelFactory.newClearPanel();
			PanelFactory.matchWidth(projectedBuffer, miniXInWrapper);

			projectedTitle.add(projectedBuffer, BorderLayout.WEST);
		}

		return projectedTitle;
	}

	protected boolean showDiscardButton()
	{
		return true;
	}

	protected JPanel buildContent_ConsoleEmpty()
	{
		return PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
	}

	protected JComponent buildContent_Console()
	{
		JPanel ctEast = buildContent_ConsoleEmpty();

		// The button is recorded so doClick_OK can press it. An override that builds no OK button
		// leaves okButton null, and doClick_OK then commits directly.
		ctEast.add(okButton = LAF.Button.ok(new OKAction()));

		JPanel ctSouth = PanelFactory.newClearPanel();
		ctSouth.add(ctEast, BorderLayout.CENTER);

		// The list is raw, and each element is cast to Component, so a non-Component element
		// throws ClassCastException.
		List additionalWestButtons = declareAdditionalWestButtons();
		if (null != additionalWestButtons)
		{
			JPanel ctB = buildContent_ConsoleEmpty();
			for (Iterator iter = additionalWestButtons.iterator(); iter.hasNext();)
			{
				Component button = (Component) iter.next();
				ctB.add(button);
			}

			ctSouth.add(ctB, BorderLayout.WEST);

			// An empty spacer of matching width on the east side keeps the centred OK panel in the
			// middle of the console.
			JPanel jpb = PanelFactory.newClearPanel();
			PanelFactory.matchWidth(jpb, ctB);
			ctSouth.add(jpb, BorderLayout.EAST);
		}

		return ctSouth;
	}

	protected List declareAdditionalWestButtons()
	{
		return null;
	}

	/**
	 * Gives other event sources a listener that behaves like pressing OK by going through
	 * doClick_OK.
	 */
	protected ActionListener useClickOK_ActionListener()
	{
		return new OKClicker();
	}

	protected void doClick_OK()
	{
		if (null != okButton)
		{
			okButton.doClick();
		}
		else
			commitAndClose();
	}

	/**
	 * The window is disposed only if commit returns normally. On failure it stays open, and the
	 * error child is centred on the content pane through showChild, which records it as the open
	 * child.
	 */
	private void commitAndClose()
	{
		try
		{
			commit();
			popupWindow.dispose();
		}
		catch (UserVisibleException uve)
		{
			D20PopupGumpChild_Error error = new D20PopupGumpChild_Error(this, uve.getMessage());
			showChild(error, (JComponent) popupWindow.getContentPane());
		}
	}

	protected abstract void commit() throws UserVisibleException;

	protected void cancel()
	{
	}

	protected void markForDeath()
	{
		doomed = true;
	}

	public final Window showWindow(AbstractApp aha, Component showAt)
	{
		// getLocationOnScreen needs showAt to be showing. For example, a component at (100, 50) of
		// size 200x80 yields the centre point (200, 90).
		Point pt = showAt.getLocationOnScreen();
		Dimension dim = showAt.getSize();
		pt.translate(dim.width / 2, dim.height / 2);
		return showWindow(aha, showAt, pt);
	}

	public final Window showWindow(AbstractApp aha, Component showAt, Point pt)
	{
		app = aha;

		// The content is built before any window exists, so a popup marked for death during
		// building never creates one.
		JComponent target = buildWindowContent();
		if (doomed)
			return null;

		// The window's owner is the window containing showAt.
		popupWindow = new JWindow(SwingUtilities.windowForComponent(showAt));
		popupWindow.getContentPane().add(target);
		popupWindow.pack();

		MGWinUtil.centerWindowAt(popupWindow, pt, true);

		// The listener is kept in a field so showChild and detachChild can set or clear its
		// childWindow.
		popupWindow.addWindowFocusListener(dismisser = new Dismisser());

		popupWindow.setVisible(true);

		// Initial focus is requested only after the window is visible.
		JComponent component = declareInitialFocus();
		if (null != component)
			component.requestFocus();

		// Disposing the window fires windowClosed, which hands focus back through
		// recognizeWindowClosed.
		popupWindow.addWindowListener(new WindowActivity());

		return popupWindow;
	}

	protected JComponent declareInitialFocus()
	{
		return null;
	}

	public void showChild(final D20PopupGumpChild gumpChild, JComponent showAt)
	{
		Point mid = showAt.getLocationOnScreen();
		Dimension dim = showAt.getSize();
		mid.translate(dim.width / 2, dim.height / 2);
		// The child is placed at the centre of showAt; a child that marks itself for death returns
		// null, which leaves no child recorded.
		Window child = gumpChild.showWindow(this.app, this.popupWindow, mid);
		dismisser.childWindow = child;
	}

	protected void detachChild()
	{
		dismisser.childWindow = null;
	}

	protected void dismiss(WindowEvent evt)
	{
		// While a child window is open, the popup stays open.
		if (null == dismisser.childWindow)
			popupWindow.dispose();
		// cancel runs on every dismissal, even when an open child keeps this window showing.
		cancel();
	}

	protected final Window accessWindow()
	{
		return this.popupWindow;
	}

	/**
	 * Re-centres with MGWinUtil on the window centre as reported after the new size is applied.
	 */
	protected void pack()
	{
		popupWindow.pack();
		MGWinUtil.centerWindowAt(popupWindow, MGWinUtil.getCenterOfWindow(popupWindow), true);
	}

	protected void recognizeWindowClosed(WindowEvent e)
	{
		// app is cleared after the first close, so the map view gets focus only once for each
		// showWindow call.
		if (null != this.app)
		{
			this.app.accessMapView().requestFocus();
			this.app = null;
		}
	}

	private class OKAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			commitAndClose();
		}
	}

	private class DismissAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			// Closes the window directly without running commit.
			popupWindow.dispose();
		}
	}

	private class OKClicker implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			doClick_OK();
		}
	}

	/**
	 * Treats a settled list selection as pressing OK. Events that are still adjusting are ignored,
	 * and a final selection that passes isSelectionValid triggers doClick_OK.
	 */
	public abstract class SelectionGopher implements ListSelectionListener
	{
		protected SelectionGopher()
		{
		}

		public final void valueChanged(ListSelectionEvent e)
		{
			boolean process = true;
			if (e.getValueIsAdjusting())
				process = false;

			if (process)
			{
				if (isSelectionValid())
					doClick_OK();
			}
		}

		protected abstract boolean isSelectionValid();
	}

	private class WindowActivity extends WindowAdapter
	{
		public void windowClosed(WindowEvent e)
		{
			recognizeWindowClosed(e);
		}
	}

	private class Dismisser extends WindowAdapter
	{
		/**
		 * Non-null while a child popup is open, which stops a focus loss from disposing this
		 * popup.
		 */
		private Window childWindow = null;

		public void windowLostFocus(WindowEvent e)
		{
			dismiss(e);
		}
	}
}
