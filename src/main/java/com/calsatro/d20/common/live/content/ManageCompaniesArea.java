/*
 * Admin view that lists every company on the left and shows the selected company's details on the
 * right, all inside a blocker that covers the split pane while background work runs. Company lists
 * and details are fetched on worker threads started by BlockerControl subclasses, and every change
 * to the Swing components is handed back to the event thread with invokeLater. Selecting a row
 * drives refreshSelectedCompany through the Selector listener, and a successful create reloads the
 * whole list through refreshCompanies. The list's selection is the only state the load paths
 * share, and it is carried across reloads by company id.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class ManageCompaniesArea extends AbstractManageArea
{
	static final String TAB_NAME = "Manage Companies";

	private final AdminManagerWRP adminWrp;

	private final JList companyList;
	private final BlockerView blocker;

	private final JComponent detailPane;

	ManageCompaniesArea(AdminManagerWRP adminWrp)
	{
		this.adminWrp = adminWrp;

		this.companyList = D20LF.Spcl.list();

		this.detailPane = LAF.Area.clear();
		// Starts with the prompt so the right side is not blank before anything is selected.
		this.detailPane.add(selectPrompt(), BorderLayout.CENTER);

		JComponent listPanel = buildListPanel();

		JSplitPane split = D20LF.Spcl.split(false, listPanel, this.detailPane);
		split.setDividerLocation(250);
		// The blocker wraps the whole split pane, so the list and the details are both covered
		// while a task runs.
		this.blocker = MarketLAF.Area.blocker(split);
		this.blocker.setAnimated(true);

		setLayout(new BorderLayout());

		add(this.blocker, BorderLayout.CENTER);

		// Constructing the task starts the first load on a worker thread; the instance is not
		// kept.
		new RefreshCompaniesTask();
	}

	/**
	 * Fetches and sorts all companies on the calling worker thread, builds the new list model
	 * there, then swaps it in on the event thread. It throws if called on the event thread, so
	 * callers must already be on a background task, as RefreshCompaniesTask and CreateNewLogic
	 * are.
	 */
	void refreshCompanies()
	{
        SwingSafe.throwIfEventThread();

        List<CompanyDetails> userComs = this.adminWrp.svcAdmin().getAllCompanies();
        Collections.sort(userComs, new CompayDetailsComparator());
        final CompanyDetailsWrapper[] wrappers = new CompanyDetailsWrapper[userComs.size()];

        // Counts down from the end, but each wrapper goes to the same index as its company, so the
        // sorted order is kept.
        for (int i = wrappers.length; i-- > 0; )
            wrappers[i] = new CompanyDetailsWrapper(userComs.get(i));

        final DefaultListModel model = new DefaultListModel();

        for (CompanyDetailsWrapper comDet : wrappers)
            model.addElement(comDet);

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The selection is read before setModel because replacing a JList model clears its
                // selection.
                CompanyDetailsWrapper currentSelection = (CompanyDetailsWrapper) companyList.getSelectedValue();

                companyList.setModel(model);

                // setSelectedValue matches with CompanyDetailsWrapper.equals, which compares ids,
                // so the same company is selected again in the new model even though its wrapper
                // is a new object, and that reselection reloads its details.
                if (null != currentSelection)
                    companyList.setSelectedValue(currentSelection, true);
            }
        });
	}

	private JComponent buildListPanel()
	{
		// Single selection keeps the detail pane tied to exactly one company.
		this.companyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		this.companyList.getSelectionModel().addListSelectionListener(new Selector());

		JComponent holder = LAF.Area.clear(new BorderLayout(0, 2));

		holder.add(LAF.Button.common(new CreateNewAction()), BorderLayout.NORTH);
		holder.add(LAF.Area.sPane(this.companyList));

		return holder;
	}

	/**
	 * A non-null company starts a background load of its users and their roles, then shows them in
	 * a SelectedCompanyArea; null puts the "Select a Company" prompt back.
	 */
	void refreshSelectedCompany(CompanyDetails company)
	{
		if(null != company)
		{
			class RefreshSelectedCompanyTask extends BlockerControl
			{
				RefreshSelectedCompanyTask()
				{
					super(RefreshSelectedCompanyTask.class, "Refreshing " + company.getCompanyName() + "...", blocker);
					startThread();
				}

				@Override
				protected void work()
				{
					try
					{
						// Users come from the creator service but roles from the admin service,
						// keyed by the set of user ids collected just below.
						List<UserDetails> users = adminWrp.svcCreator().getUsersAssociatedWithCompany(company.getId());
                        Set userIDs = new HashSet<>();

                        for (UserDetails user : users)
                            userIDs.add(user.getID());

                        final Map usernameRoleMap = adminWrp.svcAdmin().fetchRolesForUsers(userIDs);

						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								setDetailContent(new SelectedCompanyArea(ManageCompaniesArea.this, company, users, usernameRoleMap));
							}
						});
					}
					catch(final Throwable t)
					{
						final String errorMessage = "Failed to refresh " + company.getCompanyName();
						D20LF.Dlg.showError(blocker, errorMessage, t);

						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								setDetailContent(LAF.Label.common(errorMessage));
								// Clearing the selection fires Selector with no value, which
								// queues the select prompt after the error label.
								companyList.clearSelection();
							}
						});
					}
				}
			}

			new RefreshSelectedCompanyTask();
		}
		else
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					setDetailContent(selectPrompt());
				}
			});
	}

	private static JLabel selectPrompt()
	{
		return LAF.Label.common("Select a Company");
	}

	/**
	 * Swaps the single centre child; validate and repaint are needed because children are changed
	 * after the pane is already laid out.
	 */
	private void setDetailContent(JComponent create)
	{
		this.detailPane.removeAll();
		this.detailPane.add(create, BorderLayout.CENTER);
		this.detailPane.validate();
		this.detailPane.repaint();
	}

	AdminManagerWRP wrp()
	{
		return this.adminWrp;
	}

	BlockerView blocker()
	{
		return this.blocker;
	}

	private class RefreshCompaniesTask extends BlockerControl
	{
		private RefreshCompaniesTask()
		{
			super(RefreshCompaniesTask.class, "Refreshing...", blocker);
			startThread();
		}

		@Override
		protected void work()
		{
			refreshCompanies();
		}
	}

	private class CreateNewAction extends AbstractAction
	{
		private CreateNewAction()
		{
			super("New...");
		}

		/**
		 * Trimming means a name of only spaces comes back empty, and work then asks again.
		 */
		private String promptForName(Component context) throws UserCancelledException
		{
			String text = D20LF.Dlg.showPromptForText(context, "New Company", "", 20);
			return text.trim();
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			class CreateNewLogic extends BlockerControl
			{
				/**
				 * The button that fired the action becomes the parent of the prompt and error
				 * dialogs.
				 */
				private final Component source = (Component) e.getSource();

				CreateNewLogic()
				{
					super(CreateNewLogic.class, "Creating new Company...", blocker);
					startThread();
				}

				@Override
				protected void work()
				{
					try
					{
						boolean flag = false;
						// Loops until a create succeeds: an empty name or a failed call asks
						// again, and only cancelling the prompt leaves without creating.
						while(!flag)
						{
							String name = promptForName(this.source);
							if(!name.isEmpty())
								try
								{
									adminWrp.svcAdmin().createOrUpdateCompany(0, name);
									flag = true;
								}
								catch(Throwable th)
								{
									String errorMessage = "Unable to create Company.";
									LoggingManager.warn(CreateNewLogic.class, errorMessage, th);
									D20LF.Dlg.showError(this.source, errorMessage, th);
								}
						}

						// Runs on this worker thread, which refreshCompanies requires; it is
						// skipped when the user cancels, because the exception jumps past it.
						refreshCompanies();
					}
					catch(UserCancelledException ignored)
					{
					}
				}
			}

			new CreateNewLogic();
		}
	}

	private class Selector implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			// Events from an ongoing drag are skipped, so details load once per final selection.
			if (!e.getValueIsAdjusting())
			{
                CompanyDetailsWrapper selectedCompany = (CompanyDetailsWrapper) companyList.getSelectedValue();
				refreshSelectedCompany(null != selectedCompany ? selectedCompany.details : null);
			}
		}
	}

	/**
	 * Wraps a company for the list: toString is the visible name, and equals by id lets a reloaded
	 * model keep the selection.
	 */
	private static class CompanyDetailsWrapper
	{
		private final CompanyDetails details;

		private CompanyDetailsWrapper(CompanyDetails details)
		{
			this.details = details;
		}

		@Override
		public String toString()
		{
			return details.getCompanyName();
		}

		@Override
		public boolean equals(Object o)
		{
			if (o == null)
				return false;
			else
			{
				CompanyDetailsWrapper that = (CompanyDetailsWrapper) o;
				// Ids are compared with ==, so they must be a primitive type for two equal
				// companies from separate fetches to match.
				return this.details.getId() == that.details.getId();
			}
		}
	}
}
