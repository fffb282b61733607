/*
 * Gives a per-user action area that gifts one fixed product to a single looked-up user after a
 * confirmation. The base area handles the lookup and calls one for a single match or many for
 * several matches. The gift is sent through the creator service using the user's ID and the
 * product's file specifier. Each call returns a status text, and a failed gift shows an error
 * dialog and returns "Resuming...".
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.UserDetails;

import java.util.List;

import javax.swing.Action;

final class GiftProductArea extends AbstractUserActionArea {

	private final ProductMetaData product;

	GiftProductArea(MyProductsArea productsArea, ProductMetaData product) {
		super(productsArea.wrp(), productsArea.blocker());
		this.product = product;
	}

	@Override
	protected Action buildAction() {
		return new GiftAction();
	}

	private class GiftAction extends UsernameAction {

		private GiftAction() {
			this.putValue(NAME, "Gift");
		}

		@Override
		protected String msg() {
			return "Gifting...";
		}

		@Override
		protected String one(final UserDetails user) {
			try {
				final String question = "Gift this product to:\n" + "  " + formatUser(user) + " ?";
				if (D20LF.Dlg.showConfirmation(GiftProductArea.this._blocker, question)) {
					GiftProductArea.this._wrp.svcCreator().giftProductToUser(user.getID(), GiftProductArea.this.product.getFileSpecifier());
					return "Successfully gifted.";
				} else {
					return "Canceled gift.";
				}
			} catch (Exception e) {
				D20LF.Dlg.showError(GiftProductArea.this._blocker, "Failed to gift product", e);
				return "Resuming...";
			}
		}

		@Override
		protected String many(final List<UserDetails> users) {
			return tooManyMatchesMsg(users);
		}
	}
}
