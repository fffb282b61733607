/*
 * Builds the Themes tab: a theme combo box, a background-color button and an optional add-on
 * section returned by a named rules method. Choosing a theme stores and saves it, then rebuilds
 * every gump's frame and reopens the ones that were on the tabletop so they pick up the theme. The
 * color button opens a JColorChooser and stores the chosen color under "themeBGColor" before
 * saving. The outer _color feeds the button's starting color through ColorUpdater.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.lf.gump.TabletopGump;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class Console_OptionsContent_Theme extends TabbedStackContent {

    private static final Logger lg = Logger.getLogger(Console_OptionsContent_Theme.class);

    private final AbstractApp<?> _app;

    private Color _color;

    public Console_OptionsContent_Theme(AbstractApp<?> app) {
        _app = app;
    }

    public String getName() {
        return "Themes";
    }

    protected JComponent buildContent() {

        D20PreferencesModel model = _app.accessPreferences();

        Box box = Box.createVerticalBox();

        JComponent areaStack = LAF.Area.clear(new GridLayout(0, 1));
        areaStack.add(this.buildThemeSelector(model));
        areaStack.add(new LAF.Label().common(" "));
        // buildColorSelector sets _color before it builds MapColorArea, which reads it through
        // initialColor.
        areaStack.add(this.buildColorSelector("Background", "themeBGColor", model));
        areaStack.add(new LAF.Label().common(" "));
        // This empty grid is passed to the rules method, and the component that method returns
        // takes its place.
        JComponent addOns = LAF.Area.clear(new GridLayout(0, 1));
        try {
            addOns = (JComponent) Rules.getInstance().invokeMethod("Rules.Skin.buildThemeOptions", addOns, model);
        } catch (Exception e) {
            // Any exception from the rules call drops the add-on section, and the SOUTH slot stays
            // empty.
            addOns = null;
        }

        JComponent area = LAF.Area.clear();
        area.add(areaStack, BorderLayout.NORTH);
        if (addOns != null) {
            area.add(addOns, BorderLayout.SOUTH);
        }

        box.add(area);

        box.add(Box.createVerticalStrut(4));
        JComponent panel = PanelFactory.newHuggingPanelN(box);

        return panel;
    }

    private JComponent buildColorSelector(String label, String prefsKey, D20PreferencesModel model) {
        Object fromPrefs = model.accessObject(prefsKey);

        // The cream default is used when the preference is missing or is not a Color.
        Color defaultColor = new Color(253, 244, 209);
        _color = defaultColor;
        if (fromPrefs != null && fromPrefs instanceof Color) {
            _color = (Color) fromPrefs;
        }
        return new MapColorArea(new Console_OptionsContent_Theme.ColorUpdater());
    }

    private JComponent buildThemeSelector(D20PreferencesModel model) {
        ArrayList<String> themes = new ArrayList<>();
        themes.add("dark-001");
        themes.add("scifi-001");
        themes.add("gold-001");
        themes.add("wood-001");
        themes.add("classic-001");
        themes.add("starfinder-001");
        themes.add("dark-002");
        themes.add("wood-002");
        Collections.sort(themes);
        // Inserted after sorting so "none" is always the first entry.
        themes.add(0, "none");
        JComboBox<String> combo = D20LF.Spcl.combo(themes.toArray(new String[themes.size()]));
        String theme = (String) model.accessObject("theme");
        // A stored theme that is not in the list leaves the non-editable combo on its first entry.
        if (theme != null && !theme.isEmpty()) {
            combo.setSelectedItem(theme);
        }

        // Registered after the initial selection, so restoring the stored theme does not trigger a
        // save and rebuild.
        combo.addActionListener(event -> {
            model.assignObject("theme", combo.getSelectedItem());
            _app.savePreferences();
            ArrayList<TabletopGump> gumps = _app.accessMenu().accessAllGumps();
            for (TabletopGump gump : gumps) {
                // Whether the gump is showing is read from its old frame before that frame is
                // discarded.
                boolean isShowing = gump.accessFrame(_app.accessTabletop()).isOnTabletop();

                if (isShowing) {
                    /* Physically Close while maintaining persistent record */
                    _app.accessTabletop().toggleGump(gump);
                    _app.accessTabletop().removeGumpFrame(gump.accessFrame(_app.accessTabletop()));
                }
                /* Sequence Gump for Reopening */
                gump.assignFrame(null);
                gump.accessFrame(_app.accessTabletop());
                if (isShowing) {
                    /* Physically Reopen the Gump */
                    _app.accessTabletop().toggleGump(gump);
                }
            }
        });

        return D20LF.Pnl.labeled("Theme Selection", combo);
    }

    /**
     * Inner class, so it reads and writes the outer _color. Each apply updates the preference and
     * saves at once.
     */
    private class ColorUpdater implements MapColorArea.ColorApplicator {
        public void applyColor(Color color) {
            _color = color;
            _app.accessPreferences().assignObject("themeBGColor", color);
            _app.savePreferences();
        }

        @Override
        public Color initialColor() {
            return _color;
        }
    }

    /**
     * Static nested class with its own _color, separate from the outer field, seeded once from the
     * applicator.
     */
    static class MapColorArea extends JComponent {
        private final MapColorArea.ColorApplicator _applyColor;

        MapColorArea(MapColorArea.ColorApplicator applyColor) {
            _applyColor = applyColor;

            _color = _applyColor.initialColor();
            lg.debug("Initial grid color: " + _color);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(LAF.Button.common(new ColorAction()));
        }

        private class UpdateGridColorAction implements ActionListener {
            public void actionPerformed(ActionEvent ae) {
                updateGrid();
            }
        }

        /**
         * Copies the current RGBA into a new Color and hands it to the applicator.
         */
        private void updateGrid() {
            Color color = new Color(_color.getRed(), _color.getGreen(), _color.getBlue(), _color.getAlpha());
            _applyColor.applyColor(color);
        }

        private Color _color;

        private class ColorAction extends AbstractAction {
            private ColorAction() {
                super("Panel Background Color");
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                // showDialog returns null on cancel, so canceling leaves both the color and the
                // preferences unchanged.
                Color color = JColorChooser.showDialog(MapColorArea.this, "Color", _color);

                if (null != color) {
                    _color = color;
                    _applyColor.applyColor(color);
                }
            }
        }

        /**
         * Lets the outer tab supply the starting color and receive each applied color.
         */
        interface ColorApplicator {
            Color initialColor();

            void applyColor(Color color);

        }
    }
}
