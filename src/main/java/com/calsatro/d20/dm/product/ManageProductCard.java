/*
 * An OK/Cancel card for editing one product: name, category, gold price, main and thumbnail
 * images, description, optional images, teaser settings and seven asset tabs. Values are copied
 * out of the model when the card is built. buildBlueprint then assembles a new blueprint from the
 * widgets and those copies. buildCenterContent starts InitLogic, which loads each asset view and
 * only afterwards attaches dirty tracking and sets the tab titles. OK saves locally when something
 * changed, Cancel asks before discarding changes, and the floating Preview and Upload buttons
 * validate strictly first.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserVC;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.card.AbstractCard;
import com.calsatro.d20.laf.card.OKCancelCard;
import com.calsatro.d20server.communications.messages.ProductMetaData;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ContentChangedAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

final class ManageProductCard extends OKCancelCard {

	private static final Logger LOG = Logger.getLogger(ManageProductCard.class);

	/**
	 * The product being edited. Its ID and specifier are carried into every blueprint built here,
	 * and its ID also forms the file chooser key.
	 */
	private final ProductHandle handle;
	private final AllProductsCard allProductsCard;

	private final JTextField nameField;
	private final JComboBox categoryCombo;
	private final JTextField goldField;
	private final FileChooserVC imageChooser;
	private final FileChooserVC thumbChooser;

	private final ProductBlueprintModel model;
	private final JTabbedPane tabs;
	/**
	 * Array order is the tab order: tab i shows assetVCs[i]. refreshTabTitles and the
	 * first-non-empty-tab selection both depend on this.
	 */
	private final ProductAssetVC<?>[] assetVCs;
	/**
	 * Kept in fields as well as the array so hasTeaserEligibleAssets can check the three resource
	 * views that teaser images apply to.
	 */
	private final FloorRESProductAssetVC floorVC;
	private final CreatureRESProductAssetVC creatureVC;
	private final ItemRESProductAssetVC itemVC;

	/**
	 * True while an upload runs. Each failure or cancellation path clears it. While it is set, OK
	 * and Cancel are ignored.
	 */
	private boolean busy;
	/**
	 * Set by any watched edit and never cleared in this class. While it is false, OK skips saving
	 * and Cancel skips the confirmation.
	 */
	private boolean dirty;
	private String description;
	/**
	 * Working copy of the model's optional image paths. The Other Images dialog replaces it as a
	 * whole.
	 */
	private List<String> optionalPaths;
	/**
	 * A deep copy of the model's teaser, so the teaser dialog never receives the model's own
	 * object. If cloning fails, default teaser settings are used instead.
	 */
	private ProductTeaserModel teaser;

	ManageProductCard(ProductPublisherWRP wrp,
			ProductBlueprintModel model, AllProductsCard allProductsCard) {
		this.allProductsCard = allProductsCard;

		this.model = model;
		this.handle = this.model.getHandle();

		this.nameField = D20LF.T.field(this.handle.getName(), 14);

		// Category
		{
			Vector<String> categories = allProductsCard.peekKnownCategories();
			this.categoryCombo = D20LF.Spcl.combo(categories);

			final String initCategory = this.handle.getCategory();
			// A category that isn't in the known list leaves the combo at its default selection
			// and only logs a warning.
			if(categories.contains(initCategory))
				this.categoryCombo.setSelectedItem(initCategory);
			else
				LOG.warn("Unrecognized category: " + initCategory);
		}

		// Gold
		{
			this.goldField = D20LF.T.fieldNonNegInt(Integer.toString(this.handle.getPrice()), 14);
		}

		// Chooser
		{
			// Both choosers share one key made of the class's simple name plus the product ID,
			// e.g. "ManageProductCard42" when the ID is 42. The Other Images dialog reuses the
			// same key.
			String ftpDir = chooserKey();
			DM dm = wrp.peekDM();

			this.imageChooser = new FileChooserVC(dm, ftpDir);
			this.imageChooser.pokeFilename(this.model.getImagePath());

			this.thumbChooser = new FileChooserVC(dm, ftpDir);
			this.thumbChooser.pokeFilename(this.model.getThumbPath());
		}

		this.description = this.model.peekDescription();
		this.optionalPaths = new ArrayList<String>(this.model.getOptionalPaths());

		try {
			this.teaser = (ProductTeaserModel) ObjectLibrary.deepCloneUsingSerialization(this.model.getTeaser());
		} catch (Exception e) {
			LOG.error("Failed to clone teaser", e);
			this.teaser = new ProductTeaserModel();
		}

		this.tabs = D20LF.Spcl.tabs();
		this.floorVC = new FloorRESProductAssetVC();
		this.creatureVC = new CreatureRESProductAssetVC();
		this.itemVC = new ItemRESProductAssetVC();
		// This order fixes the tab order, the order in which init loads the views, and the order
		// in which buildBlueprint writes them.
		this.assetVCs = new ProductAssetVC<?>[] {
				new MapLibraryProductAssetVC(),
				new CreatureLibraryProductAssetVC(),
				new HandoutLibraryProductAssetVC(),
				this.floorVC,
				this.creatureVC,
				this.itemVC,
				new RulesProductAssetVC()
		};

		this.busy = false;
	}

	private String chooserKey() {
		return ManageProductCard.class.getSimpleName() + this.handle.getId();
	}

	@Override
	protected JComponent buildCenterContent() {
		JComponent classifyPanel;
		{
			classifyPanel = LAF.Area.clear(new BorderLayout(8, 0));

			{
				JComponent categoryPanel = LAF.Area.withHelp(this.categoryCombo,
						"The Category is the primary way to organize Products on the Marketplace. Please use one of the provided Categories unless your Product is not a good fit. In this case you may type in your own Category.\n\nIf you are using a custom Category, please make sure to spell it exactly the same each time it is used.");

				classifyPanel.add(categoryPanel, BorderLayout.CENTER);
			}

			{
				JComponent goldPanel = D20LF.Pnl.labeled("Gold ",
						LAF.Area.withHelp(this.goldField,
							"The Gold is the cost of the Product in the d20Pro Gold, the currency of the Marketpalace.\n\n$1 = 10 Gold so please multiply dollar based prices by ten."));

				classifyPanel.add(goldPanel, BorderLayout.EAST);
			}
		}

		JComponent descPanel;
		{
			JComponent descCenter = LAF.Area.clear(8, 0);

			{
				JComponent editButton = LAF.Button.common(new EditDescriptionAction());

				JComponent editPanel = LAF.Area.withHelp(editButton,
						"The Description of your Product is an HTML file that appears on the Product's detail page.");
				descCenter.add(editPanel, BorderLayout.CENTER);
			}

			{
				// The two Edit buttons next to the description take the image chooser button's
				// preferred size so the row lines up.
				Dimension dim = this.imageChooser.peekButton().getPreferredSize();
				JButton otherImages = LAF.Button.common(new EditOtherImagesAction());
				JButton teaserImages = LAF.Button.common(new EditTeaserImagesAction());
				otherImages.setPreferredSize(dim);
				teaserImages.setPreferredSize(dim);
				JComponent divingRow = LAF.Area.clear(4, 0);
				{
					JComponent otherPanel = LAF.Area.withHelp("Other Images", otherImages,
							"Optional images that will appear beneath the Description.");
					divingRow.add(otherPanel, BorderLayout.WEST);

					JComponent teaserPanel = LAF.Area.withHelp("Teaser Images", teaserImages,
							"Optional automatically generated teaser images that will appear beneath the Description. These are only applicable for Products that contain Floor Tiles, Creature Tokens, or Item Tokens.");
					divingRow.add(teaserPanel, BorderLayout.EAST);
				}

				descCenter.add(divingRow, BorderLayout.EAST);
			}

			descPanel = descCenter;
		}

		JComponent centerPanel;
		{
			String[] header = new String[] {"Name", "Category", "Main Image", "Thumbnail", "Description"};
			JComponent[] col = new JComponent[] {
					LAF.Area.withHelp(this.nameField,
							"The Name of the Product is the primary identifier on the Marketplace."),
					classifyPanel,
					LAF.Area.withHelp(this.imageChooser.buildView(),
							"The Image is the primary image for your Product that will appear on the Product's detail page."),
					LAF.Area.withHelp(this.thumbChooser.buildView(),
							"The Thumbnail is a smaller image of your Product that will be shown while exploring the Marketplace. You may use the same file for Image or specify one that is designed for smaller resolution."),
					descPanel
			};
			JComponent groupPanel = D20LF.Pnl.labeled(header, col);
			centerPanel = LAF.Area.clear(0, 4);
			centerPanel.add(groupPanel, BorderLayout.NORTH);
		}

		{
			for(ProductAssetVC<?> vc : this.assetVCs){
				JComponent tabView;
				try {
					tabView = vc.buildView();
				} catch (Exception e) {
					String msg = "Failed to access items.";
					LOG.error(msg, e);
					tabView = LAF.Label.common(msg);
				}
				// Tabs start untitled, and refreshTabTitles fills them after init. A view that
				// fails to build still gets a tab holding an error label, which keeps tab indices
				// aligned with assetVCs.
				this.tabs.addTab("", tabView);
			}
		}

		{
			JComponent outerPanel = LAF.Area.clear(0, 2);
			outerPanel.setBorder(D20LF.Brdr.padded(2, 2, 0, 2));

			outerPanel.add(centerPanel, BorderLayout.NORTH);

			outerPanel.add(this.tabs, BorderLayout.CENTER);

			centerPanel = outerPanel;
		}

		// The instance isn't stored. Asset view initialization happens in its doLogic, after all
		// tabs above exist.
		new InitLogic();

		return centerPanel;
	}

	@Override
	protected JComponent buildCenterWrapper(JComponent base) {
		// Wraps the content in a layered pane so Preview and Upload float over its bottom corners.
		return new Floater(base);
	}

	private boolean hasTeaserEligibleAssets() {
		return !this.floorVC.isEmpty() || !this.creatureVC.isEmpty() || !this.itemVC.isEmpty();
	}

	String acquireName()
			throws UserVisibleException {
		return AllProductsCard.acquire("Name", this.nameField);
	}

	public static void verifyProductName(String name)
			throws UserVisibleException {
	}

	/**
	 * identifyErrors chooses strict checking. Upload and Preview pass true, which also requires a
	 * description and at least one asset, and the flag is passed on to the image lookups. OK
	 * passes false so an incomplete draft can still be saved. Name, category and gold are checked
	 * in both modes.
	 */
	private ProductBlueprintModel buildBlueprint(boolean identifyErrors)
			throws UserVisibleException {
		String name = acquireName();
		verifyProductName(name);
		// On a name clash the name field gets focus before the exception, so the user lands where
		// the fix is made.
		if(this.allProductsCard.hasProductByName(name, this.handle.getId())) {
			this.nameField.requestFocus();
			throw new AllProductsCard.ExistingProductByNameException();
		}

		// The selection is trimmed before validation, e.g. "  Maps " becomes "Maps".
		String category = this.categoryCombo.getSelectedItem()
			.toString()
			.trim();
		category = AllProductsCard.acquire("Category", category, this.categoryCombo);

		int price = Integer.parseInt(
				AllProductsCard.acquire("Gold", this.goldField));

		String smallImg = AllProductsCard.acquire("Main Image", this.imageChooser, identifyErrors);

		String smallThumb = AllProductsCard.acquire("Thumbnail", this.thumbChooser, identifyErrors);

		// The new handle keeps the ID and specifier but takes the edited name, category and price.
		ProductHandle handle = new ProductHandle(
				this.handle.getId(),
				this.handle.getSpecifier(),
				name,
				category,
				price);

		ProductBlueprintModel rval = new ProductBlueprintModel(handle);
		rval.setImagePath(smallImg);
		rval.setThumbPath(smallThumb);
		// The description is checked only in strict mode, so a draft with an empty description can
		// still be saved through OK.
		if(identifyErrors && this.description.isEmpty())
			throw new UserVisibleException("Please provide the Description");
		rval.pokeDescription(this.description);
		rval.setOptionalPaths(this.optionalPaths);
		rval.setTeaser(this.teaser);

		if(identifyErrors) {
			boolean empty = true;

			// Stops at the first view that isn't empty; the error is raised only if all seven are
			// empty.
			for(ProductAssetVC<?> assetVC : this.assetVCs)
				if(!assetVC.isEmpty()) {
					empty = false;
					break;
				}

			if(empty)
				throw new UserVisibleException("Please add at least one Map, Creature, Handout, Map Tile, Creature Token, Item Token or Rule to this Product.");
		}

		// Each view writes its own section, e.g. the handout view writes IDs and the item view
		// writes paths.
		for(ProductAssetVC<?> vc : this.assetVCs)
			vc.writeToBlueprint(rval);

		// The last upload time carries over unchanged and the blueprint is marked as having local
		// changes. A successful upload later resets both.
		rval.setLastUploaded(this.model.getLastUploaded());

		rval.setLocalChanges(true);

		return rval;
	}

	@Override
	protected void recognizeOK() {
		// While an upload is in progress, OK is ignored entirely.
		if(this.busy) {
			LOG.warn("Consuming OK because busy");
			return;
		}

		ProductPublisherWRP wrp = (ProductPublisherWRP) peekWRP();
		// With no edits, OK just returns to the product list without building or saving anything.
		if(!this.dirty) {
			wrp.pokeCard(this.allProductsCard);
			return;
		}

		try {
			ProductBlueprintModel blueprint = buildBlueprint(false);
			// The lenient blueprint goes into the publisher model before the save runs, so the
			// save writes the edited version.
			wrp.peekModel().pokeBlueprint(blueprint);

			class SaveLocalProductLogic extends AbstractCard.AbstractBlockerControl {

				SaveLocalProductLogic() {
					super("Saving...");
				}

				@Override
				protected void doLogic() {
					// Nothing was uploaded, so there is no server metadata to pass on.
					ManageProductCard.this.allProductsCard.recognizeUpdatedProduct(null);

					wrp.saveModelAndProceed(ManageProductCard.this.allProductsCard);
				}

			}


			new SaveLocalProductLogic();
		} catch (UserVisibleException e) {
			D20LF.Dlg.showError(peekWRP(), e);
		}
	}

	/**
	 * Called only after InitLogic has loaded the views, so events fired while loading aren't
	 * counted as edits.
	 */
	private void addDirtyListeners() {
		ContentChangedAdapter adapter = new ContentChangedAdapter() {
			@Override
			protected void recognizeChange() {
				LOG.trace("Dirty");
				ManageProductCard.this.dirty = true;
			}
		};

		JTextComponent docComps[] = new JTextComponent[] {
				this.nameField,
				this.goldField,
				this.imageChooser.peekTextField(),
				this.thumbChooser.peekTextField(),
		};
		for(JTextComponent c : docComps)
			c.getDocument().addDocumentListener(adapter);

		this.categoryCombo.addActionListener(adapter);

		// Asset view changes also refresh the tab titles, so counts such as "2 Handouts" stay
		// current.
		ActionListener pal = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				refreshTabTitles();
			}
		};
		for(ProductAssetVC<?> vc : this.assetVCs) {
			vc.addActionListener(adapter);
			vc.addActionListener(pal);
		}
	}

	/**
	 * Each title is the count, a space and the view's type, with an "s" added unless the count is
	 * exactly 1: "0 Handouts", "1 Handout", "2 Item Tokens".
	 */
	private void refreshTabTitles() {
		for(int i = 0 ; i < this.assetVCs.length; i++){
			int size = this.assetVCs[i].size();

			StringBuilder builder = new StringBuilder();
			builder.append(size)
				.append(' ')
				.append(this.assetVCs[i].peekType());
			if(size != 1)
				builder.append('s');

			this.tabs.setTitleAt(i, builder.toString());
		}
	}

	@Override
	protected void recognizeCancel() {
		if(this.busy) {
			LOG.warn("Consuming Cancel because busy");
			D20LF.Dlg.showInfo(peekWRP(), "You may not cancel during this operation.");
			return;
		}

		// Unsaved edits need confirmation. Declining keeps the card open.
		if(this.dirty)
			if(!D20LF.Dlg.showConfirmation(peekWRP(), "This Product has unsaved changes that will be discarded if you cancel. Are you sure you want to cancel?"))
				return;

		pokeCard(this.allProductsCard);
	}

	private class UploadAction extends AbstractAction {

		UploadAction() {
			super("Upload");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// busy is set before validation and cleared on every failure or cancellation path. On
			// success it stays set while the card switches back to the list.
			ManageProductCard.this.busy = true;

			try {
				final ProductBlueprintModel blueprint = buildBlueprint(true);

				class UploadLogic extends AbstractCard.AbstractBlockerControl {

					UploadLogic() {
						super("Preparing...");
					}

					@Override
					protected void doLogic() {
						ProductPublisherWRP wrp = (ProductPublisherWRP) peekWRP();
						ProductPublisherModel model = wrp.peekModel();

						// If the FTP user or password is missing, the credentials dialog is shown.
						// Cancelling it aborts the upload with an error.
						if( !model.hasFtpUser() || !model.hasFtpPass() ) {
							FTPConfigWRP ftpWRP = new FTPConfigWRP(model);
							ftpWRP.showDialog(wrp);

							if(ftpWRP.isCancelled()) {
								D20LF.Dlg.showError(wrp, "You must specify valid FTP credentials to continue. Please contact Support if necessary.");
								ManageProductCard.this.busy = false;
								return;
							}
						}

						try{
							ProductMetaData meta = new UploadProductLogic(wrp, blueprint).upload();
							// After a successful upload, the upload time is recorded, local
							// changes are cleared, and the model is saved. The list is then given
							// the server's metadata.
							blueprint.setLastUploaded(System.currentTimeMillis());
							blueprint.setLocalChanges(false);
							model.pokeBlueprint(blueprint);
							wrp.saveModel();

							ManageProductCard.this.allProductsCard.recognizeUpdatedProduct(meta);
							pokeCard(ManageProductCard.this.allProductsCard);
						}catch (UserCancelledException e) {
							ManageProductCard.this.busy = false;
						}catch (UserVisibleException e) {
							D20LF.Dlg.showError(peekWRP(), e);
							ManageProductCard.this.busy = false;
						}
					}
				}

				new UploadLogic();

			} catch (UserVisibleException e) {
				D20LF.Dlg.showError(peekWRP(), e);
				ManageProductCard.this.busy = false;
			}
		}
	}

	private class PreviewAction extends AbstractAction {

		PreviewAction() {
			super("Preview");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			ProductPublisherWRP wrp = (ProductPublisherWRP) peekWRP();

			try {
				// Uses strict checking, so the preview is only shown for a complete product.
				ProductBlueprintModel blueprint = buildBlueprint(true);


				ProductPreviewWRP previewWRP = new ProductPreviewWRP(wrp, blueprint);
				previewWRP.showDialog(wrp);
			} catch (UserVisibleException e) {
				D20LF.Dlg.showError(wrp, e);
			}
		}
	}

	private class Floater extends JLayeredPane {

		private final JComponent base;
		private final JButton previewButton;
		private final JButton uploadButton;

		Floater(JComponent base) {
			this.base = base;
			add(base, JLayeredPane.DEFAULT_LAYER);

			this.previewButton = LAF.Button.alternate(new PreviewAction());
			add(this.previewButton, JLayeredPane.PALETTE_LAYER);

			this.uploadButton = LAF.Button.alternate(new UploadAction());
			add(this.uploadButton, JLayeredPane.PALETTE_LAYER);

			// Gives both floating buttons matching sizes.
			PanelFactory.matchSize(new JComponent[] {
					this.previewButton, this.uploadButton});
		}

		@Override
		public void doLayout() {
			Dimension dim = getSize();
			this.base.setBounds(0, 0, dim.width, dim.height);

			int pad = 2;
			{
				Dimension pref = this.previewButton.getPreferredSize();
				this.previewButton.setBounds(
						pad,
						dim.height - pref.height - pad,
						pref.width,
						pref.height);
			}

			{
				Dimension pref = this.uploadButton.getPreferredSize();
				this.uploadButton.setBounds(
						dim.width - pref.width - pad,
						dim.height - pref.height - pad,
						pref.width,
						pref.height);
			}
		}

	}

	private abstract class EditAbstractAction extends AbstractAction {
		EditAbstractAction() {
			super("Edit");
		}
	}

	private class EditOtherImagesAction extends EditAbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			ProductPublisherWRP wrp = (ProductPublisherWRP) peekWRP();

			EditOtherImagesWRP editWRP = new EditOtherImagesWRP(wrp.peekDM(), ManageProductCard.this.optionalPaths, chooserKey());
			editWRP.showDialog(wrp);

			// Cancelling keeps the current paths. Otherwise the dialog's result replaces them and
			// the card is marked dirty.
			if(editWRP.isCancelled())
				return;

			ManageProductCard.this.optionalPaths = editWRP.resolvePaths();
			ManageProductCard.this.dirty = true;
		}
	}

	private class EditTeaserImagesAction extends EditAbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Teaser settings apply only when a floor, creature or item token view has entries, so
			// without one the dialog isn't opened.
			if(!hasTeaserEligibleAssets()){
				D20LF.Dlg.showInfo(peekWRP(), "Teaser Images are only for Floor Tiles, Creature Tokens, or Item Tokens. Please add one of those to the Product and try again.");
				return;
			}

			ConfigureTeaserWRP configureWRP = new ConfigureTeaserWRP(ManageProductCard.this.teaser);
			configureWRP.showDialog(peekWRP());

			if(configureWRP.isCancelled())
				return;

			// If the dialog's values don't pass acquire, the old teaser stays and dirty isn't set.
			try {
				ManageProductCard.this.teaser = configureWRP.acquire();
				ManageProductCard.this.dirty = true;
			} catch (UserVisibleException e) {
				D20LF.Dlg.showError(peekWRP(), "Failed to acquire Teaser options", e);
			}
		}
	}

	private class EditDescriptionAction extends EditAbstractAction {
		@Override
		public void actionPerformed(ActionEvent ae) {
			EditProductDescriptionWRP editWRP = new EditProductDescriptionWRP(ManageProductCard.this.description);
			editWRP.showDialog(peekWRP());

			// Cancelling keeps the current description. Otherwise it is replaced and the card is
			// marked dirty.
			if(editWRP.isCancelled())
				return;

			ManageProductCard.this.description = editWRP.peekDescription();
			ManageProductCard.this.dirty = true;
		}
	}

	private class InitLogic extends AbstractCard.AbstractBlockerControl {
		InitLogic() {
			super("Initializing...");
		}

		@Override
		protected void doLogic() {
			// A view that fails to initialize reports its error, and the remaining views still
			// load.
			for(ProductAssetVC<?> assetVC : ManageProductCard.this.assetVCs)
				try {
					assetVC.init(ManageProductCard.this, ManageProductCard.this.model);
				} catch (Exception e) {
					D20LF.Dlg.showError(peekWRP(), "Failed to initialize " + assetVC.peekType(), e);
				}

			// The widget work is posted to the Swing event thread. It selects the first non-empty
			// asset tab, so an existing product opens on its content. If all views are empty, the
			// selection stays where it is. It then attaches dirty tracking, clears busy and sets
			// the tab titles.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					for(int i = 0 ; i < ManageProductCard.this.assetVCs.length; i++) {
						if(!ManageProductCard.this.assetVCs[i].isEmpty()) {
							ManageProductCard.this.tabs.setSelectedIndex(i);
							break;
						}
					}

					addDirtyListeners();
					ManageProductCard.this.busy = false;
					refreshTabTitles();
				}
			});
		}


	}

}
