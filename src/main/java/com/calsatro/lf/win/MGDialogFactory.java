/*
 * Builds and shows JDialogs around caller-supplied content. Every build and show path funnels into
 * the ten-argument buildDialog, which picks the owner window, packs and places the dialog, and
 * defers default-button, escape-button and focus setup until the window opens. The showDialog
 * variants wrap that in a ShowDialogLogic subclass that overrides placement and display, then run
 * it on the event dispatch thread, waiting if called from elsewhere. Dialogs without a host window
 * get a frame parked at a fixed offscreen point, optionally carrying an icon held in a static
 * field for the session.
 */
package com.calsatro.lf.win;

import com.lorbenix.jadvanced.event.WindowMimicAdapter;
import com.lorbenix.jadvanced.window.WinImmobilizerAgent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class MGDialogFactory {
	/**
	 * Shared by every offscreen host frame, both for its location and for the WinImmobilizerAgent
	 * registered on it.
	 */
	private static final Point OFFSCREEN_LOCATION = new Point(-1000,-1000);
	/**
	 * Static, so one icon applies to every frame later built by buildOffscreenFrame; while null,
	 * no icon image is set on those frames.
	 */
	private static Image offscreenIcon;

	private MGDialogFactory(){
		// no construction
	}

	public static JDialog buildDialog(
		Component source,
		String title,
		boolean modal,
		Component content)
	{
		return buildDialog(source, title, modal, true, content);
	}

	/**
	 * Delegates with no default, cancel or focus component and centerAbove true, so a non-null
	 * source gets placement through MGWinUtil.centerWindowAbove.
	 */
	public static JDialog buildDialog(
		Component source,
		String title,
		boolean modal,
		boolean resizable,
		Component content)
	{
		return buildDialog(source, title, content, null, null, null, modal, resizable, null, true);
	}

	/**
	 * The basis for all build & show methods.
	 * @param source can be null (to display without a host window)
	 */
	public static JDialog buildDialog(
		Component source,
		String title,
		Component content,
		final JButton defaultButton,
		final JButton cancelButton,
		final JComponent initialFocus,
		boolean modal,
		boolean resizable,
		final Point center,
		final boolean centerAbove)
	{
		final JDialog dialog;
		// With no source the dialog has no owner, so title and modality are set after construction
		// instead of through an owner constructor.
		if(source == null){
			dialog = new JDialog();
			dialog.setTitle(title);
			dialog.setModal(modal);
		}else{
			final Window sourceWindow;
			// A Window source is its own owner; any other component uses its window ancestor,
			// which is null for a component not yet in a window, and that case ends in the
			// IllegalArgumentException below.
			if(source instanceof Window)
				sourceWindow = (Window)source;
			else
				sourceWindow = SwingUtilities.windowForComponent(source);

			// Only Frame and Dialog owners are accepted, matching the two JDialog owner
			// constructors; a JWindow ancestor, for example, is rejected.
			if(source instanceof Frame
				|| sourceWindow instanceof Frame)
				dialog = new JDialog((Frame)sourceWindow, title, modal);
			else if(source instanceof Dialog
				|| sourceWindow instanceof Dialog)
				dialog = new JDialog((Dialog)sourceWindow, title, modal);
			else
				throw new IllegalArgumentException("Source window owner must be a Frame or Dialog.");
		}

		Container contentPane = dialog.getContentPane();
		contentPane.add(content);

		dialog.setResizable(resizable);

		// Packed before placement so the centering calls below work with the dialog's final size.
		dialog.pack();

		// A non-null source with centerAbove wins, then an explicit center point, then plain
		// centering; a given center is ignored whenever the first case applies.
		if(source != null && centerAbove)
			MGWinUtil.centerWindowAbove(dialog, source, true);
		else if(center != null)
			MGWinUtil.centerWindowAt(dialog, center, true);
		else
			MGWinUtil.centerWindow(dialog);

		// Button and focus setup waits for windowOpened so the focus requests are made once the
		// dialog is showing.
		dialog.addWindowListener(new WindowAdapter(){
			public void windowOpened(WindowEvent evt)
			{
				initDialogButtons(dialog, defaultButton, cancelButton, initialFocus);
			}
		});

		return dialog;
	}

	/**
	 * Focus goes to initialFocus if given, otherwise to the default button, otherwise nowhere;
	 * null buttons are skipped.
	 */
	private static void initDialogButtons(
		JDialog dialog,
		JButton defaultButton,
		JButton cancelButton,
		JComponent initialFocus)
	{
		if(defaultButton != null)
			dialog.getRootPane().setDefaultButton(defaultButton);

		if(cancelButton != null)
			MGWinUtil.setEscapeButton(dialog, cancelButton);

		if(initialFocus == null){
			if(defaultButton != null)
				defaultButton.requestFocus();
		} else
			initialFocus.requestFocus();
	}

	/**
	 * buildDialog first centers the dialog with MGWinUtil.centerWindow, and centerDialog then
	 * moves it to the given point.
	 */
	public static JDialog showDialog(
		final Component source,
		String title,
		Component content,
		final JButton defaultButton,
		final JButton cancelButton,
		final JComponent initialFocus,
		boolean modal,
		boolean resizable,
		final Point center)
	{
		return runShowDialogLogic(
			new ShowDialogLogic(source, title, content,
				defaultButton, cancelButton, initialFocus,
				modal, resizable)
				{
					protected void centerDialog()
					{
						MGWinUtil.centerWindowAt(_dlg, center, true);
					}
				}
			);
	}

	/**
	 * With hover true and a source, the dialog is placed above the source; otherwise it keeps
	 * plain centering.
	 */
	public static JDialog showDialog(
		final Component source,
		String title,
		Component content,
		final JButton defaultButton,
		final JButton cancelButton,
		final JComponent initialFocus,
		boolean modal,
		boolean resizable,
		final boolean hover)
	{
		return runShowDialogLogic(
			new ShowDialogLogic(source, title, content,
				defaultButton, cancelButton, initialFocus,
				modal, resizable)
				{
					protected void centerDialog()
					{
						if(hover && _source != null)
							MGWinUtil.centerWindowAbove(_dlg, _source, true);
						else
							MGWinUtil.centerWindow(_dlg);
					}
				}
			);
	}

	/**
	 * Shows the dialog hosted by an offscreen frame.
	 */
	public static JDialog showDialog(
		String title,
		Component content,
		final JButton defaultButton,
		final JButton cancelButton,
		final JComponent initialFocus,
		boolean modal,
		boolean resizable)
	{
		// The offscreen frame is built here but made visible only in showDialog; init runs from
		// the ShowDialogLogic constructor, after _dlg and _source are set.
		return runShowDialogLogic(
			new ShowDialogLogic(buildOffscreenFrame(title), title, content,
				defaultButton, cancelButton, initialFocus,
				modal, resizable)
				{
					protected void init()
					{
						_dlg.addWindowListener(new WindowMimicAdapter((Window)_source));
					}

					protected void centerDialog()
					{
						MGWinUtil.centerWindow(_dlg);
					}

					protected void showDialog()
					{
						// The host frame is shown first so the dialog has a visible owner; for a
						// modal dialog super.showDialog blocks until the dialog closes.
						_source.setVisible(true);
						super.showDialog();
					}
				}
			);
	}

	/**
	 * The dialog was already built by the ShowDialogLogic constructor on the calling thread; only
	 * placement and display move to the event dispatch thread. For a modal dialog both paths
	 * return only after it closes, and an interrupt or failure still returns the built dialog.
	 */
	private static JDialog runShowDialogLogic(ShowDialogLogic logic)
	{
		if(SwingUtilities.isEventDispatchThread())
			logic.run();
		else {
			try {
				SwingUtilities.invokeAndWait(logic);
			} catch (Exception e) {/*on interrupt or failure, just return the dialog*/}
		}

		return logic.getDialog();
	}

	/**
	 * Template for the showDialog variants: the constructor builds the dialog and calls init, then
	 * run calls centerDialog followed by showDialog, each overridable by subclasses.
	 */
	private static abstract class ShowDialogLogic implements Runnable {

		protected JDialog _dlg;
		protected Component _source;

		private ShowDialogLogic(
			Component source,
			String title,
			Component content,
			final JButton defaultButton,
			final JButton cancelButton,
			final JComponent initialFocus,
			boolean modal,
			boolean resizable)
		{
			super();
			_source = source;
			_dlg = buildDialog(source, title, content,
				defaultButton, cancelButton, initialFocus,
				modal, resizable, null, false);

			init();
		}

		protected void init(){
			// nothing to do here
		}

		protected abstract void centerDialog();

		/**
		 * Override to augment
		 */
		protected void showDialog()
		{
			_dlg.setVisible(true);
		}

		public void run()
		{
			this.centerDialog();

			this.showDialog();
		}

		public JDialog getDialog()
		{
			return this._dlg;
		}
	}

	/**
	 * This method is the only way to set this icon for the entire session.
	 * It is not otherwise persisted.
	 */
	public static void setOffscreenFrameIcon(Image icon){
		// Only frames built by buildOffscreenFrame after this call pick up the icon; the
		// standalone message methods take their own icon argument.
		offscreenIcon = icon;
	}

	/**
	 * The returned frame is not made visible; the caller decides when to show it.
	 */
	public static JFrame buildOffscreenFrame(String title)
	{
		final JFrame offscreen = new JFrame(title);
		offscreen.setLocation(OFFSCREEN_LOCATION);
		offscreen.addComponentListener(new WinImmobilizerAgent(OFFSCREEN_LOCATION));

		if(offscreenIcon != null)
			offscreen.setIconImage(offscreenIcon);

		return offscreen;
	}

	public static void showStandAloneMessageDialog(String title, final String message)
	{
		showStandAloneMessageDialog(title, message, JOptionPane.WARNING_MESSAGE);
	}

	public static void showStandAloneMessageDialog(String title, final String message, final int messageType)
	{
		showStandAloneMessageDialog(title, message, messageType, null);
	}

	public static void showStandAloneMessageDialog(String title, final String message, ImageIcon standAloneIcon)
	{
		showStandAloneMessageDialog(title, message, JOptionPane.WARNING_MESSAGE, standAloneIcon);
	}

	/**
	 * Blocks until the message is dismissed, since JOptionPane.createDialog returns a modal
	 * dialog; the queued task brings the frame and dialog to the front once the event queue
	 * reaches it.
	 */
	public static void showStandAloneMessageDialog(String title, final String message, final int messageType,
		ImageIcon standAloneIcon)
	{
		final JFrame buildOffscreenFrame = new JFrame(title);
		buildOffscreenFrame.setLocation(OFFSCREEN_LOCATION);
		buildOffscreenFrame.addComponentListener(new WinImmobilizerAgent(OFFSCREEN_LOCATION));

		if(standAloneIcon != null)
			buildOffscreenFrame.setIconImage(standAloneIcon.getImage());

		buildOffscreenFrame.setVisible(true);

		final JDialog warningDialog = new JOptionPane(message, messageType).createDialog(
			buildOffscreenFrame, title);

		MGWinUtil.centerWindow(warningDialog);

		SwingUtilities.invokeLater(new Runnable(){
			public void run()
			{
				buildOffscreenFrame.toFront();
				warningDialog.toFront();
			}
		});

		warningDialog.setVisible(true);
		// Reached only after the modal dialog closes, so the host frame lives exactly as long as
		// the message.
		buildOffscreenFrame.dispose();
	}

	/**
	 * Shows the content in a dialog hosted by an offscreen Frame. The Frame is
	 * disposed when the dialog is closed.
	 * @return the Frame used.
	 */
	public static JFrame showStandAloneMessageDialog(String title, ImageIcon standAloneIcon, final Component msgContent)
	{
		// Does not block: the dialog is non-modal and shown through invokeLater, and its
		// windowClosed listener disposes the host frame once DISPOSE_ON_CLOSE has disposed the
		// dialog.
		final JFrame buildOffscreenFrame = new JFrame(title);
		buildOffscreenFrame.setLocation(OFFSCREEN_LOCATION);
		buildOffscreenFrame.addComponentListener(new WinImmobilizerAgent(OFFSCREEN_LOCATION));

		if(standAloneIcon != null)
			buildOffscreenFrame.setIconImage(standAloneIcon.getImage());

		buildOffscreenFrame.setVisible(true);

		final JDialog warningDialog = new JDialog(buildOffscreenFrame, title);
		warningDialog.addWindowListener(new WindowAdapter(){
			public void windowClosed(WindowEvent evt)
			{
				buildOffscreenFrame.dispose();
			}
		});
		warningDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		warningDialog.getRootPane().setLayout(new BorderLayout());
		warningDialog.getRootPane().add(msgContent);
		warningDialog.pack();
		MGWinUtil.centerWindow(warningDialog);

		// The two tasks run in queue order, so the dialog is visible before both windows are
		// brought to the front.
		SwingUtilities.invokeLater(new Runnable(){
			public void run()
			{
				warningDialog.setVisible(true);
			}
		});

		SwingUtilities.invokeLater(new Runnable(){
			public void run()
			{
				buildOffscreenFrame.toFront();
				warningDialog.toFront();
			}
		});

		return buildOffscreenFrame;
	}
}
