/*
 * Keeps the GM's behavior library in step with the DM's stored behaviors. The references and
 * featureBehaviors lists are filled together on reload and add, and emptied together on delete.
 * findReference maps a behavior back to its stored reference by identity or equals. Storage is
 * reached through the app cast to DM, so the app must be a DM.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.behavior;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.behavior.StoredFeatureBehaviorReference;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The GM's feature behavior library, kept by the stored object manager: each behavior in a stored
 * reference. The behaviors are read from storage when the library is made.
 */
public class FeatureBehaviorLibraryService_DM extends AbstractFeatureBehaviorLibraryService {
	private final List<StoredFeatureBehaviorReference> references = new ArrayList<StoredFeatureBehaviorReference>();

	public FeatureBehaviorLibraryService_DM(AbstractApp app) {
		super(app);
		// Runs after super returns, so references is already initialized when reloadFromStorage
		// fills it.
		reloadFromStorage();
	}

	private DM accessDm() {
		return (DM) this.app;
	}

	@Override
	public synchronized List<FeatureBehavior> reloadFromStorage() {
		this.references.clear();
		this.featureBehaviors.clear();
		// A failure part-way is only logged: behaviors read before it stay loaded, and the library
		// comes up short rather than the constructor failing.
		try {
			for (StoredFeatureBehaviorReference ref : accessDm().accessStoredFeatureBehaviors()) {
				this.references.add(ref);
				this.featureBehaviors.add(ref.accessObject());
			}
		} catch (Exception e) {
			LoggingManager.warn(FeatureBehaviorLibraryService_DM.class, "Failed to read the feature library", e);
		}
		return new ArrayList<FeatureBehavior>(this.featureBehaviors);
	}

	@Override
	public synchronized void addToStorage(FeatureBehavior t) throws UserVisibleException {
		// An entry with no id, or an empty one, gets a random UUID before its reference is built
		// from it.
		if (t.getId() == null || t.getId().isEmpty())
			t.setId(UUID.randomUUID().toString());
		StoredFeatureBehaviorReference reference = new StoredFeatureBehaviorReference(t);
		// The DM store comes first, so a failure here leaves both local lists unchanged.
		accessDm().addStoredFeatureBehavior(reference);
		this.references.add(reference);
		this.featureBehaviors.add(t);
	}

	@Override
	public synchronized void updateInStorage(FeatureBehavior t) throws IOException, XMLException {
		StoredFeatureBehaviorReference reference = findReference(t);
		if (reference == null)
			try {
				addToStorage(t);
			} catch (UserVisibleException e) {
				// The add's user-visible exception is wrapped to fit this method's declared
				// IOException, and the cause is kept.
				throw new IOException(e.getMessage(), e);
			}
		else
			reference.assignObject(t, true, false);
	}

	@Override
	public synchronized void deleteFromStorage(List<FeatureBehavior> t) throws IOException, XMLException {
		List<StoredFeatureBehaviorReference> doomed = new ArrayList<StoredFeatureBehaviorReference>();
		for (FeatureBehavior behavior : t) {
			StoredFeatureBehaviorReference reference = findReference(behavior);
			if (reference != null)
				doomed.add(reference);
		}
		// Behaviors without a reference are left out of the batch, but removeAll below still takes
		// them off the list by equals.
		accessDm().accessStoredObjManager().batchDeleteAndRemove(DM.StoredCategory.FEATURE_BEHAVIOR, doomed);
		this.references.removeAll(doomed);
		this.featureBehaviors.removeAll(t);
	}

	private StoredFeatureBehaviorReference findReference(FeatureBehavior t) throws IOException, XMLException {
		for (StoredFeatureBehaviorReference reference : this.references)
			if (reference.accessObject() == t || reference.accessObject().equals(t))
				return reference;
		return null;
	}

	@Override
	public void broadcastChanges() {
		accessDm().broadcastGame();
	}
}
