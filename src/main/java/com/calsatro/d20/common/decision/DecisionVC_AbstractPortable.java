/*
 * Base for decisions that keep portable content as files with one extension inside the user's
 * "portable" directory, whose path comes from the app. It lists matching files and turns them into
 * bare names by stripping the extension. It also checks whether a name is taken and maps a bare
 * name back to a file, creating the directory when needed. Static helpers replace the image IDs of
 * creatures and items with new IDs looked up in a CategoryImportEntities mapping.
 */
package com.calsatro.d20.common.decision;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.CategoryImportEntities;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class DecisionVC_AbstractPortable extends DecisionVC {

	private class PortableFilter implements FilenameFilter {
		/**
		 * Matching is by case-sensitive suffix only.
		 */
		public boolean accept(File dir, String name) {
			return name.endsWith(extension);
		}
	}

	/**
	 * Every path method goes through the app, so file access must come before cleanup(), which
	 * clears it.
	 */
	private AbstractApp app;

	private final String extension;

	public DecisionVC_AbstractPortable(AbstractApp app, String lowerCaseKindOfContent,
			String extension) {
		super(lowerCaseKindOfContent);

		this.app = app;
		this.extension = extension;
	}

	@Override
	public void cleanup() {
		this.app = null;
	}

	protected final AbstractApp accessApp() {
		return this.app;
	}
	// List

	private String portableDirectory() {
		return this.app.makeUserPath("portable");
	}

	private  List listPortableFiles() throws IOException {
		File portableDir = new File(portableDirectory());

		FilenameFilter portableFilter = new PortableFilter();

		return FileLibrary.getDirectoryContent(portableDir, false, portableFilter);
	}

	// File Access

	protected final String[] resolveRelevantNames() throws IOException {
		// Names keep the order of the directory listing. For example, a file named hero plus the
		// extension yields hero.
		List portableFiles = listPortableFiles();

		int size = portableFiles.size();
		String[] names = new String[size];
		for (int i = 0; i < size; i++) {
			names[i] = stripExtension(((File) portableFiles.get(i)).getName());
		}

		return names;
	}

	protected final String accessExtension() {
		return this.extension;
	}

	/**
	 * Removes one trailing extension only; a name without it comes back unchanged.
	 */
	private String stripExtension(String name) {
		if (name.endsWith(this.extension))
			return name.substring(0, name.length() - this.extension.length());

		return name;
	}

	/**
	 * True only for an existing regular file, so a directory of that name is not counted as taken.
	 * Resolving the name may create the portable directory.
	 */
	protected final boolean isNameTaken(String proposed) throws UserVisibleException, IOException {
		File f = resolveFile(proposed);

		return f.isFile();
	}

	/**
	 * Creates the portable directory first, so callers can write to the returned file directly.
	 * The bare name is used as given with the extension appended.
	 */
	protected final File resolveFile(String bareName) throws UserVisibleException, IOException {
		File dir = new File(portableDirectory());

		FileLibrary.ensurePathExists(dir);

		return new File(dir, bareName + this.extension);
	}

	// Rewire
	public static void rewireCreatures(Collection creatures, CategoryImportEntities imagesExport,
			CategoryImportEntities itemImagesExport) {
		// Each creature's template image is remapped first, then its items. An ID of 0 is skipped,
		// and 0 is also the value a failed lookup falls back to.
		Iterator iter_q = creatures.iterator();
		while (iter_q.hasNext()) {
			AbstractCreatureInPlay cip = (AbstractCreatureInPlay) iter_q.next();
			CreatureTemplate ctr = cip.getTemplate();

			try {
				short oldImageID = ctr.getImageID();
				if (0 != oldImageID) {
					short newImageID = imagesExport.getNewIDFromOldID(oldImageID);
					ctr.setImageID(newImageID);
				}

				Collection items = ctr.getItems().accessItems();
				rewireItems(items, itemImagesExport);
			} catch (UnknownEntityException scenario_unlikely) {
				ctr.setImageID((short) 0);

				LoggingManager.severe(DecisionVC_AbstractPortable.class, "Failed to rewire CTR: "
						+ cip, scenario_unlikely);
			}
		}
	}

	public static void rewireItems(Collection items, CategoryImportEntities imagesExport) {
		Iterator iter_q = items.iterator();
		while (iter_q.hasNext()) {
			// Entries may be ItemInPlay wrappers or bare ItemTemplate objects; anything else fails
			// the cast.
			Object o_item = iter_q.next();
			ItemTemplate item = null;
			if (o_item instanceof ItemInPlay)
				item = ((ItemInPlay) o_item).accessItem();
			else
				item = (ItemTemplate) o_item;

			try {
				short oldImageID = item.accessImageID();
				if (0 != oldImageID) {
					short newImageID = imagesExport.getNewIDFromOldID(oldImageID);
					item.assignImageID(newImageID);
				}
			} catch (UnknownEntityException scenario_notPlausible) {
				item.assignImageID((short) 0);

				LoggingManager.severe(DecisionVC_AbstractPortable.class, scenario_notPlausible
						.getMessage());
				LoggingManager.severe(DecisionVC_AbstractPortable.class, "Failed to rewire ITEM: "
						+ item, scenario_notPlausible);
			}
		}
	}
}
