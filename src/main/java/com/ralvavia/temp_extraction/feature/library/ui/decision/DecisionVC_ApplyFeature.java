/*
 * Decision for using a whole feature behavior on the OnApply trigger. It is a top-level decision
 * (its parent is null), so the base class gives it the Each Effect button, and
 * demandEffectDecisions opens one DecisionVC_ApplyFeatureEffect for each OnApply effect that has
 * not already been applied this round. The body shows the caster's banner, an editable name with
 * the source pool's charges, the effect description, and the collapsed target and impact view.
 * Calculation and application go through the app's feature behavior manager; applying also
 * discards any effect decisions still open.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.feature.library.ui.decision.effect.DecisionVC_ApplyFeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.ActorBannerView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Decision to use a feature: the caster's feature behavior in progress is worked out on the
 * targets the user picks and, on commit, applied under the name the user gave it (see
 * AbstractFeatureBehaviorManager.executeFeature).
 */
public class DecisionVC_ApplyFeature extends DecisionVC_ParentApplyFeature {
	/**
	 * Stays null until buildContent_Body runs; callApply checks for that.
	 */
	private JTextField _textName;

	/**
	 * @param review whether the behavior is shown again as it was worked out
	 */
	public DecisionVC_ApplyFeature(AbstractApp app, FeatureBehaviorInProgress inProgress, boolean review) {
		// The parent is null and the trigger is always OnApply; review is passed on so a behavior
		// already worked out is not calculated a second time.
		super("Apply " + inProgress.getOwner() + " feature " + inProgress.getName(), app, inProgress, null, FeatureEffectTrigger.OnApply, review);
		if (!review)
			callCalculate();
	}

	@Override
	protected JComponent buildContent_Body() {
		JComponent areaNorth = PanelFactory.newClearPanel(new BorderLayout(0, 2));
		areaNorth.add(new ActorBannerView(this.app, this.inProgress.getCasterUIN()), BorderLayout.NORTH);

		// The first row is labelled with the behavior's own action word and the others with
		// "effect" and "target"; the contents array below must follow the same order.
		String[] headers = {this.inProgress.getActionWord(), "effect", "target"};
		JComponent[] wests = new JComponent[headers.length];
		for (int i = 0; i < headers.length; i++) {
			wests[i] = D20LF.L.labelCommon(headers[i]);
			// Every label is fixed at 65 pixels so the three rows line up.
			PanelFactory.fixWidth(wests[i], 65);
		}

		// The short description is shown to everyone; only the DM app also gets the full one as a
		// tooltip.
		this.description = D20LF.T.field(this.inProgress.getEffectDescription(false), 15);
		if (accessApp() instanceof DM)
			this.description.setToolTipText(this.inProgress.getEffectDescription(true));
		this.description.setEditable(false);
		// Clicking the description then opens the full description through the clicker built in
		// the base class.
		this._clicker.setSubject(this.description);

		// Built here rather than in the constructor because it needs initialTargets and the
		// decision's own accessors.
		this.impact = new DecisionSubBody_TotalFeatureImpact(this, this.trigger, this.initialTargets);

		this._textName = D20LF.T.field(this.inProgress.getDisplayName(), 18);
		// Caret at 0 so a long name shows its start.
		this._textName.setCaretPosition(0);
		// With a source pool, the label shows its charges as remaining over total; for example 2
		// of 5 left gives " 2/5". Without a pool the label stays empty.
		if (null != this.inProgress.getSourcePool())
			this.picLabel.setText(" " + this.inProgress.getSourcePool().getRemainingCharges() + "/" + this.inProgress.getSourcePool().getTotalCharges());

		JComponent contentPane = PanelFactory.newClearPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.LINE_AXIS));
		contentPane.add(this._textName);
		contentPane.add(this.picLabel);

		// Row order is name with charges, description, then the collapsed target and impact view,
		// matching the headers.
		JComponent[] contents = {contentPane, this.description, this.impact.buildCollapsedView()};

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 6));
		area.setBorder(D20LF.Brdr.padded(2));
		area.add(areaNorth, BorderLayout.NORTH);
		area.add(D20LF.Pnl.labeled(wests, contents), BorderLayout.CENTER);
		// 300 by 200, taken from defineSize.
		area.setPreferredSize(defineSize());
		return area;
	}

	/**
	 * One decision for each OnApply effect that is not yet applied.
	 */
	@Override
	protected void demandEffectDecisions() {
		// Only effects with the OnApply trigger that are not marked to be ignored this round get a
		// decision, so an effect already applied on its own is left out.
		for (FeatureEffectInProgress effect : this.inProgress.getEffectInProgresses())
			if (effect.getEffect().getTrigger() == this.trigger && !effect.isIgnoreOnCurrentRound()) {
				DecisionVC_ApplyFeatureEffect decision = new DecisionVC_ApplyFeatureEffect(accessApp(), effect, this, this.trigger, effect.getEffect().getDelayType());
				// The child is recorded before it is demanded, so that discaredChilds can reach it
				// even if it is demanded again right away.
				this.effectDecisions.add(decision);
				accessApp().demandDecision(decision);
			}
	}

	@Override
	public void discard() {
		// Discarding the feature also discards every effect decision it opened.
		discaredChilds();
	}

	@Override
	protected void callCalculate() {
		// calculate works the behavior out from scratch, while callRecalculate (used by
		// refreshImpact after the targets change) calls recalculate on the same manager.
		accessApp().accessFeatureBehaviorManager().calculate(this.inProgress);
	}

	@Override
	protected void callRecalculate() {
		accessApp().accessFeatureBehaviorManager().recalculate(this.inProgress);
	}

	/**
	 * A blank name keeps the one the behavior had. The effect decisions still pending are
	 * discarded, as their effects are applied with the feature.
	 */
	@Override
	protected void callApply() {
		// A blank or whitespace-only name keeps the current display name; otherwise the trimmed
		// text is used.
		if (null != this._textName && !this._textName.getText().trim().isEmpty())
			this.inProgress.setDisplayName(this._textName.getText().trim());
		accessApp().accessFeatureBehaviorManager().executeFeature(this.inProgress);
		// The children are discarded after executeFeature, since the feature has now applied their
		// effects.
		discaredChilds();
	}

	@Override
	public List<AbstractCreatureInPlay> accessTargets() {
		// A new list, so callers can change it without touching the behavior's own targets.
		return new ArrayList<AbstractCreatureInPlay>(this.inProgress.accessTargets(this.app));
	}

	@Override
	public void assignTargets(List<AbstractCreatureInPlay> targets) {
		// Targets are stored by UIN; clearing first makes the new list replace the old targets
		// instead of adding to them.
		List<Long> uins = new ArrayList<Long>();
		for (AbstractCreatureInPlay target : targets)
			uins.add(target.getUIN());
		this.inProgress.clearTargets();
		this.inProgress.assignTargetsUINS(uins);
	}
}
