/*
 * Product-management view that first finds which companies the current user is associated with and
 * then shows the product and company tabs for one of them. A background task fetches the companies
 * and sorts them. With exactly one company the tabs appear at once; with several the user picks
 * from a list of buttons; with none a support message is shown. Every outcome replaces the content
 * of one blocker, so only one view is visible at a time.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

final class MarketplaceCreatorArea extends AbstractManageArea
{
	static final String TAB_NAME = "Manage Products";

	private final AdminManagerWRP adminWrp;

	private final BlockerView blocker;

	MarketplaceCreatorArea(AdminManagerWRP wrp_)
	{
		this.adminWrp = wrp_;

		this.blocker = MarketLAF.Area.blocker(LAF.Area.clear());
		this.blocker.setAnimated(true);

		setLayout(new BorderLayout());
		add(this.blocker);

		new InititializeLogic();
	}

	/**
	 * Builds the "My Products" and company tabs for the chosen company and puts them in place of
	 * the current blocker content; it must run on the event thread.
	 */
	private void showCompany(CompanyDetails selectedCompany)
	{
		SwingSafe.throwIfNotEventThread();
		JTabbedPane tabs = D20LF.Spcl.tabs();

		tabs.addTab("My Products",
				new MyProductsArea(this.adminWrp, selectedCompany));
		tabs.addTab(MyCompanyArea.TAB_NAME,
				new MyCompanyArea(this.adminWrp, selectedCompany));

		// The listener receives the admin wrapper and is called on every tab switch.
		tabs.addChangeListener(new KeepAliveChangeAdapter(this.adminWrp));

		this.blocker.setContent(tabs);
	}

	private class InititializeLogic extends BlockerControl
	{
		private InititializeLogic()
		{
			// This constructor takes the class name as a string plus a false flag, unlike the
			// tasks that pass the Class object; the block delay is set to zero before the thread
			// starts.
			super(InititializeLogic.class.getName(), "Initializing...", blocker, false);
			setBlockDelay(0);
			startThread();
		}

		@Override
		protected void work()
		{
			try
			{
				final List<CompanyDetails> associatedCompanies = adminWrp.svcCreator().getAssociatedCompanies();
				// Sorting here fixes the button order in ChooseCompanyArea.
				Collections.sort(associatedCompanies, new CompayDetailsComparator());

				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						// For example, a single company skips the chooser, two or more build one
						// button each, and zero shows the support text.
						int size = associatedCompanies.size();
						if (size == 1)
							showCompany(associatedCompanies.get(0));
						else
							if (size > 0)
								blocker.setContent(new ChooseCompanyArea(associatedCompanies));
							else
								blocker.setContent(LAF.Label.common("You are not currently associated with a Company, please contact Support."));
					}
				});
			}
			catch (Exception e)
			{
				String errorMessage = "Failed to build content, please contact Support.";
				D20LF.Dlg.showError(blocker, errorMessage, e);
				blocker.setContent(LAF.Label.common(errorMessage));
			}
		}
	}

	/**
	 * One button per company in a single column with 2-pixel gaps, scrollable vertically only.
	 */
	private class ChooseCompanyArea extends JComponent
	{
		private ChooseCompanyArea(List<CompanyDetails> companies)
		{
			JComponent options = LAF.Area.clear(new GridLayout(0, 1, 0, 2));

			for (CompanyDetails company : companies)
				options.add(LAF.Button.common(new ChooseCompanyAction(company)));

			setLayout(new BorderLayout());

			JComponent content = AdminManagerWRP.buildContent_Titled("Choose one of your Companies", LAF.Area.sPane(PanelFactory.newHuggingPanelN(options), 20, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
			add(content);
		}

		private class ChooseCompanyAction extends AbstractAction
		{
			private final CompanyDetails details;

			private ChooseCompanyAction(CompanyDetails details)
			{
				super(details.getCompanyName());

				this.details = details;
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Action events arrive on the event thread, so calling showCompany here meets its
				// check; the chosen tabs replace this chooser.
				showCompany(this.details);
			}
		}
	}
}
