/*
 * A tabletop gump tied to one creature that shows a web page in a browser panel embedded through a
 * JavaFX panel. The page is the "customCardURL" preference, or the local Jetty server's
 * /cards/index.html page when that preference is missing or empty. The browser bridge is given the
 * app and the creature. By default the gump sits at the top-right of the tabletop, and Fido finds
 * an existing CardGump for a given creature.
 */
package com.calsatro.d20.common.rest;

import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserLightweightBasicPanel;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.GumpRetrieverStrategy;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGump;
import com.calsatro.lf.gump.TabletopGumpModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class CardGump extends AbstractTabletopGump implements GroupableGump {
    private final CreatureReference ctr;
    private final AbstractApp app;
    /**
     * Set only when panel() runs, so deactivate depends on the content having been built.
     */
    private JxBrowserLightweightBasicPanel browser;

    public CardGump(AbstractApp app, AbstractCreatureInPlay ctr) {
        this.ctr = new CreatureReference(ctr, app);
        this.app = app;
    }

    public Color accessTint() {
        return new Color(24, 24, 24, 80);
    }

    public CreatureReference getCtr() {
        return ctr;
    }

    @Override
    protected JComponent buildGumpContent() {
        JFXPanel jfx = new JFXPanel();
        jfx.setName("Deck-of-Cards");
        // panel is passed as a method reference, so the browser is created when the scene's root
        // is requested rather than here.
        JFXLAF.pokeTransparentScene(jfx, this::panel);
        return jfx;
    }

    private Parent panel() {
        // Keeps the JavaFX runtime alive after its last window closes, so gumps can be closed and
        // later rebuilt.
        Platform.setImplicitExit(false);
        browser = new JxBrowserLightweightBasicPanel(true);
        browser.setStyle("-fx-background-color: rgba(100, 100, 100, 0.00); -fx-background-radius: 10;");
        String fromPrefs = (String) app.accessPreferences().accessObject("customCardURL");
        String url = fromPrefs != null && !fromPrefs.isEmpty() && fromPrefs != "" ? fromPrefs : "http://localhost:" + app.getJettyPort() + "/cards/index.html";
        browser.loadURL(url);
        browser.initBridge(app, ctr);

        return browser;
    }

    @Override
    public void deactivate() {
        browser.deactivate();
    }

    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
        Dimension size = tabletop.getSize();
        Dimension gumpSize = getGumpPrefSizeWithMinBound(size, 0.2, 0.6);
        // The x position is the tabletop width minus the gump width, so the gump sits flush right
        // at the top. A 1000-pixel tabletop with a 200-pixel gump gives x = 800.
        return new TabletopGumpModel(new Rectangle(size.width - gumpSize.width, 0, gumpSize.width, gumpSize.height));
    }

    @Override
    public String defineGroup() {
        return "Dice Box";
    }

    @Override
    public String accessTitle() {
        return getCtr().template().getName();
    }

    @Override
    public Dimension defineMinimumSize() {
        return new Dimension(100, 25);
    }

    @Override
    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.ROSTER_ICON;
    }

    @Override
    public ArrayList<JMenuItem> buildContextMenu() {
        return null;
    }

    @Override
    public boolean isPermanent() {
        return false;
    }

    @Override
    public JComponent declarePrimaryFocus() {
        return null;
    }

    public static class Fido implements GumpRetrieverStrategy {
        private final AbstractCreatureInPlay _ctr;

        public Fido(AbstractCreatureInPlay ctr) {
            _ctr = ctr;
        }

        public boolean wantsGump(TabletopGump gump) {
            // The cast relies on only CardGump instances being offered, as allowedGumps declares.
            // Gumps are matched on their underlying creature.
            return _ctr.matches(((CardGump) gump).getCtr().ctr());
        }

        public Class[] allowedGumps() {
            return new Class[]{CardGump.class};
        }
    }
}
