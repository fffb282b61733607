package com.ralvavia.temp_extraction.plugin.feature.service.library.sync;

import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * The GM's rules data kept apart for the players: the creature class templates of the library as
 * they were last handed over.
 */
public class CommonDataSyncManager {
	private final FeatureLibraryCommonData featureLibraryCommonData = new FeatureLibraryCommonData();

	public FeatureLibraryCommonData getFeatureLibraryCommonData() {
		return this.featureLibraryCommonData;
	}

	public static class FeatureLibraryCommonData {
		private List<CreatureClassTemplate> creatureClassTemplates = new ArrayList<CreatureClassTemplate>();

		public void setCreatureClassTemplates(List<CreatureClassTemplate> creatureClassTemplates) {
			this.creatureClassTemplates = creatureClassTemplates;
		}
	}
}
