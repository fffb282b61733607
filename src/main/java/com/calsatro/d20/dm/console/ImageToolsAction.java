/*
 * An "Images" action that, when fired, pops up a two-entry menu centered on the component that
 * fired it. One entry opens the image import wizard and the other the image management wizard.
 * Both wizards work on the category given at construction and are parented on the main frame. The
 * category's description also fills all three tooltips.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.ImageProvider;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.res.ImportResImagesWizard;
import com.calsatro.d20.dm.res.ManageResImagesWizard;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public final class ImageToolsAction extends AbstractAction {
	private final DM dm;
	private final String category;
	
	public ImageToolsAction(DM dm, String category) {
		super("Images");
		putValue(SHORT_DESCRIPTION, "Import or organize " + ImageProvider.Categories.describe(category) + " image files and directories  ");
		this.dm = dm;
		this.category = category;
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		JPopupMenu menu = D20LF.Mn.popup();
		menu.add(D20LF.Mn.menuItem(new ImportAction()));
		menu.add(D20LF.Mn.menuItem(new ManageAction()));
		
		Dimension size = menu.getPreferredSize();
		// The event source must be a Component. The offsets center the menu on it; e.g. a button
		// 80 wide and a menu 120 wide give x = -20, so the menu overhangs 20 pixels on each side.
		Component button = (Component) ae.getSource();
		menu.show(button, (button.getWidth() - size.width) / 2, (button.getHeight() - size.height) / 2);
	}
	
	/**
	 * Both inner actions read the enclosing dm and category, so each fires for the category this
	 * action was built with.
	 */
	private class ImportAction extends AbstractAction {
		ImportAction() {
			super("Import Images...");
			putValue(SHORT_DESCRIPTION, "Import files or directories to populate " + ImageProvider.Categories.describe(category) + " images");
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			new ImportResImagesWizard(dm, category).showDialog(dm.accessFrame());
		}
	}
	
	private class ManageAction extends AbstractAction {
		ManageAction() {
			super("Manage Images...");
			putValue(SHORT_DESCRIPTION, "Move or delete " + ImageProvider.Categories.describe(category) + " image files and directories");
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			new ManageResImagesWizard(dm, category).showDialog(dm.accessFrame());
		}
	}
}
