/*
 * Hosts several consoles in one permanent gump, with one toggle button per section in a toolbar
 * above a shared content panel. The constructor only allocates the button array and
 * buildGumpContent fills it, so methods that read buttons need that step first. A button click,
 * activate and activateSection all reach showSection, which tracks the selected button and active
 * section, deactivates the previous section, swaps the new content in, then refreshes and
 * activates it. Resource-refresh and map-change notices are passed to each console that implements
 * the matching interface.
 */
package com.calsatro.d20.common.library;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapDependent;
import com.calsatro.d20.dm.options.RecognizesResourceRefresh;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

public final class FixedTabGump extends AbstractTabletopGump implements RecognizesResourceRefresh, MapDependent {
    private final String _title;

    private final FixedTabGumpSection[] _sections;
    private final JToggleButton[] _sectionButtons;
    private final JComponent _contentPanel;
    private JToggleButton _selectedButton;

    private FixedTabGumpSection _activeSection;

    public FixedTabGump(String title, KeyStroke hotKey, FixedTabGumpSection[] sections) {
        this._activeSection = null;
        this._title = title;
        assignHotKey(hotKey);
        this._sections = sections;
        this._sectionButtons = new JToggleButton[sections.length];
        this._contentPanel = PanelFactory.newClearPanel();
    }

    /**
     * Returns the console of the first section, in array order, whose class is consoleClass or a
     * subtype of it. Throws if no section matches.
     */
    public <C extends Console_Abstract> C accessConsole(Class<C> consoleClass) {
        FixedTabGumpSection[] sections = this._sections;
        int count = sections.length;

        for (int i = 0; i < count; ++i) {
            FixedTabGumpSection section = sections[i];
            Console_Abstract console = section.accessConsole();
            if (consoleClass.isAssignableFrom(console.getClass())) {
                return (C) console;
            }
        }

        throw new IllegalArgumentException("consoleClass not present: " + consoleClass.getName());
    }

    protected JComponent buildGumpContent() {
        JComponent toolbar = PanelFactory.newClearPanel(new GridLayout(1, 0, 4, 0));
        toolbar.setBorder(D20LF.Brdr.padded(4));

        for (int content = 0; content < this._sections.length; ++content) {
            this._sectionButtons[content] = this._sections[content].buildButton(new FixedTabGump.SectionToggleAction(content));
            toolbar.add(this._sectionButtons[content]);
        }

        // Only the button is marked. _selectedButton stays null and the content panel stays empty
        // until activate shows a section, so no earlier button needs clearing.
        this._sectionButtons[0].setSelected(true);
        this._selectedButton = null;
        JComponent content = PanelFactory.newClearPanel();
        content.add(D20LF.Pnl.adjustable(PanelFactory.newFloatingPanelH(toolbar)), "North");
        content.add(this._contentPanel, "Center");
        return content;
    }

    /**
     * Scans from the last button, so if several are selected the highest index wins. Returns null
     * when none is selected.
     */
    private FixedTabGumpSection findSelectedSection() {
        for (int i = this._sectionButtons.length; i-- > 0; ) {
            if (this._sectionButtons[i].isSelected()) {
                return this._sections[i];
            }
        }

        return null;
    }

    public void activate() {
        FixedTabGumpSection sel = this.findSelectedSection();
        if (null == sel) {
            // doClick fires the button's SectionToggleAction, which calls showSection for the
            // first section.
            this._sectionButtons[0].doClick();
        } else {
            // Re-shows the already selected section so it is refreshed and activated again.
            JToggleButton button = this._sectionButtons[Arrays.asList(this._sections).indexOf(sel)];
            this.showSection(button, (FixedTabGump.SectionToggleAction) button.getAction());
        }

    }

    public void deactivate() {
        this.findSelectedSection().deactivate();
    }

    /**
     * Matches by console class, so a superclass or interface of a section's console also counts.
     */
    public boolean hasSection(Class sectionClass) {
        JToggleButton[] buttons = this._sectionButtons;
        int count = buttons.length;

        for (int i = 0; i < count; ++i) {
            JToggleButton ttb = buttons[i];
            FixedTabGump.SectionToggleAction action = (FixedTabGump.SectionToggleAction) ttb.getAction();
            if (action.matches(sectionClass)) {
                return true;
            }
        }

        return false;
    }

    public Console_Abstract activateSection(Class<?> sectionClass) {
        JToggleButton[] buttons = this._sectionButtons;
        int count = buttons.length;

        for (int i = 0; i < count; ++i) {
            JToggleButton button = buttons[i];
            FixedTabGump.SectionToggleAction action = (FixedTabGump.SectionToggleAction) button.getAction();
            if (action.matches(sectionClass)) {
                return this.showSection(button, action);
            }
        }

        // When no section matches, a warning is logged and null is returned instead of throwing.
        LoggingManager.warn(FixedTabGump.class, "Unexpected section: " + sectionClass.getName());
        return null;
    }

    private Console_Abstract showSection(JToggleButton button, FixedTabGump.SectionToggleAction action) {
        this.accessFrame().demandSelf();
        // Clears the old toggle only when a different button is shown, so re-showing the current
        // section keeps it selected.
        if (null != this._selectedButton && this._selectedButton != button) {
            this._selectedButton.setSelected(false);
        }

        this._selectedButton = button;
        FixedTabGumpSection section = action.section();
        // The previous section is deactivated only when it differs, so re-showing the same section
        // goes straight to refresh and activate.
        if (null != this._activeSection && this._activeSection != section) {
            this._activeSection.deactivate();
        }

        this._activeSection = section;
        button.setSelected(true);
        // The panel holds one section view at a time. Refresh runs before activate, and validate
        // and repaint lay out the new view.
        this._contentPanel.removeAll();
        this._contentPanel.add(section.accessContent(), "Center");
        section.refresh();
        section.activate();
        this._contentPanel.validate();
        this._contentPanel.repaint();
        return this._activeSection.accessConsole();
    }

    public String accessTitle() {
        return this._title;
    }

    public ArrayList<JMenuItem> buildContextMenu() {
        return null;
    }

    public Dimension defineMinimumSize() {
        return new Dimension(300, 320);
    }

    /**
     * Places the gump at the top right of the view. For a view 1000 wide and a preferred width of
     * 250, x is 750 and y is 0.
     */
    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView view) {
        Dimension size = view.getSize();
        Dimension bounds = this.getGumpPrefSizeWithMinBound(size, 0.2D, 0.6D);
        return new TabletopGumpModel(new Rectangle(size.width - bounds.width, 0, bounds.width, bounds.height));
    }

    public boolean isPermanent() {
        return true;
    }

    /**
     * Pairs consoles[i] with iconNames[i], so iconNames must have at least as many entries as
     * consoles.
     */
    public static FixedTabGumpSection[] buildSections(Console_Abstract[] consoles, String[] iconNames) {
        FixedTabGumpSection[] sections = new FixedTabGumpSection[consoles.length];
        int i = sections.length;

        while (i-- > 0) {
            sections[i] = new FixedTabGumpSection(consoles[i], iconNames[i]);
        }

        return sections;
    }

    /**
     * Forwards the notice only to consoles that implement RecognizesResourceRefresh; the others
     * are skipped.
     */
    public void recognizeResourceRefresh() {
        FixedTabGumpSection[] sections = this._sections;
        int count = sections.length;

        for (int i = 0; i < count; ++i) {
            FixedTabGumpSection section = sections[i];
            Console_Abstract console = section.accessConsole();
            if (console instanceof RecognizesResourceRefresh) {
                ((RecognizesResourceRefresh) console).recognizeResourceRefresh();
            }
        }

    }

    public void recognizeMapChanged(GenericMapView map) {
        FixedTabGumpSection[] sections = this._sections;
        int count = sections.length;

        for (int i = 0; i < count; ++i) {
            FixedTabGumpSection section = sections[i];
            Console_Abstract console = section.accessConsole();
            if (console instanceof MapDependent) {
                ((MapDependent) console).recognizeMapChanged(map);
            }
        }

    }

    public JComponent declarePrimaryFocus() {
        return null;
    }

    /**
     * Uses the first section's icon, so at least one section is required.
     */
    public Icon defineStartMenuIcon() {
        return this._sections[0].defineStartMenuIcon();
    }

    /**
     * Action behind each toggle button, bound to a section by its index in _sections, which is
     * also the button's index in _sectionButtons.
     */
    private class SectionToggleAction extends AbstractAction {
        private final int _index;

        private SectionToggleAction(int index) {
            // The button text is the one-based position, so index 0 gives "1". The section title
            // becomes the tooltip.
            super(Integer.toString(index + 1));
            this._index = index;
            this.putValue("ShortDescription", this.section().defineTitle());
        }

        private Class consoleClass() {
            return this.section().accessConsole().getClass();
        }

        private boolean matches(Class probe) {
            return probe.isAssignableFrom(this.consoleClass());
        }

        private FixedTabGumpSection section() {
            return FixedTabGump.this._sections[this._index];
        }

        public void actionPerformed(ActionEvent ae) {
            FixedTabGump.this.showSection(FixedTabGump.this._sectionButtons[this._index], this);
        }
    }
}
