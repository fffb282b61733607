/*
 * Lets the user pick the creatures a special ability targets, as one sub-body of the use-ability
 * decision. buildSubBody creates the target view once, demand refills it from the parent's current
 * targets, and commit reads the chosen targets back and passes them to the parent through
 * assignTargets. The collapsed view shows either a prompt or one cell per target, and clicking a
 * cell reopens this sub-body. buildSubBody must run before demand, cleanup or commit, because
 * those use targetsView.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.decision.DecisionVCSubBody;
import com.calsatro.d20.common.decision.game.TargetCreaturesView;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.target.Target_CreatureInPlay;
import com.calsatro.lf.panel.SlidingPanel;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class DecisionSubBody_SelectTargets extends DecisionVCSubBody
{
	/**
	 * Stays null until buildSubBody runs.
	 */
	private TargetCreaturesView targetsView;

	public DecisionSubBody_SelectTargets(DecisionVC_UseSpecialAbility owner)
	{
		super(owner, owner);
	}

	@Override
	protected String defineTitle()
	{
		return "Select Targets";
	}

	@Override
	protected JComponent buildSubBody()
	{
		DecisionVC_UseSpecialAbility parent = accessParent();

		targetsView = new TargetCreaturesView(parent.accessApp());

		JComponent view = targetsView.buildView();

		PanelFactory.fixHeight(view, 150);
		return view;
	}

	@Override
	public void demand()
	{
		DecisionVC_UseSpecialAbility parent = accessParent();

		// Clearing first means that opening the sub-body again does not stack the earlier targets
		// on top of the parent's current list.
		targetsView.clearTargets();
		AbstractCreatureInPlay[] aciips = parent.accessTargets();
		GenericInitModel model = parent.accessApp().accessGame();
		for (int loop = 0; loop < aciips.length; loop++)
			targetsView.recognizeDeclareTarget(new Target_CreatureInPlay(aciips[loop].getUIN(), model));
		targetsView.initialize();
	}

	@Override
	public void cleanup()
	{
		this.targetsView.cleanup();
	}

	@Override
	public void commit() throws UserVisibleException, UserCancelledException
	{
		DecisionVC_UseSpecialAbility parent = accessParent();

		List<Target_Abstract> targets = this.targetsView.accessTargets();
		ArrayList<AbstractCreatureInPlay> aciips = new ArrayList<AbstractCreatureInPlay>(targets.size());
		for (Target_Abstract target : targets)
		{
			// Targets of any other kind are dropped without notice, so only creature-in-play
			// targets reach the parent.
			if (!(target instanceof Target_CreatureInPlay)) continue;
			Target_CreatureInPlay tcip = (Target_CreatureInPlay) target;
			aciips.add(tcip.accessTarget());
		}

		parent.assignTargets(aciips);

		// Refreshing here makes the collapsed row show the new targets, and discard refreshes too
		// so the row matches the parent again.
		updateCollapsedView();
	}

	@Override
	public void discard()
	{
		updateCollapsedView();
	}

	DecisionVC_UseSpecialAbility accessParent()
	{
		// The constructor accepts only a DecisionVC_UseSpecialAbility as owner, and this cast
		// depends on that.
		return (DecisionVC_UseSpecialAbility) accessDecision();
	}

	@Override
	protected JComponent accessCollapsedView()
	{
		AbstractCreatureInPlay[] aciip = accessParent().accessTargets();
		// With no targets the row is only a "click to target" label, and otherwise it gets one
		// TargetedCreature cell per creature.
		if (aciip.length == 0)
		{
			JComponent clickLabel = D20LF.L.labelCommon("click to target", 2, 16);
			clickLabel.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
			return clickLabel;
		}
		else
		{
			// The grid has one row, any number of columns and a 2-pixel horizontal gap, so three
			// targets sit side by side in three cells.
			JComponent cell = PanelFactory.newClearPanel(new GridLayout(1, 0, 2, 0));
			for (int loop = 0; loop < aciip.length; loop++)
				try
				{
					// The provider gives each cell the app and a press action built from
					// buildDemandAction, so pressing a target reopens the selection.
					class Provy implements TargetedCreature.Provider
					{

						public AbstractApp peekApp()
						{
							return accessParent().accessApp();
						}

						public ActionListener buildPressAction()
						{
							return buildDemandAction();
						}

					}

					TargetedCreature tc = new TargetedCreature(aciip[loop], new Provy());
					cell.add(tc);
				}
				catch (Exception e)
				{
					// A failure for one creature is logged, and the loop goes on to add the
					// remaining cells.
					LoggingManager.severe(DecisionSubBody_SelectTargets.class, "Failed to add TargetedCreature for: " + aciip[loop], e);
				}

			cell.setBorder(D20LF.Brdr.padded(0, 2, 0, 2));
			SlidingPanel cellControl = D20LF.Pnl.adjustable(PanelFactory.newHuggingPanelW(cell));
			cellControl.setDeltaX(50);
			return cellControl;
		}
	}
}
