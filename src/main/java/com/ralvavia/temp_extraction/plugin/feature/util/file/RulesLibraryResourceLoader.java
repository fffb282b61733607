/*
 * Loads rules-library resource files (traits, items, spells, creature class templates) and
 * archives selected entries out of them. Each category key maps to a decoder that finds its file
 * and turns its lines into objects or filters them. loadResources reads every existing file
 * through its decoder. archive rewrites or deletes each touched file and saves its earlier content
 * as a timestamped copy in a sibling archive folder.
 */
package com.ralvavia.temp_extraction.plugin.feature.util.file;

import com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.CreatureClassTemplateDecoder;
import com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.FeatsDecoder;
import com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.FileDecoder;
import com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.ItemsDecoder;
import com.ralvavia.temp_extraction.plugin.feature.util.file.decoder.SpellsDecoder;
import com.evrenix.common.FileCommon;
import com.calsatro.d20.dm.DM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RulesLibraryResourceLoader {

	public static final String ARCHIVE = File.separator+"archive";
	public static final String DELIMITER = "|";
	private static final Logger lg = Logger.getLogger(RulesLibraryResourceLoader.class);

	/**
	 * The keys are the category names that callers must use in the maps passed to archive and
	 * returned by loadResources.
	 */
	private final Map<String, FileDecoder> decoders = new HashMap<>();

	private DM dm;

	public RulesLibraryResourceLoader(DM app) {
		this.dm = app;
		// If a decoder constructor throws, the exception is discarded and the puts after it are
		// skipped, so those categories are missing from the map.
		try {
			decoders.put("Trait",	new FeatsDecoder());
			decoders.put("Item",	new ItemsDecoder());
			decoders.put("Spell",	new SpellsDecoder());
			decoders.put("CreatureClassTemplate", new CreatureClassTemplateDecoder());
		} catch (Exception ignore) {}

	}

	public void archive(Map<String, List> selected) {
		// Each category is handled in its own try block, so a failure is logged and the loop goes
		// on to the next category.
		for (Map.Entry<String, List> entry : selected.entrySet()) {
			try {
				if (!entry.getValue().isEmpty()){
					File original = decoders.get(entry.getKey()).getFile(dm);
					// The content is read before the rewrite, so the archive copy keeps the lines
					// as they were before the selected entries were removed.
					List<String> contentOriginal = load(original);
					List<String> archive = decoders.get(entry.getKey()).archive(contentOriginal, entry.getValue());

					// When the decoder leaves no lines, the resource file is deleted instead of
					// being written empty.
					if (archive.isEmpty()) {
						original.delete();
					} else {
						write(original, archive, false);
					}
					File archiveFile = makeArchiveFile(original, decoders.get(entry.getKey()).getFile(dm).getParentFile().getAbsolutePath());
					write(archiveFile, contentOriginal, false);
				}
			} catch (Exception anyException) {
				lg.error(anyException.getMessage());
			}
		}
	}

	/**
	 * Returns null both when the file is missing and when the UTF-8 read fails; both cases are
	 * only logged.
	 */
	private List<String> load (File file) {
		if (file.exists()) {
			try {
				return load(file, FileCommon.BuffereReaderProvider_UTF_8());
			} catch (Exception anyException) {
				lg.warn("Failed reading (UTF-8) " + file.getName(), anyException);
			}
		}
		else {
			lg.warn("Resource file not found: " + file.getAbsolutePath());
		}
		return null;
	}

	private void write (File file, List<String> content, boolean appedn) {
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			// With append false the file is overwritten, and each line gets the platform line
			// separator.
			FileWriter writer = new FileWriter(file, appedn);
			try {
				for (String str : content) {
					writer.write(str + System.lineSeparator());
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			lg.error(e.getMessage());
		}
	}

	private File makeArchiveFile(File file, String archiveParent) throws IOException{
		// The name is split on dots and only the first two parts are used, so "spells.txt" becomes
		// "spells", a space, the HH-mm-ss MM.dd.yyyy timestamp, then ".txt".
		String[] name = file.getName().split("\\.");
		String newName = name[0] + " " + getDate() + "." + name[1];
		return new File(makeArchiveFolder(archiveParent).getAbsoluteFile() + File.separator + newName);
	}

	private List<String> load(File file, FileCommon.BufferedReaderProvider bufferedReaderProvider) throws IOException{
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			reader = bufferedReaderProvider.provide(file);

			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every line is trimmed, so leading and trailing whitespace from the file is lost.
				lines.add(line.trim());
			}
		}
		catch (MalformedInputException e) {
			// On a malformed byte sequence, the read fails rather than returning a partial list.
			lg.error("Failed to load resource from manually specified");
			throw e;
		}
		finally {
			// The reader is closed on every path, and a failing close is only logged so it cannot
			// hide the result or the original exception.
			if (reader != null) {
				try {
					reader.close();
				}
				catch (Exception e) {
					lg.warn("Failed to close reader", e);
				}
			}
		}
		return lines;
	}

	private static String getDate() {
		DateFormat dateFormat = new SimpleDateFormat("HH-mm-ss MM.dd.yyyy");
		Date date = new Date();
		return dateFormat.format(date);
	}

	private File makeArchiveFolder(String parent) {
		File archive = new File(parent + ARCHIVE);
		if (!archive.exists()) {
			// Only one directory level is created, under the resource file's parent folder.
			archive.mkdir();
		}
		return archive;
	}

	public Map<String, List> loadResources() {
		Map<String, List> result = new HashMap<>();
		try {
			// One try block wraps the whole loop, so an exception stops the remaining categories
			// and the map built so far is returned.
			for (Map.Entry<String, FileDecoder> entry : decoders.entrySet()){

				File file = entry.getValue().getFile(dm);

				if (file.exists()) {
					List res = new ArrayList<>();
					lg.info("[loadResources]: loading for entry key: " + entry.getKey());
					if (entry.getKey().equalsIgnoreCase("Spell")) {
						res = decoders.get(entry.getKey()).decode(load(file));
					} else {
						res = decoders.get(entry.getKey()).decode(load(file));
					}
					// Categories that decode to an empty list are left out of the result rather
					// than mapped to an empty list.
					if (!res.isEmpty()) {
						result.put(entry.getKey(), res);
					}
				}
			}

		} catch (Exception e) {
			lg.error("[loadResources] " + e.getMessage());
		}

		return result;
	}
}
