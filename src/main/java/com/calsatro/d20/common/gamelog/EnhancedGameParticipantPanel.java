/*
 * Shows the judge and players of a participant bundle as a scrolling one-column list of name rows,
 * and can mark any row with a busy icon. The panel registers itself as the bundle's watcher, and
 * every watch call rebuilds all rows and the name-to-row map, so the map only ever holds the rows
 * on screen. assignNetworkBusy finds a row by participant name and must run on the event thread.
 * Inactive participants get a yellow italic name and a small discard button that asks the bundle
 * to remove them.
 */
package com.calsatro.d20.common.gamelog;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.MainView;
import com.calsatro.d20.common.transport.D20Participant;
import com.calsatro.d20.common.transport.D20ParticipantBundle;
import com.calsatro.lf.win.MGWinUtil;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class EnhancedGameParticipantPanel extends JComponent implements D20ParticipantBundle.Watcher{
	
	/**
	 * Loaded once and drawn by every row; its width is used as the side of the square source area
	 * when painting.
	 */
	private final Image busyIcon;
	private JComponent listPanel;
	private final D20ParticipantBundle bundle;
	private final Map<String, Dude> dudes;
	private final boolean reserveIconSpace;
	
	public EnhancedGameParticipantPanel(D20ParticipantBundle bundle, boolean reserveIconSpace){
		busyIcon = MainView.loadNetworkBusyIcon().getImage();
		
		this.bundle = bundle;
		this.reserveIconSpace = reserveIconSpace;
		bundle.watch(this);
		
		dudes = new HashMap<String, Dude>();
		initLayout(bundle);
	}
	
	private void initLayout(D20ParticipantBundle bundle){
		// listPanel must exist before watch runs, because watch empties it and fills it again.
		listPanel = PanelFactory.newClearPanel(new BorderLayout());
		watch(bundle);
		
		// Horizontal scrolling is turned off, so rows must fit the width; Dude caps wide names at
		// 100 pixels for this.
		final JScrollPane scrollPane=D20LF.Spcl.sPane(PanelFactory.newHuggingPanelN(listPanel), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * An unknown name is logged rather than thrown; the repaint makes paintComponent draw or drop
	 * the icon.
	 */
	public void assignNetworkBusy(String playerName, boolean isBusy){
		D20LF.throwIfNotEventThread();
		
		Dude dude=dudes.get(playerName);
		if(null!=dude){
			dude.networkBusy=isBusy;
			dude.repaint();
		}
		else
			LoggingManager.severe(EnhancedGameParticipantPanel.class, "Dude not found: "+playerName);
	}

	@Override
	public void watch(D20ParticipantBundle bundle) {
		// Cleared first so names from an earlier bundle state cannot reach a removed row; with
		// duplicate names both rows show but the map keeps only the last.
		dudes.clear();
		
		// GridLayout(0, 1) gives one column with any number of equal-height rows; putting it in
		// NORTH keeps rows at their preferred height instead of stretching them to fill the panel.
		JComponent innerPanel = PanelFactory.newClearPanel(new GridLayout(0, 1));
		for(D20Participant participant:bundle.accessJudgeAndPlayers()){
			Dude dude=new Dude(participant);
			innerPanel.add(dude);
			dudes.put(participant.getName(), dude);
		}
		
		listPanel.removeAll();
		listPanel.add(innerPanel, BorderLayout.NORTH);
		
		// The children were replaced, so layout is forced before repainting.
		MGWinUtil.forceValidate(this);
		repaint();
	}
	
	private class Dude extends JComponent{
		private final D20Participant participant;
		private boolean networkBusy;
		
		private Dude(D20Participant participant){
			this.participant=participant;
			networkBusy=false;
			
			JLabel label = D20LF.L.labelCommon_Left(participant.getName());
			label.setToolTipText(participant.declareTooltip());
			label.setForeground(Color.WHITE);
			
			if(!participant.isActive()){
				label.setForeground(Color.YELLOW);
				D20LF.F.goItalic(label);
			}
			
			// Names wider than 100 pixels are fixed at 100 so they fit the non-scrolling width.
			if(label.getPreferredSize().width>100)
				PanelFactory.fixWidth(label, 100);
			
			setLayout(new BorderLayout());
			// With reserveIconSpace the left padding equals the icon's drawn width, 80% of the
			// label height (height 20 gives 16); otherwise it is 4.
			setBorder(D20LF.Brdr.padded(0, reserveIconSpace?scale(label.getPreferredSize().height):4, 0, 0));
			add(label, BorderLayout.CENTER);
			if(!participant.isActive()){
				add(LAF.Button.miniXInWrapper(new DiscardAction()), BorderLayout.EAST);
			}
		}
		
		/**
		 * The cast truncates: 20 gives 16, 17 gives 13 (13.6 rounded down).
		 */
		private int scale(int input){
			return (int)(input*0.8d);
		}
		
		private class DiscardAction extends AbstractAction{

			private DiscardAction(){
				putValue(SHORT_DESCRIPTION, "Discard this disconnected player from the list.  If that Player joins again they will reappear automatically.");
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Removes the participant from the bundle by name; this row is not removed here.
				bundle.removePlayer(participant.getName());
			}
			
		}
		
		@Override
		protected void paintComponent(Graphics g){
			super.paintComponent(g);
			
			// The square source is scaled to 80% of the row height at x 1, centred and raised 2
			// pixels: height 25 gives target 20 and yShift (25-20)/2-2 = 0.
			if(networkBusy){
				Dimension size=getSize();
				int side=busyIcon.getWidth(this);
				int target=scale(size.height);
				final int marginLeft=1;
				int yShift=(size.height-target)/2-2;
				
				//paint full image
				g.drawImage(busyIcon, marginLeft, yShift, marginLeft+target, yShift+target, 0, 0, side, side, this);
			}
		}
	}
}
