/*
 * Builds the main screen as a stack of layers. The tabletop is at the bottom, with game time, the
 * drop bar, combat commands, the main menu and the top-right controls above it. The null layout
 * means doLayout places every child by hand on each layout pass, and it reads the app's menu to
 * position the top-right controls. TopRightControls holds the grid and ruler toggles and wires
 * them to hotkeys, to the map view and to the map console. A busy flag set through assignBusy
 * makes paint draw a network-busy icon over everything, near the top-right corner.
 */
package com.calsatro.d20.common;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.map.GenericMapConsoleView;
import com.calsatro.d20.common.map.GenericMapViewState;
import com.calsatro.d20.common.map.instrument.MapInstrument_Ruler;
import com.calsatro.d20.common.options.D20Options_CombatCommands;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.mainmenu.MainMenu;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JToggleButton;

public final class MainView extends JLayeredPane{
	
	/**
	 * In a JLayeredPane, higher layer numbers paint above lower ones. Game time and the drop bar
	 * share layer 75, so within that layer their position, not the layer number, decides which is
	 * drawn on top.
	 */
	private static final Integer TABLETOP_LAYER = new Integer(0);
	
	private static final Integer MENU_LAYER = new Integer(100);

	private static final Integer COMBAT_COMMANDS_LAYER = new Integer(80);
	
	private static final Integer TOP_RIGHT_LAYER = new Integer(101);
	
	private static final Integer GAME_TIME_LAYER = new Integer(75);
	
	private static final Integer DROPBAR_LAYER = new Integer(75);
	
	private final AbstractApp app;
	private final JComponent menuContent;
	private final TabletopAndGumpView tabletopView;
	
	private final GameTimeView gameTimeView;
	
	private final D20Options_CombatCommands combatCommands;
	
	private final JComponent dropbar;
	
	private final TopRightControls topRightControls;
	
	private boolean busy;
	private final Image busyImage;
	
	public MainView(final AbstractApp app, final MainMenu menu, final TabletopAndGumpView tabletop){
		super();
		
		this.app = app;
		menu.initialize();
		
		@SuppressWarnings("hiding") 
		final TabletopAndGumpView tabletopView = tabletop;
		this.tabletopView = tabletopView;
		
		this.gameTimeView = new GameTimeView();
		
		this.combatCommands = new D20Options_CombatCommands();
		this.dropbar = PanelFactory.newClearPanel();
		this.topRightControls = new TopRightControls();
		this.menuContent = menu.buildContent();
		
		// With no layout manager, the children have no size until doLayout sets their bounds.
		setLayout(null);
		
		add(tabletop, TABLETOP_LAYER);
		add(this.menuContent, MENU_LAYER);
        add(this.gameTimeView, GAME_TIME_LAYER);
        add(this.combatCommands, COMBAT_COMMANDS_LAYER);
        add(this.topRightControls, TOP_RIGHT_LAYER);
        add(this.dropbar, DROPBAR_LAYER);

        this.busy=false;
        
		this.busyImage = loadNetworkBusyIcon().getImage();
        
		// The preference only sets visibility at construction; setTimeVisible changes it later.
		final boolean showGameTime = app.accessPreferences().accessBoolean("showGameTime");
		if ( !showGameTime )
			this.gameTimeView.setVisible(false);
	}
	
	public void setTimeVisible(final boolean show){
		this.gameTimeView.setVisible(show);
	}
	
	public static ImageIcon loadNetworkBusyIcon() {
		return LAF.Icons.NETWORK_BUSY;
	}

	public GameTimeView accessGameTime(){
		return this.gameTimeView;
	}
	
	public TopRightControls accessTopRight(){
		return this.topRightControls;
	}
	
	public D20Options_CombatCommands accessCombatCommands(){
		return this.combatCommands;
	}
	
	public final void assignDropbar(final JComponent content){
		// Any previous content is removed first, so the drop bar holds at most one child, and null
		// just empties it. validate and repaint make the change show at once.
		this.dropbar.removeAll();

		if(content != null)
			this.dropbar.add(content, BorderLayout.CENTER);

		this.validate();
		this.repaint();
	}
	
	@Override
	public void doLayout() {		
		final Dimension contentSize = getSize();
		
		// The tabletop is given the pane's full size before the overlays are placed on top of it.
		this.tabletopView.setSize(contentSize);
		this.tabletopView.sizeTabletopContent();
		
		final int centerPanelX=contentSize.width/2;
		
		final D20Options_CombatCommands combatCommands = this.combatCommands;
		
		combatCommands.validate();
		final Dimension combatSize = combatCommands.getPreferredSize();
		final int yHacker = 0;
		// Combat commands are centred on the top edge. In a 1000-pixel-wide pane, a 300-pixel-wide
		// bar gets x = 500 - 150 = 350.
		final int xCombat=centerPanelX-combatSize.width/2;
		final int yCombat=yHacker;
		combatCommands.setBounds(xCombat, yCombat, combatSize.width, combatSize.height);
		
		final JComponent dropbar=this.dropbar;
		
		final Dimension dropbarSize = dropbar.getPreferredSize();
		// The drop bar sits directly below the combat commands, centred on the same vertical axis.
		final int yDropbar = yCombat + combatSize.height;
		dropbar.setBounds(centerPanelX-dropbarSize.width/2, yDropbar, dropbarSize.width, dropbarSize.height);

		final MainMenu menubar = this.app.accessMenu();
		
		final TopRightControls topRight = this.topRightControls;
		final Dimension cupboardSize = topRight.getPreferredSize();
		// The top-right controls start where the main menu button ends, on the top edge. They are
		// hidden while the menu is expanded.
		final int xTR = menubar.accessMainButton().getSize().width;
		final int yTR = yHacker;
		topRight.setBounds(xTR, yTR, cupboardSize.width, cupboardSize.height);
		
		final boolean expanded = menubar.isExpanded();
		topRight.setVisible(!expanded);
		
		final GameTimeView gameTime = this.gameTimeView;
		final int yPadding=0;
		gameTime.validate();
		final Dimension gameTimeSize=gameTime.getPreferredSize();
		final int xGameTime=centerPanelX-gameTimeSize.width/2;
		// Game time is centred on the bottom edge. A 20-pixel-high view in a 700-pixel-high pane
		// gets y = 700 - 20 = 680.
		final int yGameTime=contentSize.height-gameTimeSize.height-yPadding;
		gameTime.setBounds(xGameTime, yGameTime, gameTimeSize.width, gameTimeSize.height);
		
		// Gumps are pulled back into view only after the tabletop has its new size.
		this.tabletopView.forceGumpsIntoView();
		
		super.doLayout();
	}
	
	public class TopRightControls extends JComponent{
		
		private final JToggleButton gridToggle;
		
		private final MapInstrument_Ruler rulerInstrument;
		
		private TopRightControls() {
			super();
			
			this.gridToggle = LAF.ToggleButton.png("showGrid", new ToggleGridAction());
			// The grid toggle stays disabled until recognizeMapState receives a map state.
			this.gridToggle.setEnabled(false);
			MainView.this.app.registerKeyTrigger(CommonHotKeys.Map.TOGGLE_GRID, this.gridToggle);
			
			JToggleButton rulerToggle = LAF.ToggleButton.png("showRuler", new DemandRulerAction());
			MainView.this.app.registerKeyTrigger(CommonHotKeys.Map.TOGGLE_RULER, rulerToggle);
			this.rulerInstrument = new MapInstrument_Ruler(MainView.this.app.accessMapView(), rulerToggle);
			
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

			// Any extra buttons from the app are added first, so they appear to the left of the
			// ruler and grid toggles.
			JComponent[] extraButtons = MainView.this.app.buildAdditionalTopNorthControls();
			if ( null != extraButtons ) {
				for(JComponent button : extraButtons)
					add(button);
			}
			
			add(rulerToggle);
			
			add(this.gridToggle);
		}
		
		public void recognizeMapState(GenericMapViewState viewState) {
			if ( null != viewState ) {
				boolean gridVisible = viewState.isGridVisible();
				// A selected toggle means the grid is hidden. This is why ToggleGridAction passes
				// !isSelected() to the map view.
				this.gridToggle.setSelected(!gridVisible);
				this.gridToggle.setEnabled(true);
			}else {
				// With no map state, the toggle is disabled but keeps its last selection.
				this.gridToggle.setEnabled(false);
			}
			
		}

		private class ToggleGridAction extends AbstractAction{
			private ToggleGridAction() {
				super();
				putValue(Action.SHORT_DESCRIPTION, "Toggles the grid overlay for this map "+LAF.getAccText(CommonHotKeys.Map.TOGGLE_GRID));
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				MainView.this.app.accessMapView().assignGridVisible(!gridToggle.isSelected());
			}
		}
		
		private class DemandRulerAction extends AbstractAction{
			private DemandRulerAction() {
				super();
				putValue(Action.SHORT_DESCRIPTION, "Toggles the Ruler mode "+LAF.getAccText(CommonHotKeys.Map.TOGGLE_RULER));
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				final GenericMapConsoleView console = MainView.this.app.accessMapConsoleView();
				// A toggle button changes its selection before it fires the action, so a selected
				// source means the ruler instrument should now be active.
				JToggleButton rulerToggle = (JToggleButton) e.getSource();
				if ( rulerToggle.isSelected() )
					console.assignInstrument(rulerInstrument);
				else
					console.cancelInstrument();
			}
		}
	}

	public void assignBusy(final boolean isActive){
		// Must be called on the event thread. The repaint makes paint draw or remove the busy
		// icon.
		D20LF.throwIfNotEventThread();
		this.busy=isActive;
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		
		// The icon is drawn after the children, so it sits over every layer. Its right edge is 10
		// pixels from the pane's edge: a 32-pixel icon in an 800-pixel pane is drawn at x = 800 -
		// 32 - 10 = 758.
		if(this.busy){
			final Dimension size = getSize();
			final int width = this.busyImage.getWidth(this);
			g.drawImage(this.busyImage, size.width - width - 10, 10, this);
		}
	}
	
}
