/*
 * Hosts the options console in a fixed-width tabletop gump tied to the options hot key and
 * start-menu icon. Content and activation are delegated to the Console_Abstract passed in, and the
 * gump opens centered in the tabletop view.
 */
package com.calsatro.d20.common.options;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.CommonHotKeys;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.Console_Abstract;
import com.calsatro.lf.gump.AbstractTabletopGump;
import com.calsatro.lf.gump.TabletopAndGumpView;
import com.calsatro.lf.gump.TabletopGumpModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class OptionsGump extends AbstractTabletopGump {
	
	private static final int WIDTH=310;
	private static final int HEIGHT=385;
	
	private final Console_Abstract console;

	public OptionsGump(Console_Abstract console){
		this.console=console;
		assignHotKey(CommonHotKeys.Gump.OPTIONS);
	}
	
	@Override
	protected TabletopGumpModel buildDefaultModel(TabletopAndGumpView tv)
	{
		Dimension size = tv.getSize();
		
		// Centers a 310×385 box with integer halving: in a 1000×800 view the origin is (500−155,
		// 400−192) = (345, 208).
		return new TabletopGumpModel(new Rectangle((size.width / 2)-(WIDTH / 2), (size.height / 2)-(HEIGHT / 2), WIDTH, HEIGHT));
	}
	
	@Override
	protected JComponent buildGumpContent() {
		return this.console.buildView();
	}
	
	public String accessTitle(){
		return "Options";
	}

	public ArrayList<JMenuItem> buildContextMenu(){
		return null;
	}
	
	public Dimension defineMinimumSize(){
		return new Dimension(WIDTH,HEIGHT);
	}
	
	@Override
	public Dimension defineMaximumSize() {
		// Width is pinned to the same 310 as the minimum, while height may grow up to
		// Short.MAX_VALUE.
		return new Dimension(WIDTH, Short.MAX_VALUE);
	}

	public boolean isPermanent(){
		return true;
	}

	@Override
	public void activate() {
		// Forwards activation to the console that built the content.
		console.activate();
	}

	public JComponent declarePrimaryFocus(){
		return null;
	}

	public Icon defineStartMenuIcon(){
		return LAF.StartMenu.OPTIONS_ICON;
	}

	public Color accessTint(){
		return D20LF.C.Tint.overlayBG();
	}
}
