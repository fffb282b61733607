/*
 * A decision view for the effects of a feature behavior that fire on one trigger with one delay
 * type. Its calculate, recalculate and apply hooks do nothing, so its work is building the body
 * and spawning one child effect decision for each matching effect. Targets are always read from,
 * and written to, the triggered targets of inProgress. The view must be built with a DM app.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.feature.library.ui.decision.effect.DecisionVC_ApplyFeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

@Deprecated
public class DecisionVC_ApplyTriggeredEffect
        extends DecisionVC_ParentApplyFeature {

    private static final Logger lg = Logger.getLogger(DecisionVC_ApplyTriggeredEffect.class);
    private TriggerDelayType delayType;

    public DecisionVC_ApplyTriggeredEffect(DM dm, FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, boolean review, TriggerDelayType delayType) {
        // The title reads both trigger and delayType names, so neither may be null.
        super("Apply " + inProgress.getName() + " " + trigger.getName() + " " + delayType.getName() + " triggered effects ", dm, inProgress, null, trigger, review);

        if (!review) {
            // Only runs outside review mode.
            callCalculate();
        }
        List<FeatureEffectInProgress> effectInProgressList = inProgress.getEffectInProgresses();

        for (FeatureEffectInProgress featureEffectInProgress : effectInProgressList)
            if (featureEffectInProgress.getEffect().getTrigger().equals(trigger)) {

            }

        // demandEffectDecisions compares each effect's delay type with this field.
        this.delayType = delayType;
    }

    @Override
    protected JComponent buildContent_Body() {
        JComponent areaNorth = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        areaNorth.add(new ActorBannerView(app, inProgress.getCasterUIN()), BorderLayout.NORTH);

        // The third row is labeled "total" and holds the collapsed total-impact view.
        String[] headers = {inProgress.getActionWord(), "effect", "total"};
        JComponent[] wests = new JComponent[headers.length];

        for (int i = 0; i < headers.length; i++) {
            wests[i] = D20LF.L.labelCommon(headers[i]);
            PanelFactory.fixWidth(wests[i], 65);
        }

        impact = new DecisionSubBody_TotalFeatureImpact(this, trigger, initialTargets);

        _textName = D20LF.T.field(inProgress.getDisplayName(), 18);

        _textName.setCaretPosition(0);

        description = D20LF.T.field(inProgress.getEffectDescription(false), 15);
        if (accessApp() instanceof DM)
            description.setToolTipText(inProgress.getEffectDescription(true));
        description.setEditable(false);
        _clicker.setSubject(description);

        // The name field stands alone in its row here, with no picture label next to it.
        JComponent[] contents = {_textName, description, impact.buildCollapsedView()};


        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 6));
        area.setBorder(D20LF.Brdr.padded(2));
        area.add(areaNorth, BorderLayout.NORTH);
        area.add(D20LF.Pnl.labeled(wests, contents), BorderLayout.CENTER);
        area.setPreferredSize(defineSize());
        return area;
    }

    private JTextField _textName;

    @Override
    protected void demandEffectDecisions() {
        // spawn sub decisions for each effects.
        List<FeatureEffectInProgress> effectInProgressList = inProgress.getEffectInProgresses();

        for (FeatureEffectInProgress featureEffectInProgress : effectInProgressList) {
            // An effect has to match both the trigger and the delay type before it gets a child
            // decision.
            if (featureEffectInProgress.getEffect().getTrigger().equals(trigger)) {
                if (!delayType.equals(featureEffectInProgress.getEffect().getDelayType())) {
                    // A skipped effect is logged with its full description, not only its delay
                    // type.
                    lg.debug("skipped " + featureEffectInProgress.getEffect().getFullDescription(true));
                    continue;
                }

                DecisionVC_ApplyFeatureEffect decision = new DecisionVC_ApplyFeatureEffect(accessApp(), featureEffectInProgress, this, trigger, delayType);
                // Kept in effectDecisions so that the parent class can reach each child it
                // spawned.
                effectDecisions.add(decision);
                accessApp().demandDecision(decision);
            }
        }
    }

    @Override
    protected void callCalculate() {
    }

    @Override
    protected void callRecalculate() {

    }

    @Override
    protected void callApply() {
    }

    @Override
    public void cleanup() {
    }


    @Override
    public List<AbstractCreatureInPlay> accessTargets() {
        // Always returns the triggered targets, whatever the value of initialTargets, copied into
        // a new list.
        return new ArrayList<>(inProgress.accessTriggeredTargets(app));
    }

    @Override
    public void assignTargets(List<AbstractCreatureInPlay> targets) {
        // Stores the targets under this trigger and leaves the initialTargets flag unchanged.
        inProgress.assignTriggeredTargets(targets, trigger);
    }
}
