package com.ralvavia.temp_extraction.plugin.feature.model.behavior;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.calsatro.storedobject.StoredObjectRef;

/**
 * A feature behavior of the GM's feature library as the stored object manager keeps it.
 */
public final class StoredFeatureBehaviorReference extends StoredObjectRef<FeatureBehavior> {

	public StoredFeatureBehaviorReference(FeatureBehavior behavior) {
		assignObject(behavior);
		setEncrypted(behavior.isEncrypted());
	}

	@Deprecated
	public StoredFeatureBehaviorReference() {
	}
}
