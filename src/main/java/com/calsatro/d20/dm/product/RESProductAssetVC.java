/*
 * Base for product assets that are folders of RES files in a category chosen by the subclass. It
 * lists the category's RES entities, reduces each valid file to its parent folder path, and offers
 * folders not already covered by the table. An Import button runs an import wizard and adds the
 * resulting destination folder as a row.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.res.ImportResImagesWizard;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.res.ValidRESExtensionFilenameFilter;
import com.calsatro.res.server.RESEntity;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Each row is a folder path string shown in a single column.
 */
abstract class RESProductAssetVC extends TabularProductAssetVC<String> {
	private static final Logger log = Logger.getLogger(RESProductAssetVC.class);

	@Override
	protected JComponent buildContent_Console() {
		JComponent panel = LAF.Area.clear(2, 0);
		panel.add(LAF.Button.common(new ImportAction()), BorderLayout.WEST);
		panel.add(super.buildContent_Console(), BorderLayout.CENTER);
		return panel;
	}

	@Override
	protected final AbstractTableModelBackedByList<String> buildTableModel() {
		return new RESTableModel();
	}

	protected abstract String peekCategory();

	@Override
	protected final List<String> availableItems(DM dm) throws UserVisibleException {
		try {
			String category = peekCategory();

			Set<String> keys = new HashSet<>();
			// Traced example: "maps/cave/floor.png" gives the extension "png"; if that is in
			// VALID_EXT, the folder key "maps/cave" is collected once, however many files it
			// holds.
			for (RESEntity resEntity : dm.accessRES().getListing(category)) {
				String filenameKey = resEntity.getFilenameKey();
				// Entries whose key ends in "enc" are skipped before any extension check.
				if (filenameKey.endsWith("enc"))
					continue;

				int ext = filenameKey.lastIndexOf('.');
				// This requires a dot that is neither the first nor the last character, so names
				// such as ".png" or "floor." are ignored.
				if (ext > 0 && ext < filenameKey.length() - 1) {
					String effective = filenameKey.substring(ext + 1).toLowerCase();
					for (String extValid : ValidRESExtensionFilenameFilter.VALID_EXT) {
						if (effective.equals(extValid)) {
							int dirPos = filenameKey.lastIndexOf('/');
							// Files with no slash, or with one only at index 0, have no usable
							// folder and add nothing.
							if (dirPos > 0) {
								String key = filenameKey.substring(0, dirPos);
								if (keys.add(key)) {
									log.debug("Adding item: " + key);
								}
							}
						}
					}
				}
			}

			// The HashSet removes duplicate folders, and sorting gives a stable alphabetical list.
			List<String> ret = new ArrayList<>(keys);
			Collections.sort(ret);

			return ret;
		} catch (Exception e) {
			// Any failure, including unchecked exceptions from the listing, reaches the caller as
			// a UserVisibleException naming the asset type.
			throw new UserVisibleException("Failed to access " + peekType() + " items.", e);
		}
	}

	@Override
	protected final List<String> removeSuperfluousItems(List<String> available, List<String> existing) {
		List<String> ret = new ArrayList<>();

		for (String a : available) {
			boolean club = true;
			for (String p : existing) {
				// This hides exact matches and subfolders only, so "maps/caves" stays when
				// "maps/cave" already exists.
				if (a.equals(p) || a.startsWith(p + "/")) {
					club = false;
					break;
				}
			}

			if (club) {
				ret.add(a);
			}
		}

		return ret;
	}

	private class RESTableModel extends AbstractTableModelBackedByList<String> {

		@Override
		public Object resolveValue(String row, int column) {
			return row;
		}

		@Override
		public String[] declareColumns() {
			return new String[]{"Folder Path"};
		}
	}

	private class ImportAction extends AbstractAction {
		ImportAction() {
			super("Import...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// The wizard's default destination is built from two parts, the company name with
				// illegal characters turned into underscores and the card's name with them turned
				// into spaces.
				String nameResolved = peekCard().acquireName();

				List<String> defaultDirParts = new ArrayList<>(2);
				defaultDirParts.add(FileLibrary.replaceIllegalCharacters(peekWRP().peekModel().getCompany().getName(), '_'));
				defaultDirParts.add(FileLibrary.replaceIllegalCharacters(nameResolved, ' '));

				ImportResImagesWizard window = new ImportResImagesWizard(peekDM(), peekCategory(), defaultDirParts);
				window.showDialog(getView());
				if (window.isFinished()) {
					// Only a finished wizard adds a row, and addRows skips the destination if it
					// is already listed.
					addRows(Collections.singletonList(window.peekDestination()));
				}
			} catch (UserVisibleException x) {
				D20LF.Dlg.showError(peekWRP(), x);
			}
		}
	}

}
