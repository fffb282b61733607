/*
 * Runs the license store. initialize fetches new-license purchase options from the server, grouped
 * by CollaspedOptionKey, plus the user's coupons, then builds one option panel per group on the
 * Swing thread. Each Purchase button starts a PurchaseTask, which checks the coupon with
 * verifyCoupon and requests the purchase from UserHomeServices. When the server directs it, the
 * task opens the browser for a PayPal checkout, then returns to the user home panel. A failure
 * while loading returns to the user home; a failure while purchasing shows an error and rebuilds
 * the store through initialize.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20server.communications.interfaces.UserHomeServices;
import com.calsatro.d20server.communications.messages.CouponDetails;
import com.calsatro.d20server.communications.messages.PurchaseDirector;
import com.calsatro.d20server.communications.messages.PurchaseOption;
import com.calsatro.util.BrowserLauncher;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class LivePanel_Purchase extends LivePanel_Abstract {
	/**
	 * Rebuilt by initialize: cleared first, then filled with one row per collapsed option or with
	 * a closed-store notice. GridLayout(0, 1) stacks any number of rows in a single column.
	 */
	private JComponent optionsPanel;

	@Override
	protected JComponent buildContent() {
		JComponent content = PanelFactory.newClearPanel(new BorderLayout(0, 4));

		content.add(buildContent_Title("License Store"), BorderLayout.NORTH);
		content.add(buildOptionsArea(), BorderLayout.CENTER);
		content.add(buildButtonPanel(), BorderLayout.SOUTH);

		return content;
	}

	private JComponent buildOptionsArea() {
		optionsPanel = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));

		JComponent centerPanel = buildContent_Center();
		centerPanel.setLayout(new BorderLayout(0, 4));
		// Scrolls vertically only, so a long list of options never scrolls sideways.
		centerPanel.add(LAF.Area.sPane(PanelFactory.newHuggingPanelN(optionsPanel), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

		return centerPanel;
	}

	private JComponent buildButtonPanel() {
		JComponent buttonPanel = buildContent_South();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		buttonPanel.add(LAF.Button.cancel(new CancelAction()));
		return buttonPanel;
	}

	private class CancelAction extends AbstractAction {
		private CancelAction() {
			super();
			putValue(Action.SHORT_DESCRIPTION, "Do not purchase anything at this time");
		}

		public void actionPerformed(ActionEvent e) {
			// Leaves the store for the user home panel without buying anything.
			LiveFrameWRP wrp = accessWRP();
			wrp.assignPanel(wrp.panelUserHome());
		}
	}

	private class PurchaseOptionPanel extends LivePanelOption {

		private final CollaspedOptionKey key;

		private PurchaseOptionPanel(CollaspedOptionKey key) {
			super();
			this.key = key;
		}

		@Override
		protected JComponent buildContent_Initial() {
			JComponent systemLine = PanelFactory.newClearPanel();
			// The bottom line holds the price on the left and the Purchase button on the right,
			// under a line showing the name followed by the coupon.
			systemLine.add(buildLabel(this.key.formatProductPrice(), 20), BorderLayout.WEST);
			systemLine.add(LAF.Button.common(new PurchaseAction()), BorderLayout.EAST);

			JComponent subPanel = PanelFactory.newClearPanel();
			subPanel.add(buildLabel(this.key.formatName() + this.key.getOption().getCoupon(), 20), BorderLayout.NORTH);
			subPanel.add(systemLine, BorderLayout.SOUTH);

			return subPanel;
		}

		private class PurchaseTask extends AbstractPanelTask {
			private PurchaseTask() {
				// Each press of Purchase creates a new task, and its thread starts as soon as the
				// task is constructed.
				super(PurchaseTask.class);
				startThread();
			}

			@SuppressWarnings("synthetic-access")
			@Override
			protected void logic() {
				LiveFrameWRP wrp = LivePanel_Purchase.this.accessWRP();

				PurchaseOption option = key.getOption();
				try {
					// Coupon checks run before the server purchase call; any failure skips the
					// purchase and lands in the catch below.
					verifyCoupon(wrp, key);

					int extraSlots = option.getExtraSlotsOrSlotsToAdd();
					int couponID = key.resolveCouponId();
					UserHomeServices userHomeServices = wrp.accessUserHomeServices();
					PurchaseDirector director = userHomeServices.purchaseNewLicense(option.getProduct(), extraSlots, couponID);
					// The browser is opened at the returned URL only when the server asks for
					// PayPal, and the user is told first that the license will appear after
					// payment. Either way the panel then returns to the user home.
					if (director.directToPaypal()) {
						D20LF.Dlg.showInfo(wrp, "Your web browser will now launch.  Please " +
								"complete the transaction with PayPal and your new license " +
								"will appear automatically.");
						BrowserLauncher.openURL(director.getPurchaseURL());
					}

					// return to the user home
					wrp.assignPanel(wrp.panelUserHome());
				} catch (final Exception e) {
					D20LF.Dlg.showError(wrp, null, e);
					//Re-init the purchase panel
					LivePanel_Purchase.this.initialize();
				}
			}
		}

		private class PurchaseAction extends AbstractAction {
			private PurchaseAction() {
				super("Purchase");
			}

			public void actionPerformed(ActionEvent event) {
				new PurchaseTask();
			}
		}
	}

	/**
	 * Passes silently when the key carries no coupon. Otherwise the coupon ID must appear in the
	 * server's coupon list. The exchanged check comes before the expiry check, so a coupon that is
	 * both reports "already been exchanged". No match fails with "not recognized".
	 */
	static void verifyCoupon(LiveFrameWRP wrp, CollaspedOptionKey key) throws UserVisibleException, LiveConnectionException {
		UserHomeServices userHomeServices = wrp.accessUserHomeServices();

		if (!key.hasCoupon())
			return;

		int couponID = key.accessCouponId();
		List<CouponDetails> couponList = userHomeServices.getCoupons();
		for (int n = couponList.size(), i = 0; i < n; i++) {
			CouponDetails details = couponList.get(i);
			if (couponID == details.getID()) {
				LoggingManager.info(LivePanel_Purchase.class, "Found coupon: " + details);

				boolean exchanged = details.isExchanged();
				if (exchanged)
					throw new UserVisibleException("This coupon has already been exchanged.  Please try again.");

				boolean expired = details.isExpired();
				if (expired)
					throw new UserVisibleException("This coupon has expired.  Please try again.");

				LoggingManager.info(LivePanel_Purchase.class, "Verified coupon.");
				return;
			}
		}

		throw new UserVisibleException("Your coupon was not recognized.  Please try again.");
	}

	@Override
	protected void initialize() {
		// This first pass on the Swing thread empties the options and shows a progress message
		// before the server calls below.
		D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-1") {
			@Override
			protected void safeRun() {
				optionsPanel.removeAll();
				accessWRP().accessBlockable().updateMessage("Updating options...");
			}
		}, true);

		final LiveFrameWRP wrp = accessWRP();
		try {
			UserHomeServices userHomeServices = wrp.accessUserHomeServices();
			//Retrieve new licenses and collapse them into options
			final Map<CollaspedOptionKey, ArrayList<PurchaseOption>> collapsedOptions
					= CollaspedOptionKey.defineCollapsedOptions(userHomeServices, "new");

			List<CouponDetails> couponList = userHomeServices.getCoupons();
			final List<CouponDetails> currentCouponList = couponList;
			D20LF.swingSafe(new SafeRunnable(getClass().getName() + ".initialize-2") {
				@SuppressWarnings("synthetic-access")
				@Override
				protected void safeRun() {
					if (!collapsedOptions.isEmpty()) {
						Set<CollaspedOptionKey> keys = collapsedOptions.keySet();
						for (CollaspedOptionKey key : keys) {
							ArrayList<PurchaseOption> purchaseOptions = collapsedOptions.get(key);
							// Picks the key for this group using the current coupons; a null
							// result drops the group with a severe log entry.
							CollaspedOptionKey desiredKey = CollaspedOptionKey.determineDesiredOption(purchaseOptions, currentCouponList);
							if (null != desiredKey) {
								PurchaseOptionPanel subPanel = new PurchaseOptionPanel(desiredKey);
								optionsPanel.add(subPanel.buildContent());
							} else {
								LoggingManager.severe(LivePanel_Purchase.class, "Unable to determine a valid option");
							}
						}
					} else {
						// An empty option map means nothing is on sale, so a notice takes the
						// place of the options.
						optionsPanel.add(PanelFactory.newFloatingPanelH(buildContent_TintLabel("the store will reopen shortly", 16)));
					}
					powerValidate();
				}
			}, true);
		} catch (Exception e) {
			// Any failure while fetching or grouping options shows the error and returns to the
			// user home.
			D20LF.Dlg.showError(wrp, null, e);
			wrp.assignPanel(wrp.panelUserHome());
		}
	}
}
