/*
 * A per-creature tabletop gump that shows a dice web page in a transparent embedded browser.
 * Before loading, it appends a query built from staged dice notation, results and a roll flag. The
 * setters only stage these values. panel() uses them when the content is first built, and
 * reloadBrowser loads them and then clears them, so each staged roll is sent once. Fido finds an
 * existing CustomDiceGump for a given creature.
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

public class CustomDiceGump extends AbstractTabletopGump implements GroupableGump {
    private final CreatureReference ctr;
    private final AbstractApp app;
    private JxBrowserLightweightBasicPanel browser;

    /**
     * Holds the query prefix set by setDice, or is empty when nothing is staged.
     */
    private String dice = "";
    private String results = "";
    private boolean isRoll = false;

    public CustomDiceGump(AbstractApp app, AbstractCreatureInPlay ctr) {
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
        jfx.setName("Dice Box");
        JFXLAF.pokeTransparentScene(jfx, this::panel);
        return jfx;
    }

    private Parent panel() {
        Platform.setImplicitExit(false);
        browser = new JxBrowserLightweightBasicPanel(false);
        browser.setStyle("-fx-background-color: rgba(100, 100, 100, 0.00); -fx-background-radius: 10;");
        // Makes the browser background transparent as well as the JavaFX container around it.
        browser.getBrowser().settings().enableTransparentBackground();
        String fromPrefs = (String) app.accessPreferences().accessObject("customRollURL");
        String url = fromPrefs != null && !fromPrefs.isEmpty() && fromPrefs != "" ? fromPrefs : "http://localhost:" + app.getJettyPort() + "/dice/dice/index.html";
        String rollString = "";
        // Without dice notation, both the results and the roll flag are ignored.
        if (!dice.isEmpty()) {
            rollString = dice;
            if (!results.isEmpty()) {
                rollString += "@" + results;
            }
            if (isRoll) {
                rollString += "&roll";
            }
        }
        // Example: setDice("2d6"), results [3, 5] and setRoll(true) append "?notation=2d6@3
        // 5&roll".
        url += rollString;
        browser.loadURL(url);
        browser.initBridge(app, ctr);

        return browser;
    }

    @Override
    public void deactivate() {
        // Closes the browser outright, and this needs panel() to have run first.
        browser.closeBrowser();
    }

    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tabletop) {
        Dimension size = tabletop.getSize();
        Dimension gumpSize = getGumpPrefSizeWithMinBound(size, 0.2, 0.6);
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

    public void setDice(String dice) {
        // Stores the query prefix with the notation, so even an empty argument yields a non-empty
        // value that is still appended.
        this.dice = "?notation=" + dice;
    }

    public void setResults(String results) {
        this.results = results;
    }

    /**
     * Joins the rolls with single spaces, so [4, 1, 6] becomes "4 1 6". An empty list clears the
     * results.
     */
    public void setResults(ArrayList<Integer> rolls) {
        if (rolls.isEmpty()) {
            this.results = "";
            return;
        }
        String results = "" + rolls.get(0);
        for (int i = 1; i < rolls.size(); i++) {
            results = results + " " + rolls.get(i);
        }
        this.results = results;
    }

    public void setRoll(boolean roll) {
        isRoll = roll;
    }

    /**
     * The null checks let a null passed to setResults(String) count as empty. The browser must
     * already exist.
     */
    public void reloadBrowser() {

        String fromPrefs = (String) app.accessPreferences().accessObject("customRollURL");
        String url = fromPrefs != null && !fromPrefs.isEmpty() && fromPrefs != "" ? fromPrefs : "http://localhost:" + app.getJettyPort() + "/dice/dice/index.html";
        String rollString = "";
        if (dice != null && !dice.isEmpty()) {
            rollString = dice;
            if (results != null && !results.isEmpty()) {
                rollString += "@" + results;
            }
            if (isRoll) {
                rollString += "&roll";
            }
        }
        url += rollString;
        browser.loadURL(url);

        // Clearing after the load means a later reload without new values shows the bare page.
        dice = "";
        results = "";
        isRoll = false;
    }

    public static class Fido implements GumpRetrieverStrategy {
        private final AbstractCreatureInPlay _ctr;

        public Fido(AbstractCreatureInPlay ctr) {
            _ctr = ctr;
        }

        /**
         * The cast relies on only CustomDiceGump instances being offered, as allowedGumps
         * declares.
         */
        public boolean wantsGump(TabletopGump gump) {
            return _ctr.matches(((CustomDiceGump) gump).getCtr().ctr());
        }

        public Class[] allowedGumps() {
            return new Class[]{CustomDiceGump.class};
        }
    }
}
