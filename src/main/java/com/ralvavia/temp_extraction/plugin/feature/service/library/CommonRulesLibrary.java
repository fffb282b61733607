package com.ralvavia.temp_extraction.plugin.feature.service.library;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A rules library (traits and items, feature behaviors, creature class templates): its entries,
 * kept in storage, and bringing the creatures in play that use an entry up to date with it.
 */
public abstract class CommonRulesLibrary<T extends LibraryObject> {
	protected final AbstractApp app;

	protected CommonRulesLibrary(AbstractApp app) {
		this.app = app;
	}

	public AbstractApp getApp() {
		return this.app;
	}

	public abstract List<T> reloadFromStorage();

	/**
	 * Called after storage changed under the library, to read it again.
	 */
	public void refreshAfterStorageChanged() {
		reloadFromStorage();
	}

	public abstract void addToStorage(T t) throws UserVisibleException;

	public void addToStorage(List<T> t) throws UserVisibleException {
		for (T entry : t)
			addToStorage(entry);
	}

	public abstract void updateInStorage(T t) throws IOException, XMLException;

	public void updateInStorage(List<T> t) throws IOException, XMLException {
		for (T entry : t)
			updateInStorage(entry);
	}

	/**
	 * The copy gets a free name, new ids and is editable.
	 */
	@SuppressWarnings("unchecked")
	public T copyInStorage(T t) throws UserVisibleException {
		T clone = (T) ObjectLibrary.deepCloneUsingSerialization(t);
		if (!generateUnusedName(clone))
			throw new UserVisibleException("Already exists");
		clone.setId(null);
		clone.setIdInLib(0);
		clone.setEditable(true);
		addToStorage(clone);
		return clone;
	}

	public List<T> copyInStorage(List<T> t) throws UserVisibleException {
		List<T> clones = new ArrayList<T>();
		for (T entry : t)
			clones.add(copyInStorage(entry));
		return clones;
	}

	public void deleteFromStorage(T t) throws IOException, XMLException {
		List<T> doomed = new ArrayList<T>();
		doomed.add(t);
		deleteFromStorage(doomed);
	}

	public abstract void deleteFromStorage(List<T> t) throws IOException, XMLException;

	public boolean containsSame(T t) {
		return t != null && !findSame(t).isEmpty();
	}

	public abstract List<T> findSame(T t);

	/**
	 * Sends the changed library to the players.
	 */
	public abstract void broadcastChanges();

	/**
	 * Brings the creatures' copies of the entry up to date with it.
	 */
	protected abstract void forceSyncWithCreatures(T t, Set<GenericCreatureModel> creatureModels);

	/**
	 * Writes the entry as XML to the file.
	 */
	public void exportToXML(T t, File location) throws UserVisibleException {
		try {
			XML.toXML(t, location);
		} catch (Exception e) {
			throw new UserVisibleException("Failed to export " + t.getName(), e);
		}
	}

	/**
	 * Writes the entry as XML into the directory, in a file named after it.
	 */
	public void exportToDirectory(T t, File location) throws UserVisibleException {
		exportToXML(t, new File(location, t.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + ".xml"));
	}

	/**
	 * Reads an entry written by exportToXML and adds it to the library.
	 */
	@SuppressWarnings("unchecked")
	public T importFromXML(File file) throws UserVisibleException {
		final T t;
		try {
			t = (T) XML.fromXML(file);
		} catch (Exception e) {
			throw new UserVisibleException("Failed to import " + file.getName(), e);
		}
		addToStorage(t);
		return t;
	}

	/**
	 * Adds the entries, deleting the library's entries of the same name first.
	 */
	public void addDeleteSame(List<T> toImport) throws UserVisibleException, IOException, XMLException {
		for (T t : toImport) {
			List<T> same = findSame(t);
			if (!same.isEmpty())
				deleteFromStorage(same);
		}
		addToStorage(toImport);
	}

	/**
	 * Adds the entries enabled, disabling the library's entries of the same name.
	 */
	public void addAndDisableSame(List<T> toImport) throws UserVisibleException, IOException, XMLException {
		for (T t : toImport) {
			List<T> same = findSame(t);
			for (T existing : same)
				existing.setEnabled(false);
			updateInStorage(same);
			t.setEnabled(true);
		}
		addToStorage(toImport);
	}

	/**
	 * Brings the chosen creatures up to date with the entry; updateLib stores the entry first,
	 * updateMap redraws the map afterwards.
	 */
	public void performSyncSequence(T t, Set<GenericCreatureModel> selected, boolean updateLib, boolean updateMap) {
		if (updateLib)
			try {
				updateInStorage(t);
			} catch (Exception e) {
				LoggingManager.warn(CommonRulesLibrary.class, "Failed to store " + t.getName(), e);
				throw new IllegalStateException("Failed to store " + t.getName(), e);
			}
		forceSyncWithCreatures(t, selected);
		if (updateMap && this.app.accessMapView() != null)
			this.app.accessMapView().refresh();
	}

	/**
	 * Gives the entry the first free name "name 2" to "name 1000".
	 */
	protected boolean generateUnusedName(T t) {
		final String name = t.getName();
		for (int tries = 2; tries <= 1000; tries++) {
			t.setName(name + " " + tries);
			if (!containsSame(t))
				return true;
		}
		return false;
	}
}
