/*
 * Tab for one company that lists its products and its associated users side by side and gifts
 * selected products to selected users. Each time the component is shown, a background task fetches
 * both lists and hands them to the event thread, which replaces the list models. The gift button
 * checks the selections, asks for confirmation, then a worker task calls the service once for each
 * product and user pair, updating the blocker message as it goes. The two JLists are the shared
 * state between loading and gifting.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.live.market.MarketLAF;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.UserDetails;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;

final class MyCompanyArea extends JComponent
{
	static final String TAB_NAME = "My Company";

	private final AdminManagerWRP adminWrp;

	private final CompanyDetails details;

	private final BlockerView blocker;

	private final JList productList, userList;

	MyCompanyArea(AdminManagerWRP adminWrp_, CompanyDetails company)
	{
		this.adminWrp = adminWrp_;
		this.details = company;

		this.productList = D20LF.Spcl.list();
		this.userList = D20LF.Spcl.list();

		JComponent lists = LAF.Area.clear(new GridLayout(1, 2, 2, 0));
		lists.add(AdminManagerWRP.buildContent_Titled("Products", LAF.Area.sPane(this.productList)));
		lists.add(AdminManagerWRP.buildContent_Titled("Users", LAF.Area.sPane(this.userList)));

		JComponent content = LAF.Area.clear();
		content.add(lists, BorderLayout.CENTER);
		content.add(LAF.Button.common(new GiftAction()), BorderLayout.SOUTH);

		this.blocker = MarketLAF.Area.blocker(content);
		this.blocker.setAnimated(true);

		setLayout(new BorderLayout());
		add(blocker, BorderLayout.CENTER);

		// Loading happens on every componentShown rather than once, so switching back to this tab
		// refetches both lists and replaces their models.
		this.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent e)
			{
				new InititializeLogic();
			}
		});
	}

	/**
	 * A fresh model is built each time, so entries from an earlier load never remain.
	 */
	private void showProducts(List<ProductMetaData> products)
	{
		DefaultListModel model = new DefaultListModel();

		for (ProductMetaData meta : products)
			model.addElement(new ProductMetaDataWrapper(meta));

		this.productList.setModel(model);
	}

	private void showUsers(List<UserDetails> users)
	{
		DefaultListModel model = new DefaultListModel();

		for (UserDetails user : users)
			model.addElement(new UserDetailsWrapper(user));

		this.userList.setModel(model);
	}

	/**
	 * Copies the selected list values into a typed list, in the order the JList returns them.
	 */
	private List<ProductMetaDataWrapper> selectedProducts()
	{
		Object[] selectedValues = this.productList.getSelectedValues();
		List<ProductMetaDataWrapper> values = new ArrayList<>(selectedValues.length);
		for (Object o : selectedValues)
			values.add((ProductMetaDataWrapper) o);
		return values;
	}

	private List<UserDetailsWrapper> selectedUsers()
	{
		Object[] selectedValues = this.userList.getSelectedValues();
		List<UserDetailsWrapper> values = new ArrayList<>(selectedValues.length);
		for (Object o : selectedValues)
			values.add((UserDetailsWrapper) o);
		return values;
	}

	private class InititializeLogic extends BlockerControl
	{
		private InititializeLogic()
		{
			super(InititializeLogic.class.getName(), "Initializing...", blocker, false);

			startThread();
		}

		@Override
		protected void work()
		{
			// Holding the monitor on this area makes loads started by repeated show events fetch
			// one at a time.
			synchronized (MyCompanyArea.this)
			{
				DLCCreatorServices service = adminWrp.svcCreator();

				// Products come through the static helper on MyProductsArea, so this tab lists the
				// same products as that one.
				final List<ProductMetaData> products = MyProductsArea.getProductsForCompany(service, details);

				final List<UserDetails> users = service.getUsersAssociatedWithCompany(details.getId());

				// Both models are swapped in one event-thread task, so the two lists update
				// together.
				SwingSafe.runLater(new SafeRunnable("doIt")
				{
					@Override
					protected void safeRun()
					{
						showProducts(products);
						showUsers(users);
					}
				});
			}
		}
	}

	private class GiftAction extends AbstractAction
	{
		private GiftAction()
		{
			super("Gift Selected Products");
			putValue(SHORT_DESCRIPTION, "Gift the selected Products to the selected Users");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The selections are read on the event thread at click time, and GiftTask uses these
			// copies, so changing the selection while gifting has no effect on it.
			final List<ProductMetaDataWrapper> products = selectedProducts();
			if(products.isEmpty())
			{
				D20LF.Dlg.showError(blocker, "Select at least one Product");
				return;
			}

			final List<UserDetailsWrapper> users = selectedUsers();
			if(users.isEmpty())
			{
				D20LF.Dlg.showError(blocker, "Select at least one User");
				return;
			}

			// For example, 2 products and 3 users give "Gift 2 Product(s) to 3 User(s)?", and
			// cancelling stops before any task starts.
			StringBuilder txt = new StringBuilder("Gift ").append(products.size()).append(" Product(s) to ").append(users.size()).append(" User(s)?");
			if(!D20LF.Dlg.showConfirmation(blocker, txt.toString()))
				return;

			class GiftTask extends BlockerControl
			{
				GiftTask()
				{
					super(GiftTask.class, "Gifting...", blocker);

					startThread();
				}
				@Override
				protected void work()
				{
					DLCCreatorServices service = adminWrp.svcCreator();

					// Every product is sent to every user, so 2 products and 3 users make 6
					// service calls, one after another.
					for(ProductMetaDataWrapper meta : products)
					{
						String fileSpecifier = meta.metaData.getFileSpecifier();

						for(UserDetailsWrapper user : users)
							try
							{
								// Each call sits between creating a MinPause of 1000 ms and
								// calling conclude on it after the call returns.
								MinPause conclude = new MinPause(1000L);

								blocker.updateMessage("Gifting "+fileSpecifier+" to "+user._user.getUsername()+"...");

								service.giftProductToUser(user._user.getID(), fileSpecifier);

								conclude.conclude();
							}
							catch(Exception ex)
							{
								String text = new StringBuilder("Failed to gift: ").append(fileSpecifier).append(" to: ").append(user._user.getUsername()).toString();
								LoggingManager.severe(GiftTask.class, text, ex);
								D20LF.Dlg.showError(blocker, text, ex);
							}
					}
				}
			}

			new GiftTask();
		}
	}

	/**
	 * The list shows a product by its file specifier, and compareTo orders products by that
	 * specifier ignoring case.
	 */
	private static class ProductMetaDataWrapper implements Comparable<ProductMetaDataWrapper>
	{
		private final ProductMetaData metaData;

		private ProductMetaDataWrapper(ProductMetaData metaData)
		{
			this.metaData = metaData;
		}

		@Override
		public String toString()
		{
			return this.metaData.getFileSpecifier();
		}

		@Override
		public int compareTo(ProductMetaDataWrapper o)
		{
			return this.metaData.getFileSpecifier().compareToIgnoreCase(o.metaData.getFileSpecifier());
		}
	}
}
