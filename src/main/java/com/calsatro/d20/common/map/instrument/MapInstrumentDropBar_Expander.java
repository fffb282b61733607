/*
 * Adds a show/hide toggle to the title bar that swaps the body between a full and a collapsed
 * component. The hidden choice is stored per instrument class, in a set kept in the app's
 * preferences under this class's name. The toggle is a CardLayout holding two buttons, and the
 * visible button always switches to the other state. Each button flips the card, updates the set,
 * rebuilds the body through currentBody and saves the preferences.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.options.D20PreferencesModel;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

public abstract class MapInstrumentDropBar_Expander extends MapInstrumentDropBar_Abstract {

	/**
	 * The card names double as the image names passed to LAF.Button.png.
	 */
	private static final String CARD_HIDE = "hide", CARD_SHOW = "show";
	private JButton hideButton, showButton;
	private final AbstractApp app;
	private JComponent bodyArea;
	private CardLayout cardLayout;

	public MapInstrumentDropBar_Expander(AbstractApp app, MapInstrument_Default instrument, boolean closable) {
		super(instrument,closable);
		
		this.app=app;
		
		buildContent(closable);
	}

	// content needs the app, so it is built here rather than in the super constructor
	@Override
	protected boolean delayContentBuild() {
		return true;
	}
	
	/**
	 * Any failure reading the preferences, such as a stored value that is not a set, is logged and
	 * counts as hidden, so the collapsed body is used.
	 */
	private boolean isBodyShown() {
		try{
			Set<String> sNamesHidden = getHiddenSet();
			return !sNamesHidden.contains(getInstrumentKey());
		}catch(Exception e){
			LoggingManager.severe(MapInstrumentDropBar_Expander.class, "Unexpected failure", e);
			return false;
		}
	}
	
	private String getInstrumentKey(){
		// Keyed by the runtime class, so all instruments of one class share a single show/hide
		// choice.
		return accessInstrument().getClass().getName();
	}
	
	// class names of instruments whose detail is hidden, kept in the preferences
	private Set<String> getHiddenSet(){
		D20PreferencesModel prefs = this.app.accessPreferences();
		String key=MapInstrumentDropBar_Expander.class.getName();
		Set<String> sNamesHidden=(Set<String>) prefs.accessObject(key);
		if(null == sNamesHidden){
			sNamesHidden=new HashSet<String>();
			// With no stored set, nothing is hidden, so every instrument starts with its full
			// body.
			prefs.assignObject(key, sNamesHidden);
		}
		return sNamesHidden;
	}
	
	@Override
	protected JComponent buildContent_TitleBarLeft() {
		this.hideButton = LAF.Button.png(CARD_HIDE, new HideAction());
		this.showButton = LAF.Button.png(CARD_SHOW, new ShowAction());
		
		cardLayout = new CardLayout();
		JComponent panelWithCardLayout = LAF.Area.clear(cardLayout);
		panelWithCardLayout.add(this.hideButton,CARD_HIDE);
		panelWithCardLayout.add(this.showButton,CARD_SHOW);
		
		// While the body is shown the hide button is the visible card, and the reverse while it is
		// hidden.
		cardLayout.show(panelWithCardLayout, isBodyShown() ? CARD_HIDE : CARD_SHOW);
		
		return LAF.Area.miniWrapper(panelWithCardLayout);
	}
	
	private class ShowAction extends AbstractAction {
		private ShowAction() {
			putValue(Action.SHORT_DESCRIPTION, "Show Detail");
		}

		public void actionPerformed(ActionEvent e) {
			// The button's parent is the card panel itself, not the outer wrapper, which is what
			// CardLayout.show needs.
			MapInstrumentDropBar_Expander.this.cardLayout.show(MapInstrumentDropBar_Expander.this.hideButton.getParent(), CARD_HIDE);
			
			Set<String> sNamesHidden = MapInstrumentDropBar_Expander.this.getHiddenSet();
			sNamesHidden.remove(getInstrumentKey());
			
			// Runs after the set change, so currentBody now sees the new state.
			updateBody();
			
			MapInstrumentDropBar_Expander.this.app.savePreferences();
		}
	}

	private class HideAction extends AbstractAction {
		private HideAction() {
			putValue(Action.SHORT_DESCRIPTION, "Hide Detail");
		}

		public void actionPerformed(ActionEvent e) {
			MapInstrumentDropBar_Expander.this.cardLayout.show(MapInstrumentDropBar_Expander.this.hideButton.getParent(), CARD_SHOW);
			
			Set<String> sNamesHidden = MapInstrumentDropBar_Expander.this.getHiddenSet();
			sNamesHidden.add(getInstrumentKey());
			
			updateBody();
			
			MapInstrumentDropBar_Expander.this.app.savePreferences();
		}
	}

	@Override
	protected final JComponent buildContent_Body(){
		// bodyArea holds exactly one child, which updateBody replaces. It is assigned here, so
		// updateBody works only once construction has finished.
		this.bodyArea = LAF.Area.clear();
		
		this.bodyArea.add(currentBody());
		
		return this.bodyArea;
	}
	
	public final void updateBody() {
		this.bodyArea.removeAll();
		final JComponent body = currentBody();
		this.bodyArea.add(body);
		
		// removeAll and add do not lay the area out again on their own, so it is validated and
		// repainted explicitly.
		MGWinUtil.forceValidate(this.bodyArea);
		this.bodyArea.repaint();
	}
	
	private JComponent currentBody() {
		// Asked for on every rebuild; a subclass may return the same instance each time to keep
		// its contents.
		return isBodyShown() ? accessContent_BodyShown() : accessContent_BodyHidden();
	}
	
	protected abstract JComponent accessContent_BodyShown();
	protected abstract JComponent accessContent_BodyHidden();
}
