/*
 * Shared base for the image wizards. It is a resizable modal 600x500 dialog that holds the DM and
 * category, and it builds the tree's root folder named from that category.
 */
package com.calsatro.d20.dm.res;

import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.wizard.WizardWRP;

import java.awt.Dimension;

abstract class AbstractImagesWizard extends WizardWRP {
	final DM _dm;
	final String _category;

	AbstractImagesWizard(DM dm, String category) {
		_dm = dm;
		_category = category;

		setPreferredSize(new Dimension(600, 500));
		setResizable(true);
		setModal(true);
	}

	FolderTreeNode buildRootFolder() {
		return new FolderTreeNode(new ResFolder(ImageProvider.Categories.defineRootName(_category), true));
	}
}
