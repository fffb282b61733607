/*
 * Card that recovers an existing product into a directory the user picks. OK checks that the
 * directory exists, then starts a blocker task that connects, downloads into a temp file and
 * recovers into a product-named folder under the chosen directory. On success the user may open
 * that folder, and the card returns to the all-products card. Cancel returns there at once. Errors
 * are shown in dialogs.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserVC;
import com.calsatro.d20.common.live.LiveConnectionException;
import com.calsatro.d20.common.live.content.MyProductsArea;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.card.AbstractCard;
import com.calsatro.d20.laf.card.OKCancelCard;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;

final class RecoverProductCard extends OKCancelCard {

	private final AllProductsCard allProductsCard;
	private final ProductMetaData productData;

	private FileChooserVC fileChooser;

	RecoverProductCard(AllProductsCard allProductsCard, ProductMetaData productData) {
		this.allProductsCard = allProductsCard;
		this.productData = productData;
	}

	/**
	 * Reached only after recoverProduct returns without throwing, so a failed recovery leaves the
	 * user on this card.
	 */
	private void onRecovered(File destDir) {
		if (D20LF.Dlg.showConfirmation(peekWRP(), this.productData.getName() + " has been successfully recovered. Do you wish to browse to its location?")) {
			try {
				Desktop.getDesktop().open(destDir);
			} catch (Exception x) {
				D20LF.Dlg.showError(peekWRP(), "Failed to show folder: " + destDir.getAbsolutePath(), x);
			}
		}

		// Control goes back to the all-products card whether or not the folder was opened.
		pokeCard(this.allProductsCard);
	}

	@Override
	protected JComponent buildCenterContent() {
		ProductPublisherWRP wrp = (ProductPublisherWRP) peekWRP();

		fileChooser = new FileChooserVC(wrp.peekDM(), RecoverProductCard.class.getName(), true);

		JComponent master = LAF.Area.clear();
		master.add(D20LF.Pnl.labeled("Destination Directory", fileChooser.buildView()));
		master.setBorder(D20LF.Brdr.padded(4));

		return LAF.Area.Floating.vertical(master);
	}

	@Override
	protected void recognizeOK() {
		try {
			// A missing directory throws here; the error dialog is shown and no recovery starts.
			String destDir = fileChooser.peekFilenameOrThrowIfNotExists();

			// The constructor starts the worker thread itself, so no reference needs to be kept.
			new RecoverLogic(destDir);
		} catch (UserVisibleException x) {
			D20LF.Dlg.showError(peekWRP(), x);
		}
	}

	@Override
	protected void recognizeCancel() {
		pokeCard(this.allProductsCard);
	}

	private class RecoverLogic extends AbstractCard.AbstractBlockerControl {

		private final String destDir;

		RecoverLogic(String destDir) {
			super("Recovering...", false);

			this.destDir = destDir;

			startThread();
		}

		@Override
		protected void doLogic() {
			ProductPublisherWRP wrp = (ProductPublisherWRP) RecoverProductCard.this.peekWRP();
			try {
				BlockerView blocker = RecoverProductCard.this.peekBlocker();

				Stoppable stoppable = new Stoppable();
				// The blocker's cancel button is tied to this Stoppable, which is also passed to
				// recoverProduct.
				LAF.Button.introduceCancel(blocker, stoppable);

				GMLive live = wrp.connect();
				try {
					File tempZip;
					// The temp file is marked for deletion on exit rather than deleted once
					// recovery finishes.
					try {
						tempZip = File.createTempFile("d20ProRecovery", ".tmp");
					} catch (IOException x) {
						throw new UserVisibleException("Failed to create temp file.");
					}
					tempZip.deleteOnExit();

					// The product folder is resolved from the chosen directory and the product
					// name before recovery writes into it.
					File destDirResolved = MyProductsArea.defineTargetDir(new File(this.destDir), RecoverProductCard.this.productData.getName());
					MyProductsArea.recoverProduct(live.peekCreator(), live.peekCatalog(), productData, tempZip, destDirResolved, blocker, stoppable);

					onRecovered(destDirResolved);
				} catch (UserVisibleException x) {
					D20LF.Dlg.showError(wrp, x);
				} catch (LiveConnectionException e) {
					D20LF.Dlg.showError(wrp, "Unable to communicate with Server", e);
				} catch (Exception e) {
					D20LF.Dlg.showError(wrp, "Unexpected exception", e);
				} finally {
					blocker.removeCancelButton();

					live.disconnect();
				}
			} catch (UserCancelledException e) {
				// cancelled by the user; nothing to do
			}
		}
	}

}
