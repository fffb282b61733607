/*
 * Shows one company's associated users as a list sorted by username, with a rename button beside
 * the company name and Remove, Promote and Demote buttons next to an AssociateUserArea. Each list
 * action takes the selection on the click, then hands the server calls to a BlockerControl that is
 * started at once and blocks the parent area's blocker view. When the work ends the action asks
 * the parent to refresh this company. Rename keeps prompting until a rename succeeds, the name is
 * left unchanged or the user cancels.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.lf.MinPause;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;

@SuppressWarnings("serial")
final class SelectedCompanyArea extends JComponent {

	private final ManageCompaniesArea area;
	private final JList list;
	private final CompanyDetails details;

	/**
	 * users may be null, which gives an empty list, but auths is read for every user, so it must
	 * be non-null whenever users has entries; a user with no entry in auths gets null
	 * authorizations and is shown by username alone.
	 */
	SelectedCompanyArea(ManageCompaniesArea parent, CompanyDetails dtls, List<UserDetails> users, Map<Integer, CalsatroUserAuthorizations> auths) {
		this.area = parent;
		this.details = dtls;

		int size = null != users ? users.size() : 0;
		UserDetailsWrapper[] wrapped = new UserDetailsWrapper[size];
		for (int i = size - 1; i >= 0; i--) {
			UserDetails user = users.get(i);
			wrapped[i] = new UserDetailsWrapper(user, auths.get(user.getID()));
		}
		// Orders the list by username, ignoring case, as UserDetailsWrapper.compareTo does: for
		// example "bob" sorts before "Carol".
		Arrays.sort(wrapped);

		this.list = D20LF.Spcl.list(wrapped);

		JButton renameBtn = LAF.Button.common(new RenameAction());
		JComponent titleBar = LAF.Area.clear();
		// The strut on the west matches the rename button's width on the east, so the name label
		// sits centred between equal widths.
		titleBar.add(Box.createHorizontalStrut(renameBtn.getPreferredSize().width), BorderLayout.WEST);
		titleBar.add(LAF.Label.common(dtls.getCompanyName(), 16));
		titleBar.add(renameBtn, BorderLayout.EAST);

		setLayout(new BorderLayout(0, 2));
		add(titleBar, BorderLayout.NORTH);
		add(LAF.Area.sPane(this.list), BorderLayout.CENTER);
		add(buildButtonBar(), BorderLayout.SOUTH);
	}

	private JComponent buildButtonBar() {
		JComponent btnBar_right = Box.createHorizontalBox();
		btnBar_right.add(LAF.Button.common(new RemoveAction()));
		btnBar_right.add(Box.createHorizontalStrut(2));
		btnBar_right.add(LAF.Button.common(new ToggleCreatorAction("Promote", true)));
		btnBar_right.add(Box.createHorizontalStrut(2));
		btnBar_right.add(LAF.Button.common(new ToggleCreatorAction("Demote", false)));

		JComponent buttonBar = LAF.Area.clear(6, 0);
		buttonBar.add(new AssociateUserArea(this.area, this.details), BorderLayout.CENTER);
		buttonBar.add(btnBar_right, BorderLayout.EAST);
		return buttonBar;
	}

	/**
	 * Holds the steps shared by the list actions: actionPerformed checks and copies the selection,
	 * and each subclass supplies the status text and the work done for the whole batch.
	 */
	private abstract class AbstractSelectedAction extends AbstractAction {

		AbstractSelectedAction(String name) {
			super(name);
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			Object[] selected = SelectedCompanyArea.this.list.getSelectedValues();
			// With nothing selected, only the error dialog is shown and no work is started.
			if (selected.length == 0) {
				D20LF.Dlg.showError(area.blocker(), "Select at least one User first.");
				return;
			}

			// The selection is copied into a typed array before the work starts, so the work uses
			// the users selected at click time even if the list selection changes later.
			final UserDetailsWrapper[] wrappers;
			{
				int sz = selected.length;
				wrappers = new UserDetailsWrapper[sz];
				for (int i = sz - 1; i >= 0; i--)
					wrappers[i] = (UserDetailsWrapper) selected[i];
			}

			// This one local class serves every subclass; it passes the concrete action's class
			// and that action's peekStatus text to BlockerControl.
			class RemoveLogic extends BlockerControl {

				RemoveLogic() {
					super(AbstractSelectedAction.this.getClass(), peekStatus(), area.blocker());
					startThread();
				}

				@Override
				protected void work() {
					perform(wrappers);

					// The refresh follows the whole batch, even when some users failed, because
					// perform catches errors for each user separately.
					area.refreshSelectedCompany(details);
				}

			}
			new RemoveLogic();
		}

		protected abstract String peekStatus();

		protected abstract void perform(UserDetailsWrapper[] wrappers);
	}

	private class RemoveAction extends AbstractSelectedAction {
		RemoveAction() {
			super("Remove");
		}

		@Override
		protected void perform(UserDetailsWrapper[] wrappers) {
			// The MinPause is created before the loop and concluded after it, so it brackets all
			// the confirmations and server calls.
			MinPause floor = MinPause.quick();
			DLCAdminServices svcAdmin = area.wrp().svcAdmin();
			Integer companyID = details.getId();
			BlockerView blocker = area.blocker();
			for (UserDetailsWrapper wrapper : wrappers) {
				try {
					// Each user is confirmed separately; declining skips only that user.
					if (D20LF.Dlg.showConfirmation(blocker, "Disassociate the Company from:\n" + "  " + AbstractUserActionArea.formatUser(wrapper._user) + " ?")) {
						int userID = wrapper._user.getID();
						// Removes the link by reading all of the user's company IDs, dropping this
						// one and writing the set back; for example {3, 7} without 7 becomes {3}.
						// If the ID is absent, the unchanged set is written.
						Set<Integer> userCompanies = AssociateUserArea.resolveCompanyIDs(userID, svcAdmin);
						userCompanies.remove(companyID);
						svcAdmin.associateCompanies(userID, userCompanies);
					}
				} catch (Exception t) {
					// A failure is reported for that user and the loop goes on with the rest.
					D20LF.Dlg.showError(blocker, "Failed to remove User: " + wrapper, t);
				}
			}

			floor.conclude();
		}

		@Override
		protected String peekStatus() {
			return "Removing...";
		}

	}

	private class ToggleCreatorAction extends AbstractSelectedAction {
		private final boolean promote;

		ToggleCreatorAction(String name, boolean promote) {
			super(name);
			this.promote = promote;
		}

		@Override
		protected String peekStatus() {
			// For example, promote true gives "Promoting to Creator..." and false gives "Demoting
			// from Creator...".
			return (promote ? "Promoting to" : "Demoting from") + " Creator...";
		}

		@Override
		protected void perform(UserDetailsWrapper[] wrappers) {
			MinPause floor = MinPause.quick();
			BlockerView blocker = area.blocker();
			for (UserDetailsWrapper wrapper : wrappers)
				try {
					// Each user's role is set by its own call, so one failure does not stop the
					// others.
					area.wrp().svcAdmin().setDLCCreatorRole(wrapper._user.getID(), this.promote);
				} catch (Exception t) {
					D20LF.Dlg.showError(blocker, "Failed to " + (this.promote ? "add" : "remove") + " Creator role for User: " + wrapper, t);
				}

			floor.conclude();
		}

	}

	private class RenameAction extends AbstractAction {

		private RenameAction() {
			super("Rename...");
		}

		private String promptName(Component parent, String currName) throws UserCancelledException {
			// Trimming turns a whitespace-only entry into an empty string; a cancelled dialog
			// throws UserCancelledException.
			return D20LF.Dlg.showPromptForText(parent, "New Name", currName, 20).trim();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			class RenameLogic extends BlockerControl {

				RenameLogic() {
					super(RenameLogic.class, "Renaming Company...", area.blocker());
					startThread();
				}

				@Override
				protected void work() {
					try {
						boolean completedRename = false;

						String currName = details.getCompanyName();
						// An empty name asks again; a name equal to the current one ends without a
						// server call or refresh; a server failure is logged and shown, then the
						// prompt reopens with the rejected name filled in.
						while (!completedRename) {
							String newName = promptName(area.blocker(), currName);
							if (newName.isEmpty()) {
								continue;
							} else if (newName.equals(details.getCompanyName())) {
								// Returning here skips refreshCompanies, since nothing changed.
								return;
							}

							try {
								area.wrp().svcAdmin().createOrUpdateCompany(details.getId(), newName);
								completedRename = true;
							} catch (Throwable t) {
								String message = "Unable to rename Company.";
								LoggingManager.warn(RenameLogic.class, message, t);
								D20LF.Dlg.showError(area.blocker(), message, t);
								currName = newName;
								continue;
							}
						}

						// Reached only after the server accepted a new name.
						area.refreshCompanies();
					} catch (UserCancelledException e) {
						;// End quietly
					}
				}

			}
			new RenameLogic();
		}

	}
}
