/*
 * Reads a plain-text class file into CreatureClassTemplate objects and keeps them in one map keyed
 * by class name. load scans the file line by line and gathers each block of key=value lines that
 * starts at a CreatureClass line into a Properties set. It hands each finished block to
 * installTemplate, which decodes it with the shared SpellBinder and stores the result. The lookup
 * and listing methods all read that same map, so they see whatever load or
 * addCreatureClassTemplate last put there, and a later entry with the same name replaces an
 * earlier one.
 */
package com.calsatro.d20.common.game.creatureclass;

import com.calsatro.d20.common.game.spell.SpellBinder;
import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class CreatureClassBinder {
    /**
     * Passed to CreatureClassTemplate.decode for every block, so the spell data of caster classes
     * can be resolved.
     */
    private final SpellBinder binder;
    private final Map<String, CreatureClassTemplate> templatesByName;

    public CreatureClassBinder(SpellBinder binder) {
        this.binder = binder;
        this.templatesByName = new HashMap<>();
    }

    /**
     * Lookup is by exact name; a name never installed, or one whose block failed to decode, ends
     * in CreatureClassNotInstalledException rather than null.
     */
    public CreatureClassTemplate accessClass(String name)
            throws CreatureClassNotInstalledException {
        CreatureClassTemplate ct = templatesByName.get(name);
        if (ct != null)
            return ct;

        throw new CreatureClassNotInstalledException(name);
    }

    /**
     * Sorted by the templates' compareTo, that is by name, into a new array on each call.
     */
    public CreatureClassTemplate[] accessInstalledClasses() {
        List<CreatureClassTemplate> templates = new ArrayList<>(templatesByName.values());
        Collections.sort(templates);

        return templates.toArray(new CreatureClassTemplate[0]);
    }

    /**
     * The live map of the installed templates by name.
     */
    public Map<String, CreatureClassTemplate> getClasses() {
        return templatesByName;
    }

    /**
     * Installs the template under its name, replacing one of the same name.
     */
    public void addCreatureClassTemplate(CreatureClassTemplate template) {
        templatesByName.put(template.accessName(), template);
    }

    /**
     * A new list of the installed templates, sorted by name.
     */
    public List<CreatureClassTemplate> getFullCreatureClassTemplateArrayList() {
        List<CreatureClassTemplate> templates = new ArrayList<>(templatesByName.values());
        Collections.sort(templates);
        return templates;
    }

    /**
     * A new list of the installed class names.
     */
    public List<String> getInstalledClassNames() {
        return new ArrayList<>(templatesByName.keySet());
    }

    /**
     * Returns nothing and throws nothing: a missing file and read errors go only to the log, and
     * templates installed before a read error stay in the map.
     */
    public void load(File classesFile) {
        if (!classesFile.exists()) {
            LoggingManager.warn(CreatureClassBinder.class, "Creature class file not found: " + classesFile.getAbsolutePath());
            return;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(classesFile));
            String line = null;
            int templatesFound = 0;
            Properties currentPropertysoup = null;
            while ((line = reader.readLine()) != null) {
                String trimmedLine = line.trim();

                // Only the first two tokens are used, and StringTokenizer skips empty tokens.
                // "HitDie=d8" gives key HitDie and value d8, "a=b=c" keeps only b, and "HitDie="
                // has no second token, so it falls to the no-value branch. Keys are matched
                // exactly, so spaces around '=' stay part of the key and the value.
                StringTokenizer st = new StringTokenizer(trimmedLine, "=");
                // Blank lines, lines starting with '#' and lines without '=' are skipped before
                // any token is read.
                if (trimmedLine.length() <= 0)
                    continue;
                if (trimmedLine.charAt(0) == '#')
                    continue;
                if (trimmedLine.indexOf('=') == -1)
                    continue;

                String key = st.nextToken();

                if (st.hasMoreTokens()) {

                    // A CreatureClass line closes the block in progress and opens a new one, so
                    // each class runs from its own name line up to the next name line.
                    if (key.equals(CreatureClassTemplate.Keys.CLASS_NAME)) {
                        //Install previous classes

                        if (currentPropertysoup != null) {
                            installTemplate(currentPropertysoup);
                            // Counts blocks handed to installTemplate, including ones whose decode
                            // failed and was only logged.
                            templatesFound++;
                        }
                        currentPropertysoup = new Properties();
                    }

                    // Keys that appear before the first CreatureClass line find no block and are
                    // dropped.
                    if (currentPropertysoup != null) {
                        String value = st.nextToken();
                        currentPropertysoup.setProperty(key, value);
                    }
                } else {
                    LoggingManager.info(CreatureClassBinder.class, "Ignoring key " + key + " without value");
                }
            }

            // The last block has no following name line to close it, so it is installed here after
            // the loop.
            if (currentPropertysoup != null) {
                installTemplate(currentPropertysoup);
                templatesFound++;
            }

            LoggingManager.info(CreatureClassBinder.class, "Installed " + Integer.toString(templatesFound) + " classes.");
        } catch (IOException ioe) {
            LoggingManager.warn(CreatureClassBinder.class, "Failed reading classes", ioe);
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (Exception ee) {
                    LoggingManager.warn(CreatureClassBinder.class, "Failed to close reader", ee);
                }
        }
    }

    /**
     * name is never null here, since every block begins with a CreatureClass line that had a
     * value. If decode throws, the failure is logged and nothing is stored, so a template
     * installed earlier under the same name stays.
     */
    private void installTemplate(Properties propertysoup) {
        String name = propertysoup.getProperty(CreatureClassTemplate.Keys.CLASS_NAME);
        try {
            CreatureClassTemplate ct = CreatureClassTemplate.decode(this.binder, name, propertysoup);
            this.templatesByName.put(name, ct);
        } catch (Exception e) {
            LoggingManager.warn(CreatureClassBinder.class, "Failed to decode class template: " + name, e);
        }
    }
}
