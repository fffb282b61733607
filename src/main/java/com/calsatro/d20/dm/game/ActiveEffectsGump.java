/*
 * Shows every effect in the judge's game as a permanent tabletop gump: one panel per effect, with
 * Create and Cancel All buttons below. The constructor builds the content panel and its scroll
 * pane and registers a game listener. Any population, actives or init-mode change, and each
 * activation, calls refresh, which rebuilds the list from the game's effects. Each rebuild makes
 * one CancelPerMiniControl, a snapshot mapping each effect to the creatures that carry it, and the
 * effect panels use it to list and cancel single targets. The cancel actions first ask for
 * confirmation, then cancel through the game model and repaint the map view.
 */
package com.calsatro.d20.dm.game;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.console.creature.EffectInPlayPanel;
import com.calsatro.d20.common.creature.SpecialAbility;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.game.GameModelListener;
import com.calsatro.d20.common.game.GenericEffectModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.console.creature.CreatureTab_Effects_GM;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class ActiveEffectsGump extends AbstractTabletopGump {
	
	private final DM judge;
	private final JComponent contentPanel;
	private final JScrollPane scrollPane;
	
	public ActiveEffectsGump(DM judge) {
		super();
		
		assignHotKey(JudgeHotKeys.Gump.ACTIVE_EFFECTS);
		
		this.judge = judge;		
		
		this.contentPanel = PanelFactory.newClearPanel();
		
		this.scrollPane = LAF.Area.sPane(this.contentPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		// The listener is registered once, at construction, so the list rebuilds on game changes
		// whether or not the gump is showing.
		this.judge.accessGameNative().addGameModelListener(new GameModelTracker());
	}

	private class GameModelTracker implements GameModelListener {

		@Override
		public void populationChanged(AbstractGameModel game) {
			refresh();
		}

		@Override
		public void activesChanged(AbstractGameModel game) {
			refresh();
		}

		@Override
		public void initModeChanged(AbstractGameModel game) {
			refresh();
		}
	}
	

	@Override
	public void activate() {
		refresh();
	}
	
	public void refresh(){
		final JViewport vpEffects = this.scrollPane.getViewport();
		// The view position is read before removeAll, because clearing and refilling the panel
		// changes the layout and the scroll offset with it.
		final Point vpp = vpEffects.getViewPosition();		
		this.contentPanel.removeAll();
		
		ArrayList<EffectInPlay> listEffects = this.judge.accessGameNative().accessEffects();
		
		// A null or empty effect list shows a single centred label instead of panels.
		if(listEffects==null || listEffects.isEmpty()){
			this.contentPanel.add(D20LF.L.labelDecision("No effects present"), BorderLayout.CENTER);
		}else{
			// The control is built afresh on each rebuild, so its effect-to-target map matches the
			// creatures as they are now; every panel in this rebuild shares it.
			CancelPerMiniControl control = new CancelPerMiniControl();
			
			Box boxEffects = Box.createVerticalBox();			
			for(Iterator<EffectInPlay> i=listEffects.iterator();i.hasNext();){
				EffectInPlay effect = i.next();
				
				boxEffects.add(new EffectInPlayPanel(
						this.judge,
						effect,
						new CancelEffectAction(effect),
						control));
				
				// The two-pixel strut goes only between panels, never after the last one.
				if(i.hasNext()){
					boxEffects.add(Box.createVerticalStrut(2));
				}
			}
			this.contentPanel.add(boxEffects, BorderLayout.NORTH);
		}
		
		// The children were replaced after removeAll, so the panel must be validated and repainted
		// before it shows the new panels.
		this.contentPanel.validate();
		this.contentPanel.repaint();
		
		// Restore the scroll position after the rebuild so the effect panel stays where the user left it
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				vpEffects.setViewPosition(vpp);
			}
		});
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView container) {
		Dimension md = defineMinimumSize() ;
		
		Dimension area = container.getSize();
		
		//center
		return new TabletopGumpModel(new Rectangle(area.width/2-md.width/2, area.height/2-md.height/2, md.width, md.height));
	}

	@Override
	protected JComponent buildGumpContent() {
		// The content panel already sits inside the scroll pane from the constructor; this method
		// only pads it and adds the button row underneath.
		this.contentPanel.setBorder(D20LF.Brdr.padded(2));
				
		JComponent panelButtons = PanelFactory.newClearPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
		panelButtons.setBorder(D20LF.Brdr.padded(0, 0, 2, 0));
		
		panelButtons.add(LAF.Button.common(new CreateEffectAction()));
		
		panelButtons.add(LAF.Button.common(new CancelAllEffectsAction()));
		
		JComponent panelContent = PanelFactory.newClearPanel();
		
		panelContent.add(this.scrollPane, BorderLayout.CENTER);
		
		panelContent.add(panelButtons, BorderLayout.SOUTH);

		return panelContent;
	}

	@Override
	public String accessTitle() {
		return "Active Effects";
	}

	@Override
	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	@Override
	public Dimension defineMinimumSize() {
		return new Dimension(200,200);
	}

	@Override
	public boolean isPermanent() {
		return true;
	}

	@Override
	public JComponent declarePrimaryFocus() {
		return null;
	}
	
	@Override
	public Icon defineStartMenuIcon(){
		return LAF.StartMenu.EFFECTS_ICON;
	}
	
	private class CreateEffectAction extends AbstractAction {
		private CreateEffectAction() {
			super("Create");
			putValue(SHORT_DESCRIPTION, "Creates a new Effect");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Create opens a special-ability decision built from a new, empty SpecialAbility and
			// passes it to the judge to handle.
			DecisionVC_UseSpecialAbility decision = DecisionVC_UseSpecialAbility.buildSpecialAbility(judge, 0L, new SpecialAbility());
			judge.demandDecision(decision);
		}	
	}
	
	private class CancelEffectAction extends AbstractAction{
		
		private final EffectInPlay effect;
		private CancelEffectAction(EffectInPlay effect){
			this.effect = effect;
			
			putValue(SHORT_DESCRIPTION, "Cancel this Effect entirely.  Any targets will no longer have this Effect");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// On a declined dialog nothing changes; on confirm, the game cancels the whole effect,
			// which the listener then reflects as a rebuild.
			boolean proceed = D20LF.Dlg.showConfirmation(contentPanel, "This will cancel the Effect entirely including any Targets under this effect.  Are you sure?");
			if(proceed){
				judge.accessGameNative().cancelEffect(this.effect);
				
				judge.accessMapView().repaint();
			}
		}
	}
	
	private class CancelAllEffectsAction extends AbstractAction{
		
		private CancelAllEffectsAction(){
			super("Cancel All");
			
			putValue(SHORT_DESCRIPTION, "Cancels all Effects in play");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			boolean proceed = D20LF.Dlg.showConfirmation(contentPanel, "Cancel all Effects in play?");
			if(proceed){
				GameModel game = judge.accessGameNative();
				// Each effect the game lists is cancelled one at a time through the same call a
				// single cancel uses, then the map is repainted once.
				for(EffectInPlay effect:judge.accessGameNative().accessEffects()){
					game.cancelEffect(effect);
				}
				
				judge.accessMapView().repaint();
			}
		}
	}

	private final class CancelPerMiniControl implements EffectInPlayPanel.EffectControl {
		
		/**
		 * Filled only in the constructor, so it reflects the creatures and effects at the moment
		 * refresh built this control.
		 */
		private final Map<EffectInPlay, Collection<AbstractCreatureInPlay>> effectTargets = new HashMap<>();
		
		private CancelPerMiniControl(){
			// Inverts each creature's effect list into effect to creatures; creatures with a null
			// list are skipped, and one effect on several creatures collects all of them.
			for(AbstractCreatureInPlay target:judge.accessGameNative().getAllCreatures()){
				ArrayList<EffectInPlay> effs = target.getEffects();
				if(null==effs){
					continue;
				}
				
				for(EffectInPlay eff:effs){
					Collection<AbstractCreatureInPlay> targets = this.effectTargets.get(eff);
					if(null==targets){
						targets = new ArrayList<>();
						this.effectTargets.put(eff, targets);
					}
					
					targets.add(target);
				}
			}
		}

		@Override
		public void cancelEffectTarget(GenericEffectModel effect, AbstractCreatureInPlay target) {
			// The target is cast to CreatureInPlay before cancelling, and the following refresh
			// replaces this control with a new one built from the updated creatures.
			CreatureTab_Effects_GM.cancelEffect(judge, (CreatureInPlay)target, effect);
			
			refresh();
			
			judge.accessMapView().repaint();
		}

		@Override
		public Collection<AbstractCreatureInPlay> defineEffectTargets(GenericEffectModel effect) {
			// Returns null for an effect that no creature carried when this control was built.
			return this.effectTargets.get(effect);
		}
	}
}
