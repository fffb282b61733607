/*
 * Keeps an in-memory, name-ordered set of creature class templates and answers queries over it:
 * enabled lists, names by type, duplicate checks, and picking the best same-named template to sync
 * with by source and product. Subclasses supply storage (create, add, reload, update, copy,
 * delete) and must fill the set, which the shared helpers here only read or replace.
 * forceSyncWithCreatures refreshes the creature class binder and then re-attaches each creature's
 * matching class to the template. forceSyncAll runs that for every enabled template and broadcasts
 * once at the end. Export writes XML under a sanitized file name and refuses encrypted templates.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate;

import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.ralvavia.temp_extraction.plugin.feature.service.library.sync.LibrarySynchronizationTool;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.lorbenix.common.exception.ObjectNotFoundException;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public abstract class AbstractCreatureClassTemplateLibraryService extends CommonRulesLibrary<CreatureClassTemplate> {
    protected static final Logger lg = Logger.getLogger(AbstractCreatureClassTemplateLibraryService.class);

    /**
     * Ordered by CCTComp, so two templates whose names match ignoring case and whose ids are equal
     * count as one, and adding the second leaves the set unchanged. setCreatureClassTemplates and
     * subclasses may replace the whole set.
     */
    protected Set<CreatureClassTemplate> creatureClassTemplates = new TreeSet<>(new CCTComp());

    public AbstractCreatureClassTemplateLibraryService(AbstractApp app) {
        super(app);
    }

    public abstract CreatureClassTemplate getCreatureClassTemplate(String trigger) throws CreatureClassNotInstalledException;

    /**
     * Orders by source ignoring case; findMostPrioritizedCandidate uses it as the last tie-break,
     * so the source that sorts first alphabetically wins.
     */
    public static Comparator<CreatureClassTemplate> syncPriorityComparator = new Comparator<CreatureClassTemplate>() {
        @Override
        public int compare(CreatureClassTemplate o1, CreatureClassTemplate o2) {
            return String.CASE_INSENSITIVE_ORDER.compare(o1.getSource(), o2.getSource());
        }
    };

    public abstract void syncLibWithCommonData();

    @Override
    protected void forceSyncWithCreatures(CreatureClassTemplate t, Set<GenericCreatureModel> creatureModels) {
        lg.debug("Syncing " + t.getName());

        // Adds enabled templates missing from the binder without clearing it, then switches the
        // named template off and on again. A CreatureClassNotInstalledException is only printed,
        // and the creature loop below still runs.
        try {
            ((DM) app).accessCreatureClassTemplateLibrary().syncToCreatureClassBinder(false);
            ((DM) app).accessCreatureClassTemplateLibrary().getCreatureClassTemplate(t.getName()).setEnabled(false);
            ((DM) app).accessCreatureClassTemplateLibrary().getCreatureClassTemplate(t.getName()).setEnabled(true);

        } catch (CreatureClassNotInstalledException e) {
            e.printStackTrace();
        }

        // For each creature, the class is looked up by the template's name first, then by the name
        // of the class it is a variant of. The first hit has its transient references restored
        // from the template; a creature with neither only gets a debug line.
        for (GenericCreatureModel gcm : creatureModels) {

            if (findClass(gcm, t.getName()) != null) {
                findClass(gcm, t.getName()).restoreTransientReferences(t);
            } else if (t.accessVariantOfClass() != null && findClass(gcm, t.accessVariantOfClass()) != null) {
                findClass(gcm, t.accessVariantOfClass()).restoreTransientReferences(t);
            } else {
                lg.debug("didn't find class " + t.getName());
            }

        }

    }

    /**
     * The creature's class of that name, or null when it has none.
     */
    private static GenericCreatureClass findClass(GenericCreatureModel gcm, String name) {
        try {
            return gcm.getTemplate().getClasses().accessClass(name);
        } catch (ObjectNotFoundException notHeld) {
            return null;
        }
    }

    /**
     * Candidates are enabled templates of the same type whose name matches ignoring case; the
     * argument itself is among them when it sits in the set and is enabled.
     */
    public List<CreatureClassTemplate> findCandidatesToSyncWith(CreatureClassTemplate cts) {
        return creatureClassTemplates.stream().filter(t -> t.isEnabled() && t.getType().equals(cts.getType()) && t.getName().equalsIgnoreCase(cts.getName())).collect(Collectors.toList());
    }

    /**
     * Chooses in three steps: a candidate with the same source and product (both ignoring case),
     * else one with the same source, else the one whose source sorts first. Example: candidates
     * from "Core" and "alt" queried with source "Homebrew" give the "alt" one, since "alt" sorts
     * before "core". Returns null when there are no candidates.
     */
    public CreatureClassTemplate findMostPrioritizedCandidate(CreatureClassTemplate cts) {
        List<CreatureClassTemplate> sameName = findCandidatesToSyncWith(cts);

        if (!sameName.isEmpty()) {
            Optional<CreatureClassTemplate> bestMatch = sameName.stream().filter(trig -> trig.getSource().equalsIgnoreCase(cts.getSource()) && trig.getProduct().equalsIgnoreCase(cts.getProduct())).findAny();

            if (bestMatch.isPresent()) return bestMatch.get();

            Optional<CreatureClassTemplate> sourceOnlyMatch = sameName.stream().filter(trig -> trig.getSource().equalsIgnoreCase(cts.getSource())).findAny();

            if (sourceOnlyMatch.isPresent())
                return sourceOnlyMatch.get();

            // peek returns the head of the queue, which is the smallest element under
            // syncPriorityComparator; the queue is not modified.
            Queue<CreatureClassTemplate> customSourcePriority = new PriorityQueue<>(syncPriorityComparator);
            customSourcePriority.addAll(sameName);

            return customSourcePriority.peek();
        }

        return null;
    }

    public abstract void addToStorage(CreatureClassTemplate trigger) throws UserVisibleException;

    public abstract List<CreatureClassTemplate> reloadFromStorage();

    public abstract void updateInStorage(CreatureClassTemplate cts) throws IOException, XMLException;

    public abstract CreatureClassTemplate copyInStorage(CreatureClassTemplate demoCCT) throws UserVisibleException;

    public abstract void deleteFromStorage(List<CreatureClassTemplate> cts) throws IOException, XMLException;

    /**
     * Appends " 2", " 3" and so on to the original name, up to " 1000", and stops at the first
     * name for which containsSame is false. Example: "Ranger" with "Ranger 2" taken becomes
     * "Ranger 3". The template is renamed in place, so on failure it keeps the last name tried.
     */
    protected boolean generateUnusedName(CreatureClassTemplate trigger) {
        String name = trigger.getName();

        int tries = 1;
        while (tries++ < 1000) {
            trigger.setName(name + " " + tries);
            if (!containsSame(trigger))
                return true;
        }

        return false;
    }

    @Override
    public void exportToXML(CreatureClassTemplate t, File location) throws UserVisibleException {
        if (t.isEncrypted())
            throw new UserVisibleException("Locked entry may not be exported. \nPlease deselect any features that are locked and try again.");
        super.exportToXML(t, location);
    }

    @Override
    public void exportToDirectory(CreatureClassTemplate cts, File location) throws UserVisibleException {
        // Every character other than a letter, digit, dot or hyphen becomes an underscore.
        // Example: name "Dire Wolf" with source "Core/2" gives "Dire_Wolf-Core_2.xml". The call
        // goes through exportToXML, so the encrypted check still applies.
        String regex = "[^a-zA-Z0-9.-]";

        String fn = "";

        if (cts.getSource() != null) {
            fn = cts.getName().replaceAll(regex, "_") + "-" + cts.getSource().replaceAll(regex, "_");
        } else {
            fn = cts.getName().replaceAll(regex, "_");
        }

        File file = new File(location.getAbsoluteFile() + File.separator + fn + ".xml");
        exportToXML(cts, file);
    }

    public abstract CreatureClassTemplate createInStorage();

    public CreatureClassTemplate buildDefaultCreatureClassTemplate() {
        // Starts with placeholder name and source and a fresh random id; any other ids are left
        // for the subclass to assign.
        CreatureClassTemplate cts = new CreatureClassTemplate("New Template", 0, new byte[0], "d8", "", new String[]{});
        cts.setSource("source");
        cts.setId(UUID.randomUUID().toString());
        return cts;
    }

    @Override
    public boolean containsSame(CreatureClassTemplate cts) {
        // A null template is never reported as present, and the set is not searched for it.
        if (cts == null) return false;
        return !findSame(cts).isEmpty();
    }

    @Override
    public List<CreatureClassTemplate> findSame(CreatureClassTemplate cts) {
        return creatureClassTemplates.stream().filter(t -> t.same(cts)).collect(Collectors.toList());
    }

    /**
     * Returns a copy, so callers may iterate or change it while the set itself is replaced or
     * cleared.
     */
    public synchronized List<CreatureClassTemplate> getCreatureClassTemplates() {
        return new ArrayList<>(creatureClassTemplates);
    }

    /**
     * Matches names exactly and case-sensitively, unlike the case-insensitive lookups elsewhere in
     * this class.
     */
    public synchronized List<CreatureClassTemplate> getCreatureClasstemplates(String filter) {
        if (filter == null) return getCreatureClassTemplates();
        return getCreatureClassTemplates().stream().filter(cct -> cct.getName().equals(filter)).collect(Collectors.toList());
    }

    /**
     * Builds a fresh set, so entries that CCTComp treats as equal collapse into one.
     */
    public void setCreatureClassTemplates(List<CreatureClassTemplate> cts) {
        creatureClassTemplates = new TreeSet<>(new CCTComp());
        creatureClassTemplates.addAll(cts);
    }

    /**
     * Brings every creature in play up to date with every enabled template, then tells the
     * players, as the trait and behavior libraries do.
     */
    public void forceSyncAll() {
        // broadcastChanges runs only once, after every enabled template has been synced.
        for (CreatureClassTemplate t : getEnabledCreateClassTemplates())
            forceSyncWithCreatures(t, LibrarySynchronizationTool.findCreaturesWith(t, this.app));
        broadcastChanges();
    }

    public List<CreatureClassTemplate> getEnabledCreateClassTemplates() {
        return creatureClassTemplates.stream().filter(CreatureClassTemplate::isEnabled).collect(Collectors.toList());
    }

    public List<CreatureClassTemplate> getEnabledFCreatureClassTemplates(String type) {
        return creatureClassTemplates.stream().filter(t -> t.isEnabled() && t.getType().equals(type)).collect(Collectors.toList());
    }

    /**
     * The filter is a type, compared with equals. Names go into a set, so a name shared by
     * templates from several sources appears once (names that differ only in case stay separate).
     */
    public Set<String> getAllCreatureClassTemplateNames(String filter, boolean enabledOnly) {
        if (enabledOnly) {
            return getCreatureClassTemplates().stream().filter(template -> template.isEnabled() && template.getType().equals(filter)).map(CreatureClassTemplate::getName).collect(Collectors.toSet());
        } else {
            return getCreatureClassTemplates().stream().filter(template -> template.getType().equals(filter)).map(CreatureClassTemplate::getName).collect(Collectors.toSet());
        }

    }

    public Set<String> getAllCreatureClassTemplateSourses(String typeCts, boolean b) {
        return null;
    }

    public Set<String> getAllCreatureClassTemplateProducts(String typeCts, boolean b) {
        return null;
    }

    /**
     * Orders by name ignoring case, then by id with a null id first.
     */
    class CCTComp implements Comparator<CreatureClassTemplate> {

        @Override
        public int compare(CreatureClassTemplate cct1, CreatureClassTemplate cct2) {
            int byName = cct1.getName().compareToIgnoreCase(cct2.getName());
            // Same-named templates (other sources, or a disabled one kept beside its import) stay
            // apart by their ids.
            return byName != 0 ? byName : Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(cct1.getId(), cct2.getId());
        }
    }

}
