/*
 * Splits the classes file into key/value blocks, one per class line, in a single scan that decode
 * and archive share. decode turns each block into a class template. archive reruns the scan with
 * the imported names so that only the lines outside their blocks are kept.
 */
package com.ralvavia.temp_extraction.plugin.feature.util.file.decoder;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.spell.SpellBinder;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * The campaign's classes file: "key=value" lines, each class starting at its "CreatureClass"
 * line. The classes are read without spells.
 */
public class CreatureClassTemplateDecoder implements FileDecoder<CreatureClassTemplate> {

	@Override
	public File getFile(DM dm) throws Exception {
		return dm.accessGameFile(AbstractApp.ManualGameCategory.CLASSES);
	}

	@Override
	public List<CreatureClassTemplate> decode(List<String> lines) {
		List<CreatureClassTemplate> classes = new ArrayList<CreatureClassTemplate>();
		for (Properties block : blocks(lines, null)) {
			// Every block starts at a class line, so this key is always set.
			String name = block.getProperty(CreatureClassTemplate.Keys.CLASS_NAME);
			try {
				classes.add(CreatureClassTemplate.decode(new SpellBinder(), name, block));
			} catch (Exception e) {
				LoggingManager.warn(CreatureClassTemplateDecoder.class, "Failed to decode class " + name, e);
			}
		}
		return classes;
	}

	/**
	 * Keeps every line outside the blocks of the imported classes.
	 */
	@Override
	public List<String> archive(List<String> lines, List<CreatureClassTemplate> imported) {
		Set<String> names = new HashSet<String>();
		for (CreatureClassTemplate template : imported)
			names.add(template.accessName().toLowerCase(Locale.ROOT));
		List<String> kept = new ArrayList<String>();
		blocks(lines, names, kept);
		return kept;
	}

	private static List<Properties> blocks(List<String> lines, Set<String> dropped) {
		return blocks(lines, dropped, new ArrayList<String>());
	}

	/**
	 * The classes' key/value blocks; the lines outside the blocks of the dropped names go to kept.
	 */
	private static List<Properties> blocks(List<String> lines, Set<String> dropped, List<String> kept) {
		List<Properties> blocks = new ArrayList<Properties>();
		Properties current = null;
		boolean dropping = false;
		for (String line : lines) {
			// Only the trimmed copy is parsed; the line itself is kept as it was, indentation
			// included.
			String trimmed = line.trim();
			int eq = trimmed.indexOf('=');
			// A key needs at least one character before the first '='; the value is everything
			// after it, including any further '='.
			if (!trimmed.startsWith("#") && eq > 0) {
				String key = trimmed.substring(0, eq);
				String value = trimmed.substring(eq + 1);
				if (key.equals(CreatureClassTemplate.Keys.CLASS_NAME)) {
					current = new Properties();
					blocks.add(current);
					// The drop flag holds until the next class line, so blank and comment lines
					// inside a dropped block go too, while lines before the first class line are
					// always kept. With Fighter imported, a Fighter class line and its HD=10 line
					// are dropped, and a following Wizard class line and its lines are kept.
					dropping = dropped != null && dropped.contains(value.toLowerCase(Locale.ROOT));
				}
				if (current != null)
					current.setProperty(key, value);
			}
			if (!dropping)
				kept.add(line);
		}
		return blocks;
	}
}
