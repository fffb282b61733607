/*
 * Presents a player's requested change to a creature template for the DM to confirm. The body
 * shows the creature's name and scaled image with the value before and after the change. Commit
 * first writes the change to the game log and then hands it to the DM to apply. All state is final
 * and set by the constructor, so cleanup has nothing to release.
 */
package com.calsatro.d20.dm.decision;

import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.lf.ScaledIconByCreatureImageIDCellRenderer;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class DecisionVC_ConfirmCreatureChange extends DecisionVC {
    private final DM dm;
    private final CreatureTemplateChange<?> change;
    private final String playerName;
    private final GenericCreatureModel creatureModel;

    public DecisionVC_ConfirmCreatureChange(DM dm, String playerName, CreatureTemplateChange<?> change, GenericCreatureModel cM) {
        super("Confirm Creature Change");
        this.dm = dm;
        this.playerName = playerName;
        this.change = change;
        this.creatureModel = cM;
    }

    @Override
    protected JComponent buildContent_Body() {
        // The name serves as both label text and tooltip, so the full name can still be read by
        // hovering over the label.
        String name = this.creatureModel.getName();
        JLabel preview = LAF.Label.common(name, SwingConstants.LEFT, 20);
        preview.setToolTipText(name);
        CreatureTemplate creature = this.creatureModel.getTemplate();
        // The icon is built at 50 by 50 from the creature's template image, which is looked up
        // through the DM's image provider.
        Icon icon = ScaledIconByCreatureImageIDCellRenderer.buildIcon(creature, new Dimension(50, 50), this.dm.accessImageProvider(), preview, false);
        preview.setIcon(icon);

        JComponent body = LAF.Area.clear(new VerticalFlowLayout());
        body.add(LAF.Label.common(this.playerName + " wants to change:"));
        body.add(preview);
        {
            body.add(LAF.Label.common("From:"));
            // The From line formats the change against the creature's current template, while the
            // To line below formats the change on its own.
            body.add(LAF.Label.common(this.change.formatConfirmation(creature)), BorderLayout.SOUTH);

            body.add(LAF.Label.common("To:"));
            body.add(LAF.Label.common(this.change.formatConfirmation()), BorderLayout.SOUTH);
        }


        return body;
    }

    @Override
    public void commit() throws UserVisibleException, UserCancelledException {
        // Builds a message such as "Player <player> changed <creature name> to: <new value>",
        // which is logged before the change is passed to the DM.
        final StringBuilder builder = new StringBuilder("Player ");
        builder.append(playerName).append(" changed ").append(this.creatureModel.getName()).append(" to: ").append(change.formatConfirmation());
        this.dm.accessGameLog().addEntry(GameLogTokenFactory.buildInfoMessage(builder.toString()));
        dm.recognizeCreatureTemplateChange(change);
    }

    @Override
    public void cleanup() {
    }
}
