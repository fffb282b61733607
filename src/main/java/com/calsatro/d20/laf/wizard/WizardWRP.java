/*
 * Runs a multi-page wizard as a stack of pages: addPage pushes a page, and showPage rebuilds the
 * Back and Next buttons and shows the top page. Next asks the current page for its successor: a
 * new page is pushed, null stays put, and the same page starts a commit on a BlockerControl
 * thread. Back pops the top page, or disposes the window when the stack empties, unless the page's
 * processCancel vetoes it. The committing flag ties the nav actions, the window-close handler and
 * the commit thread together.
 */
package com.calsatro.d20.laf.wizard;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.AutoLayeredPane;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGWinUtil;
import com.calsatro.lf.win.MGWindowReadyPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public abstract class WizardWRP extends MGWindowReadyPanel {
	private static final Logger LOG = Logger.getLogger(WizardWRP.class);

	private final BlockerView blocker;
	private final LinkedList<WizardPage> pages;

	private final JComponent contentArea, prevSlot, nextSlot;
	private AbstractButton prevButton, nextButton;
	/**
	 * Set true only after commitWizard and disposeWindow both return normally.
	 */
	private boolean finished;
	private JComponent footerPanel;

	private final AutoLayeredPane layeredPane = new AutoLayeredPane();

	public WizardWRP() {
		setBackground(Color.blue);
		this.finished = false;
		this.pages = new LinkedList<WizardPage>();
		this.contentArea = LAF.Area.clear();
		this.blocker = LAF.Area.blocker(this.contentArea);
		this.prevSlot = LAF.Area.clear();
		this.nextSlot = LAF.Area.clear();
		setLayout(new BorderLayout());
		add(this.blocker, BorderLayout.CENTER);
		// Closing by the window's X comes through handleIgnoredWindowsXClose, which refuses during
		// a commit and otherwise acts like a Back or Cancel click.
		setWindowXCloseAllowed(false);
		this.committing = false;
		setHovering(true);
	}

	@Override
	protected final void handleIgnoredWindowsXClose() {
		LOG.debug("handleIgnoredWindowsXClose");
		if (this.committing)
			D20LF.Dlg.showInfo(this.blocker, "You may not close the window while the Wizard is busy.");
		else
			/*
			 * To honor the convention that the wizard closes when the previous
			 * action is invoke on the first page, just simulate a PREV click.
			 */
			doClickPrev();
	}

	public final boolean isFinished() {
		return this.finished;
	}

	/**
	 * Must run before any button method: until a page is shown, prevButton and nextButton are null
	 * and setEnabledPrev, doClickPrev and the others throw NullPointerException.
	 */
	protected final void establishContent() {
		addPage(buildFirstPage());
	}

	public final void addPage(WizardPage page) {
		this.pages.add(page);
		showPage();
	}

	protected AbstractButton buildNavButton(Action a) {
		return LAF.Button.alternateLarge(a);
	}

	/**
	 * Buttons are rebuilt on every show because their labels depend on the stack depth and the top
	 * page's isFinisher. An empty stack throws, since NextAction's constructor reads the top page.
	 */
	public final void showPage() {
		WizardPage page = this.pages.peekLast();

		setPrevButton(buildNavButton(new PrevAction()));
		setNextButton(buildNavButton(new NextAction()));
		PanelFactory.matchSize(new JComponent[] { this.prevButton, this.nextButton });
		// footerPanel stays null until buildEnhancedWindowContent has built the footer.
		if (null != this.footerPanel)
			this.footerPanel.validate();
		// Clears any header a previous page posted; the page can post its own in its showPage,
		// which runs last.
		pokeWestHUD(null);
		pokeEastHUD(null);

		this.contentArea.removeAll();
		this.contentArea.add(page.peekContent());

		// Binds Escape and Enter to the new buttons, since the old ones were just replaced;
		// without a window ancestor this does nothing, which is why recognizeWindowOpened repeats
		// it.
		refreshWindowButtons();
		invalidate();
		validate();
		repaint();
		// Called after layout, so the page acts on content that is already installed.
		page.showPage();
	}

	protected abstract WizardPage buildFirstPage();

	protected final WizardPage peekCurrentPage() {
		return this.pages.peekLast();
	}

	public final BlockerView blocker() {
		return this.blocker;
	}

	@Override
	protected final void recognizeWindowOpened(WindowEvent e) {
		refreshWindowButtons();
	}

	private void refreshWindowButtons() {
		Window window = SwingUtilities.getWindowAncestor(this);
		if (null != window) {
			MGWinUtil.setEscapeButton(window, this.prevButton);
			MGWinUtil.setEnterButton(window, this.nextButton);
		}
	}

	@Override
	protected Component buildEnhancedWindowContent() {
		JPanel content = PanelFactory.newColorPanel(getBackground());
		content.setBorder(getBorderContent());
		content.add(this, BorderLayout.CENTER);

		JPanel windowPanel = LAF.Area.Background.one();
		windowPanel.setLayout(new BorderLayout(0, 4));
		windowPanel.setBorder(getBorderWindow());
		windowPanel.add(content, BorderLayout.CENTER);
		windowPanel.add(buildFooter(), BorderLayout.SOUTH);

		return windowPanel;
	}

	private JComponent buildFooter() {
		// The two slots persist, so setPrevButton and setNextButton can swap buttons without
		// rebuilding the footer.
		this.footerPanel = LAF.Area.clear(new FlowLayout(FlowLayout.CENTER, 4, 2));
		this.footerPanel.add(this.prevSlot);
		this.footerPanel.add(this.nextSlot);
		this.layeredPane.pokeChildren(this.footerPanel);

		return this.layeredPane;
	}

	public void pokeWestHUD(JComponent currentPageHeader) {
		this.layeredPane.pokeWestHUD(currentPageHeader);
		this.layeredPane.validate();
		this.layeredPane.repaint();
	}

	public void pokeEastHUD(JComponent currentPageHeader) {
		this.layeredPane.pokeEastHUD(currentPageHeader);
		this.layeredPane.validate();
		this.layeredPane.repaint();
	}

	// Final Stage Related
	protected abstract String commitMsg();

	/**
	 * It is the duty of the implementation to dispose the window when
	 * appropriate.
	 * 
	 * @throws UserCancelledException
	 *             thrown when the user desires to stop the process. Do not warn
	 *             but ignore.
	 */
	protected abstract void commitWizard() throws UserVisibleException, UserCancelledException;

	// Layout Related
	private void setPrevButton(AbstractButton prevButton) {
		this.prevButton = prevButton;
		this.prevSlot.removeAll();
		this.prevSlot.add(prevButton);
		this.prevSlot.validate();
	}

	private void setNextButton(AbstractButton nextButton) {
		this.nextButton = nextButton;
		this.nextSlot.removeAll();
		this.nextSlot.add(nextButton);
		this.nextSlot.validate();
	}

	public final void setEnabledPrev(boolean v) {
		this.prevButton.setEnabled(v);
	}

	public final void setEnabledNext(boolean v) {
		this.nextButton.setEnabled(v);
	}

	public final void doClickPrev() {
		this.prevButton.doClick();
	}

	public final void doClickNext() {
		this.nextButton.doClick();
	}

	/**
	 * Lets another component, such as a text field, trigger the same path as pressing Next.
	 */
	public ActionListener useNextButtonAsActionListener() {
		return new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				doClickNext();
			}
		};
	}

	private class PrevAction extends AbstractAction {

		private PrevAction() {
			// With one page left, Back would empty the stack and close the window, hence "Cancel";
			// with 3 pages it reads "Back".
			super(WizardWRP.this.pages.size() <= 1 ? "Cancel" : "Back");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A true return keeps the wizard on the current page with nothing popped.
			boolean preventWizardExit = peekCurrentPage().processCancel();
			if (!preventWizardExit) {
				// Pops the page; for example with 2 pages, 1 remains and is shown, while with 1
				// page the stack empties and the window is disposed.
				WizardWRP.this.pages.pollLast();
				if (!WizardWRP.this.pages.isEmpty()) {
					showPage();
					preventWizardExit = true;
				}
			}
			if (!preventWizardExit)
				disposeWindow();
		}
	}

	private class NextAction extends AbstractAction {

		private NextAction() {
			// The label is only cosmetic; a commit happens only when processNext returns the
			// current page itself.
			super(peekCurrentPage().isFinisher() ? "Finish" : "Next");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			WizardPage currentPage = peekCurrentPage();

			WizardPage nextOne;
			try {
				nextOne = currentPage.processNext();
			} catch (UserVisibleException uve) {
				// After the error is shown the wizard stays on the current page.
				D20LF.Dlg.showError(blocker, uve);
				return;
			}
			if (null == nextOne)
				LOG.info("Unable to proceed.");
			else if (nextOne != currentPage)
				WizardWRP.this.addPage(nextOne);
			else { // page returned itself: commit the wizard
				// Disabled before the thread starts so no second click can commit again or
				// navigate away during the commit.
				setEnabledNext(false);
				setEnabledPrev(false);
				WizardWRP.this.committing = true;
				new CommitLogic();
			}
		}
	}

	private class CommitLogic extends BlockerControl {

		private CommitLogic() {
			// The constructor starts the thread itself, so creating the object in NextAction is
			// enough to run the commit.
			super(CommitLogic.class, commitMsg(), blocker());
			startThread();
		}

		@Override
		protected void work() {
			try {
				commitWizard();
				// Reached only if commitWizard returned normally; any exception skips both the
				// disposal and finished.
				disposeWindow();
				WizardWRP.this.finished = true;
			} catch (UserCancelledException e) {
				// user desires to stop.
			} catch (UserVisibleException e) {
				D20LF.Dlg.showError(blocker(), e);
			} catch (OutOfMemoryError e) {
				D20LF.Dlg.showError(blocker(), new D20LF.OOM(e));
			} catch (Exception e) {
				D20LF.Dlg.showError(blocker(), "Failed to complete.", e);
			}

			// Every failed path, including a user cancel, leaves finished false, so the buttons
			// are re-enabled and committing is cleared through SwingSafe.runWait.
			if (!WizardWRP.this.finished)
				SwingSafe.runWait(new SafeRunnable("Did Not Commit") {

					@Override
					protected void safeRun() {
						setEnabledPrev(true);
						setEnabledNext(true);
						WizardWRP.this.committing = false;
					}
				});
		}
	}

	/**
	 * True from the Next click that starts a commit until a failed commit resets it; it stays true
	 * after a successful one.
	 */
	private boolean committing;
}
