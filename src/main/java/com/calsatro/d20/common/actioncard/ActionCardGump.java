/*
 * Hosts an ActionCard as a non-permanent tabletop gump in the "Action" group, with its minimum and
 * maximum size both fixed at 324 by 496. The default model sets the gump against the container's
 * top-right corner. buildGumpContent constructs the ActionCardView, which attaches itself to the
 * card, and queues the card's post-build hook through SwingSafe.runLater. activate and
 * declarePrimaryFocus both hand focus to whatever component the card declares.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public final class ActionCardGump extends AbstractTabletopGump implements GroupableGump {
    private final ActionCard card;

    public ActionCardGump(ActionCard card) {
        this.card = card;
    }

    public boolean isPermanent() {
        return false;
    }

    @Override
    protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView looseElementContainer) {
        Dimension containerSize = looseElementContainer.getSize();
        Dimension prefSize = getGumpPrefSizeWithMinBound(containerSize, 0.1d, 0.1d);
        // The x position is the container width minus the preferred width, so the right edges line
        // up. For example, a 1000-wide container and a 324-wide gump give x = 676 and y = 0.
        return new TabletopGumpModel(new Rectangle(containerSize.width - prefSize.width, 0, prefSize.width, prefSize.height));
    }

    @Override
    protected JComponent buildGumpContent() {

        // The hook is passed to SwingSafe.runLater instead of being called inline. The view the
        // card reaches through accessView is only attached by the constructor on the return line
        // below.
        SwingSafe.runLater(new SafeRunnable("PostBuildGumpContent") {
            protected void safeRun() {
                card.onPostBuildContent();
            }
        });

        return new ActionCardView(card, this);
    }

    public String accessTitle() {
        if (null == this.card) {
            // This placeholder title is used only when the gump was built with a null card.
            return "??Card??";
        } else {
            return this.card.defineTitle();
        }
    }

    public ArrayList<JMenuItem> buildContextMenu() {
        return null;
    }

    public Dimension defineMinimumSize() {
        // Minimum and maximum sizes are equal, so the gump cannot be resized away from 324 by 496.
        return new Dimension(WIDTH, HEIGHT);
    }

    @Override
    public Dimension defineMaximumSize() {
        return new Dimension(WIDTH, HEIGHT);
    }

    public String defineGroup() {
        return "Action";
    }

    @Override
    public void activate() {
        // A card that declares no focus component (the default null) leaves focus where it is.
        JComponent reqFocus = this.card.declareComponentToRequestFocus();
        if (null != reqFocus) {
            reqFocus.requestFocus();
        }
    }

    public JComponent declarePrimaryFocus() {
        return this.card.declareComponentToRequestFocus();
    }

    public Icon defineStartMenuIcon() {
        return LAF.StartMenu.DECISIONS_ICON;
    }

    private static final int WIDTH = 324;
    private static final int HEIGHT = 496;
    private static final int CONTENT_INSET = 4;
    private static final int CONTENT_GAP = 8;
}
