/*
 * Builds a card whose content triggers a LoginLogic blocker task. That task connects, loads the
 * publishers linked to the user, and replaces this card with the next one. The next card is a
 * message when there are no publishers or when the campaign's stored publisher is not among them.
 * It is the product list when the stored publisher matches or only one publisher exists, and a
 * chooser when there are several. The live connection stays open only when it is handed to the
 * product list; otherwise it is closed in a finally block.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.laf.card.AbstractCard;
import com.calsatro.d20.laf.card.MessageCard;
import com.calsatro.d20server.communications.interfaces.DLCCreatorServices;
import com.calsatro.d20server.communications.messages.CompanyDetails;
import com.calsatro.transport2.common.exceptions.AuthorizationException;
import com.lorbenix.common.control.exception.UserCancelledException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

final class WelcomeCard extends AbstractCard {
	private static final Logger LOG = Logger.getLogger(LoginLogic.class);

	/**
	 * An authorization failure is logged at debug level and any other failure shows an error
	 * dialog. Both return an empty list, which LoginLogic shows as the no-publishers card.
	 */
	private List<CompanyHandle> loadCompanies(final GMLive live) {
		try {
			final DLCCreatorServices creator = live.peekCreator();
			final List<CompanyDetails> companies = creator.getAssociatedCompanies();

			final List<CompanyHandle> handles = new ArrayList<CompanyHandle>(companies.size());
			for (final CompanyDetails company : companies)
				handles.add(new CompanyHandle(company));
			return handles;
		} catch (AuthorizationException ae) {
			LOG.debug("Expected authorization failure", ae);
			return Collections.emptyList();
		} catch (final Exception e) {
			D20LF.Dlg.showError(peekWRP(), "Failed to ascertain Publishers", e);
			return Collections.emptyList();
		}
	}

	@Override
	protected JComponent buildContent() {
		new LoginLogic();

		return LAF.Area.clear();
	}

	private class InvalidCompanyCard extends MessageCard {
		InvalidCompanyCard(CompanyHandle companyHandle) {
			// The publisher's name is inserted into the HTML message in bold.
			super("This Campaign is already configured for publishing for <b>" + companyHandle.getName() + "</b> and you are not currently associated with that Publisher.<br><br>Please contact Support if you have questions.");
		}
	}

	private class NoCompaniesCard extends MessageCard {
		NoCompaniesCard(){
			super("The current Gamedeck User is not associated with any Publishers. Please contact Gamedeck if you wish to publish content to the Gamedeck Marketplace.");
		}

		@Override
		protected JComponent buildCenterContent() {
			// Puts the padded message at the top and a floating contact button at the bottom,
			// centred vertically as a whole.
			final JComponent outer = LAF.Area.clear(0, 2);
			outer.setBorder(D20LF.Brdr.padded(8));

			outer.add(super.buildCenterContent(), BorderLayout.NORTH);

			outer.add(LAF.Area.Floating.horizontal(LAF.Button.contact(peekWRP())), BorderLayout.SOUTH);

			return LAF.Area.Floating.vertical(outer);
		}

	}

	private class LoginLogic extends AbstractBlockerControl {
		@Override
		protected void doLogic() {
			try {
				final ProductPublisherWRP publisherWRP = (ProductPublisherWRP) peekWRP();
				final GMLive live = publisherWRP.connect();

				// The connection stays open only when it is handed over to AllProductsCard
				boolean disconnectLive = true;
				try {
					publisherWRP.peekBlocker().updateMessage("Establishing access...");

					final List<CompanyHandle> companies = loadCompanies(live);
					if (companies.isEmpty())
						publisherWRP.pokeCard(new NoCompaniesCard());
					else {
						final ProductPublisherModel publisherModel = publisherWRP.peekModel();

						if (publisherModel.hasCompany()) {
							final CompanyHandle publisher = publisherModel.getCompany();
							// The membership test relies on CompanyHandle equality between the
							// stored handle and the ones loaded from the server.
							if (!companies.contains(publisher))
								pokeCard(new InvalidCompanyCard(publisher));
							else {
								pokeCard(new AllProductsCard(live));
								disconnectLive = false;
							}
						} else if (companies.size() == 1) {
							// With exactly one publisher and none stored, it is chosen and saved
							// without asking.
							publisherModel.setCompany(companies.get(0));
							publisherWRP.saveModel();

							pokeCard(new AllProductsCard(live));
							disconnectLive = false;
						} else {
							// Clears the progress text before handing the choice to the user.
							peekBlocker().updateMessage("");
							pokeCard(new ChooseCompanyCard(companies));
						}
					}
				} finally {
					if (disconnectLive)
						live.disconnect();
				}
			} catch (UserCancelledException uce) {
				// A cancellation raised while connecting or loading closes the whole window.
				disposeWindow();
			}
		}
	}
}
