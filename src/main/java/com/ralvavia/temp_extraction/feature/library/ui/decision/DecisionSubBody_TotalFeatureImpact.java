/*
 * Sub body of a feature decision that lists the decision's targets with what the effects do to
 * each, and lets the user pick other targets. buildSubBody creates the FeatureTargetView; demand
 * starts its selection, commit hands the picked targets to the parent decision and asks it to work
 * the impact out again, and discard drops the selection and redraws the collapsed view. The
 * collapsed view reads the impact data of the feature in progress, keyed by creature UIN, so it
 * always shows whatever the last calculation stored.
 */
package com.ralvavia.temp_extraction.feature.library.ui.decision;

import com.ralvavia.temp_extraction.feature.library.ui.FeatureTargetView;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.FeatureEffectTrigger;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreatureImpactedEffect;
import com.ralvavia.temp_extraction.plugin.handler.effect.model.CreaturesFeatureImpactData;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.GridLayout;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * The targets of a feature decision and the total of what the effects do to each. Opened, it lets
 * the user pick the targets (see FeatureTargetView); committing works the effects out again.
 */
public class DecisionSubBody_TotalFeatureImpact extends DecisionVCSubBody {
	private final DecisionVC_ParentApplyFeature decision;
	private final FeatureEffectTrigger trigger;
	private final boolean initialTargets;
	private FeatureTargetView targetsView;

	public DecisionSubBody_TotalFeatureImpact(DecisionVC_ParentApplyFeature decision, FeatureEffectTrigger trigger, boolean initialTargets) {
		super(decision, decision);
		this.decision = decision;
		this.trigger = trigger;
		this.initialTargets = initialTargets;
	}

	@Override
	protected String defineTitle() {
		// With initialTargets true the title is "Targets and Impact"; otherwise the trigger's name
		// goes in, as in "Targets of <trigger name> and Impact".
		return (this.initialTargets ? "Targets" : "Targets of " + this.trigger.getName()) + " and Impact";
	}

	@Override
	protected JComponent buildSubBody() {
		// targetsView is only set here, so demand, commit and discard rely on buildSubBody having
		// run first.
		this.targetsView = new FeatureTargetView(this.decision.accessApp(), this.decision.accessInProgress(), this.decision.accessTargets());
		JComponent view = this.targetsView.buildView();
		// Fixed at 150 pixels, so a long target list scrolls or clips inside the view instead of
		// growing the decision.
		PanelFactory.fixHeight(view, 150);
		return view;
	}

	@Override
	public void demand() {
		this.targetsView.runSelection();
	}

	@Override
	public void commit() {
		// The order matters: the view commits its selection first, the targets are then stored on
		// the decision, and only then is the impact worked out again, so refreshImpact sees the
		// new targets.
		this.targetsView.commit();
		this.decision.assignTargets(this.targetsView.accessTargets());
		this.decision.refreshImpact();
	}

	@Override
	public void discard() {
		// The collapsed view is redrawn so it shows the decision's targets again, not the dropped
		// selection.
		this.targetsView.cleanup();
		updateCollapsedView();
	}

	/**
	 * One line a target: its name and, when the effects change them, its statistics and statuses;
	 * for example "Goblin: HP 7, Prone".
	 */
	@Override
	protected JComponent accessCollapsedView() {
		// Impact data is looked up by each target's UIN; a target with no entry shows only its
		// name.
		Map<Long, CreaturesFeatureImpactData> impacts = this.decision.accessInProgress().getImpactDataMap();
		// With no targets, a prompt is shown instead of an empty list.
		if (this.decision.accessTargets().isEmpty())
			return D20LF.L.labelCommon("click to target", SwingConstants.LEFT, 16);

		JComponent lines = PanelFactory.newClearPanel(new GridLayout(0, 1));
		for (AbstractCreatureInPlay target : this.decision.accessTargets()) {
			StringBuilder line = new StringBuilder(target.getName());
			CreaturesFeatureImpactData impact = impacts.get(target.getUIN());
			if (null != impact) {
				// The first part after the name is set off with a colon and every later one with a
				// comma; with no deltas and no statuses the line stays the bare name.
				String separator = ": ";
				for (Map.Entry<String, Integer> delta : impact.getEffectsDeltaFromFeature().entrySet()) {
					// Each delta is written as its key, a space and its value.
					line.append(separator).append(delta.getKey()).append(' ').append(delta.getValue());
					separator = ", ";
				}
				// Impacted effects without a status add nothing to the line.
				for (CreatureImpactedEffect impacted : impact.getEffectsImpacted().values())
					if (null != impacted.getStatus()) {
						line.append(separator).append(impacted.getStatus());
						separator = ", ";
					}
			}
			lines.add(D20LF.L.labelCommon(line.toString(), SwingConstants.LEFT, 14));
		}
		// Two pixels of padding left and right keep the text off the edges.
		lines.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
		return lines;
	}
}
