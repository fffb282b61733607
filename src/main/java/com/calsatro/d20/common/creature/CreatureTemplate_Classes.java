/*
 * Holds a creature's classes keyed by class name in insertion order, and derives total level and
 * base attack bonus from them. The map is kept null rather than empty: assignClasses and
 * restoreTransientReferences set it to null when nothing is left, and every reader treats null as
 * no classes. restoreTransientReferences passes each class its template from a CreatureClassBinder
 * and drops classes that fail. resolveBAB reads those templates through accessClassTemplate and
 * gives 0 if any is missing.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.lorbenix.common.exception.ObjectNotFoundException;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class CreatureTemplate_Classes implements Serializable {

	private LinkedHashMap<String, GenericCreatureClass> classes;

	/**
	 * Returns a fresh list, so callers can change it without touching the map; an empty list means
	 * no classes.
	 */
	public ArrayList<GenericCreatureClass> accessClasses() {
		if (classes != null)
			return new ArrayList<>(classes.values());
		return new ArrayList<>();
	}

	public void assignClasses(List<GenericCreatureClass> classList) {
		if (classList.isEmpty()) {
			classes = null;
			return;
		}
		if (classes == null) {
			classes = new LinkedHashMap();
		}
		else {
			classes.clear();
		}
		// Keys are class names, so when two entries share a name the later object wins but keeps
		// the first one's position.
		for (GenericCreatureClass gcc : classList) {
			classes.put(gcc.getName(), gcc);
		}
		if (classes.isEmpty()) {
			classes = null;
		}
	}

	public GenericCreatureClass accessClass(String className) throws ObjectNotFoundException {
		final GenericCreatureClass gcc = classes != null ? classes.get(className) : null;
		if( gcc != null ) {
			return gcc;
		}
		throw new ObjectNotFoundException("Creature does not have the following class: "+className);
	}

	/**
	 * Shared by all instances and never cleared here, so each missing class name gets the louder
	 * log entry only once while this class stays loaded.
	 */
	private static Set<String> missingClassNames = new HashSet<>();

	public void restoreTransientReferences(CreatureClassBinder classBinder) {
		if (classes == null)
			return;
		for (final Iterator<GenericCreatureClass> iterator = classes.values().iterator(); iterator.hasNext(); ) {
			final GenericCreatureClass gcc = iterator.next();
			try {
				final String className = gcc.getName();
				// A null template is turned into an exception so that it reaches the general catch
				// below, where the class is removed like any other broken entry.
				final CreatureClassTemplate cct = classBinder.accessClass(className);
				if (null == cct) {
					throw new NullPointerException("CreatureClassTemplate for " + className);
				}
				gcc.restoreTransientReferences(cct);
			} catch (CreatureClassNotInstalledException cnie) {
				final String className = gcc.getName();

				// first report of a missing class is logged at a higher level
				int severity = 10000;
				if (missingClassNames.add(className)) {
					severity = 40000;
				}
				LoggingManager.log(CreatureTemplate_Classes.class, severity, "Class template: " + className + " is missing, dropping class from creature", null);
				// Removing through the iterator is what allows entries to be dropped during this
				// loop without a ConcurrentModificationException.
				iterator.remove();
			} catch (Exception ex) {
				LoggingManager.severe(CreatureTemplate_Classes.class, "Removing invalid class:" + gcc, ex);
				iterator.remove();
			}
		}
		if (classes.isEmpty()) {
			classes = null;
		}
	}

	public int resolveBAB(AbstractApp app, CreatureTemplate template) {
		if (template.hasOverrideBAB())
			return template.getOverrideBAB();
		if (classes == null) {
			return 0;
		}

		int bab = 0;
		// Sums each class's contribution at its own level; for example, 3 from one class and 2
		// from another gives 5. A single class without a template makes the whole result 0, not a
		// partial sum.
		for (GenericCreatureClass gcc : classes.values()) {
			CreatureClassTemplate cct = gcc.accessClassTemplate();
			if (cct == null) {
				String debugWarning = "Class Template Error: " + gcc.getName() + " NOT in Classes.txt  Setting BAB to 0.";
				LoggingManager.info(CreatureTemplate_Classes.class, debugWarning);
				return 0;
			}
			bab += cct.resolveBAB(gcc.getLevel());
		}
		return bab;
	}

	public int resolveLevel() {
		int level = 0;
		if (classes != null) {
			for (GenericCreatureClass gcc : classes.values()) {
				level += gcc.getLevel();
			}
		}
		return level;
	}

	public static final String SORCEROR = "Sorceror";
	public static final String SORCERER = "Sorcerer";

	/**
	 * Renames a Sorceror entry to Sorcerer in the given map. This moves the entry to the end of
	 * the iteration order and overwrites any existing Sorcerer entry. The same map is then stored
	 * without copying.
	 */
	@Deprecated
	public void setClasses(LinkedHashMap<String, GenericCreatureClass> classes) {
		GenericCreatureClass gcc = classes.remove(SORCEROR);
		if (null != gcc) {
			gcc.setName(SORCERER);
			classes.put(SORCERER, gcc);
			LoggingManager.warn(CreatureTemplate_Classes.class, "Repairing legacy Sorceror typo");
		}
		this.classes = classes;
	}

	@Deprecated
	public LinkedHashMap<String, GenericCreatureClass> getClasses() {
		return this.classes;
	}

}
