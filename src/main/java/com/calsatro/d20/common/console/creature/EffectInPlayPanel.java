/*
 * Builds a Swing panel for one effect in play. It shows a header with the effect's name and rounds
 * remaining, an optional close button for the supplied action, the effect's italic description,
 * any detail text, and a row for each creature the effect targets. The model is read only while
 * the constructor builds the layout. The EffectControl both supplies the target list and receives
 * the cancel request from each target row's small X button.
 */
package com.calsatro.d20.common.console.creature;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.actioncard.ActorButton;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.common.game.PublicEffectInPlay;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public final class EffectInPlayPanel extends D20TintPanel
{
	private final AbstractApp app;
	private final GenericEffectModel model;
	/**
	 * When null, the header gets no close button.
	 */
	private final Action action;
	/**
	 * When null, no target section is built, so no target row or cancel button ever calls it.
	 */
	private final EffectControl control;

	public EffectInPlayPanel(final AbstractApp app_, GenericEffectModel eip, Action stop_, final EffectControl cancelXLinkToCreature)
	{
		super(38);

		this.app = app_;
		this.model = eip;
		this.action = stop_;
		this.control = cancelXLinkToCreature;

		buildLayout();
	}

	private void buildLayout()
	{
		JComponent top = PanelFactory.newClearPanel();
		
			JComponent header = buildHeader();
		
		top.add(header, BorderLayout.CENTER);

		if(null != this.action)
		{
			JComponent wrapped = LAF.Button.miniXInWrapper(this.action);
			top.add(wrapped, BorderLayout.EAST);
		}

		JTextArea body = D20LF.T.info(this.model.getEffectModifiers().getDescription(), 14);
		body.setEditable(false);
		D20LF.F.goItalic(body);
		
		Box mainModel = Box.createVerticalBox();
		mainModel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		mainModel.add(body);
		
		String detailText = this.model.formatDetail(this.app);

		// Empty detail text adds no second text area, so an effect without details shows only its
		// description.
		if(detailText.length() > 0)
		{
			JTextArea detailsPanel = D20LF.T.info(detailText, 14);
			detailsPanel.setEditable(false);
			mainModel.add(detailsPanel);
		}

		if(null != this.control)
		{
			Collection<AbstractCreatureInPlay> targets = this.control.defineEffectTargets(this.model);
			// A null collection leaves out the target section entirely, while an empty one still
			// adds an empty grid.
			if(null != targets)
			{
				JComponent panelTargets = buildTargets(targets);
				mainModel.add(panelTargets);
			}
		}
		
		setLayout(new BorderLayout());
		add(top, BorderLayout.NORTH);
		add(new D20LF.FixWidthPanel(mainModel, 10), BorderLayout.SOUTH);
		setBorder(D20LF.Brdr.padded(2));
	}

	private JComponent buildTargets(Collection<AbstractCreatureInPlay> targets)
	{
		// Zero rows makes a single column that grows by one row per target, with 1-pixel gaps.
		JComponent platform = PanelFactory.newClearPanel(new GridLayout(0, 1, 1, 1));
		platform.setBorder(D20LF.Brdr.padded(2, 4, 2, 4));
		Iterator<AbstractCreatureInPlay> iterator = targets.iterator();
		while(iterator.hasNext())
		{
			AbstractCreatureInPlay creature = iterator.next();
			TargetPanel tile = new TargetPanel(creature);
			platform.add(tile);
		}
		return platform;
	}
	

	private JComponent buildHeader()
	{
		String title = this.model.getName();
		// The rounds text sits to the east of the bold name, and the tooltip covers the whole
		// header only when the app has tooltips turned on.
		String detail = D20LF.formatRoundsRemaining(this.model.isUnlimited(), this.model.getRoundsRemaining());

		JComponent panelLabels = new D20LF.FixWidthPanel(10);

		JLabel label = D20LF.L.labelCommon(title, 2, 24);
		D20LF.F.goBold(label);
		panelLabels.add(label, BorderLayout.CENTER);

		label = D20LF.L.labelCommon(detail, 2, 18);
		panelLabels.add(label, BorderLayout.EAST);
		
		if(this.app.showTooltips())
			panelLabels.setToolTipText(PublicEffectInPlay.formatHTMLTooltip(this.app, this.model));
		return panelLabels;
	}
	
	/**
	 * One row per target creature. It serves as the RenderControl of its own ActorButton, which
	 * asks it for the color, image, tooltip and click handling based on the creature and its
	 * template.
	 */
	private class TargetPanel extends JComponent implements ActorButton.RenderControl
	{
		private final AbstractCreatureInPlay play;
		
		private TargetPanel(AbstractCreatureInPlay creature_)
		{
			this.play = creature_;
			
			setLayout(new BorderLayout(2, 0));
			
			JLabel label = D20LF.L.labelCommon(creature_.getName(), 2, 18);
			// The icon is a square as tall as the label's preferred height, so the image matches
			// the text row.
			int sizeTarget = label.getPreferredSize().height;
			
			ActorButton image = new ActorButton(app, this);
			image.setPreferredSize(new Dimension(sizeTarget, sizeTarget));
			add(image, BorderLayout.WEST);
			add(label, BorderLayout.CENTER);
			
			add(LAF.Button.miniXInWrapper(new CancelTargetAction()), BorderLayout.EAST);
		}

		@Override
		public Color defineColor()
		{
			return CreatureReference.defineColor(this.play.getTemplate());
		}

		@Override
		public Image defineImage()
		{
			return CreatureReference.img(app.accessImageProvider(), this.play.getTemplate());
		}

		@Override
		public void recognizeClick()
		{
			// A click on the creature's image hands that creature to the app's recognizeDemand.
			app.recognizeDemand(this.play);
		}

		@Override
		public String defineTooltip(AbstractApp app)
		{
			return this.play.declareTooltip(app);
		}

		/**
		 * Passes the effect model and this row's creature to the control's cancelEffectTarget;
		 * whatever is removed is up to the control.
		 */
		private class CancelTargetAction extends AbstractAction
		{
			private CancelTargetAction()
			{
				putValue(AbstractAction.SHORT_DESCRIPTION, "Cancel "+TargetPanel.this.play.getName()+" as a target of this Effect.  The Effect itself and any other targets will remain");
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				control.cancelEffectTarget(model, TargetPanel.this.play);
			}
		}
	}
	
	/**
	 * Implemented by the owner of the panel: defineEffectTargets supplies the creatures listed for
	 * an effect, and cancelEffectTarget receives one row's cancel request.
	 */
	public interface EffectControl
	{
		Collection<AbstractCreatureInPlay> defineEffectTargets(GenericEffectModel eip);
		void cancelEffectTarget(GenericEffectModel eip, AbstractCreatureInPlay creature);
	}
}
