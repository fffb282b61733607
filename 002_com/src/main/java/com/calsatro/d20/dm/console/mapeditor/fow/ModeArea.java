/*
 * Shows one tab per fog-of-war mode of the console's instrument and keeps the selected tab and the
 * instrument's mode in step in both directions. Changing the tab sets the instrument's mode, and
 * setMode selects the tab whose title matches a mode's name. The switchingTab flag stops either
 * change echoing back. The class also owns the map control area used in easy mode, and passes map
 * changes on to every mode and to that area.
 */
package com.calsatro.d20.dm.console.mapeditor.fow;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.map.DMMapView;
import com.calsatro.d20.dm.map.instrument.fow.EasyMode;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.calsatro.d20.dm.map.instrument.fow.ModeBase;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
final class ModeArea extends JComponent {
	private final Console_FogOfWar console;
	/**
	 * Tabs are added in this array's order, and TabChanger maps the selected tab index straight
	 * back into it, so the two orders must stay equal.
	 */
	private final ModeBase[] modes;
	private final EasyMode.MapControlArea mapControls;

	ModeArea(Console_FogOfWar console) {
		this.console = console;
		
		final MapInstrument_FogOfWar instrument = this.console._instrument;
		this.modes = new ModeBase[] {
				instrument.getVisibilityMode(), 
				instrument.getDrawMode(), 
				instrument.getManipulateMode(), 
				instrument.getPaintMode(),
				instrument.getEasyMode(),
		};
		this.mapControls = new EasyMode.MapControlArea((DMMapView)this.console._instrument.accessMapView(), console._instrument);
		
		setLayout(new BorderLayout());
		add(buildTabs(), BorderLayout.CENTER);
	}
	
	public EasyMode.MapControlArea peekMapControlArea(){
		return this.mapControls;
	}

	private JTabbedPane tabs;
	private boolean switchingTab = false;

	private JComponent buildTabs() {
		final JTabbedPane tabs = D20LF.Spcl.tabs();
		this.tabs = tabs;

		tabs.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Any press on the tabs, even on the active one, makes the fog instrument current
				// on the map.
				console.assignInstrument();
			}
		});
		{
			int idx = 0;

			final ModeBase selected = console._instrument.peekMode();
			for (ModeBase mode : this.modes) {
				final String name = mode.getName();
				LoggingManager.info(ModeArea.class, "Adding tab for mode: " + name);

				tabs.addTab(name, mode.buildConsole());

				// The tab for the instrument's current mode is selected here, before TabChanger is
				// attached, so building sets no mode.
				if (mode == selected) {
					tabs.setSelectedIndex(idx);
				}

				idx++;
			}
		}
		tabs.addChangeListener(new TabChanger());

		JComponent panel = LAF.Area.clear();
		panel.add(tabs, BorderLayout.CENTER);

		return panel;
	}

	void setMode(ModeBase mode) {
		final String name = mode.getName();
		final int tabCount = this.tabs.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			// Tabs are found by title because titles come from each mode's getName.
			if (this.tabs.getTitleAt(i).equals(name)) {
				if (i != this.tabs.getSelectedIndex()) {
					switchingTab = true;

					try {
						this.tabs.setSelectedIndex(i);
					} finally {
						switchingTab = false;
					}
				}
			}
		}
	}
	
	void recognizeMapChanged(GenericMapView source){
		for(ModeBase mode : this.modes)
			mode.recognizeMapChanged(source);
		
		this.mapControls.establishContent();
	}
	
	private class TabChanger implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			if (!switchingTab) {
				switchingTab = true;

				try {
					console._instrument.setMode(modes[tabs.getSelectedIndex()]);
				} finally {
					switchingTab = false;
				}
			}
		}
	}
}
