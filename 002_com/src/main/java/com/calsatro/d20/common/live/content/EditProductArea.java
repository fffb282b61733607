/*
 * Shows and edits one product's metadata. The form starts from a pending edit stored for that
 * product id, or else from the product passed in. Every editable input reports to a shared change
 * listener that turns on Apply and Revert. Apply checks the form on the event thread, then a
 * background blocker task can upload a replacement folder, sends the info update, sends publish
 * and delete flag changes for admins, and refreshes the owning products area. defer() stores
 * unapplied edits in a static map keyed by product id, so a form rebuilt after a refresh starts
 * from them; Revert drops that entry and hands the baseline back to the products area.
 */
package com.calsatro.d20.common.live.content;

import com.calsatro.common.FileLibrary;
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
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * The owning products area supplies the service wrapper, the blocker view, the company, and the
 * refresh, revert and recovery calls used below.
 */
final class EditProductArea extends JComponent {

	//Keeps track of changes across refresh
	private static Map<Integer,ProductMetaData> deferredEdits = new HashMap<Integer,ProductMetaData>();
	
	
	private final MyProductsArea productsArea;

	private JTextField idField;
	private JTextField fileSpecifierField;
	private JTextField nameField, categoryField, priceField, descUrlField, publisherField;
	private JTextField thumbUrlField, picUrlField;
	private JCheckBox publishedBox;
	private JTextField updateFolderField;
	private JCheckBox deletedBox;
	private JButton applyButton, revertButton;

	/**
	 * The apply worker thread sets this after a successful update; defer() reads it and then does
	 * not store the edits again.
	 */
	private volatile boolean applied;

	/**
	 * Baseline for the form. This may be deferred edits rather than the server copy.
	 */
	private final ProductMetaData original;
	/**
	 * The product as passed in. Publish and delete changes are detected against it.
	 */
	private final ProductMetaData serverCopy;
	/**
	 * Read once from the products area's wrapper. It decides whether the checkboxes are live,
	 * whether the gift panel is added, and whether publish and delete calls are sent.
	 */
	private final boolean isAdmin;
	
	EditProductArea(ProductMetaData product, MyProductsArea productsArea) {
		this.productsArea = productsArea;
		this.serverCopy = product;
		this.isAdmin = productsArea.wrp().isAdmin();
		
		
		boolean edited;
		Integer id = idOf( product );
		// When a stored edit exists, the form already differs from the server, so Apply and Revert
		// start enabled.
		if( deferredEdits.containsKey(id)) {
			this.original = deferredEdits.get(id);
			edited = true;
		} else {
			this.original = product;
			edited = false;
		}
		
		// The fields must exist before the label and field arrays below refer to them.
		initFields( this.original );


		JComponent idPanel = PanelFactory.newClearPanel(new BorderLayout(4, 0));
		idPanel.add( this.idField, BorderLayout.EAST);
		idPanel.add( this.fileSpecifierField, BorderLayout.CENTER );


		// The labels and fields arrays are matched by index, with twelve entries each. The null
		// labels pair with the Published and Deleted checkboxes and with the blank spacer panel.
		String[] labels = new String[]{
				"Id", null,
				"Name", "Publisher", "Category", "Price",
				"Desc. URL", "Pic URL", "Thumb URL",
				null,
				"Update Folder", null
			};
		JComponent updateFolderPanel = LAF.Area.clear(new BorderLayout(2, 0));
		updateFolderPanel.add( updateFolderField, BorderLayout.CENTER);
		updateFolderPanel.add(
				LAF.Button.common( new PathAction() ),
				BorderLayout.EAST);
		
		JComponent[] fields = new JComponent[]{
				idPanel, this.publishedBox,
				this.nameField, this.publisherField, this.categoryField, PanelFactory.newHuggingPanelW(this.priceField),
				this.descUrlField, this.picUrlField, this.thumbUrlField,
				PanelFactory.newClearPanel(),
				updateFolderPanel, this.deletedBox
		};


		
		
		
		// The command row holds Gift and Recover on the west, Apply in the centre and Revert on
		// the east.
		JComponent commandRow = LAF.Area.clear( new BorderLayout(2, 0) );

		JComponent massGiftPanel = LAF.Area.clear( new BorderLayout(1, 0) );
		massGiftPanel.add(
				LAF.Button.common( new MassGiftAction() ),
				BorderLayout.WEST);
		massGiftPanel.add(
				LAF.Button.common( new RecoverAction() ),
				BorderLayout.EAST);
		commandRow.add(massGiftPanel,
				BorderLayout.WEST);
		
		this.revertButton = LAF.Button.common( new RevertAction() );
		commandRow.add(this.revertButton,
				BorderLayout.EAST);
		this.applyButton = LAF.Button.common( new ApplyAction() );
		commandRow.add(this.applyButton,
				BorderLayout.CENTER);

		
		JComponent pnlAll = LAF.Area.clear( new BorderLayout( 0, 8 ));
		pnlAll.add(commandRow, BorderLayout.NORTH);
		if( isAdmin ){
			// The gift panel gets the baseline, which is the stored edit when one existed.
			pnlAll.add(
					new GiftProductArea(productsArea, this.original),
					BorderLayout.SOUTH);
		}

		
		setLayout( new BorderLayout());
		add( PanelFactory.newHuggingPanelN( D20LF.Pnl.labeled( labels, fields ) ));
		add(pnlAll, BorderLayout.SOUTH);
		setBorder( D20LF.Brdr.padded( 4 ) );
		
		
		// Otherwise the buttons stay off until the first change reaches Changer.
		setActionsEnabled( edited );
		
		this.applied = false;
	}

	/**
	 * Apply and Revert always switch together. After construction, only Changer calls this, and
	 * always with true, so once they are on nothing here turns them off.
	 */
	private void setActionsEnabled(boolean enabled) {
		this.applyButton.setEnabled( enabled );
		this.revertButton.setEnabled( enabled );
	}

	private void initFields(ProductMetaData pmd) {
		Changer changer = new Changer();
		boolean deleted = pmd.isDeleted();
		
		
		// The id and file specifier are shown read-only. buildProduct later parses the id back
		// from this text.
		this.idField = D20LF.T.field( Integer.toString( pmd.getId() ), 14, 4 );
		this.idField.setEditable( false );

		this.fileSpecifierField = D20LF.T.field( pmd.getFileSpecifier(), 14 );
		this.fileSpecifierField.setEditable( false );

		this.nameField = D20LF.T.field( pmd.getName(), 14);
		this.nameField.getDocument().addDocumentListener( changer );

		this.categoryField = D20LF.T.field( pmd.getCategory(), 14);
		this.categoryField.getDocument().addDocumentListener( changer );

		this.priceField = D20LF.T.fieldNonNegInt( Integer.toString( pmd.getPrice() ), 14);
		this.priceField.setColumns( 3 );
		this.priceField.getDocument().addDocumentListener( changer );

		this.descUrlField = D20LF.T.field( pmd.getDescriptionURL(), 14);
		this.descUrlField.getDocument().addDocumentListener( changer );

		this.publisherField = D20LF.T.field( pmd.getPublisher(), 14);
		this.publisherField.getDocument().addDocumentListener( changer );

		this.thumbUrlField = D20LF.T.field( pmd.getThumbnailURL(), 14);
		this.thumbUrlField.getDocument().addDocumentListener( changer );

		this.picUrlField = D20LF.T.field( pmd.getFullImageURL(), 14);
		this.picUrlField.getDocument().addDocumentListener( changer );




		this.publishedBox = D20LF.Bttn.check( "Published" );
		this.publishedBox.setSelected( pmd.isPublished() );
		// The publish and delete checkboxes are wired to Changer only for admins. For others they
		// are disabled and get a different tooltip.
		this.publishedBox.setToolTipText( "Only published products will appear in the Marketplace. Admin only" );
		
		this.deletedBox = D20LF.Bttn.check( "Deleted" );
		this.deletedBox.setSelected( deleted );
		this.deletedBox.setToolTipText( "Deleted products will not appear in the Marketplace. Admin only" );
		
		
		
		if( this.isAdmin ){
			this.publishedBox.addActionListener( changer );
			this.deletedBox.addActionListener( changer );
			// This listener is added after Changer, so toggling Deleted marks the form changed and
			// then locks or unlocks the other inputs.
			this.deletedBox.addActionListener(
					new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							updateEnabled( deletedBox.isSelected() );
						}});
		} else {
			this.publishedBox.setEnabled( false );
			this.publishedBox.setToolTipText( "Only Marketplace Admins may publish" );
			this.deletedBox.setEnabled( false );
			this.deletedBox.setToolTipText( "Only Marketplace Admins may delete" );
		}

		// The update folder always starts empty, even when the form is seeded from a stored edit,
		// because the product metadata does not hold it.
		this.updateFolderField = D20LF.T.field( "", 14);
		this.updateFolderField.getDocument().addDocumentListener( changer );
		this.updateFolderField.setToolTipText( "The path to the local target directory that contains replacement assets files for the uploaded product file" );

		// A product that is already deleted opens with its inputs locked.
		updateEnabled( deleted );
	}
	
	/**
	 * Deleting locks the editable inputs. The id, file specifier and Deleted box are left alone,
	 * so deletion can still be undone. Published also needs admin, so for non-admins it stays off
	 * even when the product is not deleted.
	 */
	private void updateEnabled(boolean deleted) {
		boolean enabled = !deleted;
		
		this.nameField.setEnabled( enabled );
		this.categoryField.setEnabled( enabled );
		this.priceField.setEnabled( enabled );
		this.descUrlField.setEnabled( enabled );
		this.publisherField.setEnabled( enabled );
		this.thumbUrlField.setEnabled( enabled );
		this.picUrlField.setEnabled( enabled );
		this.publishedBox.setEnabled( enabled && this.isAdmin);
		this.updateFolderField.setEnabled( enabled );
	}

	private String fileSpecifier() {
		return this.fileSpecifierField.getText();
	}

	/**
	 * With verify true, an empty category or publisher, or a price that does not parse, focuses
	 * that field and throws. With verify false, each of these falls back to the baseline; for
	 * example, price text "12a" gives the baseline price. Name and URLs are taken as typed and may
	 * be empty. The id comes back from the read-only id field, and the company comes from the
	 * products area.
	 */
	private ProductMetaData buildProduct(boolean verify) throws UserVisibleException {
		String spec = fileSpecifier();
		String name = this.nameField.getText();

		String category = this.categoryField.getText().trim();
		if( category.isEmpty() ){
			if( verify ){
				this.categoryField.requestFocus();
				throw new UserVisibleException("Please provide a Category");
			} else {
				category = this.original.getCategory();
			}
		}

		int price;
		try {
			price = Integer.parseInt( this.priceField.getText() );
		} catch (NumberFormatException e) {
			if( verify ){
				this.priceField.requestFocus();
				throw new UserVisibleException("Please provide a valid Price");
			} else {
				price = this.original.getPrice();
			}
		}

		String descUrl = this.descUrlField.getText().trim();

		String publisher = this.publisherField.getText().trim();
		if( publisher.isEmpty() ){
			if( verify ){
				this.publisherField.requestFocus();
				throw new UserVisibleException("Please provide a Publisher");
			} else {
				publisher = this.original.getPublisher();
			}
		}


		String thumbUrl = this.thumbUrlField.getText().trim();

		String picUrl = this.picUrlField.getText().trim();

		int companyID = this.productsArea._company.getId();

		ProductMetaData product =
			new ProductMetaData( spec, name, category, price, descUrl,
					publisher, thumbUrl, picUrl, companyID, D20.VERSION );
		int id = Integer.parseInt( this.idField.getText() );
		product.setId( id );
		product.setPublished( this.publishedBox.isSelected() );
		product.setDeleted( this.deletedBox.isSelected() );
		return product;
	}

	private class ApplyAction extends AbstractAction {
		private ApplyAction() {
			super("Apply");
		}

		@Override
		public void actionPerformed(ActionEvent ignore) {
			ProductMetaData product;
			File folder;
			// Both checks run on the event thread before any server call. On failure the error is
			// shown and nothing is sent.
			try {
				product = buildProduct( true );
				folder = getReplacementFolder();
			} catch (UserVisibleException e) {
				D20LF.Dlg.showError( EditProductArea.this, e );
				return;
			}
			
			// The constructor starts the worker thread itself, so creating an instance is enough
			// to run the apply.
			class ApplyLogic extends BlockerControl {
				
				ApplyLogic() {
					super( ApplyLogic.class.getName(), "Applying...", EditProductArea.this.productsArea.blocker(), false);
					startThread();
				}
				
				@Override
				protected void work() {
					boolean updated = true;
					MinPause pause = new MinPause(1500);
	
					try {
						// The upload runs only when a replacement folder was given. The cancel
						// button is tied to the stopper for that time and removed in finally.
						if( null != folder ){
							BlockerView blocker = EditProductArea.this.productsArea.blocker();
							Stoppable stopper = new Stoppable();
							blocker.setCancelButton(
									LAF.Button.stopperCancel(stopper));
	
							try {
								CreateNewProductWRP.validateFolder( folder );
								// The folder is validated again here on the worker thread before
								// uploading through the handle from requestDLCFileUpload.
								CreateNewProductWRP.uploadFolder( EditProductArea.this
										.productsArea
										.wrp().svcCreator().requestDLCFileUpload( product, true ), product, folder,
										EditProductArea.this.productsArea.blocker(), stopper );
							} catch (Stoppable.DeathSignaledException e) {
								// A cancelled or failed upload clears updated. The info update,
								// flag changes, removal of the stored edit and the refresh are
								// then all skipped.
								updated = false;
								D20LF.Dlg.showInfo( EditProductArea.this, "Upload canceled; Product may have been still updated." );
							} catch (Exception e) {
								updated = false;
								D20LF.Dlg.showError( EditProductArea.this, "Failed to upload", e);
							} finally {
								blocker.removeCancelButton();
							}
						}
	
						if( updated ) {
							// Any exception from here on, including from the admin calls after the
							// info update was sent, lands in the outer catch and skips the
							// refresh.
							EditProductArea.this.productsArea.wrp().svcCreator().updateProductInfo( product );
	
							if( EditProductArea.this.isAdmin ){
								DLCAdminServices alfred = EditProductArea.this.productsArea.wrp().svcAdmin();
	
								boolean publishedSelected = product.isPublished();
								// Publish and delete are only sent when the flag differs from the
								// product passed in. The baseline's file specifier is used.
								if( EditProductArea.this.serverCopy.isPublished() != publishedSelected ){
									alfred.publishProductInfo( EditProductArea.this.original.getFileSpecifier(), publishedSelected );
								}
	
								boolean deletedSelected = product.isDeleted();
								if( EditProductArea.this.serverCopy.isDeleted() != deletedSelected ){
									alfred.deleteProductInfo( EditProductArea.this.original.getFileSpecifier(), deletedSelected );
								}
							}
						}
					} catch (Exception e) {
						updated = false;
						D20LF.Dlg.showError( EditProductArea.this, "Failed to update", e);
					}
					
					// On success, the form is marked applied so defer() won't store it again. The
					// stored edit under the baseline id is removed before the refresh rebuilds the
					// list.
					if( updated ){
						try {
							EditProductArea.this.applied = true;
							Integer origID = idOf( EditProductArea.this.original );
							deferredEdits.remove( origID );
							EditProductArea.this.productsArea.refresh();
						} catch (Exception e) {
							D20LF.Dlg.showError( EditProductArea.this, "Failed to refresh", e);
						}
					}
					
					// This is reached after both the success and the failure branches.
					pause.conclude();
				}
			}
			new ApplyLogic();
		}

		/**
		 * A blank field returns null, which means no upload. A path that is not a directory, such
		 * as a mistyped one, focuses the field and fails with its absolute path.
		 */
		private File getReplacementFolder() throws UserVisibleException {
			String folderStr = EditProductArea.this.updateFolderField.getText().trim();
			if( !folderStr.isEmpty() ){
				File folder = new File( folderStr );
				if( !folder.isDirectory() ){
					EditProductArea.this.updateFolderField.requestFocus();
					throw new UserVisibleException("Could not find folder: "+folder.getAbsolutePath());
				}
				return folder;
			}
			return null;
		}
	}

	/**
	 * One instance is shared by every text field and, for admins, both checkboxes. Any change
	 * turns on Apply and Revert.
	 */
	private class Changer extends ContentChangedAdapter {
		Changer() {
			super();
		}

		@Override
		protected void recognizeChange() {
			setActionsEnabled( true );
		}
	}

	private class RevertAction extends AbstractAction {
		private RevertAction() {
			super("Revert");
		}

		@Override
		public void actionPerformed(ActionEvent ignore) {
			if( D20LF.Dlg.showConfirmation( EditProductArea.this, "All changes to the Product will be reverted. Continue?") ) {
				revert();
			}
		}

		/**
		 * The stored edit is dropped first, so it cannot seed the next form. The baseline passed
		 * on is the stored copy when one existed.
		 */
		private void revert() {
			deferredEdits.remove( idOf(EditProductArea.this.original) );
			EditProductArea.this.productsArea.revertProductTo( EditProductArea.this.original );
		}
	}

	private class MassGiftAction extends AbstractAction {
		MassGiftAction() {
			super("Gift...");
			putValue(Action.SHORT_DESCRIPTION, "Brings up a window to mass-gift this product to a list of Usernames");
		}
		
		@Override
		public void actionPerformed(ActionEvent ignore) {
			// The file specifier comes from the read-only field, so it matches the baseline.
			new CreatorMassGiftWRP( fileSpecifier(), EditProductArea.this.productsArea )
					.showDialog( EditProductArea.this );
		}
	}

	private class RecoverAction extends AbstractAction {
		RecoverAction() {
			super("Recover...");
			putValue(Action.SHORT_DESCRIPTION,
					"Downloads the original product to a new subdirectory of the target directory you choose");
		}

		@Override
		public void actionPerformed(ActionEvent ignore) {
			chooseAndRecover();
		}

		/**
		 * Cancelling the chooser ends quietly through UserCancelledException. A choice that is not
		 * a directory shows an error and asks again, until it is valid or cancelled. For a product
		 * named Maps, the targets are "TempMaps" and "Recovered Maps" under the chosen root, after
		 * illegal characters in the name are encoded.
		 */
		private void chooseAndRecover() {
			try {
				File recoveryRootFolder = FileChooserFactory.showBasicOpenDirectoryChooser( EditProductArea.this , null);
				if (recoveryRootFolder.isDirectory()) {
					String productName = EditProductArea.this.original.getName();
					productName = FileLibrary.encodeIllegalCharacters( productName );
					final File targetFile = new File( recoveryRootFolder, "Temp"+productName );
					final File targetDir = new File( recoveryRootFolder, "Recovered "+productName );
					class RecoverTask extends BlockerControl {
						RecoverTask() {
							super(RecoverTask.class, "Recovering...", EditProductArea.this.productsArea.blocker() );
							startImmediately();
						}

						@Override
						protected void work() {
							// The pause is concluded only when recovery succeeds. A
							// UserVisibleException is shown instead.
							MinPause pause = MinPause.quick();
							try {
								EditProductArea.this.productsArea.recoverProduct( EditProductArea.this.original, targetFile, targetDir);
								pause.conclude();
							} catch (UserVisibleException e) {
								D20LF.Dlg.showError( EditProductArea.this, e );
							}
						}
					}
					new RecoverTask();
				} else {
					D20LF.Dlg.showError( EditProductArea.this, "Please choose a valid recovery Directory to unpack this product to.");
					chooseAndRecover();
				}
			} catch (UserCancelledException ignore) {
				// do nothing
			}
		}
	}

	private class PathAction extends AbstractAction {

		PathAction() {
			super("Path");
			putValue(Action.SHORT_DESCRIPTION, "Opens a file chooser to browse to the replacement Content Folder");
		}

		@Override
		public void actionPerformed(ActionEvent ignore) {
			try {
				// Cancelling leaves the field as it was. A chosen folder sets its absolute path,
				// which Changer sees as a change.
				File selectedDir = FileChooserFactory.showBasicOpenDirectoryChooser(EditProductArea.this, null );
				EditProductArea.this.updateFolderField.setText( selectedDir.getAbsolutePath() );
			} catch (UserCancelledException e) {
				// do nothing
			}
		}
	}

	/**
	 * If the Product was not applied and has pending edits, they are kept
	 * in {@link #deferredEdits} so they survive a refresh.
	 */
	void defer(){
		// Edits are stored only when the form was not applied and Apply is on, meaning it was
		// changed or seeded from a stored edit. verify false lets incomplete input be stored with
		// baseline fallbacks. Failures are logged rather than shown.
		if( !this.applied ){
			if( this.applyButton.isEnabled() ){
				try {
					ProductMetaData pmd = buildProduct( false );
					deferredEdits.put( idOf(this.original), pmd);
				} catch (Exception e) {
					LoggingManager.severe( EditProductArea.class, "Unexpected error deferring", e );
				}
			}
		}
	}

	/**
	 * Boxes the product id into the key used by the stored edits map.
	 */
	private static Integer idOf( ProductMetaData pmd ){
		return pmd.getId();
	}
}
