package com.ralvavia.temp_extraction.plugin.feature.util.file.decoder;

import com.calsatro.d20.dm.DM;

import java.io.File;
import java.util.List;

/**
 * Reads the entries of one of the campaign's legacy rules files (feats, spells, classes, the item
 * catalog) for import into the rules libraries, and says which lines stay in the file once some
 * entries are imported.
 */
public interface FileDecoder<T> {
	/**
	 * The legacy file of the campaign.
	 */
	File getFile(DM dm) throws Exception;

	/**
	 * The entries of the file's lines; lines that hold no entry are skipped.
	 */
	List<T> decode(List<String> lines);

	/**
	 * The lines without those of the imported entries.
	 */
	List<String> archive(List<String> lines, List<T> imported);
}
