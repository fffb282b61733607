/*
 * A modal dialog that gifts one product, named by productSpecifier, to many usernames typed into a
 * text area. On OK the text is split into tokens, OK is disabled, and MassGiftLogic calls the
 * creator service on a blocker thread. If every name is accepted, the worker shows the count and
 * closes the window. Otherwise only the rejected names are left in the area for another try, and
 * OK is enabled again.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

final class CreatorMassGiftWRP extends D20OKCancelReadyPanel {
	private final JTextComponent usernameArea;
	private final BlockerView blocker;
	private final MyProductsArea productsArea;
	private final String productSpecifier;

	CreatorMassGiftWRP(final String productSpecifier, final MyProductsArea productsArea) {
		this.productSpecifier = productSpecifier;
		this.productsArea = productsArea;

		this.usernameArea = D20LF.T.info("", 14);
		this.usernameArea.setOpaque(true);

		final JComponent JC_Top = LAF.Area.clear(new GridLayout(0, 1));
		JC_Top.add(LAF.Label.dialogLeft("Enter the Usernames to receive this product"));
		JC_Top.add(LAF.Label.dialogLeft("separated by tab, comma, semi-colon, or newline."));

		final JComponent JC_Main = LAF.Area.clear(new BorderLayout(0, 2));
		JC_Main.add(JC_Top, BorderLayout.NORTH);
		JC_Main.add(LAF.Area.sPane(this.usernameArea, 20, 31));

		this.blocker = D20LF.Spcl.blocker(JC_Main);

		setLayout(new BorderLayout());
		add(this.blocker);
		setModal(true);
		setResizable(true);

		setPreferredSize(new Dimension(290, 250));

		super.setInitialFocusComponent(this.usernameArea);
	}

	/**
	 * After the worker starts, haltOKRecognition is called. On full success the worker closes the
	 * window itself.
	 */
	@Override
	protected void recognizePressedOK() throws UserVisibleException {
		final String raw = this.usernameArea.getText().trim();
		if (raw.isEmpty()) {
			this.usernameArea.requestFocus();
			throw new UserVisibleException("Please enter at least 1 username.");
		}

		final List<String> usernames = splitUsernames(raw);
		// Input can be non-empty yet yield no tokens: ",;," gives none, because StringTokenizer
		// skips runs of delimiters.
		if (usernames.isEmpty()) {
			this.usernameArea.requestFocus();
			throw new UserVisibleException("Please enter at least 1 username.");
		}

		setEnabled_OK(false);
		new MassGiftLogic(usernames);

		haltOKRecognition();
	}

	/**
	 * "alice, bob;\ncarol" gives [alice, bob, carol]. Spaces are not delimiters, so "alice bob"
	 * stays one token. A token of only spaces, as in "a, ,b", trims to an empty string and is
	 * kept. Duplicates are kept too.
	 */
	private List<String> splitUsernames(String raw) {
		final StringTokenizer st = new StringTokenizer(raw, ",;\n\t");
		final List<String> out = new LinkedList<String>();
		while (st.hasMoreTokens())
			out.add(st.nextToken().trim());
		return out;
	}

	@Override
	public String getTitle() {
		return "Mass Product Gifter";
	}

	@Override
	protected Component buildEnhancedWindowContent() {
		return D20OKReadyPanel.buildEnhancedWindowContent(this, buildContentOKCancel());
	}

	private class MassGiftLogic extends BlockerControl {
		private final List<String> usernames;

		MassGiftLogic(List<String> usernames) {
			super(MassGiftLogic.class, "Gifting...", CreatorMassGiftWRP.this.blocker);
			this.usernames = usernames;
			startThread();
		}

		@Override
		protected void work() {
			try {
				// The service returns the names it rejected. The success count is submitted minus
				// rejected, so 5 names with 2 rejected reports 3.
				final List<String> invalidUsernames = CreatorMassGiftWRP.this.productsArea.wrp().svcCreator().giftToExactUsernames(CreatorMassGiftWRP.this.productSpecifier, this.usernames);
				final StringBuffer buffer = new StringBuffer("Successfully gifted this Product to ");
				buffer.append(this.usernames.size() - invalidUsernames.size()).append(" User(s).");
				if (invalidUsernames.isEmpty()) {
					D20LF.Dlg.showInfo(CreatorMassGiftWRP.this, buffer.toString());
					disposeWindow();
				} else {
					final String invalid = ObjectLibrary.formatList(invalidUsernames, ", ");
					buffer.append("\n\nThe following invalid Usernames were ignored:\n").append(invalid);
					D20LF.Dlg.showError(CreatorMassGiftWRP.this, buffer.toString());

					// Rejected names are joined with ", ", which splitUsernames splits again, so
					// pressing OK retries just those names.
					CreatorMassGiftWRP.this.usernameArea.setText(invalid);
					setEnabled_OK(true);
				}
			} catch (Exception e) {
				// OK is re-enabled after any error so the user can retry with the same text.
				D20LF.Dlg.showError(CreatorMassGiftWRP.this, "Unexpected error while gifting", e);
				setEnabled_OK(true);
			}
		}
	}
}
