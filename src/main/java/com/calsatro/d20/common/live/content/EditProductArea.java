/*
 * Shows an editor for one product's metadata with Apply, Revert, Gift and Recover buttons, and,
 * for admins only, the published and deleted flags plus a per-user gift area. Unapplied edits
 * survive the editor being rebuilt: defer stores a built copy in a static map keyed by product id,
 * and the next editor for that id starts from that copy with Apply and Revert already enabled.
 * Apply validates the fields and an optional replacement folder, then inside a blocker optionally
 * uploads the folder, then sends the metadata, and for admins the changed flags. On success it
 * clears the deferred entry and refreshes the products area.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.D20;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20server.communications.interfaces.DLCAdminServices;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.calsatro.lf.MinPause;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class EditProductArea extends JComponent {

	// Unapplied edits, keyed by product id, kept until applied or reverted
	private static Map<Integer, ProductMetaData> deferredProducts = new HashMap<Integer, ProductMetaData>();

	private final MyProductsArea productsArea;

	private JTextField idField, fileSpecifierField, nameField, categoryField, priceField, descriptionUrlField, publisherField, thumbnailUrlField, fullImageUrlField;
	private JCheckBox publishedCheck;
	private JTextField replacementPathField;
	private JCheckBox deletedCheck;

	private JButton applyButton, revertButton;
	/**
	 * Set to true by ApplyLogic.work after a successful update and read by defer, so an applied
	 * editor never re-stores its edits; volatile because it is written from inside the blocker's
	 * work method.
	 */
	volatile private boolean applied;

	/**
	 * Either the deferred copy for this id or, when none exists, the same object as serverProduct;
	 * buildProduct falls back to its values, and it supplies the map key and the file specifier
	 * for admin calls.
	 */
	private final ProductMetaData originalProduct;
	// The product as passed in, before any deferred edits were restored
	private final ProductMetaData serverProduct;
	private final boolean isAdmin;

	EditProductArea(ProductMetaData originalProduct, MyProductsArea productsArea) {
		this.productsArea = productsArea;
		this.isAdmin = productsArea.wrp().isAdmin();
		this.serverProduct = originalProduct;
		Integer key = keyOf(originalProduct);
		boolean deferred;

		// A deferred copy replaces the passed product as the source for every field, and the
		// deferred flag later enables Apply and Revert so the restored edits can be applied or
		// dropped.
		if (deferredProducts.containsKey(key)) {
			this.originalProduct = deferredProducts.get(key);
			deferred = true;
		} else {
			this.originalProduct = originalProduct;
			deferred = false;
		}

		buildFields(this.originalProduct);

		JComponent fileSpecifierPanel = PanelFactory.newClearPanel(new BorderLayout(4, 0));
		fileSpecifierPanel.add(this.idField, BorderLayout.EAST);
		fileSpecifierPanel.add(this.fileSpecifierField, BorderLayout.CENTER);

		// Parallel to the ui array below: both hold 12 entries, and a null label pairs with the
		// published checkbox, the empty spacer panel and the deleted checkbox.
		final String[] labels = new String[] { "Id", null, "Name", "Publisher", "Category", "Price", "Desc. URL", "Pic URL", "Thumb URL", null, "Update Folder", null };

		JComponent replacementFolderPanel = LAF.Area.clear(new BorderLayout(2, 0));
		replacementFolderPanel.add(this.replacementPathField, BorderLayout.CENTER);
		replacementFolderPanel.add(LAF.Button.common(new PathAction()), BorderLayout.EAST);

		final JComponent[] ui = new JComponent[] { fileSpecifierPanel, this.publishedCheck, this.nameField, this.publisherField, this.categoryField, PanelFactory.newHuggingPanelW(this.priceField), this.descriptionUrlField, this.fullImageUrlField, this.thumbnailUrlField, PanelFactory.newClearPanel(), replacementFolderPanel, this.deletedCheck };

		/*
		 * Main Panel
		 */

		JComponent centerPanel = PanelFactory.newHuggingPanelN(D20LF.Pnl.labeled(labels, ui));

		/*
		 * Action Panel
		 */

		JComponent leftButtonPanel = LAF.Area.clear(new BorderLayout(1, 0));

		leftButtonPanel.add(LAF.Button.common(new MassGiftAction()), BorderLayout.WEST);

		AdminManagerWRP wrp = productsArea.wrp();
		// RecoverAction receives originalProduct, which may be the deferred copy rather than the
		// product as passed in.
		leftButtonPanel.add(LAF.Button.common(new RecoverAction(this.originalProduct, productsArea.blocker(), wrp.svcCreator(), wrp.svcCatalog())), BorderLayout.EAST);

		JComponent actionButtonsPanel = LAF.Area.clear(new BorderLayout(2, 0));
		actionButtonsPanel.add(leftButtonPanel, BorderLayout.WEST);

		// The buttons are stored in fields here because setActionsEnabled near the end of the
		// constructor and the Changer listeners both act on them.
		actionButtonsPanel.add(this.revertButton = LAF.Button.common(new RevertAction()), BorderLayout.EAST);
		actionButtonsPanel.add(this.applyButton = LAF.Button.common(new ApplyAction()), BorderLayout.CENTER);

		JComponent southPanel = LAF.Area.clear(new BorderLayout(0, 8));
		southPanel.add(actionButtonsPanel, BorderLayout.NORTH);
		// The per-user gift area is built for admins only, and it is bound to originalProduct.
		if (this.isAdmin) {
			southPanel.add(new GiftProductArea(productsArea, this.originalProduct), BorderLayout.SOUTH);
		}

		/*
		 * Finish
		 */

		this.setLayout(new BorderLayout());
		this.add(centerPanel);
		this.add(southPanel, BorderLayout.SOUTH);
		this.setBorder(D20LF.Brdr.padded(4));
		// Apply and Revert start disabled for a fresh product and enabled for a restored deferred
		// one; after this, any edit reported by Changer enables them.
		setActionsEnabled(deferred);
		this.applied = false;
	}

	private void setActionsEnabled(boolean enable) {
		this.applyButton.setEnabled(enable);
		this.revertButton.setEnabled(enable);
	}

	/**
	 * Shared by every editable field and, for admins, by both checkboxes; the first reported
	 * change enables Apply and Revert, and nothing here disables them again.
	 */
	private class Changer extends ContentChangedAdapter {
		@Override
		protected void recognizeChange() {
			setActionsEnabled(true);
		}
	}

	/**
	 * Each text field receives its initial text before the listener is attached, so filling the
	 * form does not mark it as changed.
	 */
	private void buildFields(ProductMetaData product) {
		Changer changer = new Changer();
		boolean deleted = product.isDeleted();

		final int widthEle = 14;

		this.idField = D20LF.T.field(Integer.toString(product.getId()), widthEle, 4);
		this.idField.setEditable(false);

		this.fileSpecifierField = D20LF.T.field(product.getFileSpecifier(), widthEle);
		this.fileSpecifierField.setEditable(false);

		this.nameField = D20LF.T.field(product.getName(), widthEle);
		this.nameField.getDocument().addDocumentListener(changer);

		this.categoryField = D20LF.T.field(product.getCategory(), widthEle);
		this.categoryField.getDocument().addDocumentListener(changer);

		// Three columns wide; buildProduct still parses this text and rejects or replaces anything
		// Integer.parseInt cannot read.
		this.priceField = D20LF.T.fieldNonNegInt(Integer.toString(product.getPrice()), widthEle);
		this.priceField.setColumns(3);
		this.priceField.getDocument().addDocumentListener(changer);

		this.descriptionUrlField = D20LF.T.field(product.getDescriptionURL(), widthEle);
		this.descriptionUrlField.getDocument().addDocumentListener(changer);

		this.publisherField = D20LF.T.field(product.getPublisher(), widthEle);
		this.publisherField.getDocument().addDocumentListener(changer);

		this.thumbnailUrlField = D20LF.T.field(product.getThumbnailURL(), widthEle);
		this.thumbnailUrlField.getDocument().addDocumentListener(changer);

		this.fullImageUrlField = D20LF.T.field(product.getFullImageURL(), widthEle);
		this.fullImageUrlField.getDocument().addDocumentListener(changer);

		this.publishedCheck = D20LF.Bttn.check("Published");
		this.publishedCheck.setSelected(product.isPublished());
		this.publishedCheck.setToolTipText("Only published products will appear in the Marketplace. Admin only");

		this.deletedCheck = D20LF.Bttn.check("Deleted");
		this.deletedCheck.setSelected(deleted);
		this.deletedCheck.setToolTipText("Deleted products will not appear in the Marketplace. Admin only");

		// Non-admins see both flags but cannot toggle them, so their flag values in buildProduct
		// stay as loaded.
		if (this.isAdmin) {
			this.publishedCheck.addActionListener(changer);
			this.deletedCheck.addActionListener(changer);
			// Toggling Deleted disables every other editable field and re-enabling it restores
			// them; the Deleted box itself always stays usable for admins.
			this.deletedCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setEditingEnabled(deletedCheck.isSelected());
				}
			});
		} else {
			this.publishedCheck.setEnabled(false);
			this.publishedCheck.setToolTipText("Only Marketplace Admins may publish");

			this.deletedCheck.setEnabled(false);
			this.deletedCheck.setToolTipText("Only Marketplace Admins may delete");
		}

		this.replacementPathField = D20LF.T.field("", widthEle);
		this.replacementPathField.getDocument().addDocumentListener(changer);
		this.replacementPathField.setToolTipText("The path to the local target directory that contains replacement assets files for the uploaded product file");

		// Applies the loaded deleted state, so a deleted product opens with its fields disabled.
		setEditingEnabled(deleted);
	}

	/**
	 * Takes the deleted state, not an enable flag: true disables editing. Published is re-enabled
	 * only for admins, and id and file specifier are read-only anyway.
	 */
	private void setEditingEnabled(boolean deleted) {
		boolean enable = !deleted;
		this.nameField.setEnabled(enable);
		this.categoryField.setEnabled(enable);
		this.priceField.setEnabled(enable);
		this.descriptionUrlField.setEnabled(enable);
		this.publisherField.setEnabled(enable);
		this.thumbnailUrlField.setEnabled(enable);
		this.fullImageUrlField.setEnabled(enable);
		this.publishedCheck.setEnabled(enable && this.isAdmin);
		this.replacementPathField.setEnabled(enable);
	}

	private String currentFileSpecifier() {
		return this.fileSpecifierField.getText();
	}

	/**
	 * With showWarnings true, an empty category or publisher or an unparseable price focuses that
	 * field and throws a message the user sees; with false, each such field falls back to
	 * originalProduct's value instead. Name and the URLs are accepted as they are, even when
	 * empty.
	 */
	private ProductMetaData buildProduct(boolean showWarnings) throws UserVisibleException {
		String fileSpecifier = currentFileSpecifier();
		String name = this.nameField.getText();

		String category = this.categoryField.getText().trim();
		if (category.isEmpty()) {
			if (showWarnings) {
				this.categoryField.requestFocus();
				throw new UserVisibleException("Please provide a Category");
			} else {
				// For example, a category cleared to spaces is trimmed to "" and, when deferring,
				// replaced by the loaded category, so a deferred copy never holds an empty
				// category.
				category = this.originalProduct.getCategory();
			}
		}

		int price;
		try {
			// Text such as "12a" or an empty field throws here; Apply then reports an error, while
			// defer keeps the loaded price.
			price = Integer.parseInt(this.priceField.getText());
		} catch (NumberFormatException nfe) {
			if (showWarnings) {
				this.priceField.requestFocus();
				throw new UserVisibleException("Please provide a valid Price");
			} else {
				price = this.originalProduct.getPrice();
			}
		}

		String descURL = this.descriptionUrlField.getText().trim();

		String publisher = this.publisherField.getText().trim();
		if (publisher.isEmpty()) {
			if (showWarnings) {
				this.publisherField.requestFocus();
				throw new UserVisibleException("Please provide a Publisher");
			} else {
				publisher = this.originalProduct.getPublisher();
			}
		}

		String thumbURL = this.thumbnailUrlField.getText().trim();
		String fullImageURL = this.fullImageUrlField.getText().trim();
		// Owner id comes from the products area's company rather than from the loaded product, and
		// the minimum version is always the running client's version.
		int ownerID = this.productsArea._company.getId();
		String minVers = D20.VERSION;

		ProductMetaData product = new ProductMetaData(fileSpecifier, name, category, price, descURL, publisher, thumbURL, fullImageURL, ownerID, minVers);

		// Id is read-only field, just copy from the original
		product.setId(Integer.parseInt(this.idField.getText()));
		// Copied for every user; for non-admins the boxes are disabled, so they carry the loaded
		// values.
		product.setPublished(this.publishedCheck.isSelected());
		product.setDeleted(this.deletedCheck.isSelected());

		return product;
	}

	private class ApplyAction extends AbstractAction {
		private ApplyAction() {
			super("Apply");
		}

		/**
		 * Both the fields and the folder are checked here, before ApplyLogic is created, so
		 * invalid input shows an error and nothing is sent.
		 */
		public void actionPerformed(ActionEvent e) {
			final ProductMetaData product;
			final File replacementFolder;
			try {
				product = buildProduct(true);
				replacementFolder = getReplacementFolder();
			} catch (UserVisibleException vet) {
				D20LF.Dlg.showError(EditProductArea.this, vet);
				return;
			}

			class ApplyLogic extends BlockerControl {

				public ApplyLogic() {
					// Uses the products area's blocker, and the thread is started from the
					// constructor, so creating an ApplyLogic is enough to run the update.
					super(ApplyLogic.class.getName(), "Applying...", EditProductArea.this.productsArea.blocker(), false);
					startThread();
				}

				@Override
				protected void work() {
					boolean success = true;

					// Created before any work and concluded once at the end; every failure path
					// sets success instead of returning, so conclude is always reached.
					MinPause pause = new MinPause(1500L);

					try {
						// A null folder means the replacement path was left empty, and then only
						// metadata is sent.
						if (null != replacementFolder) {
							BlockerView blocker = EditProductArea.this.productsArea.blocker();
							final Stoppable stoppable = new Stoppable();
							// The cancel button signals the Stoppable passed to uploadFolder and
							// is removed in finally, so it never outlives this upload.
							blocker.setCancelButton(LAF.Button.stopperCancel(stoppable));
							try {
								CreateNewProductWRP.validateFolder(replacementFolder);
								CreateNewProductWRP.uploadFolder(EditProductArea.this.productsArea.wrp().svcCreator().requestDLCFileUpload(product, true), product, replacementFolder, EditProductArea.this.productsArea.blocker(), stoppable);
							} catch (Stoppable.DeathSignaledException dse) {
								D20LF.Dlg.showInfo(EditProductArea.this, "Upload canceled; Product may have been still updated.");
								// A cancelled or failed upload leaves success false, which skips
								// the metadata update, the flag calls and the refresh.
								success = false;
							} catch (Exception e) {
								D20LF.Dlg.showError(EditProductArea.this, "Failed to upload", e);
								success = false;
							} finally {
								blocker.removeCancelButton();
							}
						}
						// The metadata goes first. Then the published and deleted flags are each
						// sent only when they differ from the product as passed in, addressed by
						// originalProduct's file specifier.
						if (success) {
							EditProductArea.this.productsArea.wrp().svcCreator().updateProductInfo(product);

							if (EditProductArea.this.isAdmin) {
								DLCAdminServices msas = EditProductArea.this.productsArea.wrp().svcAdmin();
								boolean newPublished = product.isPublished();
								// Compared against serverProduct rather than originalProduct,
								// because a deferred copy may already hold the new flag and would
								// hide a change the server has not yet received.
								if (EditProductArea.this.serverProduct.isPublished() != newPublished)
									msas.publishProductInfo(EditProductArea.this.originalProduct.getFileSpecifier(), newPublished);

								boolean deleted = product.isDeleted();
								if (EditProductArea.this.serverProduct.isDeleted() != deleted)
									msas.deleteProductInfo(EditProductArea.this.originalProduct.getFileSpecifier(), deleted);
							}
						}
					} catch (Exception e) {
						D20LF.Dlg.showError(EditProductArea.this, "Failed to update", e);
						success = false;
					}

					// The deferred entry is removed only after the server calls succeed, so a
					// failed Apply keeps the edits available for defer and a later retry.
					if (success) {
						try {
							EditProductArea.this.applied = true;
							Integer key = keyOf(EditProductArea.this.originalProduct);
							deferredProducts.remove(key);
							EditProductArea.this.productsArea.refresh();
						} catch (Exception e) {
							D20LF.Dlg.showError(EditProductArea.this, "Failed to refresh", e);
						}
					}
					pause.conclude();
				}

			}
			new ApplyLogic();
		}

		/**
		 * An empty trimmed path returns null, meaning no upload; a path that is not an existing
		 * directory focuses the field and throws with its absolute path.
		 */
		private File getReplacementFolder() throws UserVisibleException {
			String replacePath = EditProductArea.this.replacementPathField.getText().trim();
			if (!replacePath.isEmpty()) {
				final File replacementFolder = new File(replacePath);
				if (!replacementFolder.isDirectory()) {
					EditProductArea.this.replacementPathField.requestFocus();
					throw new UserVisibleException("Could not find folder: " + replacementFolder.getAbsolutePath());
				}
				return replacementFolder;
			} else {
				return null;
			}
		}
	}

	/**
	 * After confirmation, drops the deferred copy and asks the products area to restore
	 * the product as passed in.
	 */
	private class RevertAction extends AbstractAction {
		private RevertAction() {
			super("Revert");
		}

		public void actionPerformed(ActionEvent e) {
			if (D20LF.Dlg.showConfirmation(EditProductArea.this, "All changes to the Product will be reverted. Continue?"))
				revertLocal();
		}

		private void revertLocal() {
			deferredProducts.remove(keyOf(EditProductArea.this.originalProduct));
			EditProductArea.this.productsArea.revertProductTo(EditProductArea.this.serverProduct);
		}
	}

	/**
	 * Stores edits only when they were neither applied nor left untouched, since Apply is enabled
	 * by an edit or a restored copy. It overwrites any earlier entry for the same id, and because
	 * buildProduct gets false, invalid fields fall back to loaded values rather than throwing; any
	 * other exception is only logged.
	 */
	void defer() {
		if (!this.applied && this.applyButton.isEnabled()) {
			try {
				deferredProducts.put(keyOf(this.originalProduct), buildProduct(false));
			} catch (Exception exp) {
				LoggingManager.severe(EditProductArea.class, "Unexpected error deferring", exp);
			}
		}
	}

	/**
	 * The product id, boxed, is the sole key, so two editors for the same id share one deferred
	 * entry.
	 */
	private static Integer keyOf(ProductMetaData originalProduct) {
		return originalProduct.getId();
	}

	private class MassGiftAction extends AbstractAction {

		MassGiftAction() {
			super("Gift...");
			this.putValue(SHORT_DESCRIPTION, "Brings up a window to mass-gift this product to a list of Usernames");
		}

		public void actionPerformed(ActionEvent e) {
			// Reads the read-only file specifier field, which always shows originalProduct's
			// specifier.
			String fSpec = currentFileSpecifier();
			CreatorMassGiftWRP wrp = new CreatorMassGiftWRP(fSpec, EditProductArea.this.productsArea.wrp().svcCreator());
			wrp.showDialog(EditProductArea.this);
		}
	}

	private class PathAction extends AbstractAction {
		PathAction() {
			super("Path");
			this.putValue(SHORT_DESCRIPTION, "Opens a file chooser to browse to the replacement Content Folder");
		}

		/**
		 * Cancelling the chooser leaves the path unchanged; a chosen folder sets the text, which
		 * Changer reports as an edit.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				File selection = FileChooserFactory.showBasicOpenDirectoryChooser(EditProductArea.this, null);
				EditProductArea.this.replacementPathField.setText(selection.getAbsolutePath());
			} catch (UserCancelledException uce) {
				;
			}
		}
	}
}
