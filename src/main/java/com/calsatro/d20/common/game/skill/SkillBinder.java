/*
 * Loads skill templates from a text file, one per line, and serves them by name. Before reading, a
 * known misspelling is rewritten in the file itself. Blank lines, lines starting with "#",
 * malformed lines and repeated names are skipped. A missing file, or a file that yields no skills,
 * leaves a single generic skill. Static helpers build name-keyed maps in array order and copy each
 * template's group onto matching skill instances.
 */
package com.calsatro.d20.common.game.skill;

import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SkillBinder {
	/**
	 * Starts empty so lookups work before load; load replaces it, except when reading fails with
	 * an IOException, which keeps the previous array.
	 */
	private GenericSkillTemplate[] skills = new GenericSkillTemplate[0];

	public GenericSkillTemplate[] accessSkills() {
		return skills;
	}

	public boolean hasSkill(String skillName) {
		return null != accessSkill(skillName);
	}

	/**
	 * Linear scan with a case-insensitive match; the first matching entry wins, and null means no
	 * match, which hasSkill relies on.
	 */
	public GenericSkillTemplate accessSkill(String skillName) {
		for (int i = 0; i < skills.length; i++)
			if (skills[i].getName().equalsIgnoreCase(skillName))
				return skills[i];
		return null;
	}

	public static class Typo {
		private final String from, to;

		private Typo(String from, String to) {
			this.from = from;
			this.to = to;
		}

		/**
		 * Renames only on an exact, case-sensitive match and changes the passed skill in place.
		 */
		public void process(GenericSkillTemplate skill) {
			if (from.equals(skill.getName())) {
				skill.setName(to);
				LoggingManager.warn(Typo.class, "Skill typo corrected from " + from + " to " + to);
			}
		}
	}

	public static final Typo MOVEMENT_SILENTLY = new Typo("Movement Silently", "Move Silently");

	/**
	 * Acts only on a regular file. replaceAll reads the first argument as a regular expression, so
	 * a typo text must hold no regex metacharacters to match literally. The file is rewritten only
	 * when something changed, and any failure is logged without stopping the load that follows.
	 */
	private void repairTypos(File skillFile) {
		if (skillFile.isFile())
			try {
				String orig = new String(FileLibrary.getBytesFromSmallFile(skillFile));
				String repaired = orig.replaceAll(MOVEMENT_SILENTLY.from, MOVEMENT_SILENTLY.to);

				if (!orig.equals(repaired)) {
					LoggingManager.warn(SkillBinder.class, "Typo(s) corrected in skills.txt");
					FileLibrary.writeDataToFile(repaired.getBytes(), skillFile);
				}

			} catch (Exception x) {
				LoggingManager.warn(SkillBinder.class, "Failed to repair", x);
			}
	}

	public void load(File skillFile) {
		repairTypos(skillFile);

		List<GenericSkillTemplate> installedSkills = new ArrayList<GenericSkillTemplate>();

		if (skillFile.exists()) {
			BufferedReader reader = null;

			try {
				reader = new BufferedReader(new FileReader(skillFile));

				String line = null;
				Set<String> foundNames = new HashSet<String>();
				// Duplicates are found by exact, case-sensitive name, so "Climb" and "climb" are
				// both kept. accessSkill then returns whichever came first.
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (!line.isEmpty() && !line.startsWith("#"))
						try {
							GenericSkillTemplate skill = new GenericSkillTemplate(line);
							String name = skill.getName();
							if (!foundNames.contains(name)) {
								installedSkills.add(skill);
								foundNames.add(name);
							} else
								LoggingManager.warn(SkillBinder.class, "Ignored duplicate skill by name: " + name);
						} catch (MalformedSkillException msx) {
							LoggingManager.warn(SkillBinder.class, msx.getMessage());
						}
				}

				// set installed skills
				if (!installedSkills.isEmpty()) {
					skills = installedSkills.toArray(new GenericSkillTemplate[installedSkills.size()]);
				} else
					useGenericSkillOnly();
			} catch (IOException iox) {
				LoggingManager.warn(SkillBinder.class, "Failed reading skills", iox);
			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (Exception x) {
						LoggingManager.warn(SkillBinder.class, "Failed to close reader", x);
					}
			}
		} else {
			LoggingManager.warn(SkillBinder.class, "Skills file not found: " + skillFile.getAbsolutePath());
			useGenericSkillOnly();
		}
	}

	private static GenericSkillTemplate createGenericSkill() {
		// The only skill used when no skill file data is available.
		return new GenericSkillTemplate("Generic Skill", (byte) 0, null);
	}

	private void useGenericSkillOnly() {
		this.skills = new GenericSkillTemplate[] { createGenericSkill() };
	}

	/**
	 * A null source gives an empty map. With a repeated name, the later element replaces the
	 * value, while the key keeps its first position in the LinkedHashMap.
	 */
	public static Map<String, GenericSkill> mapSkills(GenericSkill[] source) {
		Map<String, GenericSkill> skillMap = new LinkedHashMap<String, GenericSkill>();
		if (source == null)
			return skillMap;

		for (int i = 0; i < source.length; i++)
			skillMap.put(source[i].getName(), source[i]);
		return skillMap;
	}

	public static Map<String, GenericSkillTemplate> mapSkillTemplates(GenericSkillTemplate[] skills) {
		Map<String, GenericSkillTemplate> skillMap = new LinkedHashMap<String, GenericSkillTemplate>();
		if (skills == null)
			return skillMap;

		for (int i = 0; i < skills.length; i++)
			skillMap.put(skills[i].getName(), skills[i]);
		return skillMap;
	}

	/**
	 * Lookup is by exact name. A skill without a template is logged and keeps its current group.
	 */
	public static void updateGroups(Collection<GenericSkill> skills, Map<String, GenericSkillTemplate> skillTemplateMap) {
		for (GenericSkill skill : skills) {
			GenericSkillTemplate sTemp = skillTemplateMap.get(skill.getName());
			if (null != sTemp)
				skill.setGroup(sTemp.getGroup());
			else
				LoggingManager.severe(SkillBinder.class, "Failed to find template for skill: " + skill.getName());
		}
	}
}
