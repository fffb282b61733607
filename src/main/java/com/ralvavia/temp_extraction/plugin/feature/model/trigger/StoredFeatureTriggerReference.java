package com.ralvavia.temp_extraction.plugin.feature.model.trigger;

import com.calsatro.storedobject.StoredObjectRef;

/**
 * A trait or item of the GM's trait library as the stored object manager keeps it.
 */
public final class StoredFeatureTriggerReference extends StoredObjectRef<FeatureTrigger> {

	public StoredFeatureTriggerReference(FeatureTrigger trigger) {
		assignObject(trigger);
		setEncrypted(trigger.isEncrypted());
	}

	@Deprecated
	public StoredFeatureTriggerReference() {
	}
}
