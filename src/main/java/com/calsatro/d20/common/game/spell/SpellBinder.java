/*
 * Loads spell templates from a text file, parsing each non-blank line and keying it by template
 * name. Malformed lines are logged and skipped. Lookups use the exact name, and a missing spell is
 * reported with an exception.
 */
package com.calsatro.d20.common.game.spell;

import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SpellBinder {
	/**
	 * Raw map from name to SpellTemplate. A later template with the same name overwrites the
	 * earlier one, and load adds to entries without clearing them.
	 */
	private Map templates = new HashMap();

	private void addTemplate(SpellTemplate t) {
		this.templates.put(t.accessName(), t);
	}

	public void load(File f) {
		if (f.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(f));
				String line = null;
				// Counts parsed lines, including those that overwrote a same-name template, so it
				// can exceed the map's size.
				int count = 0;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0)
						try {
							addTemplate(new SpellTemplate(line));
							count++;
						} catch (SpellMalformedException smx) {
							LoggingManager.warn(SpellBinder.class, smx.getMessage());
						}
				}

				LoggingManager.info(SpellBinder.class, "Installed " + Integer.toString(count) + " spells.");
			} catch (IOException iox) {
				LoggingManager.warn(SpellBinder.class, "Failed reading spells", iox);
			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (Exception x) {
						LoggingManager.warn(SpellBinder.class, "Failed to close reader", x);
					}
			}
		} else
			LoggingManager.warn(SpellBinder.class, "Spell file not found: " + f.getAbsolutePath());
	}

	public SpellTemplate accessSpell(String name) throws SpellNotInstalledException {
		SpellTemplate t = (SpellTemplate) this.templates.get(name);
		if (t == null)
			throw new SpellNotInstalledException(name);
		else
			return t;
	}

	public boolean hasSpell(String name) {
		return this.templates.containsKey(name);
	}

	/**
	 * Returns a new list each call, so changing it leaves the binder untouched. Order follows the
	 * HashMap and is unspecified.
	 */
	public ArrayList accessSpells() {
		return new ArrayList(this.templates.values());
	}
}
