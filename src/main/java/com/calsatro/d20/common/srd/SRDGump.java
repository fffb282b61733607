/*
 * Reference gump that shows the content of an SRD plugin taken from the application, or an inert
 * fallback when the application has none. The tabletop framework calls buildGumpContent to get the
 * component and buildDefaultModel to place the window. The plugin and the app are fixed at
 * construction.
 */
package com.calsatro.d20.common.srd;

import com.ralvavia.plugin.api.srd.SRDPlugin;
import com.ralvavia.plugin.api.srd.SRDServices;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javafx.collections.ObservableList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class SRDGump extends AbstractTabletopGump {
    private final AbstractApp<?> _app;
    private final SRDPlugin _plugin;

    /**
     * peekSRD is read only here, so a plugin the app gains later is never picked up by this gump.
     */
    public SRDGump(AbstractApp<?> app) {
        _app = app;


        if ( app.peekSRD() != null)
            _plugin = app.peekSRD();
        else
            _plugin = new DefaultSRDPlugin();
    }

    /**
     * Fallback whose methods all return null or do nothing, so buildGumpContent then yields null.
     */
    private class DefaultSRDPlugin implements SRDPlugin {

        @Override public String peekName() { return null; }
        @Override public JComponent buildContent(SRDServices svc) { return null; }
        @Override public void searchSRD(String searchTerm){}
        @Override public ObservableList<String> peekKnownCreatures(){return null;}
    }

    @Override
    public String accessTitle() {
        return "Reference";
    }


    @Override
    public Dimension defineMinimumSize() {
        return new Dimension(100, 100);
    }


    @Override
    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.DECISIONS_ICON;
    }


    @Override
    public ArrayList<JMenuItem> buildContextMenu() {
        return null;
    }


    @Override
    public boolean isPermanent() {
        return true;
    }


    @Override
    public JComponent declarePrimaryFocus() {
        return null;
    }

    @Override
    protected JComponent buildGumpContent() {
        return _plugin.buildContent(_app.peekSRDServices());
    }

    /**
     * Takes a size from the helper at 40 percent of the tabletop, raises the height to at least
     * 410, then centres the box horizontally on the bottom edge. On a 1000x800 table with a
     * 400x320 result, the box is x 300, y 390, 400x410.
     */
    @Override
    protected TabletopGumpModel buildDefaultModel(final TabletopAndGumpView tabletop) {
        final Dimension tableSize = tabletop.getSize();

        final Dimension preferred = getGumpPrefSizeWithMinBound(tableSize, 0.4d, 0.4d);

        preferred.height = Math.max(preferred.height, 410);

        return new TabletopGumpModel(new Rectangle(tableSize.width / 2 - preferred.width / 2, tableSize.height - preferred.height, preferred.width, preferred.height));
    }
}
