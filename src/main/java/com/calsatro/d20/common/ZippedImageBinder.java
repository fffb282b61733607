/*
 * Loads a set of named images from a zip archive and hands them out by name. load extracts the
 * archive into a temporary subfolder from the bootstrap. It then registers every image file found
 * there under its file name minus the last extension, keeping both the icon and the file.
 * accessIcon falls back to a drawn placeholder for unknown names. buildRenderer gives list cells a
 * small icon beside the name. A subclass can override ensureStandardSize so that icons are scaled
 * to a standardSize square as they load.
 */
package com.calsatro.d20.common;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.laf.SwingLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ZippedImageBinder {

	private final HashMap<String, ImageIcon> icons;
	/**
	 * Both maps use the same base-name keys. A later file with the same base name, such as a.png
	 * after a.gif, replaces the earlier one in both maps.
	 */
	private final HashMap<String, File> files;

	private final ImageIcon placeholderIcon;
	
	private final String subFolderName;

	private final int standardSize;
	
	/**
	 * Records names that have already been warned about, so each missing name is logged only once.
	 */
	private final Set<String> missingNames;
	
	public ZippedImageBinder(String subfolderName, int standardSize) {
		this.subFolderName = subfolderName;
		this.standardSize = standardSize;
		this.icons = new HashMap<>();
		this.missingNames = new HashSet<>();
		// The placeholder is built once, before any load, and shared by every missing name.
		this.placeholderIcon = buildPlaceholderIcon();
		this.files = new HashMap<>();
	}
	
	public final void load(File fileStatusZip, CampaignBootstrap_Abstract bootstrap) throws IOException{
		
		LoggingManager.debug(ZippedImageBinder.class, "Loading status from file: " + fileStatusZip.getAbsolutePath());
		
		File statusFolder = bootstrap.getTempSubFolder(this.subFolderName);
		FileLibrary.ZipUtil.extractAllFilesFromArchive(fileStatusZip, statusFolder);
		
		List<File> files = FileLibrary.getDirectoryContent(statusFolder, true, new D20LF.ImageFilenameFilter());
		for (File file : files)
			registerFile(file);
	}


	/**
	 * Returns false here, so icons keep their own size unless a subclass overrides this.
	 */
	protected boolean ensureStandardSize() {
		return false;
	}

	private void registerFile(File fileSource) {
		ImageIcon scaledIcon = new ImageIcon(fileSource.getPath());
		
		if ( ensureStandardSize() )
			scaledIcon = scaleToStandard(scaledIcon);
		
		final String basename = stripExtension(fileSource.getName());
		this.icons.put(basename, scaledIcon);
		this.files.put(basename, fileSource);
		
		LoggingManager.info(ZippedImageBinder.class, "Loading icon for status: " + basename);
	}

	private ImageIcon scaleToStandard(ImageIcon icon) {
		final int currWidth = icon.getIconWidth();
		final int currHeight = icon.getIconHeight();
		
		// An icon already at standardSize in both directions is returned unchanged. Any other icon
		// is stretched into the square without keeping its aspect, so a 64x32 icon with
		// standardSize 32 becomes 32x32.
		if ( this.standardSize == currWidth && this.standardSize == currHeight)
			return icon;
		
		Image image = JAdvImageFactory.newImageARGB(this.standardSize, this.standardSize);
		image.getGraphics().drawImage(icon.getImage(), 0, 0, this.standardSize, this.standardSize, 0, 0, currWidth, currHeight, new JPanel());

		return new ImageIcon(image);
	}
	
	private ImageIcon buildPlaceholderIcon(){
		
		Image image = JAdvImageFactory.newImageARGB(this.standardSize, this.standardSize);
		
		final Graphics graphics = image.getGraphics();
		
		final int midx = this.standardSize / 2;
		// The placeholder is a black disc with a red question mark on it. For standardSize 32,
		// midx is 16 and midy is 16 - 4 = 12, so paintLabel receives 17 and 12.
		final int midy = midx - this.standardSize / 8;
		
		Font font = D20LF.F.menu(this.standardSize);
		
		graphics.setColor(Color.BLACK);
		graphics.fillOval(0, 0, this.standardSize, this.standardSize);
		
		JAdvImageFactory.paintLabel(graphics, midx + 1, midy, "?", font, Color.RED);
		
		return new ImageIcon(image);
		
	}

	private static String stripExtension(final String basename) {
		// Only the part after the last dot is removed, so status.v2.png gives status.v2. A name
		// with no dot is kept whole.
		if(basename.contains("."))
			return basename.substring(0, basename.lastIndexOf("."));
		else
			return basename;
	}

	public final ImageIcon accessIcon(final String name) {
		ImageIcon icon = this.icons.get(name);
		if(icon == null){
			if ( !this.missingNames.contains(name) ) {
				LoggingManager.warn(ZippedImageBinder.class, "Missing icon for: "+name);
				this.missingNames.add(name);
			}
			// Unknown names get the shared placeholder, so this method never returns null.
			return this.placeholderIcon;
		}
		else
			return icon;
	}
	
	public final File accessFile(final String name) {
		// Unlike accessIcon, this returns null for unknown names.
		return this.files.get(name);
	}

	public final ArrayList<String> getImageNames(){
		final ArrayList<String> names = new ArrayList<String>();
		for(final Object objName : this.icons.keySet()){
			names.add((String)objName);
		}
		
		// The list is new and sorted on each call, so callers may change it without affecting the
		// binder.
		Collections.sort(names);
		
		return names;
	}
	
	public ListCellRenderer buildRenderer(JComponent comp) {
		return new ImageListCellRenderer(comp);
	}

	private class ImageListCellRenderer extends DefaultListCellRenderer {
		
		private final Map<String, ImageIcon> cache;
		
		private final JComponent context;
		
		private ImageListCellRenderer(JComponent context) {
			super();
			this.context = context;
			this.cache = new HashMap<>();
			setName("ComboBox.listRenderer");
		}

		@Override
		public Component getListCellRendererComponent(final JList list,
				final Object value, final int index, final boolean isSelected,
				final boolean cellHasFocus) {
			// A null value is shown as ? and is looked up under that name.
			final String name = value!=null?value.toString():"?";
			
			ImageIcon resized = this.cache.get(name);
			// Each name is scaled to 24x24 once and then cached for the life of this renderer.
			if ( null == resized ) {
				resized = IconFactory.newImageIcon(accessIcon(name).getImage(), new Dimension(24,24), this);
				this.cache.put(name, resized);
			}
			
			ImageIcon icon = resized;
			// The enabled state is checked on every call, so the cached icon is dimmed only while
			// the context component is disabled.
			if ( !context.isEnabled() )
				icon = SwingLibrary.disabledIcon(icon);
			
			setIcon(icon);
			setText(name);
			
			return this;
		}
	}

}
