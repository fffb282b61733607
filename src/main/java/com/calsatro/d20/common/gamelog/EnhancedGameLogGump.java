/*
 * Shows one game log subscription as a groupable tabletop window. The constructor wires in the
 * subscription model and the participant panel, builds an input panel from the app's game log
 * input controller, and registers a log pane as an observer of the app's game log and as an image
 * update listener. The log pane's scroller becomes the replaceable body, the input panel and a
 * context menu button form the shared footer, and the participant panel fills the shared east
 * area. Activation scrolls the log on its first call and focuses the input field after that, while
 * walking a group clears the log of each gump in it.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.CanReplaceBodyPanel;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.ConfirmOnCloseGroupableGump;
import com.calsatro.lf.gump.GroupableGump;
import com.calsatro.lf.gump.GroupedGumpWalker;
import com.calsatro.lf.gump.SharedEastPopGroupableGump;
import com.calsatro.lf.gump.SharedFooterGroupableGump;
import com.calsatro.lf.gump.SharedToolbarGroupableGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;
import com.calsatro.lf.gump.ThereMustBeAtLeastOneGroupableGump;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public final class EnhancedGameLogGump extends AbstractTabletopGump implements SharedToolbarGroupableGump, SharedFooterGroupableGump, ThereMustBeAtLeastOneGroupableGump, ConfirmOnCloseGroupableGump, SharedEastPopGroupableGump, GroupedGumpWalker {

	public static final String STANDARD_STYLE="standard",BOXEDTEXT_STYLE="boxedtext";
	
	private final AbstractApp app;

	/**
	 * Supplies the window title through its name and is handed to the log pane, so both read the
	 * same subscription.
	 */
	final EnhancedGameLogSubscriptionModel _model;

	private final EnhancedGameLogPane logPane;
	private CanReplaceBodyPanel bodyPanel;
	private final EnhancedGameLogInputPanel inputPanel;
	private final EnhancedGameParticipantPanel participantPanel;

	private boolean firstActivation = true;

	public EnhancedGameLogGump(AbstractApp app, EnhancedGameLogSubscriptionModel model, EnhancedGameParticipantPanel participantPanel) {
		super();
		this.app = app;

		assignHotKey(CommonHotKeys.Gump.GAME_LOG);

		_model = model;

		this.participantPanel = participantPanel;

		inputPanel = new EnhancedGameLogInputPanel(this.app.accessGameLogInputController());

		logPane = new EnhancedGameLogPane(this.app, this, _model);
		// These registrations let the log pane receive new game log entries and image updates from
		// the app.
		this.app.accessGameLog().addObserver(logPane);
		this.app.addRESImageUpdateListener(logPane);
	}

	public EnhancedGameLogSubscriptionModel accessModel(){
		return _model;
	}

	public void assignNetworkBusy(String reason, boolean busy){
		participantPanel.assignNetworkBusy(reason, busy);
	}

	@Override
	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView view) {
		// Default bounds place the window at x 200, y 300 with a width of 350 and a height of 425.
		return new TabletopGumpModel(new Rectangle(200,300, 350, 425));
	}

	protected JComponent buildGumpContent() {
		// The body panel is only created here, so accessBody returns null until the content has
		// been built.
		bodyPanel = new CanReplaceBodyPanel(logPane.getScroller());
		return bodyPanel;
	}

	public String accessTitle() {
		return _model.getName();
	}

	public EnhancedGameLogPane accessGameLogPane() {
		return logPane;
	}

	public ArrayList<JMenuItem> buildContextMenu() {
		return null;
	}

	public Dimension defineMinimumSize() {
		return new Dimension(200, 120);
	}

	public boolean isPermanent() {
		return true;
	}

	/**
	 * The first call runs only the scroll step, and each later call runs only the focus step.
	 */
	public void activate() {
		// The first activation scrolls the log to the end; later ones focus the input field
		if (firstActivation) {
			logPane.pushScrollerToButton();
			firstActivation = false;
		}
		else {
			inputPanel.getInputText().requestFocus();
		}
	}

	public String defineGroup(){
		return "Game Log";
	}

	@Override
	public JComponent defineSharedToolbar(){
		return LAF.Button.png("gumpTabAdd", logPane.getNewTabAction());
	}

	public JComponent declarePrimaryFocus() {
		return null;
	}

	public CanReplaceBodyPanel accessBody(){
		return bodyPanel;
	}

	public EnhancedGameParticipantPanel accessParticipatePanel(){
		return participantPanel;
	}

	public GameLogStorageManager accessGameLogStorageManager() {
		return app.accessGameLogStorageManager();
	}

	@Override
	public JComponent defineSharedFooter(){
		JComponent footer = LAF.Area.clear();
		// The input panel takes the centre of the footer and the edit button sits to its west.
		footer.add(inputPanel, BorderLayout.CENTER);
		footer.add(LAF.Button.edit(new ShowContextMenuAction()), BorderLayout.WEST);
		// Adds a 1 pixel empty margin on the right edge only.
		footer.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));
		return footer;
	}

	private class ShowContextMenuAction extends AbstractAction{
		private ShowContextMenuAction(){
			super();
			putValue(SHORT_DESCRIPTION, "Show a context menu");
		}

		public void actionPerformed(ActionEvent e){
			// Builds the menu for the frame's active gump rather than this instance, so in a group
			// it follows the selected tab; the cast requires that active gump to be an
			// EnhancedGameLogGump.
			EnhancedGameLogGump activeGump = (EnhancedGameLogGump) accessFrame().accessActiveGump();
			JPopupMenu context = logPane.buildPopup(activeGump);
			// Opens the popup at the top-left corner of the button that fired the action.
			context.show((Component)e.getSource(), 0, 0);
		}
	}

	public boolean confirmOnClose(JComponent parent){
		// Returns the user's answer, so closing goes ahead only if the deletion is confirmed.
		return D20LF.Dlg.showConfirmation(parent, "Are you sure you want to delete this Subscription?");
	}

	public Color accessTint(){
		return D20LF.C.Tint.overlayBG();
	}

	public JComponent defineSharedEastPop(){
		JComponent east = PanelFactory.newClearPanel();
		east.add(participantPanel, BorderLayout.CENTER);
		return east;
	}

	public void walk(List<GroupableGump> orderedGroup){
		// Clears the log of every gump in the group
		for(GroupableGump gump:orderedGroup){
			// Each member of the group must be an EnhancedGameLogGump, or this cast throws a
			// ClassCastException.
			EnhancedGameLogGump elGump = (EnhancedGameLogGump) gump;
			EnhancedGameLogPane logPane = elGump.accessGameLogPane();
			logPane.clearLog();
		}
	}

	public Icon defineStartMenuIcon(){
		return LAF.StartMenu.GAMELOG_ICON;
	}
}
