package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.feature.library.ui.decision.effect.DecisionVC_ApplyFeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.jadvanced.event.ButtonMimicAdapter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Base of the decisions that apply a feature behavior in progress, or some of its effects: the
 * targets and what the effects do to them (see DecisionSubBody_TotalFeatureImpact), a description
 * that shows the effects in full when clicked, and a console button that demands one decision per
 * effect, so that the effects can be applied one by one; pressed again, it discards the effect
 * decisions it demanded before. Committing applies what is left.
 */
public abstract class DecisionVC_ParentApplyFeature extends DecisionVC {
	protected final AbstractApp app;
	protected final FeatureBehaviorInProgress inProgress;
	/**
	 * The decision that demanded this one, or null.
	 */
	protected final DecisionVC_ParentApplyFeature parentDecision;
	protected final FeatureEffectTrigger trigger;
	protected final boolean review;
	/**
	 * Whether the targets are the behavior's initial ones or those of the trigger.
	 */
	protected boolean initialTargets = true;

	protected JTextField description;
	protected DecisionSubBody_TotalFeatureImpact impact;
	protected final JLabel picLabel = new JLabel();
	/**
	 * Shows the full description of the effects when its subject is clicked.
	 */
	protected final ButtonMimicAdapter _clicker;
	protected final List<DecisionVC_ApplyFeatureEffect> effectDecisions = new ArrayList<DecisionVC_ApplyFeatureEffect>();

	/**
	 * @param review whether a behavior already worked out is shown again, without working it out
	 */
	protected DecisionVC_ParentApplyFeature(String title, AbstractApp app, FeatureBehaviorInProgress inProgress, DecisionVC_ParentApplyFeature parentDecision,
			FeatureEffectTrigger trigger, boolean review) {
		super(title);
		this.app = app;
		this.inProgress = inProgress;
		this.parentDecision = parentDecision;
		this.trigger = trigger;
		this.review = review;
		this._clicker = new ButtonMimicAdapter(null, e -> D20LF.Dlg.showInfo(getView(), inProgress.getEffectDescription(true)));
	}

	public static Dimension defineSize() {
		return new Dimension(300, 200);
	}

	public AbstractApp accessApp() {
		return this.app;
	}

	public FeatureBehaviorInProgress accessInProgress() {
		return this.inProgress;
	}

	public boolean isInitialTargets() {
		return this.initialTargets;
	}

	/**
	 * Works the effects out again and shows the new impact.
	 */
	public void refreshImpact() {
		callRecalculate();
		if (null != this.impact)
			this.impact.updateCollapsedView();
	}

	/**
	 * Told by an effect decision this one demanded that its effect was applied.
	 */
	public void recognizeEffectApplied(DecisionVC_ApplyFeatureEffect child) {
		this.effectDecisions.remove(child);
		refreshImpact();
	}

	/**
	 * A decision demanded by another has no button for effect decisions of its own.
	 */
	@Override
	protected JComponent buildContent_Console() {
		JComponent console = super.buildContent_Console();
		if (null == this.parentDecision)
			console.add(LAF.Button.common(new AbstractAction("Each Effect") {
				@Override
				public void actionPerformed(ActionEvent e) {
					discaredChilds();
					demandEffectDecisions();
				}
			}));
		return console;
	}

	@Override
	public void commit() throws UserVisibleException, UserCancelledException {
		callApply();
	}

	/**
	 * The effect decisions this one demanded are discarded with it, when it applies their effects,
	 * or before they are demanded again.
	 */
	protected void discaredChilds() {
		for (DecisionVC_ApplyFeatureEffect child : new ArrayList<DecisionVC_ApplyFeatureEffect>(this.effectDecisions))
			child.doClick_Discard();
		this.effectDecisions.clear();
	}

	@Override
	public void cleanup() {
	}

	/**
	 * Demands a decision for each effect that this one applies.
	 */
	protected abstract void demandEffectDecisions();

	protected abstract void callCalculate();

	protected abstract void callRecalculate();

	protected abstract void callApply();

	public abstract List<AbstractCreatureInPlay> accessTargets();

	public abstract void assignTargets(List<AbstractCreatureInPlay> targets);
}
