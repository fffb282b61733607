/*
 * Shows a prompt asking whether a named player may place a map template and, on commit, creates
 * that template on the DM's map model through MapTemplateCommands_DM. The DM, template and model
 * are kept from construction until commit needs them, and cleanup clears them, so commit has to
 * run before cleanup.
 */
package com.calsatro.d20.dm.decision;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.options.MapTemplateCommands_DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;

public class DecisionVC_ApproveTemplate extends DecisionVC {
    private DM dm;
    private MapTemplate template;
    private DMMapModel model;
    private String playerName;

    public DecisionVC_ApproveTemplate(DM dm, MapTemplate template, DMMapModel model, String playerName) {
        super("Approve Template");
        this.dm = dm;
        this.template = template;
        this.model = model;
        this.playerName = playerName;
    }

    /**
     * Builds a single padded label that names the requesting player in the question.
     */
    @Override
    protected JComponent buildContent_Body() {
        JComponent center = PanelFactory.newClearPanel();

        center.add(D20LF.L.labelDecision("Allow Player " + playerName + " to place template?"));

        center.setBorder(D20LF.Brdr.padded(4));

        return center;
    }

    @Override
    public void commit() {
        MapTemplateCommands_DM.createTemplate(dm, model, template);
    }

    /**
     * Drops the three references commit uses; playerName is left set.
     */
    @Override
    public void cleanup() {
        this.dm = null;
        this.model = null;
        this.template = null;
    }
}
