/*
 * Reads the item catalog file one item per line, through ItemTemplate.decode.
 */
package com.ralvavia.temp_extraction.plugin.feature.util.file.decoder;

import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;

import java.io.File;

/**
 * The campaign's item catalog: one item a line.
 */
public class ItemsDecoder extends LineDecoder<ItemTemplate> {

	@Override
	public File getFile(DM dm) {
		return dm.accessCampaignConcrete().getItemCatalogFile();
	}

	@Override
	protected ItemTemplate decodeLine(String line) {
		try {
			return ItemTemplate.decode(line);
		} catch (RuntimeException notAnItem) {
			return null;
		}
	}
}
