/*
 * Admin tab for editing and republishing marketplace data. It starts with a blocker showing a data
 * acquisition view; unlock then swaps in editing areas built over the acquired bundle's shared
 * model. The Regenerate button commits those areas into the model and starts a background task.
 * That task writes config, category header and tag files, then uploads them with the bundle's data
 * and category files to the remote Data directory over FTP. After a successful upload the
 * acquisition view returns. A keep-alive timer runs between activation and deactivation, and the
 * FTP password is cached statically across instances.
 */
package com.calsatro.d20.common.live.content.manage;

import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;
import com.calsatro.d20.common.live.content.AbstractManageArea;
import com.calsatro.d20.common.live.content.AdminManagerWRP;
import com.calsatro.d20.common.live.content.KeepAliveTimer;
import com.calsatro.d20.dm.dlc.MarketplaceLoginWRP;
import com.calsatro.d20.dm.product.ProductPublisherFTPUtil;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

public final class UpdateMarketplaceArea extends AbstractManageArea {
	private static final Logger LOG = Logger.getLogger(UpdateMarketplaceArea.class);

	public static final String TAB_NAME = "Update Marketplace";

	/**
	 * Remote directory that every regenerated file is uploaded into.
	 */
	static final String REMOTE_DIR = "Data";

	static final int FF = 14;

	/**
	 * Static, so one entered password serves every instance until clearFTPPass runs after a
	 * credential rejection.
	 */
	private static String cachedFtpPassword = null;

	private final AdminManagerWRP adminManager;

	private KeepAliveTimer keepAliveTimer;

	/**
	 * Holds the acquisition view first and the editing view after unlock; also the parent for
	 * error dialogs and the upload.
	 */
	final BlockerView _blocker;

	private AcquisitionBundle bundle;

	private HeroItemArea heroItemArea;
	private FeaturedArea featuredArea;
	private CategoryHeadersArea categoryHeadersArea;
	private BannersArea bannersArea;
	private TagsArea tagsArea;

	public UpdateMarketplaceArea(AdminManagerWRP manager) {
		this.adminManager = manager;
		this._blocker = D20LF.Spcl.blocker(new MarketplaceDataAcquisitionArea(this));

		setLayout(new BorderLayout());
		add(this._blocker);
	}

	/**
	 * Called with acquired data to replace the acquisition view with the editing areas; the areas
	 * appear top to bottom in the order they are added.
	 */
	void unlock(AcquisitionBundle bundle) {
		this.bundle = bundle;

		JComponent lowerButtons = LAF.Area.clear(2, 0);
		lowerButtons.add(LAF.Button.alternate(new RegenerateMarketplaceAction()));
		lowerButtons.add(LAF.Button.common(new ReportCategoriesAction()), BorderLayout.EAST);

		JComponent content = LAF.Area.clear(new VerticalFlowLayout());
		content.setBorder(D20LF.Brdr.padded(2));
		{
			this.heroItemArea = new HeroItemArea(bundle._model.getHeroItem());
			this.heroItemArea.setBorder(D20LF.Brdr.titled("Home Page Showcase"));
			content.add(this.heroItemArea);

			this.featuredArea = new FeaturedArea(bundle._model);
			content.add(this.featuredArea);

			this.tagsArea = new TagsArea(bundle._model);
			content.add(this.tagsArea);

			this.categoryHeadersArea = new CategoryHeadersArea(bundle._model);
			content.add(this.categoryHeadersArea);

			this.bannersArea = new BannersArea(bundle._model);
			content.add(this.bannersArea);

			content.add(lowerButtons);
		}
		JPanel contentWrapper = LAF.Area.Hugging.top(content);
		// Mouse movement over the content counts as activity and resets the keep-alive counter.
		contentWrapper.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				UpdateMarketplaceArea.this.keepAliveTimer.resetCounter();
			}
		});
		this._blocker.setContent(LAF.Area.sPane(contentWrapper, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
	}

	/**
	 * When the OverrideFTPUser system property is set, it replaces the default user "regen".
	 */
	static String provideFTPUser() {
		String ftpUser = System.getProperty("OverrideFTPUser", "regen");
		LOG.info("FTP User: " + ftpUser);
		return ftpUser;
	}

	/**
	 * An OverrideFTPPass system property wins and is never cached. Otherwise the cached password
	 * is used, or the user is prompted and the answer kept for later calls; cancelling the prompt
	 * throws UserCancelledException.
	 */
	static String provideFTPPass(JComponent _blocker) throws UserCancelledException {
		String pw = System.getProperty("OverrideFTPPass");
		if (null != pw) {
			LOG.info("Overrode FTP Password");
			return pw;
		}
		else {
			if (null == cachedFtpPassword) {
				MarketplaceLoginWRP loginConfig = MarketplaceLoginWRP.buildForRegen();
				cachedFtpPassword = MarketplaceLoginWRP.obtainPW(loginConfig, _blocker);
			}
			else {
				LOG.debug("Using cached FTP Password");
			}

			return cachedFtpPassword;
		}
	}

	static void clearFTPPass() {
		cachedFtpPassword = null;
	}

	static String acquire(JTextComponent field, String name) throws UserVisibleException {
		return acquire(field, name, true);
	}

	/**
	 * Returns the trimmed text; when required and blank, it focuses the field and throws, e.g.
	 * name "Title" gives "Please enter a value for Title".
	 */
	static String acquire(JTextComponent field, String name, boolean required) throws UserVisibleException {
		String value = field.getText().trim();
		if (required && value.isEmpty()) {
			field.requestFocus();
			throw new UserVisibleException("Please enter a value for " + name);
		}
		return value;
	}

	@Override
	protected void activateInitial() {
		this.keepAliveTimer = new KeepAliveTimer(this.adminManager, 60000, 30);
		this.keepAliveTimer.start();
	}

	@Override
	public void deactivate() {
		this.keepAliveTimer.stop();
		this.keepAliveTimer = null;
	}

	private class RegenerateMarketplaceLogic extends BlockerControl {
		/**
		 * Constructing this object starts the work at once, with no delay before blocking, so the
		 * action only needs to instantiate it.
		 */
		RegenerateMarketplaceLogic() {
			super(RegenerateMarketplaceLogic.class, "Please wait...", UpdateMarketplaceArea.this._blocker);

			setBlockDelay(0);
			startThread();
		}

		@Override
		protected void work() {
			boolean success = false;
			// Repeats until the upload succeeds. Errors and bad credentials show a dialog and then
			// loop again; bad credentials also clear the cached password, so the next pass prompts
			// again. Cancelling the prompt or the upload leaves without success.
			while (!success) {
				String ftpUser = provideFTPUser();

				String ftpPass;
				try {
					ftpPass = provideFTPPass(UpdateMarketplaceArea.this._blocker);
				}
				catch (UserCancelledException cancel) {
					return;
				}

				try {
					File marketplaceData = bundle._productDataFile;
					File marketplaceCategories = bundle._categoriesOutputFile;

					// The config, header and tag files are regenerated from the current model into
					// fresh temp files on each pass of the loop.
					File configFile = ProductPublisherFTPUtil.createTempFile("MarketplaceConfig");
					MarketplaceConfigFileGenerator.generateConfigFile(configFile, bundle._model);

					File headersFile = ProductPublisherFTPUtil.createTempFile("MarketplaceCategoryHeaders.xml");
					CategoryHeaderModel.generateCategoryHeadersFile(headersFile, bundle._model);

					File tagsFile = ProductPublisherFTPUtil.createTempFile("MarketplaceTags.xml");
					bundle._model.generateTagsFile(tagsFile);

					// Keys are remote file names and values are local files; LinkedHashMap keeps
					// this insertion order for the upload.
					Map<String, File> uploadSources = new LinkedHashMap<String, File>();
					uploadSources.put("MarketplaceDataProduction.xml", marketplaceData);
					uploadSources.put("MarketplaceCategories.xml", marketplaceCategories);
					uploadSources.put("MarketplaceConfig.xml", configFile);
					uploadSources.put("MarketplaceCategoryHeaders.xml", headersFile);
					uploadSources.put("MarketplaceTags.xml", tagsFile);

					ProductPublisherFTPUtil.upload(ftpUser, ftpPass, REMOTE_DIR, uploadSources, UpdateMarketplaceArea.this._blocker, new Stoppable());
					success = true;
				}
				catch (UserVisibleException uve) {
					D20LF.Dlg.showError(UpdateMarketplaceArea.this._blocker, uve);
				}
				catch (UserCancelledException cancel) {
					return;
				}
				catch (ProductPublisherFTPUtil.BadFTPCredsException badCreds) {
					// Dropping the cached password makes the next pass prompt for it again.
					clearFTPPass();
					D20LF.Dlg.showError(UpdateMarketplaceArea.this._blocker, badCreds.getMessage());
				}
			}

			if (success) {
				// The UI change is posted to the event thread; the editing view is replaced by a
				// new acquisition area, so further edits need fresh data.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						UpdateMarketplaceArea.this._blocker.setContent(new MarketplaceDataAcquisitionArea(UpdateMarketplaceArea.this));

						D20LF.Dlg.showInfo(UpdateMarketplaceArea.this._blocker, "Marketplace data successfully regenerated.");
					}
				});
			}
		}
	}

	private class ReportCategoriesAction extends AbstractAction {
		ReportCategoriesAction() {
			super("List Categories");
			putValue(AbstractAction.SHORT_DESCRIPTION, "Get a flattened list of all known categories");
		}

		public void actionPerformed(ActionEvent ae) {
			// Flattens the model's category tree into a list, shown one per line in a modal,
			// resizable dialog.
			final Vector<String> cats = CategoryTree.flatten(bundle._model.getCategories());

			class Dlg extends D20OKReadyPanel {
				Dlg() {
					JTextArea area = LAF.Text.area();
					area.setText(ObjectLibrary.formatCollection(cats, "\n"));
					// Caret at 0 so the scrolled view opens at the first category.
					area.setCaretPosition(0);
					area.setLineWrap(false);

					setModal(true);
					setResizable(true);

					setLayout(new BorderLayout());

					add(LAF.Area.sPane(area));

					setPreferredSize(new Dimension(300, 500));
				}

				@Override
				public String getTitle() {
					return "Known Categories";
				}
			}
			new Dlg().showDialog(UpdateMarketplaceArea.this);
		}
	}

	private class RegenerateMarketplaceAction extends AbstractAction {
		RegenerateMarketplaceAction() {
			super("Regenerate Marketplace");
		}

		public void actionPerformed(ActionEvent ae) {
			// Each area's edits are written into the model before uploading, in this order. A
			// validation error from any commit stops here with a dialog and leaves earlier commits
			// applied. TagsArea writes tags to the model as they are made, so it has no commit
			// step.
			try {
				UpdateMarketplaceArea.this.heroItemArea.commit(UpdateMarketplaceArea.this.bundle._model.getHeroItem());
				UpdateMarketplaceArea.this.featuredArea.commit(UpdateMarketplaceArea.this.bundle._model);
				UpdateMarketplaceArea.this.categoryHeadersArea.commit(UpdateMarketplaceArea.this.bundle._model);
				UpdateMarketplaceArea.this.bannersArea.commit(UpdateMarketplaceArea.this.bundle._model);

				new RegenerateMarketplaceLogic();
			}
			catch (UserVisibleException e) {
				D20LF.Dlg.showError(_blocker, e);
			}
		}
	}
}
