package com.ralvavia.temp_extraction.plugin.feature.model.creatureclasstemplate;

import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.storedobject.StoredObjectRef;

/**
 * A creature class template of the GM's class template library as the stored object manager
 * keeps it.
 */
public final class StoredCreatureClassTemplateReference extends StoredObjectRef<CreatureClassTemplate> {

	public StoredCreatureClassTemplateReference(CreatureClassTemplate template) {
		assignObject(template);
		setEncrypted(template.isEncrypted());
	}

	@Deprecated
	public StoredCreatureClassTemplateReference() {
	}
}
