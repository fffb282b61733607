/*
 * Keeps the GM's trait library in step with the DM's stored feature triggers. The references and
 * featureTriggers lists are filled together on reload and add, and emptied together on delete.
 * findReference finds an entry's stored reference by identity or equals. createInStorage builds a
 * fresh trait, adds it through addToStorage and returns it even when storing failed.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.trigger;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.StoredFeatureTriggerReference;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The GM's trait library, kept by the stored object manager: each entry in a stored reference.
 * The entries are read from storage when the library is made.
 */
public class FeatureTriggerLibraryService_DM extends AbstractFeatureTriggerLibraryService {
	private final List<StoredFeatureTriggerReference> references = new ArrayList<StoredFeatureTriggerReference>();

	public FeatureTriggerLibraryService_DM(AbstractApp app) {
		super(app);
		// Called once super has returned, when references is already initialized.
		reloadFromStorage();
	}

	private DM accessDm() {
		return (DM) this.app;
	}

	@Override
	public synchronized List<FeatureTrigger> reloadFromStorage() {
		this.references.clear();
		this.featureTriggers.clear();
		// Any failure is logged, not thrown, and entries read before it stay in the library.
		try {
			for (StoredFeatureTriggerReference ref : accessDm().accessStoredFeatureTriggers()) {
				this.references.add(ref);
				this.featureTriggers.add(ref.accessObject());
			}
		} catch (Exception e) {
			LoggingManager.warn(FeatureTriggerLibraryService_DM.class, "Failed to read the trait library", e);
		}
		return new ArrayList<FeatureTrigger>(this.featureTriggers);
	}

	/**
	 * Only traits are made here.
	 */
	@Override
	public FeatureTrigger createInStorage(String type) {
		// Any other type, null included, is rejected with IllegalArgumentException.
		if (!FeatureTrigger.TYPE_TRAIT.equals(type))
			throw new IllegalArgumentException("Cannot make a library entry of type " + type);
		GenericTrait trait = new GenericTrait();
		trait.setName("New " + type);
		trait.setSource("source");
		// When containsSame reports a matching entry, generateUnusedName is run on the trait
		// before it is stored.
		if (containsSame(trait))
			generateUnusedName(trait);
		try {
			addToStorage(trait);
		} catch (UserVisibleException e) {
			// A failed store is only logged: the trait is still returned, but it is in neither
			// local list.
			LoggingManager.warn(FeatureTriggerLibraryService_DM.class, "Failed to store " + trait.getName(), e);
		}
		return trait;
	}

	@Override
	public synchronized void addToStorage(FeatureTrigger t) throws UserVisibleException {
		// A missing or empty id is replaced with a random UUID.
		if (t.getId() == null || t.getId().isEmpty())
			t.setId(UUID.randomUUID().toString());
		StoredFeatureTriggerReference reference = new StoredFeatureTriggerReference(t);
		// The DM store comes before the local adds, so a failure leaves the lists as they were.
		accessDm().addStoredFeatureTrigger(reference);
		this.references.add(reference);
		this.featureTriggers.add(t);
	}

	/**
	 * Writes the entry's reference again; an entry not yet stored is added.
	 */
	@Override
	public synchronized void updateInStorage(FeatureTrigger t) throws IOException, XMLException {
		StoredFeatureTriggerReference reference = findReference(t);
		if (reference == null)
			try {
				addToStorage(t);
			} catch (UserVisibleException e) {
				// Wrapped to fit the declared IOException, with the cause kept.
				throw new IOException(e.getMessage(), e);
			}
		else
			reference.assignObject(t, true, false);
	}

	@Override
	public synchronized void deleteFromStorage(List<FeatureTrigger> t) throws IOException, XMLException {
		List<StoredFeatureTriggerReference> doomed = new ArrayList<StoredFeatureTriggerReference>();
		for (FeatureTrigger trigger : t) {
			// Entries with no reference are skipped for the batch delete, yet removeAll below
			// still takes them off the list by equals.
			StoredFeatureTriggerReference reference = findReference(trigger);
			if (reference != null)
				doomed.add(reference);
		}
		accessDm().accessStoredObjManager().batchDeleteAndRemove(DM.StoredCategory.FEATURE_TRIGGER, doomed);
		this.references.removeAll(doomed);
		this.featureTriggers.removeAll(t);
	}

	private StoredFeatureTriggerReference findReference(FeatureTrigger t) throws IOException, XMLException {
		for (StoredFeatureTriggerReference reference : this.references)
			if (reference.accessObject() == t || reference.accessObject().equals(t))
				return reference;
		return null;
	}

	@Override
	public void broadcastChanges() {
		accessDm().broadcastGame();
	}
}
