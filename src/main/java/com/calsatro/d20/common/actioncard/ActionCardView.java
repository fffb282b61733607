/*
 * Lays out one ActionCard: the card's center component on top, its command buttons centered in a
 * row underneath, and the whole block wrapped in a BlockerView. The constructor attaches itself to
 * the card before it calls buildCenter or buildCommands, so those methods can already use
 * accessView. Closing the card goes through the owning gump's frame.
 */
package com.calsatro.d20.common.actioncard;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;

public final class ActionCardView extends JComponent {
    private final ActionCard card;
    private final ActionCardGump gump;

    private final BlockerView blocker;

    public ActionCardView(ActionCard card, ActionCardGump gump) {
        this.card = card;
        this.gump = gump;

        // This must come before buildCenter and buildCommands so that the card's accessView is not
        // null while they run.
        this.card.attachView(this);

        JComponent area_Top = LAF.Area.clear();
        area_Top.setBorder(D20LF.Brdr.padded(4, 0, 0, 0));

        JComponent center = card.buildCenter();
        area_Top.add(center, BorderLayout.CENTER);

        JComponent area_Commands = buildCommandRow();
        area_Top.add(area_Commands, BorderLayout.SOUTH);

        // The blocker wraps all of the content and is exposed through blocker().
        this.blocker = D20LF.Spcl.blocker(area_Top);

        setLayout(new BorderLayout());
        add(this.blocker, BorderLayout.CENTER);
    }

    public BlockerView blocker() {
        return this.blocker;
    }

    public void discardCard() {
        // The gump's frame removes the gump from its group, and that closes the card.
        this.gump.accessFrame().closeGroupedGump(this.gump);
    }

    private JComponent buildCommandRow() {
        JComponent area = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));

        // buildCommands must return a non-null array. Its components are added in order, centered,
        // with a 2 px gap between them.
        JComponent[] appends = card.buildCommands();
        for (JComponent comp : appends) {
            area.add(comp);
        }

        area.setBorder(D20LF.Brdr.padded(0, 0, 2, 0));

        return area;
    }
}
