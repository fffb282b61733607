/*
 * Builds and refreshes the signed-in user's home screen: a title, a column of account actions, a
 * scrollable list of license widgets and a log-off button. buildContent creates the widgets once
 * and keeps the buttons and list panel in fields. initialize later clears the list and refills it
 * from the server's license list and from legacy license files found on disk, then enables or
 * disables the trial and purchase buttons. Each button either swaps in another panel or starts a
 * transition task through accessWRP(), and disconnect tears down the marketplace action and any
 * open admin window.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.content.AdminManagerWRP;
import com.calsatro.d20.common.live.market.LaunchContentMarketplaceAction;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.LicenseDetails;
import com.calsatro.license.LicenseVerifier;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public final class LivePanel_UserHome
	extends LivePanel_Abstract {
	private JButton trialButton;
	private JButton purchaseButton;
	private JButton adminManagerButton;
	/**
	 * Panel with a one-column grid. initialize empties it and refills it with one widget per shown
	 * license, or with a "no licenses" label.
	 */
	private JComponent licenseListPanel;
	private LaunchContentMarketplaceAction marketplaceAction;
	private AdminManagerAction adminManagerAction;
	private JLabel titleLabel;

	@Override
	protected JComponent buildContent() {
		JComponent northPanel = PanelFactory.newClearPanel();
		JComponent titlePanel = buildContent_Title("");
		// The title text is changed through this label, pulled out of the title panel. updateTitle
		// dereferences it, so this assignment must come before the updateTitle call.
		this.titleLabel = (JLabel) PanelFactory.fetchFromWithin(titlePanel, JLabel.class);
		updateTitle();
		northPanel.add(titlePanel, BorderLayout.NORTH);

		northPanel.add(buildCenter(), BorderLayout.CENTER);
		northPanel.add(buildSouth(), BorderLayout.SOUTH);
		return northPanel;
	}

	private void updateTitle() {
		titleLabel.setText(accessWRP().accessUser() + " Home");
	}

	private JComponent buildCenter() {
		final JComponent actionsPanel = buildActions();

		// Zero rows lets the GridLayout add one row for each widget, with 2 pixels between rows.
		JComponent licensesPanel = this.licenseListPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));

		JComponent centerPanel = buildContent_Center();
		centerPanel.setLayout(new BorderLayout(0, 4));
		centerPanel.add(actionsPanel, BorderLayout.NORTH);
		// The list sits in a vertical-only scroll pane, so a long list scrolls instead of widening
		// the screen.
		centerPanel.add(LAF.Area.sPane(PanelFactory.newHuggingPanelN(licensesPanel),
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
				BorderLayout.CENTER);
		return centerPanel;
	}

	private JComponent buildActions() {
		this.marketplaceAction = new LaunchContentMarketplaceAction(accessWRP());

		// trialButton and purchaseButton are kept in fields because initialize sets their enabled
		// state and tooltips from the license list.
		this.trialButton = LAF.Button.common(new StartTrialAction());

		final JComponent actionsPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		this.adminManagerAction = new AdminManagerAction();
		this.adminManagerButton = LAF.Button.alternate(adminManagerAction);
		actionsPanel.add(adminManagerButton);
		actionsPanel.add(LAF.Button.common(marketplaceAction));
		actionsPanel.add(LAF.Button.common(new ManageAccountAction()));
		actionsPanel.add(trialButton);
		this.purchaseButton = LAF.Button.common(new PurchaseAction());
		actionsPanel.add(purchaseButton);
		actionsPanel.add(LAF.Button.common(new CouponAction()));

		// The admin button starts hidden. initialize shows it only when canManageMarketplace
		// returns true.
		adminManagerButton.setVisible(false);

		return actionsPanel;
	}

	@Override
	protected void disconnect() {
		// Both action fields are set in buildActions, so this relies on buildContent having run
		// first.
		marketplaceAction.disconnect();
		adminManagerAction.dispose();
	}

	private JComponent buildSouth() {
		final JComponent southPanel = buildContent_South();
		final JButton logoutButton = LAF.Button.common(new LogoutAction());
		logoutButton.setFont(D20LF.F.common(20.0F));
		southPanel.add(logoutButton, BorderLayout.CENTER);
		return southPanel;
	}

	/**
	 * Any exception from the role check counts as not authorized, so the admin button stays hidden
	 * instead of initialize failing.
	 */
	private boolean canManageMarketplace() {
		try {
			return accessWRP().isAuthorizedForRole(3);
		} catch (Exception x) {
			return false;
		}
	}

	/**
	 * Runs in three stages. It resets the title and clears the list on the Swing thread, then
	 * fetches server licenses and scans legacy files on the calling thread, then fills the list
	 * and sets button states back on the Swing thread. The trial and legacy upgrade tasks also
	 * call it from their worker threads to rebuild the list.
	 */
	@Override
	protected void initialize() {

		D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-1") {
			@Override
			protected void safeRun() {
				updateTitle();
				licenseListPanel.removeAll();
				accessWRP().accessBlockable().updateMessage("Updating licenses...");
			}
		}, true);

		final LiveFrameWRP wrp = accessWRP();

		// The role check runs here, outside the Swing step, and its result is captured as a final
		// value for the second Swing step.
		final boolean showManageMarketplace = canManageMarketplace();
		try {
			final List<LicenseDetails> allLicenses = wrp.accessUserHomeUpdate().getLicenses();
			final ArrayList<File> legacyFiles = collectLegacyLicenseFiles();

			D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-2") {
				@Override
				protected void safeRun() {
					adminManagerButton.setVisible(showManageMarketplace);

					// Any trial license disables the trial button, expired or not, because this
					// check runs on the full list before expired ones are skipped.
					final boolean allowTrial = !hasTrialLicense(allLicenses);
					trialButton.setEnabled(allowTrial);
					trialButton.setToolTipText(allowTrial ? "Click to start a Trial" : "You have already used your Trial");

					final JComponent licensesIntegrationPanel = licenseListPanel;
					// Stays true unless a non-expired license that is not a trial is shown, and it
					// then decides whether Purchase is offered. Example: one expired full license
					// plus one active trial leaves it true, so Purchase stays enabled.
					boolean integrateLicenses = true;
					// The "no licenses" label appears only when both lists are empty. A user whose
					// server licenses are all expired gets the else branch, every license is
					// skipped, and the list shows nothing.
					if (allLicenses.isEmpty() && legacyFiles.isEmpty()) {
						licensesIntegrationPanel
								.add(PanelFactory.newFloatingPanelH(buildContent_TintLabel("you have no licenses", 16)));
					} else {
						for (LicenseDetails license : allLicenses) {
							if (license.isExpired()) {
								continue;
							}
							JComponent component = new LicenseWidget(license).buildContent();
							licensesIntegrationPanel.add(component);
							if (!license.isTrial()) {
								integrateLicenses = false;
							}
						}

						for (File legacyFile : legacyFiles) {
							// A legacy file whose widget fails to build is logged and skipped, so
							// the other widgets still appear.
							try {
								JComponent component = new LegacyLicenseWidget(legacyFile).buildContent();
								licensesIntegrationPanel.add(component);
							} catch (Exception x) {
								LoggingManager.warn(LivePanel_UserHome.class, "Unable to create LegacyLicenseWidget", x);
							}
						}
					}

					purchaseButton.setEnabled(integrateLicenses);
					purchaseButton.setToolTipText(
							integrateLicenses ? "Click to browse Licenses for purchase" : "You already own a License.  Please click Upgrade next to your License below.");
					powerValidate();
				}
			}, true);
		} catch (LiveConnectionException x) {
			// A lost connection while loading shows the server-unavailable dialog and then logs
			// the user off.
			new ServerUnavailableWRP(x).showDialog(wrp);
			wrp.transition(new LiveTask_Logout());
		}

	}

	/**
	 * Scans license files found on disk by collectLicensesOffDisk and reads each file's PRODUCT
	 * entry through LicenseVerifier. A null array from the disk scan yields an empty list.
	 */
	private ArrayList<File> collectLegacyLicenseFiles() {
		final ArrayList<File> legacyLicenses = new ArrayList<>();
		final File[] legacyFiles = collectLicensesOffDisk();
		if (null != legacyFiles)
			for (File file : legacyFiles) {
				System.setProperty("com.calsatro.licensefile", file.getAbsolutePath());
				final LicenseVerifier lv = LicenseVerifier.getInstance();
				int productCode = 0;
				boolean isDMPC = false;

				final LicenseVerifier.KeyValueVerification kvp = lv.verify("PRODUCT");
				if (kvp.truth != (kvp.key.length() % 2 == 0))
					continue;
				lv.verify(kvp);
				if (kvp.value != null && kvp.truth == (kvp.value.length() % 3 != 0)) {
					final String value = kvp.value;

					if (value.equals("d20Pro_Full")) {
						productCode = 2;
					} else if (value.equals("d20Pro_Player")) {
						productCode = 1;
					} else if (value.equals("d20Pro_Trial")) {
						productCode = 0;
					} else if (value.equals("D20_DM_AND_PC")) {
						isDMPC = true;
					} else if (value.equals("D20_DM")) {
						isDMPC = true;
					} else if (value.equals("D20_PC")) {
						isDMPC = true;
					} else if (value.equals("D20_DM_AND_PC_TRIAL")) {
						isDMPC = true;
					} else {
						// An unrecognized product value is logged as severe, and isDMPC stays
						// false.
						LoggingManager.severe(LivePanel_UserHome.class, "Invalid license. Invalid product: " + value);
					}
				}

				final int DVAL_TRUTH_LICENSES = 1270;
				final int DVAL_TRUTH_PRODUCT = DVAL_TRUTH_LICENSES + productCode;

				// Only the four D20_DM / D20_PC product values add the file. Files whose value is
				// one of the d20Pro_ names are read but not listed.
				if (isDMPC) {
					legacyLicenses.add(file);
				}
			}
		return legacyLicenses;
	}

	/**
	 * Returns true at the first trial license, including expired ones. An empty list gives false.
	 */
	private boolean hasTrialLicense(List<LicenseDetails> allLicenses) {
		for (LicenseDetails license : allLicenses) {
			if (license.isTrial())
				return true;
		}
		return false;
	}

	private class LogoutAction
			extends AbstractAction {
		private LogoutAction() {
			super("Log Off");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			accessWRP().transition(new LiveTask_Logout());
		}


	}

	private class CouponAction
			extends AbstractAction {
		private CouponAction() {
			super("Redeem Coupon");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			accessWRP().assignPanel(new LivePanel_Coupon());
		}


	}

	private class PurchaseAction
			extends AbstractAction {
		private PurchaseAction() {
			super("Purchase License");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			accessWRP().assignPanel(new LivePanel_Purchase());
		}


	}

	private class StartTrialTask
			extends AbstractPanelTask {

		private StartTrialTask() {
			super(StartTrialTask.class);
			// The worker thread starts in the constructor, so StartTrialAction only needs to
			// create the object.
			startThread();
		}

		@Override
		protected void logic() {
			final LiveFrameWRP wrp = accessWRP();

			try {
				final UserHomeServices userHomeServices = (UserHomeServices) wrp.accessTransport().accessServerStub();
				userHomeServices.startTrialPeriod();

				// After the server accepts the trial, initialize runs again so the list and the
				// trial button reflect the new license.
				initialize();
			} catch (LiveConnectionException x) {
				new ServerUnavailableWRP(x).showDialog(wrp);
			} catch (Exception x) {
				// Other failures show an error dialog and leave the home screen as it was.
				D20LF.Dlg.showError(wrp, "Unable to start trial.", x);
			}
		}

	}

	private class StartTrialAction
			extends AbstractAction {
		private StartTrialAction() {
			super("Start Trial");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			new StartTrialTask();
		}
	}

	private class ManageAccountAction
			extends AbstractAction {
		private ManageAccountAction() {
			super("Manage Account");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			accessWRP().assignPanel(new LivePanel_ManageAccount());
		}
	}

	/**
	 * Keeps at most one admin manager window open. A second click brings the open window to the
	 * front, and the window's close callback clears the field so the next click opens a new one.
	 */
	private class AdminManagerAction
			extends AbstractAction {

		private AdminManagerWRP adminManagerWindow;

		private AdminManagerAction() {
			super("Admin Manager");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (null != adminManagerWindow) {
				SwingUtilities.getWindowAncestor(adminManagerWindow).toFront();
				return;
			}

			final LiveFrameWRP wrp = accessWRP();
			this.adminManagerWindow = new AdminManagerWRP(wrp) {

				@Override
				protected void recognizeWindowClosed(WindowEvent e) {
					LoggingManager.debug(AdminManagerAction.class, "Window closed");
					adminManagerWindow = null;
				}
			};
			adminManagerWindow.showDialog(wrp);
		}

		/**
		 * Posted with invokeLater so the window is disposed on the Swing thread. If no window is
		 * open, it does nothing.
		 */
		private void dispose() {
			SwingUtilities.invokeLater(new SafeRunnable("Disconnect") {
				@Override
				protected void safeRun() {
					if (null != adminManagerWindow)
						adminManagerWindow.disposeWindow();
				}
			});
		}
	}

	/**
	 * Shows one server license as a name label with Download and Upgrade buttons.
	 */
	private class LicenseWidget
			extends LivePanelOption {
		private final LicenseDetails licenseDetails;

		private LicenseWidget(LicenseDetails licenseDetails) {
			this.licenseDetails = licenseDetails;
		}

		@Override
		public JComponent buildContent_Initial() {
			final JComponent descPanel = PanelFactory.newClearPanel();
			descPanel.add(buildLabel(formatProductName(licenseDetails.getProduct(), licenseDetails.getExtraSlots()), 20), BorderLayout.CENTER);


			final AbstractAction upgradeAction = new UpgradeAction();
			final JButton upgradeButton = LAF.Button.common(upgradeAction);
			final JComponent buttonPanel = PanelFactory.newClearPanel(new GridLayout(1, 2, 2, 0));
			buttonPanel.add(LAF.Button.common(new DownloadAction()));
			buttonPanel.add(upgradeButton);
			buttonPanel.add(upgradeButton);


			JComponent widgetPanel = PanelFactory.newClearPanel();
			widgetPanel.add(descPanel, BorderLayout.NORTH);
			widgetPanel.add(buttonPanel, BorderLayout.SOUTH);

			return widgetPanel;
		}

		private class DownloadAction
				extends AbstractAction {
			private DownloadAction() {
				super("Download");

				putValue(SHORT_DESCRIPTION, "Download this license locally for immediate play");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Downloading runs as a transition task, which writes the license file locally and
				// then shows the welcome panel.
				accessWRP().transition(new LiveTask_DownloadLicense(licenseDetails));
			}
		}


		private class UpgradeAction
				extends AbstractAction {
			private UpgradeAction() {
				super("Upgrade");

				putValue(SHORT_DESCRIPTION, "Add additional Guest slots to this license");
				// Trial licenses get a disabled Upgrade button.
				setEnabled(!licenseDetails.isTrial());
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				accessWRP().assignPanel(new LivePanel_Upgrade(licenseDetails));
			}
		}


	}

	private class LegacyLicenseWidget
			extends LivePanelOption {
		private final File licenseFile;

		private LegacyLicenseWidget(File licenseFile) {
			this.licenseFile = licenseFile;
		}

		@Override
		protected JComponent buildContent_Initial() {
			// The label uses the second element of the details that LicenseVerifier extracts from
			// the file name.
			String[] details = LicenseVerifier.extractDetailsFromFilename(licenseFile.getName());

			final JComponent descPanel = PanelFactory.newClearPanel();
			descPanel.add(buildLabel(details[1] + " (legacy license)", 20), BorderLayout.CENTER);
			JButton upgradeButton = LAF.Button.common(new LegacyUpgradeAction());

			JComponent licenseWidget = PanelFactory.newClearPanel();
			licenseWidget.add(descPanel, BorderLayout.NORTH);
			licenseWidget.add(upgradeButton, BorderLayout.SOUTH);

			return licenseWidget;
		}

		private class LegacyUpgradeTask
				extends AbstractPanelTask {
			private LegacyUpgradeTask() {
				// Like StartTrialTask, it starts its worker thread in the constructor.
				super(LegacyUpgradeTask.class);
				startThread();
			}

			@Override
			protected void logic() {
				final LiveFrameWRP wrp = accessWRP();
				try {
					{
						// The file is read whole and decoded with the platform default charset,
						// then sent to the server as text.
						String xml = new String(FileLibrary.getBytesFromSmallFile(licenseFile));
						wrp.accessUserHomeServices().upgradeOldFormatLicense(xml);
					}
					// This line is reached only if the server call returned without an exception.
					// initialize then rebuilds the list from the server and the disk.
					licenseFile.delete();

					initialize();
				} catch (Exception x) {
					D20LF.Dlg.showError(wrp, "Unable to ugprade legacy license.", x);
				}
			}
		}

		private class LegacyUpgradeAction
				extends AbstractAction {
			private LegacyUpgradeAction() {
				super("Upgrade Legacy License");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				new LegacyUpgradeTask();
			}
		}
	}
}
