/*
 * A decision view that applies the effects of a feature behavior tied to one trigger and one delay
 * type. Each constructor first asks the feature behavior manager to recalculate the matching
 * effects. The body shows the caster banner, the feature name, the effect description and a
 * collapsed total-impact view. The same trigger, initialTargets flag and delayType are passed to
 * calculation, application and the child effect decisions, so all of them work on the same set of
 * effects and targets. Assigning targets switches the view from the initial targets to the
 * triggered targets.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.feature.library.ui.TableUpdateRequiredListener;
import com.ralvavia.temp_extraction.feature.library.ui.decision.effect.DecisionVC_ApplyFeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class DecisionVC_ApplyTrigger
        extends DecisionVC_ParentApplyFeature
        implements TableUpdateRequiredListener {

    private TriggerDelayType delayType;
    private static final Logger lg = Logger.getLogger(DecisionVC_ApplyTrigger.class);

    public DecisionVC_ApplyTrigger(AbstractApp app, FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, TriggerDelayType delayType) {
        // The title is "Apply <owner> feature <trigger name> <delay name>", and the trigger part
        // is left out when trigger is null; delayType must not be null because its name is read
        // here.
        super("Apply " + inProgress.getOwner() + " feature " + (trigger != null ? trigger.getName() + " " : "") + delayType.getName(), app, inProgress, null, trigger, false);

        if (trigger != null)
            // with a trigger, targets come from the triggered targets
            initialTargets = false;

        // This has to be set before callCalculate, which passes delayType to the manager; calling
        // it earlier would pass null.
        this.delayType = delayType;

        callCalculate();
    }

    public DecisionVC_ApplyTrigger(AbstractApp app, FeatureBehaviorInProgress inProgress, FeatureEffectTrigger trigger, boolean initialTargets, TriggerDelayType delayType) {
        super("Apply " + inProgress.getOwner() + " feature " + (trigger != null ? trigger.getName() + " " : "") + delayType.getName(), app, inProgress, null, trigger, false);
        // The caller chooses between initial and triggered targets, whatever the trigger is.
        this.initialTargets = initialTargets;

        this.delayType = delayType;

        callCalculate();
    }

    public static Dimension defineSize() {
        // Preferred size of the whole body area built in buildContent_Body.
        return new Dimension(300, 200);
    }

    private JTextField _textName;

    @Override
    protected JComponent buildContent_Body() {
        JComponent areaNorth = PanelFactory.newClearPanel(new BorderLayout(0, 2));
        areaNorth.add(new ActorBannerView(app, inProgress.getCasterUIN()), BorderLayout.NORTH);

        String[] headers = {inProgress.getActionWord(), "effect", "target"};
        JComponent[] wests = new JComponent[headers.length];

        // Every header label gets the same fixed width, so the three rows line up.
        for (int i = 0; i < headers.length; i++) {
            wests[i] = D20LF.L.labelCommon(headers[i]);
            PanelFactory.fixWidth(wests[i], 65);
        }

        description = D20LF.T.field(inProgress.getEffectDescription(false), 15);
        // Only the DM app gets the full effect description as a tooltip; the field itself always
        // shows the short form.
        if (accessApp() instanceof DM)
            description.setToolTipText(inProgress.getEffectDescription(true));
        description.setEditable(false);
        _clicker.setSubject(description);

        impact = new DecisionSubBody_TotalFeatureImpact(this, trigger, initialTargets);

        _textName = D20LF.T.field(inProgress.getDisplayName(), 18);

        // Puts the caret at the start, so a long name shows its beginning instead of its end.
        _textName.setCaretPosition(0);

        JComponent contentPane = PanelFactory.newClearPanel();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.LINE_AXIS));
        contentPane.add(_textName);
        contentPane.add(picLabel);

        // The order matches the headers: action word, then effect, then target.
        JComponent[] contents = {contentPane, description, impact.buildCollapsedView()};


        JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 6));
        area.setBorder(D20LF.Brdr.padded(2));
        area.add(areaNorth, BorderLayout.NORTH);
        area.add(D20LF.Pnl.labeled(wests, contents), BorderLayout.CENTER);
        area.setPreferredSize(defineSize());
        return area;
    }

    @Override
    protected void demandEffectDecisions() {
        // spawn sub decisions for each effects.
        List<FeatureEffectInProgress> effectInProgressList = inProgress.getEffectInProgresses();

        for (FeatureEffectInProgress featureEffectInProgress : effectInProgressList) {
            // Only effects whose trigger equals this view's trigger are taken; their delay type
            // must also match, or they are logged and skipped.
            if (featureEffectInProgress.getEffect().getTrigger().equals(trigger)) {
                if (!delayType.equals(featureEffectInProgress.getEffect().getDelayType())) {
                    lg.debug("skipped " + featureEffectInProgress.getEffect().getDelayType());
                    continue;
                }

                DecisionVC_ApplyFeatureEffect decision = new DecisionVC_ApplyFeatureEffect(accessApp(), featureEffectInProgress, this, trigger,  delayType);
                // The child is tracked in effectDecisions so that discard and apply can remove it
                // later.
                effectDecisions.add(decision);
                accessApp().demandDecision(decision);
            }
        }
    }

    @Override
    public void discard() {
        // Only the child effect decisions are discarded here.
        discaredChilds();
    }

    @Override
    protected void callCalculate() {
        // Recalculates the triggered effects for this exact trigger, target choice and delay type.
        accessApp().accessFeatureBehaviorManager().recalculateTriggeredEffects(inProgress, trigger, initialTargets, delayType);
    }

    @Override
    protected void callRecalculate() {
        callCalculate();
    }

    @Override
    protected void callApply() {
        // Uses the same trigger, initialTargets and delayType as the calculation. The effect
        // decisions still pending are discarded, as their effects are applied here.
        accessApp().accessFeatureBehaviorManager().executeTriggeredFeature(inProgress, trigger, initialTargets, delayType);
        discaredChilds();
    }

    @Override
    public List<AbstractCreatureInPlay> accessTargets() {
        // Returns a new list, so changes the caller makes to it do not change the list held by
        // inProgress.
        return new ArrayList<>(inProgress.accessTargets(initialTargets, app));
    }

    @Override
    public void assignTargets(List<AbstractCreatureInPlay> targets) {
        // After this, calculation, application and accessTargets use the triggered targets that
        // were just assigned, not the initial ones.
        initialTargets = false;
        inProgress.assignTriggeredTargets(targets, trigger);
    }

    @Override
    public void update(Object commonPool) {
    }
}
