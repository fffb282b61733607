/*
 * Tracks a prepared spellcaster's spells for one creature class: the names the player chose, the
 * names currently memorized, the names known, up to two domains with their own chosen and
 * memorized lists, and a count of spent slots per spell level. A rest copies the chosen lists into
 * the memorized lists and clears the spent counts. Casting through debitSpell spends slots and
 * removes the name from a memorized list. Which panels and tabs appear, and how slots and domain
 * spells are counted, come from Rules fields keyed by the class name in upper case, most with a
 * fallback when the lookup throws. The inner console shows memorized spells and remaining slots,
 * and opens a read-only spell list and an editor whose OK button writes the chosen, known and
 * domain selections back into the shared fields.
 */
package com.calsatro.d20.plugin.dnd.creature;

import com.ralvavia.temp_extraction.feature.library.ui.fx.elements.WebViewWindow;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.capability.CreatureCapability_SpellCaster;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.spell.GenericSpellTable;
import com.calsatro.d20.common.game.spell.SpellActivationListener;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.game.spell.SpellBeingCastListener;
import com.calsatro.d20.common.game.spell.SpellCasterConsole;
import com.calsatro.d20.common.game.spell.SpellMemorizationEditor;
import com.calsatro.d20.common.game.spell.SpellUniverse;
import com.calsatro.d20.common.game.spell.Spells5EPreparedEditor;
import com.calsatro.d20.common.game.spell.SpellsKnownEditor;
import com.calsatro.d20.common.importer.ImportedSpell;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.ArrayUtils;

public class SpellCaster_Prepared extends CreatureCapability_SpellCaster
{

    private static final long serialVersionUID = -5544173061946807501L;
    /**
     * Names currently memorized and castable; debitSpell removes one entry per cast, and rest
     * refills the list from _spellsChosen.
     */
    private String[] _spellsMemorized;
    /**
     * Names the player picked in the editor; only rest copies them into _spellsMemorized, so edits
     * take effect at the next rest.
     */
    private String[] _spellsChosen;
    /**
     * Names the caster knows; the editor filters chosen spells against these when KNOWN is in use,
     * and with a shared pool OK also stores them as the chosen list.
     */
    private String[] _spellsKnown;
    /**
     * Slots spent per spell level, indexed by level from 0 up to the rules' maximum;
     * countSpellsRemaining subtracts this from the per-day count.
     */
    private byte[] _spellsCast;
    /**
     * Two domain slots, where null means none is picked; the resolve methods may overwrite an
     * entry whose spells are missing.
     */
    private String[] _domains;
    /**
     * Label taken from the last configured tab name; declareAvailableSpells uses it as the map key
     * for domain spells and falls back to "Domain" while it is null.
     */
    private String _domainName;
    /**
     * Domain counterpart of _spellsMemorized: refilled from _domainChosen on rest and shortened
     * when a domain spell is cast.
     */
    private String[] _domainMemorized;
    private String[] _domainChosen;
    /**
     * Once set, a cast spends a slot on every level above 0 that still has one, and OK stores the
     * known list as the chosen list.
     */
    private boolean _sharedPool = false;

    /**
     * First combo entry; selecting it clears that domain slot.
     */
    private final static String NO_DOMAIN = "<NONE>";
    /**
     * Metadata tag carried by SpellBeingCast for domain spells; debitSpell compares against it to
     * decide which memorized list loses the name.
     */
    private final static String DOMAIN_SPELL = "D";
    private final static String CORE_SPELL = "C";

    /**
     * Codes found in the byte arrays of the _SPELL_UI rules fields; each one selects a panel in
     * the console or a tab in the editor.
     */
    private final byte PREPARED = 0, KNOWN = 1, SPECIAL = 2, SLOTS = 3, POOL = 4;
    /**
     * Domain spells allowed per spell level; updateUIKeys reads it, and updateDomainSpellsPossible
     * resets it to 1 before reading it again.
     */
    private byte DOMAIN_SPELLS_PER_LEVEL;
    /**
     * Key codes for this class as read by updateUIKeys; the editor pairs them by index with the
     * tab names.
     */
    private byte[] _useKeys;
    private boolean USE_SECONDARY_DOMAIN;
    private boolean USE_5E_PREPARED;
    private boolean USE_ALL_SPELLS_IN_LINE;



    /**
     * These flags are only ever set to true and nothing here clears them, so they add up across
     * calls of updateUIKeys and buildContent.
     */
    private boolean USE_PREPARED = false, USE_KNOWN = false, USE_SPECIAL = false, USE_SLOTS = false, USE_POOL = false;
    /**
     * Range of spell levels that get domain slots; updateDomainSpellsPossible overwrites both, and
     * importSpellsDomain uses DOMAIN_MIN_LEVEL to place imported spells.
     */
    private byte DOMAIN_MIN_LEVEL = 1, DOMAIN_MAX_LEVEL = 9;

    public SpellCaster_Prepared() {
        _spellsMemorized = new String[0];
        _spellsChosen = new String[0];
        _spellsKnown = new String[0];
        // Two fixed slots: a primary domain and an optional secondary one.
        _domains = new String[2];
        _domainMemorized = new String[0];
        _domainChosen = new String[0];
        byte maxSpellLevel;
        // Array length follows the rules' maximum spell level, or 9 when the field is missing or
        // not a Byte, so with 9 the counters cover levels 0 through 9.
        try {
            maxSpellLevel = (Byte) Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
        } catch (Exception e) {
            maxSpellLevel = 9;
        }
        _spellsCast = new byte[maxSpellLevel+1];
        for(int i = 0;i < _spellsCast.length;i++) {
            _spellsCast[i] = 0;
        }
        // Reads the class-specific UI settings; a failure in any lookup only falls back to that
        // setting's default.
        updateUIKeys();
    }

    /**
     * Rereads UI and domain settings from Rules for the current class name, with each setting in
     * its own try block. The console, the editor and the useKnown, useSlots and usePool helpers
     * all call it again, so a changed rules value is picked up on their next call.
     */
    protected void updateUIKeys() {
        GenericCreatureClass creatureClass = getCreatureClass();
        try {
            _useKeys = (byte[]) (byte[]) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_SPELL_UI");
            // A null or empty class entry falls back to the generic key set.
            if (_useKeys == null || _useKeys.length <= 0)
                _useKeys = (byte[]) (byte[]) Rules.getInstance().getFieldValue("Rules.Spell.GENERIC_SPELL_UI");
            // Cases fall through: POOL also turns on SPECIAL, KNOWN and PREPARED; SPECIAL turns on
            // KNOWN and PREPARED; KNOWN turns on PREPARED; SLOTS stands alone. Keys {KNOWN, SLOTS}
            // therefore set USE_KNOWN, USE_PREPARED and USE_SLOTS.
            for (byte keys : _useKeys)
                switch (keys) {
                    case POOL:
                        USE_POOL = true;
                        _sharedPool = true;
                    case SPECIAL:
                        USE_SPECIAL = true;
                    case KNOWN:
                        USE_KNOWN = true;
                    case PREPARED:
                        USE_PREPARED = true;
                        break;
                    case SLOTS:
                        USE_SLOTS = true;
                        break;
                    default:
                        break;
                }
        } catch (Exception e) { //This Creature does not have UI preferences defined
            // The default keys skip the switch above, so the USE_ flags keep whatever values they
            // already had.
            _useKeys = new byte[]{PREPARED, KNOWN, SPECIAL, SLOTS};
        }
        try {
            USE_SECONDARY_DOMAIN = (Boolean) Rules.getInstance().getFieldValue("Rules.Spell.USE_SECONDARY_DOMAIN");
        } catch (Exception e) {
            USE_SECONDARY_DOMAIN = true;
        }
        try {
            DOMAIN_SPELLS_PER_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_DOMAIN_SPELLS_PER_LEVEL");
        } catch (Exception e) {
            DOMAIN_SPELLS_PER_LEVEL = 1;
        }
        // The class setting is tried first, then the generic setting, then false.
        try {
            USE_5E_PREPARED = (Boolean) Rules.getInstance().getFieldValue("Rules.Spell."+creatureClass.getName().toUpperCase()+"_5E_PREPARED");
        } catch (Exception e) {
            try {
                USE_5E_PREPARED = (Boolean) Rules.getInstance().getFieldValue("Rules.Spell.GENERIC_5E_PREPARED");
            }
            catch (Exception innerEx){
                USE_5E_PREPARED  = false;
            }
        }
        // The global field wins when it is true; when it is false the per-class field decides, and
        // a missing per-class field leaves false.
        try{
            USE_ALL_SPELLS_IN_LINE = (Boolean) Rules.getInstance().getFieldValue("Rules.Spell.USE_ALL_SPELLS_IN_LINE");
            if(!USE_ALL_SPELLS_IN_LINE)
                USE_ALL_SPELLS_IN_LINE = (Boolean) Rules.getInstance().getFieldValue("Rules.Spell."+creatureClass.getName().toUpperCase()+"_USE_SPELLS_IN_LINE");
        }
        catch (Exception e){
            USE_ALL_SPELLS_IN_LINE = false;
        }
    }

    /**
     * Refills the memorized lists from deep copies of the chosen lists, so casts remove names from
     * the copies and never from the player's selection, then clears every slot counter.
     */
    @Override
    public void rest() {
        // Both lists are copied only when some core spell was chosen. With no core choice, both
        // memorized lists, domain included, stay as they were and only the counters reset.
        if (_spellsChosen.length > 0) {
            _spellsMemorized = (String[]) ObjectLibrary.deepCloneUsingSerialization(_spellsChosen);
            _domainMemorized = (String[]) ObjectLibrary.deepCloneUsingSerialization(_domainChosen);
        }
        for(int i = 0;i < _spellsCast.length;i++) {
            _spellsCast[i] = 0;
        }
    }


    /**
     * Builds a fresh console for each call and hands it the class name, false and the editable
     * flag.
     */
    @Override
    public TabbedStackContent buildContent_Spell(AbstractApp app, SpellBeingCastListener listener, boolean editable) {
        PreparedSpellConsole console = new PreparedSpellConsole(app, listener);
        TabbedStackContent content = console.buildContent(getCreatureClass().getName(), false, editable);
        return content;
    }

    /**
     * Swing view of this caster: a table of memorized spells, an optional domain table and a row
     * of remaining-slot counts, with edit, rest and spell-list actions that write back to the
     * outer fields.
     */
    private class PreparedSpellConsole extends SpellCasterConsole implements SpellActivationListener {
        private final AbstractApp _app;
        private GenericSpellTable _tableSpellsMemorized;
        private GenericSpellTable _tableDomainMemorized;
        private JTextField[] _textSpellsCast;

        private PreparedSpellConsole(AbstractApp app, SpellBeingCastListener listener) {
            super(listener);
            _app = app;
        }

        /**
         * The core table uses the console itself as listener, which checks remaining slots. The
         * domain table uses an adapter that tags casts as domain spells and forwards them without
         * that check.
         */
        @Override
        protected JComponent buildContent() {
            _tableSpellsMemorized = new GenericSpellTable();
            _tableSpellsMemorized.setSpellActivationListener(this);
            _tableDomainMemorized = new GenericSpellTable();
            _tableDomainMemorized.setSpellActivationListener(new SpellActivatedAdapter() {
                @Override
                protected Object buildMetadata() {
                    return DOMAIN_SPELL;
                }
            });
            updateDomainMemorized();
            updateSpellsMemorized();
            // The text fields must exist before updateSpellsCast writes into them, so this panel
            // is built first.
            JComponent spellsCast = buildContent_SpellsCast();
            updateSpellsCast();
            JComponent areaDomain = PanelFactory.newClearPanel();
            areaDomain.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
            areaDomain.add(D20LF.L.labelCommon("Spells", SwingConstants.LEFT, 10), BorderLayout.NORTH);
            updateUIKeys();
            // With all spells in line, domain spells are merged into the main table, and the
            // domain area holds only its label.
            if(!USE_ALL_SPELLS_IN_LINE){
                areaDomain.add(LAF.Area.sPane(_tableDomainMemorized, 20, 31), BorderLayout.CENTER);
                PanelFactory.fixHeight(areaDomain, 66);
            }
            JPanel area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
            // Same fall-through as updateUIKeys: SPECIAL also places the memorized table, and POOL
            // places both areas. BorderLayout keeps one component per region, so a repeated key
            // only re-adds the same part.
            for (byte keys : _useKeys)
                switch (keys) {
                    case POOL:
                        USE_POOL = true;
                        _sharedPool = true;
                    case SPECIAL:
                        USE_SPECIAL = true;
                        area.add(areaDomain, BorderLayout.NORTH);
                    case KNOWN:
                        USE_KNOWN = true;
                    case PREPARED: //Not using known but does have Prepared instead. Known and Prepared can be used together to filter prepared.
                        USE_PREPARED = true;
                        area.add(LAF.Area.sPane(_tableSpellsMemorized, 20, 31), BorderLayout.CENTER); //Prepared/Known spells and special area
                        break;
                    case SLOTS:
                        USE_SLOTS = true;
                        area.add(spellsCast, BorderLayout.SOUTH);
                        break;
                    default:
                        break;
                }
            return area;
        }

        /**
         * One gray cell per spell level, holding the level number and a read-only field; the array
         * index equals the spell level.
         */
        protected JComponent buildContent_SpellsCast() {
            _textSpellsCast = new JTextField[_spellsCast.length];
            JPanel area = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 1));
            for(int i = 0;i < _spellsCast.length;i++) {
                JPanel unit = LAF.Area.color(Color.GRAY);
                unit.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
                JLabel label = D20LF.L.labelCommon(Integer.toString(i), 10);
                PanelFactory.fixWidth(label, 16);
                unit.add(label, BorderLayout.WEST);
                _textSpellsCast[i] = D20LF.T.field("-", 16, 2);
                _textSpellsCast[i].setHorizontalAlignment(SwingConstants.CENTER);
                _textSpellsCast[i].setEditable(false);
                unit.add(_textSpellsCast[i]);
                area.add(unit);
            }
            return area;
        }

        /**
         * Shows per-day slots minus spent slots for each level: 4 per day with 1 cast shows 3.
         */
        private void updateSpellsCast() {
            for(byte i = 0;i < _spellsCast.length;i++) {
                _textSpellsCast[i].setText(Integer.toString(countSpellsRemaining(i)));
            }
        }

        /**
         * With in-line display and some domain spells memorized, core and domain spells go into a
         * HashSet, so a spell on both lists shows once by GenericSpell's equals, and are then
         * sorted in their natural order. Otherwise only core spells are shown, and nothing is
         * assigned when the template or its universe is missing.
         */
        private void updateSpellsMemorized() {
            if(_domainMemorized != null && _domainMemorized.length > 0 && USE_ALL_SPELLS_IN_LINE){
                Set<GenericSpell> spells = new HashSet<GenericSpell>();
                GenericSpell[] list = accessTemplate().accessUniverse().spawn(_spellsMemorized);
                for(int i = 0; i < list.length; i++)
                    spells.add(list[i]);
                list = accessTemplate().accessUniverse().spawn(_domainMemorized, DOMAIN_SPELLS_PER_LEVEL);
                for(int i = 0; i < list.length; i++)
                    spells.add(list[i]);
                ArrayList<GenericSpell> combined = new ArrayList<GenericSpell>(spells);
                Collections.sort(combined);
                _tableSpellsMemorized.assignSpells(combined.toArray(new GenericSpell[0]));
            }
            else if(accessTemplate() != null) {
                if(accessTemplate().accessUniverse() != null)
                    _tableSpellsMemorized.assignSpells(accessTemplate().accessUniverse().spawn(_spellsMemorized));
            }
            else
                System.out.println("template access failure...");
        }

        private void updateDomainMemorized() {
            _tableDomainMemorized.assignSpells(resolveDomainSpellsMemorized());
        }

        /**
         * Opens the editor over the memorized table; its changes reach the memorized lists only
         * after a rest.
         */
        @Override
        protected void recognizeEdit() {
            SpellEditor asset = new SpellEditor();
            asset.showDialog(_tableSpellsMemorized);
        }

        /**
         * Calls rest once for each non-empty chosen list and refreshes the matching table and the
         * slot fields; a second call repeats the same copy and reset. The message appears only
         * when both chosen lists are empty.
         */
        @Override
        protected void recognizeRest() {
            boolean success = false;
            if(_spellsChosen.length > 0) {
                rest();
                updateSpellsMemorized();
                updateSpellsCast();
                success = true;
            }
            if(_domainChosen.length > 0) {
                rest();
                updateDomainMemorized();
                updateSpellsCast();
                success = true;
            }
            if(!success)
                D20LF.Dlg.showInfo(_tableSpellsMemorized, "This class does not have any core spells selected. Click EDIT to select them. Please note, that domain, oath or other special spells do not count toward this requirement.");
        }

        /**
         * A core cast is refused with a message when the spell's level has no slot left. Otherwise
         * the listener gets a cast with no metadata, which debitSpell removes from the core list
         * first.
         */
        @Override
        public void recognizeSpellActivated(GenericSpell spell) {
            byte spellLevel = spell.accessLevel();
            if(countSpellsRemaining(spellLevel) < 1)
                D20LF.Dlg.showError(_tableSpellsMemorized, "Sorry, all level " + spellLevel + " spells are exhausted");
            else
                _listener.recognizeSpellBeingCast(new SpellBeingCast(getCreatureClass().getName(), spell));
        }

        @Override
        protected void recognizeSpellList() {
            SpellList window = new SpellList(_template.accessUniverse());
            window.showDialog();
        }

        /**
         * Forwards a cast straight to the listener with buildMetadata's tag and checks no slots;
         * the subclass in buildContent changes only the tag.
         */
        private class SpellActivatedAdapter implements SpellActivationListener {
            @Override
            public void recognizeSpellActivated(GenericSpell spell) {
                _listener.recognizeSpellBeingCast(new SpellBeingCast(getCreatureClass().getName(), spell, buildMetadata()));
            }

            protected Object buildMetadata() {
                return CORE_SPELL;
            }
        }

        /**
         * Read-only browser of the template's spell universe with one tab per level from 0 to the
         * rules' maximum; activating a spell opens its description instead of casting it.
         */
        private class SpellList extends D20OKCancelReadyPanel {
            private SpellUniverse _universe;
            private JTabbedPane _tabs;
            private int _maxSpellLevel;
            private GenericCreatureClass creatureClass;

            private SpellList(SpellUniverse universe) {
                D20LF.Spcl.tabs();
                _universe = universe;
                creatureClass = getCreatureClass();
                _tabs = D20LF.Spcl.tabs();
                // Stays 9 when the rules field is missing or not a Byte.
                _maxSpellLevel = 9;
                try {
                    _maxSpellLevel = (Byte) Rules.getInstance().getFieldValue("Rules.Spell.MAX_SPELL_LEVEL");
                } catch (Exception e) {}
                for(byte i = 0;i <= _maxSpellLevel;i++) {
                    Byte data = i;
                    // spawnForLevels(i, i) limits each tab to spells of level i.
                    GenericSpellTable level = new GenericSpellTable(_universe.spawnForLevels(i, i));
                    level.setSpellActivationListener(new SpellInfoAdapter());
                    _tabs.addTab(Integer.toString(i), LAF.Area.sPane(level, 20, 31));
                }
                setLayout(new GridLayout(1, 1, 2, 0));
                add(_tabs);
                setPreferredSize(new Dimension(600, 300));
            }

            /**
             * The work runs through JFXThread.runSafe. It uses the usage description of the first
             * Spell feature behavior whose name matches the spell's name, ignoring case; with no
             * match or no spell name the window shows empty text.
             */
            private void runInfoWindow(GenericSpell spell) {
                JFXThread.runSafe(() -> {
                    String text = "";
                    if (null != spell.accessName()) {
                        ArrayList<FeatureBehavior> spells = (ArrayList<FeatureBehavior>) Rules.getInstance().getAbstractApp().accessFeatureBehaviorLibrary().getFeatureBehaviorList("Spell");
                        for (FeatureBehavior s : spells) {
                            if (s.getName().equalsIgnoreCase(spell.accessName())) {
                                text = s.getFeatureUsage().getDescription();
                                break;
                            }
                        }
                    }
                    WebViewWindow info = new WebViewWindow(text);
                    info.setTitle(spell.accessName());
                    info.show();
                });
            }


            /**
             * Adds the class variant after a slash only when it is not empty.
             */
            @Override
            public String getTitle() {
                if(creatureClass.getVariant().isEmpty())
                    return "Spell List: "+creatureClass.getName();
                else
                    return "Spell List: "+creatureClass.getName() + " / "+creatureClass.getVariant();
            }

            /**
             * Opens the description window for the activated spell.
             */
            private class SpellInfoAdapter implements SpellActivationListener {
                @Override
                public void recognizeSpellActivated(GenericSpell spell) {
                	runInfoWindow(spell);
                }

                protected Object buildMetadata() {
                    return CORE_SPELL;
                }
            }
        }

        /**
         * Dialog for choosing known, prepared and domain spells. Tabs come from the rules' tab
         * names, paired by index with _useKeys. OK copies the editors' selections into
         * _spellsChosen, _spellsKnown and _domainChosen and leaves the memorized lists for the
         * next rest.
         */
        private class SpellEditor extends D20OKCancelReadyPanel {
            private SpellMemorizationEditor _spellsChosenEditor;
            private SpellMemorizationEditor _spellDomainEditor;
            private Spells5EPreparedEditor _spellsPreparedDomainEditor;
            private Spells5EPreparedEditor _spellsPreparedEditor;
            private final SpellsKnownEditor _editor;
            private final byte[] _spellsPerDay;
            /**
             * Fallback tab names; the last name also labels the domain combos.
             */
            private String[] _tabs = new String[]{"Spells Memorized", "Spells Known", "Special"};
            private final JTabbedPane tabs = D20LF.Spcl.tabs();

            private SpellEditor() {
                GenericCreatureClass creatureClass = getCreatureClass();
                // Per-day slots for each spell level, from the class level and the bonus ability
                // score; index 0 is level 0.
                _spellsPerDay = _template.accessSpellsPerDay().accessSpellsPerDay(creatureClass.getLevel(), creatureClass.resolveBonusSpellAbilityScore());
                try {
                    _tabs = (String[]) (String[]) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_SPELL_TABS");
                    if (_tabs == null || _tabs.length <= 0)
                        _tabs = (String[]) (String[]) Rules.getInstance().getFieldValue("Rules.Spell.GENERIC_SPELL_TABS");
                    // The last tab name becomes the domain label for declareAvailableSpells; when
                    // the fallback names are used, _domainName keeps its earlier value.
                    _domainName = _tabs[_tabs.length - 1];
                } catch (Exception e) { //This Creature does not have Spell TAB names defined
                    _tabs = new String[]{"Spells Memorized", "Spells Known", "Special"};
                }
                updateUIKeys();
                _editor = new SpellsKnownEditor(_template.accessUniverse(), _spellsKnown);
                if( _editor == null)
                    System.out.println("editor is null");

                // Limit on prepared spells for the 5E editor: ability modifier plus class level,
                // so +3 at level 5 gives 8.
                int max =   getCreatureClass().getCreature().accessAbilityScoreMod(_template.accessAbility()) + getCreatureClass().getLevel();
                _spellsPreparedEditor = new Spells5EPreparedEditor(_template.accessUniverse(), _spellsKnown, max, _spellsPerDay[0], false);

                // Tab i takes its name from _tabs[i] and its kind from _useKeys[i], so _useKeys
                // needs at least as many entries as _tabs. SLOTS and unknown keys add no tab.
                for(int i = 0; i < _tabs.length; i++)
                    switch (_useKeys[i]) {
                        case SPECIAL: // DOMAIN Spell TAB
                            // When the template has no domains, the domain lists are emptied so
                            // that no old domain spells remain.
                            if (((SpellCasterTemplate_Prepared) _template).accessDomainsNames().length > 0)
                                tabs.addTab(_tabs[i], buildContent_Domain(USE_SECONDARY_DOMAIN));
                            else { //If no domains exist then no DOMAIN Tab or DOMAIN data
                                _domainMemorized = new String[0];
                                _domainChosen = new String[0];
                            }
                            break;
                        case PREPARED: //PREPARED TAB is the same as KNOWN when no KNOWN exists, else it's the SUBSET of KNOWN that are prepared.
                            tabs.addTab(_tabs[i], buildContent_Spells());
                            break;
                        case KNOWN: //KNOWN spells TAB
                            tabs.addTab(_tabs[i], LAF.Area.sPane(_editor));
                            break;
                        // POOL falls through to default and adds no tab.
                        case POOL:
                            _sharedPool = true;
                        default: // do nothing : spell slot UI or Known/Spell Pool or some other tab
                            break;
                    }

                // The refilter runs only when index 0 is selected, which brings the prepared
                // choices in line with any change made on the known tab.
                tabs.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent ce) {
                        if(tabs.getSelectedIndex() == 0) {
                            updateSpellsMemorized();
                        }
                    }

                });

                setLayout(new BorderLayout());
                add(tabs, BorderLayout.CENTER);
                setPreferredSize(new Dimension(500, 500));
                setHovering(true);
            }

            /**
             * Runs only when KNOWN is listed. It keeps the chosen names still in the known
             * universe and logs the rest, then repopulates the classic editor, or for 5E rebuilds
             * the editor and swaps it into the selected tab when anything is known.
             */
            private void updateSpellsMemorized() {
                if(useKnown()) {
                    String[] currentlyChosen;
                    if(USE_5E_PREPARED)
                        currentlyChosen = _spellsPreparedEditor.accessSpellsChosen();
                    else
                        currentlyChosen = _spellsChosenEditor.accessSpellsChosen();
                    SpellUniverse universe = _editor.accessKnownUniverse();
                    ArrayList validChosen = new ArrayList(currentlyChosen.length);
                    for(int i = 0; i < currentlyChosen.length; i++) {
                        if(universe.hasSpell(currentlyChosen[i]))
                            validChosen.add(currentlyChosen[i]);
                        else
                            LoggingManager.info(SpellEditor.class, "Spell '" + currentlyChosen[i] + "' dropped because it's no longer known");
                    }

                    if(!USE_5E_PREPARED)
                        _spellsChosenEditor.populate(_spellsPerDay, universe, (String[]) validChosen.toArray(new String[0]));
                    else if(_editor.accessSpellsKnown().length > 0) {
                        int max =   getCreatureClass().getCreature().accessAbilityScoreMod(_template.accessAbility()) + getCreatureClass().getLevel();
                        _spellsPreparedEditor = new Spells5EPreparedEditor(universe, (String[]) validChosen.toArray(new String[0]), max, _spellsPerDay[0], false);
                        tabs.setComponentAt(tabs.getSelectedIndex(), LAF.Area.sPane(_spellsPreparedEditor));
                    }

                }
            }

            /**
             * Four cases. Known plus classic picks from the known universe. Known plus 5E picks
             * from the known spells, or from the possible universe while none are known. Classic
             * without known picks from the template universe. 5E without known uses the last
             * branch.
             */
            private JComponent buildContent_Spells() {
                if(useKnown()) {
                    if(!USE_5E_PREPARED) { //If known exists, then Prepared is the subset of known; otherwise it's from all possible spells for that class
                        _spellsChosenEditor = new SpellMemorizationEditor();
                        _spellsChosenEditor.populate(_spellsPerDay, _editor.accessKnownUniverse(), _spellsChosen);
                        return LAF.Area.sPane(_spellsChosenEditor);
                    }
                    else{ //literal handling for 5E
                        int max =   getCreatureClass().getCreature().accessAbilityScoreMod(_template.accessAbility()) + getCreatureClass().getLevel();
                        if(_editor.accessSpellsKnown().length > 0) {
                            _spellsPreparedEditor = new Spells5EPreparedEditor(_editor.accessKnownUniverse(), _spellsChosen, max, _spellsPerDay[0], false);
                        }else{
                            _spellsPreparedEditor = new Spells5EPreparedEditor(_editor.accessPossibleUniverse(), _spellsChosen, max, _spellsPerDay[0], false);
                        }

                        return LAF.Area.sPane(_spellsPreparedEditor);
                    }
                }
                else if (!USE_5E_PREPARED) {
                    _spellsChosenEditor = new SpellMemorizationEditor();
                    _spellsChosenEditor.populate(_spellsPerDay, _template.accessUniverse(), _spellsChosen);
                    return LAF.Area.sPane(_spellsChosenEditor);
                }
                else{
                    int max =   getCreatureClass().getCreature().accessAbilityScoreMod(_template.accessAbility()) + getCreatureClass().getLevel();
                    // Highest level with any slot: per-day {4, 3, 2, 0} gives 2, so the universe
                    // covers levels 0 to 2.
                    int maxLevel = 0;
                    for(int i = 0;i < _spellsPerDay.length;i++){
                        if(_spellsPerDay[i] > 0)
                            maxLevel = i;
                    }
                    SpellUniverse universe = _template.accessUniverse().spawnForLevels(0, maxLevel);
                    // Spells already chosen as domain spells are left out of the core choices.
                    if( _domainChosen != null && _domainChosen.length > 0)
                      universe = universe.spawnComplement(_domainChosen);
                    _spellsPreparedEditor = new Spells5EPreparedEditor(universe, _spellsChosen, max, _spellsPerDay[0], false);
                    return LAF.Area.sPane(_spellsPreparedEditor);
                }
            }

            private JComponent buildContent_Domain(boolean secondary) {
                // The domain editor is built first because the area below shows it.
                // buildComboDomain may rebuild it, and the field is read only after both combos
                // exist, so the newest editor is the one shown.
                updateDomainSpellsPossible(); //builds the domain editor
                JPanel areaDomain1 = PanelFactory.newClearPanel();
                areaDomain1.add(D20LF.L.labelCommon(_tabs[_tabs.length - 1] + " 1 "), BorderLayout.WEST);
                areaDomain1.add(buildComboDomain(0), BorderLayout.CENTER);
                JPanel areaDomain2 = PanelFactory.newClearPanel();
                if(secondary) {
                    areaDomain2.add(D20LF.L.labelCommon(_tabs[_tabs.length - 1] + " 2 "), BorderLayout.WEST);
                    areaDomain2.add(buildComboDomain(1), BorderLayout.CENTER);
                }
                JPanel areaTop = PanelFactory.newClearPanel(new GridLayout(1, 2, 2, 0));
                areaTop.add(areaDomain1);
                if(secondary)
                    areaTop.add(areaDomain2);
                JPanel area = PanelFactory.newClearPanel(new BorderLayout(0, 2));
                area.add(areaTop, BorderLayout.NORTH);
                if(USE_5E_PREPARED)
                    area.add(D20LF.Spcl.sPane(_spellsPreparedDomainEditor), BorderLayout.CENTER);
                else
                    area.add(D20LF.Spcl.sPane(_spellDomainEditor), BorderLayout.CENTER);
                return area;
            }

            /**
             * Combo for the given domain slot: NO_DOMAIN followed by the template's domain names,
             * with the stored domain preselected.
             */
            private JComboBox buildComboDomain(final int domain) {
                String[] domainNames = ((SpellCasterTemplate_Prepared)_template).accessDomainsNames();
                String[] items = new String[domainNames.length + 1];
                items[0] = NO_DOMAIN;
                System.arraycopy(domainNames, 0, items, 1, domainNames.length);
                final JComboBox combo = D20LF.Spcl.combo(items);
                if(_domains.length > domain && _domains[domain] != null) {
                    combo.setSelectedItem(_domains[domain]);
                }
                // With only one domain, it is selected automatically and no listener is attached.
                // The chosen domain spells are cleared only when that domain was not already selected.
                if(domainNames.length == 1) {
                    combo.setSelectedIndex(1);
                    // Compares item 1 with the stored name so chosen domain spells are cleared
                    // only on a real change; a null stored name counts as a change.
                    if(!combo.getItemAt(1).equals(_domains[domain]))
                        _domainChosen = new String[0];
                    _domains[domain] = (String) combo.getItemAt(1);
                    updateDomainSpellsPossible(); //rebuilds the domain editor
                }
                else {
                    combo.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            // Any selection clears the chosen domain spells, since they belonged
                            // to the previous domain.
                            _domainChosen = new String[0];
                            if (combo.getSelectedIndex() == 0) {
                                _domains[domain] = null;
                            } else {
                                _domains[domain] = (String)combo.getSelectedItem();
                            }
                            updateDomainSpellsPossible(); //rebuilds the domain editor
                            // Appends a rebuilt domain tab with the same title and removes the old
                            // one, so the domain tab moves to the last position.
                            int idx = tabs.getSelectedIndex();
                            tabs.addTab(tabs.getTitleAt(idx), buildContent_Domain(USE_SECONDARY_DOMAIN));
                            tabs.remove(idx);
                        }
                    });
                }
                return combo;
            }

            /**
             * Collects the spells of the selected domains, works out how many domain spells each
             * level allows, and rebuilds the classic or 5E domain editor. It also overwrites
             * DOMAIN_SPELLS_PER_LEVEL, DOMAIN_MIN_LEVEL and DOMAIN_MAX_LEVEL, which other methods
             * read.
             */
            private void updateDomainSpellsPossible() {
                GenericCreatureClass creatureClass = getCreatureClass();
                ArrayList<String> spells = new ArrayList<String>();
                updateDomainSpellsPossible_Populate(0, spells);
                if(USE_SECONDARY_DOMAIN){
                    // Null entries from the first domain are dropped before the second domain's
                    // spells are added.
                    spells.removeAll(Collections.singleton(null));
                    updateDomainSpellsPossible_Populate(1, spells);
                }
                byte[] spellsPerDay = _template.accessSpellsPerDay().accessSpellsPerDay(creatureClass.getLevel(), creatureClass.resolveBonusSpellAbilityScore());
                byte[] domainPerDay = new byte[spellsPerDay.length];
                DOMAIN_SPELLS_PER_LEVEL = 1;
                byte DOMAIN_MIN_CLASS_LEVEL = 1;
                float DOMAIN_SPELL_RATE = 1;

                try {
                    DOMAIN_MIN_CLASS_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_DOMAIN_MIN_CLASS_LEVEL");
                } catch (Exception e) {}
                // All four values share one try, so if any field is missing all four return to 1,
                // 1, 9 and 1, including those already read.
                try {
                    DOMAIN_SPELLS_PER_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_DOMAIN_SPELLS_PER_LEVEL");
                    DOMAIN_MIN_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_DOMAIN_MIN_LEVEL");
                    DOMAIN_MAX_LEVEL = (Byte) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_DOMAIN_MAX_LEVEL");
                    DOMAIN_SPELL_RATE = (Float) Rules.getInstance().getFieldValue("Rules.Spell." + creatureClass.getName().toUpperCase() + "_DOMAIN_SPELL_RATE");
                } catch (Exception e) {
                    DOMAIN_SPELLS_PER_LEVEL = 1;
                    DOMAIN_MIN_LEVEL = 1;
                    DOMAIN_MAX_LEVEL = 9;
                    DOMAIN_SPELL_RATE = 1;
                }

                if(DOMAIN_MIN_LEVEL > 0 ){
                    for(byte x = 0; x < DOMAIN_MIN_LEVEL; x++){
                        domainPerDay[x] = 0;
                    }
                }
                // Levels from min to max that have any regular slot get DOMAIN_SPELLS_PER_LEVEL
                // slots. Per-day {3, 2, 1, 0, ...} with min 1, max 9 and 1 per level gives {0, 1,
                // 1, 0, ...}. spellsPerDay needs more than DOMAIN_MAX_LEVEL entries.
                for(byte i = DOMAIN_MIN_LEVEL; i < DOMAIN_MAX_LEVEL+1; i++){
                    if(spellsPerDay[i] > 0)
                        domainPerDay[i] = DOMAIN_SPELLS_PER_LEVEL;
                }

                // With no domain spells, the earlier editors are kept as they are.
                if(spells.size() == 0) {
                    return;
                }
                spells.removeAll(Collections.singleton(null));
                SpellUniverse universe = new SpellUniverse(spells);
                if(!USE_5E_PREPARED) {
                    _spellDomainEditor = new SpellMemorizationEditor();
                    _spellDomainEditor.populate(domainPerDay, universe, _domainChosen, DOMAIN_MIN_LEVEL, false);
                }
                else{
                    // Domain preparations are one extra when level 0 is allowed, plus the
                    // per-level count times ceil(class level × rate). At level 5 with rate 0.5, 2
                    // per level and min 1, that is 2 × ceil(2.5) = 6.
                    int maxPrepared = ((DOMAIN_MIN_LEVEL == 0) ? 1: 0 )+DOMAIN_SPELLS_PER_LEVEL * (int) Math.ceil(creatureClass.getLevel()*DOMAIN_SPELL_RATE);
                    System.out.println("DSPL "+DOMAIN_SPELLS_PER_LEVEL+", DSR "+DOMAIN_SPELL_RATE+", max "+maxPrepared);
                    // The same ceiling caps the spell level, so level 5 at rate 0.5 allows levels
                    // 0 to 3.
                    int maxSpellLevel = (int) Math.ceil(creatureClass.getLevel()*DOMAIN_SPELL_RATE);
                    universe = universe.spawnForLevels(0, maxSpellLevel);
                    // Every eligible domain spell starts as chosen, and the list is then read back
                    // from the editor.
                    _domainChosen = universe.accessFlattenedSpellNames();
                    _spellsPreparedDomainEditor = new Spells5EPreparedEditor(universe, _domainChosen, maxPrepared, maxPrepared, false);
                    _domainChosen = _spellsPreparedDomainEditor.accessSpellsChosen();
                    _spellsPreparedDomainEditor.refresh();
                }

            }

            /**
             * Adds the spells of the given domain slot when it is set; a null array from the
             * template adds nothing.
             */
            private void updateDomainSpellsPossible_Populate(final int domain, ArrayList spells) {
                if(_domains.length > domain && _domains[domain] != null) {
                    GenericSpell[] domainSpells = ((SpellCasterTemplate_Prepared)_template).accessDomainSpells(_domains[domain]);
                    if(domainSpells == null) {
                        return;
                    }
                    for(int i = 0;i < domainSpells.length;i++) {
                        spells.add(domainSpells[i]);
                    }
                }
            }

            /**
             * With a shared pool the known list also becomes the chosen list; otherwise the chosen
             * list comes from whichever editor the 5E flag selects.
             */
            @Override
            public void recognizePressedOK() {
                if(_sharedPool)
                    _spellsChosen = _editor.accessSpellsKnown();
                else if( USE_5E_PREPARED)
                    _spellsChosen = _spellsPreparedEditor.accessSpellsChosen();
                else
                    _spellsChosen = _spellsChosenEditor.accessSpellsChosen();

                _spellsKnown = _editor.accessSpellsKnown();

                // Domain selections are copied only when the first domain slot is set.
                if((_domains[0] != null && _domains.length > 0))
                    if( USE_5E_PREPARED)
                        _domainChosen = _spellsPreparedDomainEditor.accessSpellsChosen();
                    else{
                        _domainChosen = _spellDomainEditor.accessSpellsChosen();
                    }
            }

            @Override
            public String getTitle() { return "Spell Editor"; }
        }
    }

    /**
     * Rereads the rules, then reports whether KNOWN itself is listed in _useKeys; a KNOWN implied
     * by fall-through from SPECIAL or POOL does not count here.
     */
    private boolean useKnown(){updateUIKeys();
        for (int i = 0; i < _useKeys.length; i++)
            if (_useKeys[i] == KNOWN)
                return true;
        return false;
    }
    /**
     * Like useKnown, but for the SLOTS key.
     */
    private boolean useSlots(){updateUIKeys();
        for (int i = 0; i < _useKeys.length; i++)
            if (_useKeys[i] == SLOTS)
                return true;
        return false;
    }
    /**
     * Like useKnown, but for the POOL key.
     */
    private boolean usePool(){updateUIKeys();
        for (int i = 0; i < _useKeys.length; i++)
            if (_useKeys[i] == POOL)
                return true;
        return false;
    }

    /**
     * Spends cost slots for a cast and removes the spell from a memorized list. Returns false when
     * slots are tracked and none is left, or when the name is missing from the list it should
     * leave; in that second case the slot counter has already changed.
     */
    @Override
    public boolean debitSpell(GenericSpell spell, int cost, Object metadata) {
        byte level = spell.accessLevel();
        GenericCreatureClass creatureClass = getCreatureClass();
        //Spell Slots override debit spell "Do not remove from Spell List"
        boolean OVERRIDE_DEBIT_SPELL = false, OVERRIDE_SPELL_REMOVE_FROM_MEMORY = false;
        int[] overrideSpellCost;
        try {
            // Rules can lower the cost at a level and can keep cast spells memorized.
            OVERRIDE_DEBIT_SPELL = (Boolean) Rules.getInstance().invokeMethod("Rules.Spell.overrideDebitSpellAtLevel", level);
            overrideSpellCost = (int[]) (int[]) Rules.getInstance().getFieldValue("Rules.Spell.OVERRIDE_DEBIT_SPELLS");
            OVERRIDE_SPELL_REMOVE_FROM_MEMORY = (Boolean) Rules.getInstance().getFieldValue("Rules.Spell.OVERRIDE_SPELL_REMOVE_FROM_MEMORY");
            if(!OVERRIDE_SPELL_REMOVE_FROM_MEMORY)
                OVERRIDE_SPELL_REMOVE_FROM_MEMORY = (Boolean) Rules.getInstance().getFieldValue("Rules.Spell."+creatureClass.getName().toUpperCase()+"_OVERRIDE_SPELL_REMOVE_FROM_MEMORY");
        } catch (Exception e) {
            // Any failed lookup, including a missing per-class field, clears the debit override
            // and zeroes the cost table even when those were read first; the remove flag keeps
            // what it already held.
            OVERRIDE_DEBIT_SPELL = false;
            overrideSpellCost =  new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }
        // The slot check applies only when SLOTS was seen; without it, spending can exceed the
        // per-day count and push the remaining count below zero.
        if(countSpellsRemaining(level) <= 0 && USE_SLOTS){
            LoggingManager.info(SpellCaster_Prepared.class, "Failed to debit spell because no spells remain for level: " + level);
            return false;
        }
        else if(_sharedPool){
            // A shared pool spends from every level from 1 up that still has a slot, never from
            // level 0: cost 1 with slots left at levels 1 and 2 adds 1 spent to each.
            for(int i = 1; i < _spellsCast.length; i++){
                if(countSpellsRemaining((byte)i) > 0)
                    _spellsCast[i] += cost;
            }
        }
        else{
            // The override subtracts the rules' cost at this level, so cost 1 with an override of
            // 1 spends nothing.
            if(OVERRIDE_DEBIT_SPELL)
                _spellsCast[level] += cost - overrideSpellCost[level];
            else
                _spellsCast[level] += cost;
        }
        if( !OVERRIDE_SPELL_REMOVE_FROM_MEMORY ){
            // A domain-tagged cast may only leave the domain list; an unchanged length means the
            // name was not found.
            if(DOMAIN_SPELL.equals(metadata)) {
                String[] delta = removeSpellFromArray(_domainMemorized, spell.accessName());
                if(delta.length == _domainMemorized.length) {
                    return false;
                }
                _domainMemorized = delta;
            }
            else {
                // An untagged or core cast leaves the core list, or the domain list when the name
                // is only there.
                String[] delta = removeSpellFromArray(_spellsMemorized, spell.accessName());
                if(delta.length == _spellsMemorized.length) {
                    //Debiting domain spells doesn't make much sense in the UI (at least for now), but could a casted spell have come out of a Domain slot?  This is possible if spells known can be on both core and domain spells list.
                    delta = removeSpellFromArray(_domainMemorized, spell.accessName());
                    if(delta.length == _domainMemorized.length) {
                        return false;
                    }
                    else{
                        _domainMemorized = delta;
                    }
                }
                else  _spellsMemorized = delta;
            }
        }
        return true;
    }

    @Override
    public boolean debitSpell(GenericSpell spell, Object metadata) {
        return debitSpell(spell, 1, metadata);
    }

    /**
     * Adjusts slots through debitSpell with a nameless spell costing minus value: value 2 at level
     * 3 lowers spent by 2 and raises remaining by 2. The debit's result is ignored and true is
     * returned; with a shared pool the change applies to each level above 0 that has a slot left.
     */
    @Override
    public boolean alterSpellSlot(final int value, final int level) {
        GenericSpell buffer = new GenericSpell();
        buffer.setLevel((byte) level);
        buffer.setCost(value * -1);
        debitSpell(buffer, buffer.getCost(), null);
        return true;
    }

    /**
     * Per-day count for the class level, this spell level and the bonus ability score, minus the
     * slots spent; 0 when the template or its per-day table is missing. spellLevel must be a valid
     * index into _spellsCast.
     */
    @Override
    public int countSpellsRemaining(byte spellLevel) {
        GenericCreatureClass creatureClass = getCreatureClass();
        if(_template != null && _template.accessSpellsPerDay() != null) {
            byte spellsPerDay = _template.accessSpellsPerDay().accessSpellsPerDay(creatureClass.getLevel(), spellLevel, creatureClass.resolveBonusSpellAbilityScore());
            return spellsPerDay - _spellsCast[spellLevel];
        } else {
            return 0;
        }
    }

    /**
     * Groups castable spells under level keys through the superclass helper and drops levels
     * without slots. In line mode, core and domain spells share the level groups; otherwise domain
     * spells form one extra group under the domain label.
     */
    @Override
    public LinkedHashMap declareAvailableSpells() {
        LinkedHashMap spells = new LinkedHashMap();
        if(USE_ALL_SPELLS_IN_LINE){
            // ArrayUtils.addAll joins both lists into one new array, whose names are then spawned
            // against the template universe.
            String[] combined = (String[]) ArrayUtils.addAll(_spellsMemorized, _domainMemorized);
            spells = declareAvailableSpells(getCreatureClass().getName(), accessTemplate().accessUniverse().spawn(combined));
            // Every level without a slot is dropped; keys are cast to Byte, so the helper's groups
            // must be keyed by level.
            for(Iterator i = spells.keySet().iterator(); i.hasNext();) {
                byte level = (Byte) i.next();
                if(countSpellsRemaining(level) < 1)
                    i.remove();
            }
        }
        else{

            // Without core memorized spells the result is empty, even if domain spells are
            // memorized.
            if(_spellsMemorized == null || _spellsMemorized.length == 0) {
                return spells;
            }
            spells = declareAvailableSpells(getCreatureClass().getName(), accessTemplate().accessUniverse().spawn(_spellsMemorized));

            ArrayList domainSpells = declareAvailableSpellsForDomain();

            if(!domainSpells.isEmpty()) {
                if(_domainName == null)
                    spells.put("Domain", domainSpells);
                else
                    spells.put(_domainName, domainSpells);
            }


            // Levels are pruned only when KNOWN is listed; otherwise exhausted levels stay in the
            // map.
            if(useKnown()) {
                for(Iterator i = spells.keySet().iterator(); i.hasNext();) {
                    Object next = i.next();
                    byte level = 0;
                    // Non-Byte keys, such as the domain group, are kept.
                    if(next instanceof Byte) {
                        level = (Byte) next;
                    }
                    if(next instanceof Byte && countSpellsRemaining(level) < 1) {
                        i.remove();
                    }
                }
            }
        }
        if(USE_ALL_SPELLS_IN_LINE){
            // Re-sorts the groups by ascending level through a TreeMap, which needs every key to
            // be a Byte.
            TreeMap<Byte,ArrayList<SpellBeingCast>>  sortedSpells = new TreeMap<Byte,ArrayList<SpellBeingCast>>(spells);
            spells.clear();
            spells = new LinkedHashMap(sortedSpells);
        }

        return spells;
    }

    /**
     * Wraps each memorized domain spell with the DOMAIN_SPELL tag, so debitSpell removes it from
     * the domain list.
     */
    private ArrayList declareAvailableSpellsForDomain(){
        GenericSpell[] spells = resolveDomainSpellsMemorized();
        String casterName = getCreatureClass().getName();
        ArrayList spellsBeingCast = new ArrayList();
        for(int i = 0; i < spells.length; i++)
            spellsBeingCast.add(new SpellBeingCast(casterName, spells[i], DOMAIN_SPELL));
        return spellsBeingCast;
    }

    // Only to be used to resolve domain spells for selecting in editor
    private SpellUniverse getDomainSpellsUniverse() {
        ArrayList spells = new ArrayList();
        SpellCasterTemplate_Prepared template = (SpellCasterTemplate_Prepared)_template;

        byte SPELLS_PER_LEVEL = 2;
        byte MIN_LEVEL  = 1;
        byte MAX_LEVEL  = 5;

        for(int d = 0;d < _domains.length;d++) {
            if(_domains[d] != null) {
                GenericSpell[] domainSpells = template.accessDomainSpells(_domains[d]);
                if(domainSpells != null) {
                    int next = 0;
                    int level = MIN_LEVEL;
                    // Takes spells in runs of SPELLS_PER_LEVEL. With 2, indexes 0 and 1 are added,
                    // index 2 only resets the counter and is skipped, then 3 and 4 are added. Null
                    // entries are skipped without counting.
                    for(int i = 0;i < domainSpells.length;i++) {
                        if(next < SPELLS_PER_LEVEL) {
                            if(domainSpells[i] != null) {
                                spells.add(domainSpells[i]);
                                next++;
                            }
                        }
                        else {
                            next = 0;
                            level++;
                            continue;
                        }
                    }
                }
                else {
                    LoggingManager.severe(PreparedSpellConsole.class, "Domain '"+ _domains[d] +"' is missing its spells.  Defaulting to Domain Healing spells");
                    // A domain with no spells is renamed Healing, and d-- retries the same slot;
                    // if Healing is also missing, the name matches and the loop moves on, so it
                    // ends.
                    if(!_domains[d].equalsIgnoreCase("healing"))
                        _domains[d--] = "Healing";
                }
            }
        }
        return new SpellUniverse(spells);
    }


    // Resolves the memorized domain spells
    private GenericSpell[] resolveDomainSpellsMemorized() {
        // Gathers the spells of both domain slots, handling a missing domain the same way as
        // getDomainSpellsUniverse.
        ArrayList spells = new ArrayList();
        SpellCasterTemplate_Prepared template = (SpellCasterTemplate_Prepared)_template;

        for(int d = 0;d < _domains.length;d++) {
            if(_domains[d] != null) {
                GenericSpell[] domainSpells = template.accessDomainSpells(_domains[d]);
                if(domainSpells != null) {
                    for(int i = 0;i < domainSpells.length;i++) {
                        spells.add(domainSpells[i]);
                    }
                }
                else {
                    LoggingManager.severe(PreparedSpellConsole.class, "Domain '"+ _domains[d] +"' is missing its spells.  Defaulting to Domain Healing spells");
                    if(!_domains[d].equalsIgnoreCase("healing"))
                        _domains[d--] = "Healing";
                }
            }
        }
        // The memorized domain names are spawned from that universe with DOMAIN_SPELLS_PER_LEVEL,
        // so only spells of the selected domains can appear.
        return new SpellUniverse(spells).spawn(_domainMemorized, DOMAIN_SPELLS_PER_LEVEL, 1 );
    }

    /**
     * Known names are imported only when KNOWN is listed; otherwise they are dropped.
     */
    @Override
    public void importSpellsKnown(ImportedSpell[] spells) {
        if(this.useKnown())
            _spellsKnown = ImportedSpell.asNameArray(spells);
    }

    /**
     * Sets memorized and chosen to the same names, so the next rest keeps them.
     */
    @Override
    public void importSpellsMemorized(ImportedSpell[] spells) {
        _spellsMemorized = ImportedSpell.asNameArray(spells);
        _spellsChosen = ImportedSpell.asNameArray(spells);
    }

    /**
     * Keeps at most two domains, the first two in the map's key order, and logs when more arrive.
     */
    @Override
    public void importSpellsDomain(Map domains) {
        ArrayList domainNames = new ArrayList(domains.keySet());
        int numDomainsAll = domainNames.size();
        int numDomainsAllowed = Math.min(numDomainsAll, 2);
        if(numDomainsAll > numDomainsAllowed) {
            LoggingManager.severe(SpellCasterTemplate_Cleric.class, "Lost extra domains");
        }
        for(int i = 0;i < numDomainsAllowed;i++) {
            this._domains[i] = (String) domainNames.get(i);
        }
        ArrayList domainSpells = new ArrayList();
        for(int i = 0;i < numDomainsAllowed;i++) {
            domainSpells.addAll((Collection) domains.get(this._domains[i]));
        }
        _domainChosen = new String[domainSpells.size()];
        _domainMemorized = new String[_domainChosen.length];
        for(Iterator i = domainSpells.iterator();i.hasNext();) {
            ImportedSpell spell = (ImportedSpell) i.next();
            // Index is the level minus 1 when DOMAIN_MIN_LEVEL is above 0, else the level itself:
            // with min 1, level 1 lands at 0 and level 3 at 2. Two spells of one level overwrite
            // each other, a gap leaves null, and a level past the array length throws.
            int index = spell.getLevel() - (DOMAIN_MIN_LEVEL > 0 ? 1 : 0);
            _domainChosen[index] = _domainMemorized[index] = spell.getName();
        }
    }

    /**
     * Exposes the six name arrays under fixed keys; the map holds references to the live arrays
     * and leaves out the slot counters.
     */
    @Override
    public Map getAllSpellGroups() {
        Map<String, String[]> spells = new HashMap<String, String[]>();
        spells.put("spellsMemorized", _spellsMemorized);
        spells.put("spellsChosen", _spellsChosen);
        spells.put("spellsKnown", _spellsKnown);
        spells.put("domains", _domains);
        spells.put("domainChosen", _domainChosen);
        spells.put("domainMemorized", _domainMemorized);
        return spells;
    }

    /**
     * Reads the same keys that getAllSpellGroups writes; only non-null entries replace fields, so
     * a partial map leaves the other groups unchanged.
     */
    @Override
    public void setCurrectSpellsWithLevels(Map<String, String[]> spells) {
        if(spells.get("spellsKnown") != null)
            _spellsKnown = spells.get("spellsKnown");
        if(spells.get("spellsMemorized") != null)
            _spellsMemorized = spells.get("spellsMemorized");
        if(spells.get("spellsChosen") != null)
            _spellsChosen = spells.get("spellsChosen");
        if(spells.get("domains") != null)
            _domains = spells.get("domains");
        if(spells.get("domainMemorized") != null)
            _domainMemorized = spells.get("domainMemorized");
        if(spells.get("domainChosen") != null)
            _domainChosen = spells.get("domainChosen");
    }

    @Deprecated
    public String[] getSpellsKnown() {
        return _spellsKnown;
    }

    @Deprecated
    public void setSpellsKnown(String[] value) {
        _spellsKnown = value;
    }

    @Deprecated
    public String[] getSpellsMemorized() {
        return _spellsMemorized;
    }

    @Deprecated
    public void setSpellsMemorized(String[] value) {
        _spellsMemorized = value;
    }

    @Deprecated
    public byte[] getSpellsCast() {
        return _spellsCast;
    }

    /**
     * The array needs one entry per spell level, since countSpellsRemaining and the console index
     * it by level.
     */
    @Deprecated
    public void setSpellsCast(byte[] value) {
        _spellsCast = value;
    }

    @Deprecated
    public String[] getSpellsChosen() {
        return _spellsChosen;
    }

    @Deprecated
    public void setSpellsChosen(String[] value) {
        _spellsChosen = value;
    }

    @Deprecated
    public String[] getDomains() {
        return _domains;
    }

    @Deprecated
    public void setDomains(String[] value) {
        _domains = value;
    }

    @Deprecated
    public String[] getDomainMemorized() {
        return _domainMemorized;
    }

    @Deprecated
    public void setDomainMemorized(String[] value) {
        _domainMemorized = value;
    }

    @Deprecated
    public String[] getDomainChosen() {
        return _domainChosen;
    }

    @Deprecated
    public void setDomainChosen(String[] value) {
        _domainChosen = value;
    }

    /**
     * Equal when all seven spell arrays match element by element; UI flags, rules settings and
     * superclass state are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o)
            return true;
        if(!(o instanceof SpellCaster_Prepared))
            return false;

        SpellCaster_Prepared that = (SpellCaster_Prepared) o;

        if(!Arrays.equals(_domainChosen, that._domainChosen))
            return false;
        if(!Arrays.equals(_domainMemorized, that._domainMemorized))
            return false;
        if(!Arrays.equals(_domains, that._domains))
            return false;
        if(!Arrays.equals(_spellsChosen, that._spellsChosen))
            return false;
        if(!Arrays.equals(_spellsKnown, that._spellsKnown))
            return false;
        if(!Arrays.equals(_spellsMemorized, that._spellsMemorized))
            return false;
        if(!Arrays.equals(_spellsCast, that._spellsCast))
            return false;

        return true;
    }

    /**
     * Combines the same seven arrays as equals with the usual multiplier of 31; a null array adds
     * 0.
     */
    @Override
    public int hashCode() {
        int result = _spellsMemorized != null ? Arrays.hashCode(_spellsMemorized) : 0;
        result = 31 * result + (_spellsChosen != null ? Arrays.hashCode(_spellsChosen) : 0);
        result = 31 * result + (_spellsKnown != null ? Arrays.hashCode(_spellsKnown) : 0);
        result = 31 * result + (_domains != null ? Arrays.hashCode(_domains) : 0);
        result = 31 * result + (_domainMemorized != null ? Arrays.hashCode(_domainMemorized) : 0);
        result = 31 * result + (_domainChosen != null ? Arrays.hashCode(_domainChosen) : 0);
        result = 31 * result + (_spellsCast != null ? Arrays.hashCode(_spellsCast) : 0);
        return result;
    }
}
