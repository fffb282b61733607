/*
 * Library of creature class templates for the DM, backed by stored template references that the DM
 * app holds. Adding a template assigns ids, stores a reference, puts it in the set and imports its
 * spells as behaviours. Updating deletes and re-adds it. Deleting frees library ids and
 * batch-deletes the references. reloadFromStorage rebuilds both the set and the reference list
 * from the app, and the constructor and most write paths end with it. Two methods move templates
 * between this library and the creature class binder in either direction.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate;

import com.ralvavia.temp_extraction.feature.library.ui.fx.creatureclasstemplate.Console_CreatureClassTemplateLibrary;
import com.ralvavia.temp_extraction.feature.library.ui.fx.feature.Console_SpellFeatureLibrary;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.creatureclasstemplate.StoredCreatureClassTemplateReference;
import com.evrenix.jfx.thread.BlockerRegion;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.dm.DM;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class CreatureClassTemplateLibraryService_DM extends AbstractCreatureClassTemplateLibraryService {

    /**
     * Parallel to the set and filled only by reloadFromStorage; findReference searches it. It is
     * null until the first reload, which the constructor runs.
     */
    private List<StoredCreatureClassTemplateReference> references;
    private boolean updatingSpells = false;

    public CreatureClassTemplateLibraryService_DM(AbstractApp app) {
        super(app);
        reloadFromStorage();
    }

    public BlockerRegion getBlocker(){
        return this.app.accessMenu().accessRulesLibrary().accessConsole(Console_CreatureClassTemplateLibrary.class).getBlocker();
    }

    public boolean isBlocked(){
        // True only when the library console has a blocker and that blocker reports itself
        // blocked.
        if ( getBlocker() != null && getBlocker().isBlocekd() ) {
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void broadcastChanges() {
        accessDm().broadcastGame();
    }

    private DM accessDm() {
        return (DM) this.app;
    }

    @Override
    public CreatureClassTemplate getCreatureClassTemplate(String name) throws CreatureClassNotInstalledException {
        // Returns the first name match ignoring case in set order, so among same-named templates
        // the one with the smallest id wins. Returns null when no name matches.
        for (CreatureClassTemplate t : this.creatureClassTemplates) {
            if (t.getName().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public void syncLibWithCommonData() {

        // Runs only when a sync manager exists; the manager is handed a fresh copy of the list.
        if (accessDm().accessCommonDataSyncManager() != null)
            accessDm().accessCommonDataSyncManager().getFeatureLibraryCommonData().setCreatureClassTemplates(new ArrayList<CreatureClassTemplate>(getCreatureClassTemplates()));

    }

    @Override
    public void addToStorage(CreatureClassTemplate t) throws UserVisibleException {

        // Ids are assigned before the reference is built so the stored reference carries them. If
        // storing the reference throws, the template is never added to the set. The dirty flag set
        // below makes addSpellsToLibrary run, and that method clears the flag again.
        generateIdIfRequired(t);

        if (t.getRawSource() == null || t.getRawSource().isEmpty()) {
            t.encode();
        }

        createReference(t);

        this.creatureClassTemplates.add(t);

        t.isDirty(true);
        addSpellsToLibrary(t);
    }

    public void addToBinder(CreatureClassTemplate t) {

    }

    public void removeFromBinder(CreatureClassTemplate t) {


    }

    /**
     * A library id of zero counts as unassigned. A null or empty id is replaced with a random
     * UUID.
     */
    private void generateIdIfRequired(CreatureClassTemplate t) {
        if (t.getIdInLib() == 0)
            t.setIdInLib(accessDm().generateID());

        if (t.getId() == null || t.getId().isEmpty())
            t.setId(UUID.randomUUID().toString());

    }

    @Override
    public CreatureClassTemplate createInStorage() {
        CreatureClassTemplate cts = buildDefaultCreatureClassTemplate();
        generateIdIfRequired(cts);
        StoredCreatureClassTemplateReference reference = new StoredCreatureClassTemplateReference(cts);
        // The template is taken out of the set again when storing its reference fails, and the
        // failure is rethrown.
        this.creatureClassTemplates.add(cts);
        try {
            accessDm().addStoredCreatureClassTemplate(reference);
        } catch (UserVisibleException e) {
            lg.error(e);
            this.creatureClassTemplates.remove(cts);
            throw new IllegalStateException(e);
        }
        return cts;
    }

    @Override
    public void addToStorage(List<CreatureClassTemplate> t) throws UserVisibleException {
        for (CreatureClassTemplate cts : t) {
            // Takes the lock once per template, so other synchronized calls can run between items.
            // A failure stops the loop, and templates stored earlier stay stored.
            synchronized (this) {
                lg.info(cts.getName() + " added to storage.");

                cts.isDirty(true);
                addToStorage(cts);
            }
        }
    }

    @Override
    public void updateInStorage(List<CreatureClassTemplate> t) throws IOException, XMLException {
        // Each template's stored reference is committed, then its spells are imported (only when
        // dirty). The whole library is reloaded afterwards.
        for (CreatureClassTemplate cts : t) {
            synchronized (this) {
                generateIdIfRequired(cts);
                StoredCreatureClassTemplateReference reference = findReference(cts);
                reference.commit(true);
                addSpellsToLibrary(cts);
            }
        }
        reloadFromStorage();
    }

    private void createReference(CreatureClassTemplate t) throws UserVisibleException {
        generateIdIfRequired(t);
        StoredCreatureClassTemplateReference reference = new StoredCreatureClassTemplateReference(t);
        accessDm().addStoredCreatureClassTemplate(reference);
    }

    public StoredCreatureClassTemplateReference findReference(CreatureClassTemplate cts) throws IOException, XMLException {
        // Matches on equals against each reference's object and returns null when none matches.
        for (StoredCreatureClassTemplateReference ref : this.references) {
            if (ref.accessObject().equals(cts))
                return ref;
        }

        return null;
    }

    /**
     * Clean templates are skipped. Otherwise the behaviour library is reloaded first so the
     * lookups below see its current contents.
     */
    public void addSpellsToLibrary(CreatureClassTemplate cts) {
        if (!cts.isDirty()) {
            return;
        }
        lg.debug("Importing spells for " + cts.getName() + ".");

        app.accessFeatureBehaviorLibrary().reloadFromStorage();

        if (cts.accessSpellcasting() != null && cts.accessSpellcasting().accessUniverse() != null) {

            SpellUniverse universe = cts.accessSpellcasting().accessUniverse();
            lg.debug("Found " + universe.accessFlattenedSpells().length + " spells attached to class.");
            int imported = 0;
            Map<String, GenericSpell> queue = new HashMap<>();
            for (GenericSpell spell : universe.accessFlattenedSpells()) {

                List<FeatureBehavior> retv = app.accessFeatureBehaviorLibrary().findBehaviorsForFeature(spell);

                // A spell counts as missing when the behaviour library returns null or nothing for
                // it. Building and storing its default behaviour is tried per spell; a failure is
                // printed and the remaining spells are still handled.
                if (retv == null || retv.isEmpty()) {
                    if (!queue.containsKey(spell.accessName())) {
                        try {
                            FeatureBehavior newSpell = app.accessFeatureBehaviorLibrary().buildDefaultBehavior("Spell");
                            newSpell.setFeature(spell);
                            newSpell.setName(spell.accessName());
                            newSpell.setSource("D20PRO");
                            newSpell.getFeatureUsage().setActionWord("casts");
                            newSpell.setGroup(this.accessDm().accessCampaignConcrete().accessCampaignName());

                            newSpell.setEncrypted(false);
                            newSpell.setEnabled(true);

                            app.accessFeatureBehaviorLibrary().addToStorage(newSpell);

                            imported++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

            }
            lg.debug(imported + " spells imported for class " + cts.getName());
        }

        // The spell console table is reloaded even when the template has no spellcasting, and the
        // dirty flag is cleared so a second call does nothing.
        this.app.accessMenu().accessRulesLibrary().accessConsole(Console_SpellFeatureLibrary.class).reloadTable();
        if (cts.isDirty())
            cts.isDirty(false);
        return;
    }

    @Override
    public CreatureClassTemplate copyInStorage(CreatureClassTemplate creatureClassTemplate) throws UserVisibleException {
        // The deep clone is renamed first. Its ids are then cleared so addToStorage hands out new
        // ones. If no free name is found, "Already exists" is thrown and nothing is stored.
        CreatureClassTemplate clone = (CreatureClassTemplate) ObjectLibrary.deepCloneUsingSerialization(creatureClassTemplate);
        if (generateUnusedName(clone)) {
            clone.setId(null);
            clone.setIdInLib(0);
            addToStorage(clone);
            return clone;
        } else {
            throw new UserVisibleException("Already exists");
        }
    }

    @Override
    public void deleteFromStorage(CreatureClassTemplate creatureClassTemplate) throws IOException, XMLException {
        // Deletes a single template by wrapping it in a one-element list for the batch delete.
        List<CreatureClassTemplate> doomed = new ArrayList<>();
        doomed.add(creatureClassTemplate);
        deleteFromStorage(doomed);
    }

    @Override
    public List<CreatureClassTemplate> copyInStorage(List<CreatureClassTemplate> t) throws UserVisibleException {
        // Every clone is named before any is stored, so a naming failure stores none of them. Each
        // name is checked only against the library, not against the other new clones.
        List<CreatureClassTemplate> clones = new ArrayList<>();
        for (CreatureClassTemplate cts : t) {
            CreatureClassTemplate clone = (CreatureClassTemplate) ObjectLibrary.deepCloneUsingSerialization(cts);
            if (generateUnusedName(clone)) {
                clone.setId(null);
                clone.setIdInLib(0);
                clone.setEditable(true);
                clones.add(clone);
            } else {
                throw new UserVisibleException("Already exists");
            }
        }
        addToStorage(clones);
        return clones;
    }

    @Override
    public void deleteFromStorage(List<CreatureClassTemplate> cts) throws IOException, XMLException {
        List<StoredCreatureClassTemplateReference> doomed = new ArrayList<>();
        for (CreatureClassTemplate t : cts) {
            // ArrayList.add returns true here, so each template has its library id freed and is
            // disabled before the batch delete runs.
            if (doomed.add(findReference(t))) {
                accessDm().freeID(t.getIdInLib());
                t.setEnabled(false);
            }
        }

        ((DM) app).accessStoredObjManager().batchDeleteAndRemove("creatureclasstemplate", doomed);
    }

    @Override
    public void refreshAfterStorageChanged() {
        syncLibWithCommonData();
        reloadFromStorage();
    }

    @Override
    public List<CreatureClassTemplate> reloadFromStorage() {
        // The first call, from the constructor, creates both collections. Later calls clear them
        // in place.
        if (this.references == null) {
            this.references = new ArrayList<>();
            this.creatureClassTemplates = new TreeSet<>(new CCTComp());
        } else {
            this.creatureClassTemplates.clear();
            this.references.clear();
        }
        try {
            for (StoredCreatureClassTemplateReference ref : accessDm().accessStoredCreatureClassTemplates()) {
                this.references.add(ref);
                CreatureClassTemplate cts = ref.accessObject();
                generateIdIfRequired(cts);
                // A template with no raw source is encoded and registered in the binder. The
                // binder's instance under that name then takes its place in the set.
                if (cts.getRawSource() == null || cts.getRawSource().isEmpty()) {
                    cts.encode();
                    getApp().accessBinder_CreatureClass().addCreatureClassTemplate(cts);
                    cts = getApp().accessBinder_CreatureClass().getClasses().get(cts.getName());
                }
                this.creatureClassTemplates.add(cts);
            }
            return new ArrayList<>(creatureClassTemplates);
        } catch (XMLException | UserVisibleException | IOException e) {
            lg.error(e);
            syncToCreatureClassBinder(false);
            return new ArrayList<>(this.creatureClassTemplates);
        }

    }

    public ArrayList<String> getCreatureClassTemplateNames() {
        ArrayList<String> names = new ArrayList<>();
        getCreatureClassTemplates().forEach(t -> names.add(t.getName()));
        return names;
    }

    /**
     * The binder is loaded from the classes game file first; if that fails, a message is printed
     * and the binder keeps what it held. Installed names that match any library name ignoring case
     * are dropped, and the rest are added to storage with each failure swallowed. Example: binder
     * has "Fighter" and "Wizard" and the library has "fighter", so only Wizard is added.
     */
    public void syncFromCreatureClassTemplateBinder() {

        try{
            app.accessBinder_CreatureClass().load(app.accessGameFile(AbstractApp.ManualGameCategory.CLASSES));
        } catch(Exception e){
            System.out.println("Could not load binder from file " + "classes.txt");
        }

        //add everything new from the binder

        List<CreatureClassTemplate> binder = app.accessBinder_CreatureClass().getFullCreatureClassTemplateArrayList();
        binder.forEach(t -> t.setEnabled(true));
        List<String> names = app.accessBinder_CreatureClass().getInstalledClassNames();
        List<CreatureClassTemplate> library = app.accessCreatureClassTemplateLibrary().getCreatureClassTemplates();
        List<String> found = new ArrayList<>();
        for (int b = 0; b < names.size(); b++){
            for (int l = 0; l < library.size(); l++){
                if (names.get(b).equalsIgnoreCase(library.get(l).getName())){
                    found.add(names.get(b));
                }
            }
        }
        names.removeAll(found);
        for (String name : names) {
            try {
                addToStorage(app.accessBinder_CreatureClass().getClasses().get(name));
            }catch (Exception e){}
        }
    }

    /**
     * With clear true, the binder is emptied first. Enabled templates are then added when the
     * binder has no entry under that exact name. Disabled templates are never added.
     */
    public void syncToCreatureClassBinder(boolean clear) {
        if (clear)
            app.accessBinder_CreatureClass().getClasses().clear();

        for (CreatureClassTemplate t : getCreatureClassTemplates()) {
            if (t.isEnabled()) {
                if (!(app.accessBinder_CreatureClass().getClasses().get(t.getName()) != null)) {
                    app.accessBinder_CreatureClass().addCreatureClassTemplate(t);
                }
            }
        }

    }

    @Override
    public void updateInStorage(CreatureClassTemplate cts) throws IOException, XMLException {
        // An update is a delete followed by an add. The enabled state is saved first because
        // deleteFromStorage disables the template. On a UserVisibleException the library is
        // reloaded and the error is rethrown as an IOException.
        try {

            boolean enabled = cts.isEnabled();

            synchronized (this) {
                deleteFromStorage(cts);
            }
            cts.setEnabled(enabled);
            // deleteFromStorage freed the library id, so it is cleared and addToStorage hands one
            // out again.
            cts.setIdInLib(0);
            addToStorage(cts);

        } catch (UserVisibleException e) {
            lg.error("Could not update in storage", e);
            this.reloadFromStorage();
            throw new IOException("Could not update in storage", e);
        }
        this.reloadFromStorage();
    }

}
