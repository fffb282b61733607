/*
 * Decision that applies a single effect of a feature, opened by the decision for the whole
 * feature. The constructor clones the parent's behavior in progress, finds the matching effect in
 * the clone by its processing id and calculates it straight away. Applying runs the effect's
 * trigger on the clone, marks the original effect to be ignored for the current round, tells the
 * parent (which drops this child and refreshes its impact) and, in the DM app, announces the
 * change to the game. It uses the same body layout as the parent decision but has no name row and
 * does not open effect decisions of its own.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision.effect;

import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionSubBody_TotalFeatureImpact;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ParentApplyFeature;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.TriggerDelayType;
import com.ralvavia.temp_extraction.plugin.handler.EffectHandlerLauncher;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Decision to apply one effect of a feature on its own, demanded by the decision of the whole
 * feature. It works on a copy of the feature in progress; once applied, the effect is left out of
 * the parent decision for the current round.
 */
public class DecisionVC_ApplyFeatureEffect extends DecisionVC_ParentApplyFeature {
	/**
	 * The effect as it is in the parent's behavior; only its ignore-on-current-round flag is
	 * changed here.
	 */
	private final FeatureEffectInProgress original;
	/**
	 * The matching effect inside the cloned behavior, which is the one worked out and shown.
	 */
	private final FeatureEffectInProgress effect;
	/**
	 * Passed unchanged to applyTrigger.
	 */
	private final TriggerDelayType delayType;
	private final EffectHandlerLauncher launcher;

	public DecisionVC_ApplyFeatureEffect(AbstractApp app, FeatureEffectInProgress effect, DecisionVC_ParentApplyFeature parent, FeatureEffectTrigger trigger,
			TriggerDelayType delayType) {
		// The cloned behavior becomes inProgress, so working out and applying here act on the
		// copy. Passing the parent makes parentDecision non-null, so the console gets no Each
		// Effect button.
		super("Apply effect " + effect.getEffect().getFullDescription(false), app,
				(FeatureBehaviorInProgress) ObjectLibrary.deepCloneUsingSerialization(effect.getFeatureBehaviorInProgress()), parent, trigger, false);
		this.original = effect;
		this.delayType = delayType;
		// Starts from the parent's choice between the initial targets and the triggered targets.
		this.initialTargets = parent.isInitialTargets();
		this.launcher = new EffectHandlerLauncher(app);

		FeatureEffectInProgress copy = null;
		// Effects are matched by processing id; if several match, the last one wins, and if none
		// matches, effect stays null.
		for (FeatureEffectInProgress candidate : this.inProgress.getEffectInProgresses())
			if (candidate.getEffect().getProcessingId().equals(effect.getEffect().getProcessingId()))
				copy = candidate;
		this.effect = copy;
		// Calculated at once, so the impact is there when the body is first shown.
		callCalculate();
	}

	@Override
	protected JComponent buildContent_Body() {
		JComponent areaNorth = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		areaNorth.add(new ActorBannerView(this.app, this.inProgress.getCasterUIN()), BorderLayout.NORTH);

		String[] headers = {"effect", "target"};
		JComponent[] wests = new JComponent[headers.length];
		for (int i = 0; i < headers.length; i++) {
			wests[i] = D20LF.L.labelCommon(headers[i]);
			PanelFactory.fixWidth(wests[i], 65);
		}

		// Both the short description and the full tooltip come from this one effect, and here the
		// tooltip is set for any app, not only the DM.
		this.description = D20LF.T.field(this.effect.getEffect().getFullDescription(false), 15);
		this.description.setToolTipText(this.effect.getEffect().getFullDescription(true));
		this.description.setEditable(false);
		this._clicker.setSubject(this.description);

		this.impact = new DecisionSubBody_TotalFeatureImpact(this, this.trigger, this.initialTargets);

		// Only two rows, description and target, matching the two headers.
		JComponent[] contents = {this.description, this.impact.buildCollapsedView()};

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 6));
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(areaNorth, BorderLayout.NORTH);
		area.add(D20LF.Pnl.labeled(wests, contents), BorderLayout.CENTER);
		area.setPreferredSize(defineSize());
		return area;
	}

	/**
	 * Left empty: a child decision has no Each Effect button, so it never opens effect decisions.
	 */
	@Override
	protected void demandEffectDecisions() {
	}

	@Override
	protected void callCalculate() {
		// Works out just this effect, either on the initial targets or on the triggered ones.
		this.launcher.recalculateEffect(this.effect, this.initialTargets);
	}

	@Override
	protected void callRecalculate() {
		// A single effect has no separate recalculation step, so it simply calculates again.
		callCalculate();
	}

	@Override
	protected void callApply() {
		// Steps run in order: the trigger is applied to the copy, the original effect is marked so
		// the parent's next round of effect decisions skips it, and then the parent removes this
		// child and refreshes its own impact.
		this.launcher.applyTrigger(this.inProgress, this.trigger, this.initialTargets, this.delayType);
		this.original.setIgnoreOnCurrentRound(true);
		this.parentDecision.recognizeEffectApplied(this);
		// Only the DM app tells the game that the population changed and broadcasts the game.
		if (this.app instanceof DM) {
			((DM) this.app).accessGameNative().notifyPopulationChanged();
			((DM) this.app).broadcastGame();
		}
	}

	@Override
	public List<AbstractCreatureInPlay> accessTargets() {
		// Which target list is read depends on initialTargets, the same choice callCalculate uses.
		return new ArrayList<AbstractCreatureInPlay>(this.inProgress.accessTargets(this.initialTargets, this.app));
	}

	@Override
	public void assignTargets(List<AbstractCreatureInPlay> targets) {
		// Once the user picks targets, initialTargets is false, so later calculations and
		// accessTargets use the triggered targets of this effect's trigger.
		this.initialTargets = false;
		this.inProgress.assignTriggeredTargets(targets, this.effect.getEffect().getTrigger());
	}
}
