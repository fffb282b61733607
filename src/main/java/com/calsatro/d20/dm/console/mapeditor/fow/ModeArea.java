/*
 * Shows the fog-of-war instrument's five modes as tabs and keeps the selected tab and the
 * instrument's active mode in step. A tab change tells the instrument to switch mode, and setMode
 * moves the tab when the mode changes elsewhere; the settingTab flag stops either direction from
 * echoing back. Pressing on the tabs also makes the console assign the instrument. Map changes are
 * passed to every mode and to the easy-mode map controls.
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

/**
 Teamed with the Console to control the logic of the Fog of War Instrument.
 */
final class ModeArea extends JComponent {
	private final Console_FogOfWar console;
	private boolean settingTab = false;
	private JTabbedPane tabs;
	private final ModeBase[] modes;
	private final EasyMode.MapControlArea mapControls;

	ModeArea(Console_FogOfWar console) {
		this.console = console;
		MapInstrument_FogOfWar i = this.console._instrument;
		// Tab order follows this array, so a selected tab index doubles as an index into modes.
		this.modes = new ModeBase[]{
				i.getVisibilityMode(),
				i.getDrawMode(),
				i.getManipulateMode(),
				i.getPaintMode(),
				i.getEasyMode()
		};
		this.mapControls = new EasyMode.MapControlArea((DMMapView) console._instrument.accessMapView(), this.console._instrument);
		setLayout(new BorderLayout());
		add(buildTabs(), BorderLayout.CENTER);
	}

	public EasyMode.MapControlArea peekMapControlArea() {
		return this.mapControls;
	}

	private JComponent buildTabs() {
		this.tabs = D20LF.Spcl.tabs();
		this.tabs.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				ModeArea.this.console.assignInstrument();
			}
		});
		int idx = 0;
		// The tab for the instrument's current mode is selected before the change listener is
		// added, so building the tabs never calls setMode on the instrument.
		ModeBase opMode = this.console._instrument.peekMode();
		for (ModeBase modeB : this.modes) {
			String name = modeB.getName();
			LoggingManager.info(ModeArea.class, "Adding tab for mode: " + name);
			this.tabs.addTab(name, modeB.buildConsole());
			if (modeB == opMode)
				this.tabs.setSelectedIndex(idx);
			idx++;
		}
		this.tabs.addChangeListener(new TabChanger());
		JComponent area = LAF.Area.clear();
		area.add(this.tabs, BorderLayout.CENTER);
		return area;
	}

	private class TabChanger implements ChangeListener {
		public void stateChanged(ChangeEvent arg0) {
			// While settingTab is set, selection changes made by setMode or during the instrument
			// call are ignored.
			if (!ModeArea.this.settingTab) {
				ModeArea.this.settingTab = true;
				try {
					ModeArea.this.console._instrument.setMode(ModeArea.this.modes[ModeArea.this.tabs.getSelectedIndex()]);
				} finally {
					ModeArea.this.settingTab = false;
				}
			}
		}
	}

	void setMode(ModeBase newMode) {
		// Tabs are found by title, which is the mode name. The flag is raised only around the
		// programmatic selection so that TabChanger does not report it back to the instrument.
		String toFind = newMode.getName();
		int tabCount = this.tabs.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			String tabName = this.tabs.getTitleAt(i);
			if (tabName.equals(toFind) && i != this.tabs.getSelectedIndex()) {
				this.settingTab = true;
				try {
					this.tabs.setSelectedIndex(i);
				} finally {
					this.settingTab = false;
				}
			}
		}
	}

	void recognizeMapChanged(GenericMapView mapView) {
		for (ModeBase modeB : this.modes)
			modeB.recognizeMapChanged(mapView);
		this.mapControls.establishContent();
	}
}
