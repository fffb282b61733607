/*
 * Loads feat definitions from a text file and keeps them as an array, which accessFeats returns.
 * Each line is trimmed, and blank lines and lines starting with "#" are skipped. Every other line
 * goes to CreatureTemplate_Feats.decodeFeat, and a result is kept only when it is non-null.
 */
package com.calsatro.d20.common.game.feat;

import com.calsatro.d20.common.creature.CreatureTemplate_Feats;
import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class FeatBinder {
	private GenericFeat[] feats = new GenericFeat[0];

	public GenericFeat[] accessFeats() {
		return this.feats;
	}

	public void load(File file) {
		ArrayList filled = new ArrayList();
		if (file.exists()) {
			BufferedReader reader = null;
			try {

				reader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if ((line.length() > 0) && (!line.startsWith("#"))) {
						GenericFeat feat = CreatureTemplate_Feats.decodeFeat(line);
						if (feat != null) {
							LoggingManager.debug(FeatBinder.class, "Loaded feat: "+feat);
							filled.add(feat);
						}
					}
				}
				// The stored array is replaced only after the whole file has been read. On an
				// IOException or a missing file, the previously loaded feats stay in place,
				// starting from an empty array.
				this.feats = ((GenericFeat[]) filled.toArray(new GenericFeat[0]));
			} catch (IOException e) {
				LoggingManager.warn(FeatBinder.class, "Failed reading feats", e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						LoggingManager.warn(FeatBinder.class, "Failed to close reader", e);
					}
				}
			}
		} else
			LoggingManager.warn(FeatBinder.class, "Feat file not found: " + file.getAbsolutePath());
	}
}
