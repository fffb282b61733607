/*
 * An admin-only panel under the edit form that gifts one product to a user found by username
 * through the inherited username action. A single match asks for confirmation, then sends the
 * user's id and the product's file specifier to the creator service. Several matches get the
 * shared too-many-matches message.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.d20server.communications.messages.UserDetails;

import java.util.List;

import javax.swing.Action;

final class GiftProductArea extends AbstractUserActionArea {

	private final ProductMetaData product;


	GiftProductArea( MyProductsArea productsArea, ProductMetaData product ) {
		super( productsArea.wrp(), productsArea.blocker() );
		this.product = product;
	}

	@Override
	protected Action buildAction() {
		return new GiftAction();
	}

	private class GiftAction extends UsernameAction {
		private GiftAction() {
			GiftAction.this.putValue( Action.NAME, "Gift" );
		}

		@Override
		protected String msg() {
			return "Gifting...";
		}

		@Override
		protected String one(UserDetails user) {
			// The returned string is a status for the base class. After an error is shown, it
			// returns "Resuming...".
			try {
				String confirmation =
					"Gift this product to:\n  "+
					AbstractUserActionArea.formatUser( user )+" ?";
				if( D20LF.Dlg.showConfirmation( GiftProductArea.this._blocker, confirmation)) {
					GiftProductArea.this._wrp.svcCreator().giftProductToUser(
							user.getID(),
							GiftProductArea.this.product.getFileSpecifier() );
					return "Successfully gifted.";
				} else {
					return "Canceled gift.";
				}
			} catch (Exception e) {
				D20LF.Dlg.showError( GiftProductArea.this._blocker, "Failed to gift product", e );
			}
			return "Resuming...";
		}

		@Override
		protected String many(List<UserDetails> users) {
			return tooManyMatchesMsg( users );
		}
	}
}
