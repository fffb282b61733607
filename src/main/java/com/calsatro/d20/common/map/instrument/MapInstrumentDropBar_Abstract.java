/*
 * Builds a tinted panel with a header row on top and a padded body below, for one map instrument.
 * The constructor calls buildContent unless delayContentBuild returns true, in which case the
 * subclass must call buildContent itself once its own fields are set. The header shows the
 * instrument name, plus an optional left component from buildContent_TitleBarLeft and, when
 * closable, a close button that calls cancelCurrentInstrument. Subclasses supply the body through
 * buildContent_Body.
 */
package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20PanelFactory;
import com.calsatro.d20.common.lf.D20TintPanel;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Tinted bar shown for a Map Instrument: a title bar with the instrument's name,
 * an optional close button and a body supplied by subclasses.
 */
public abstract class MapInstrumentDropBar_Abstract extends D20TintPanel {
	private final MapInstrument_Default instrument;
	
	public MapInstrumentDropBar_Abstract(MapInstrument_Default instrument, boolean closable) {
		super(D20LF.C.Tint.overlayBG());
		
		this.instrument=instrument;
		
		// Overridden hooks run here before any subclass field is assigned, so a subclass whose
		// hooks need its own fields returns true and builds later.
		if(!delayContentBuild())
			buildContent(closable);
	}
	
	protected boolean delayContentBuild() {
		return false;
	}
	
	/**
	 * Calls buildTitleBar before buildContent_Body, so a subclass's title-bar hook always runs
	 * before its body hook.
	 */
	protected final void buildContent(boolean closable) {
		add(D20PanelFactory.buildContent_NorthWithLine(buildTitleBar(closable)), BorderLayout.NORTH);
		
		JComponent content = PanelFactory.newClearPanel(new BorderLayout(4,0));
		content.setBackground(LAF.Colors.MAP_INSTRUMENT_BG);
		content.setForeground(LAF.Colors.MAP_INSTRUMENT_FG);
		content.add(buildContent_Body(), BorderLayout.CENTER);
		content.setBorder(D20LF.Brdr.padded(2));
		add(content, BorderLayout.CENTER);
		
		setBorder(LAF.Borders.MAP_INSTRUMENT_BORDER);
	}

	/**
	 * Returning null leaves the header without a left side unless a close button is also
	 * requested.
	 */
	protected JComponent buildContent_TitleBarLeft() {
		return null;
	}
	
	private JComponent buildTitleBar(boolean closable) {
		JComponent windowSystemsButton = closable ? LAF.Button.miniXInWrapper(new DiscardAction()) : null;
		
		JLabel title = D20LF.L.labelCommon(this.instrument.getName(), 0, 17);
		title.setForeground(LAF.Colors.MAP_INSTRUMENT_HEADER_FG);
		
		JComponent header = LAF.Area.color(LAF.Colors.MAP_INSTRUMENT_HEADER_BG);
		header.add(title, BorderLayout.CENTER);
		
		JComponent titleLeftComponent = buildContent_TitleBarLeft();
		boolean hasLeftContent = null != titleLeftComponent;
		boolean hasWinSysButton = null != windowSystemsButton;
		// Side areas are added only when at least one side has content; otherwise the title fills
		// the header alone.
		if(hasLeftContent || hasWinSysButton) {
			JComponent before = LAF.Area.clear();
			if(hasLeftContent) before.add(titleLeftComponent,BorderLayout.WEST);
			
			JComponent after = LAF.Area.clear();
			if(hasWinSysButton) after.add(windowSystemsButton, BorderLayout.EAST);
			
			// keep both sides equally wide so the title stays centered
			PanelFactory.matchSize(new JComponent[] {before, after});
			
			header.add(before, BorderLayout.WEST);
			header.add(after, BorderLayout.EAST);
		}
		
		return header;
	}
	
	protected final MapInstrument_Default accessInstrument() {
		return this.instrument;
	}
	
	protected abstract JComponent buildContent_Body();
	
	/**
	 * Attached only when the bar was built as closable.
	 */
	private class DiscardAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			MapInstrumentDropBar_Abstract.this.instrument.cancelCurrentInstrument();
		}
	}
}
