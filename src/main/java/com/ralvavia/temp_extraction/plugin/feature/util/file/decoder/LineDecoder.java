package com.ralvavia.temp_extraction.plugin.feature.util.file.decoder;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A legacy rules file with one entry a line: blank lines and lines starting with "#" hold none.
 * Entries are matched to their lines by name, ignoring case.
 */
abstract class LineDecoder<T extends LibraryObject> implements FileDecoder<T> {

	/**
	 * The entry of the line, or null when it holds none.
	 */
	protected abstract T decodeLine(String line);

	@Override
	public List<T> decode(List<String> lines) {
		List<T> entries = new ArrayList<T>();
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#"))
				continue;
			T entry = decodeLine(trimmed);
			if (entry != null)
				entries.add(entry);
		}
		return entries;
	}

	@Override
	public List<String> archive(List<String> lines, List<T> imported) {
		Set<String> names = new HashSet<String>();
		for (T entry : imported)
			names.add(entry.getName().toLowerCase(Locale.ROOT));
		List<String> kept = new ArrayList<String>();
		for (String line : lines) {
			String trimmed = line.trim();
			T entry = trimmed.isEmpty() || trimmed.startsWith("#") ? null : decodeLine(trimmed);
			if (entry == null || !names.contains(entry.getName().toLowerCase(Locale.ROOT)))
				kept.add(line);
		}
		return kept;
	}
}
