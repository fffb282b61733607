/*
 * Lets the user pick a color in a color browser and uses its short value as the ID that a
 * floor-painting map instrument paints. The browser is built in buildContent_Center, seeded with
 * the instrument's current ID. Each color change, and each activation, copies the browser's
 * selection into the instrument. The instrument pushes fetched IDs back into the browser through
 * recognizeFetchedID. activate reads colorBrowser, so it relies on buildContent_Center having run
 * first.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.common.lf.BasicColorBrowserView;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Painter;
import com.calsatro.d20.dm.map.instrument.MapInstrument_FloorPainter;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;

public class Console_ColorPainter extends Console_Abstract_Painter {
	
	private BasicColorBrowserView colorBrowser;
	
    public Console_ColorPainter(DM dm) {
    	super(dm);
    }
    
    protected MapInstrument_FloorPainter buildInstrument() {
    	return new TileInstrument();
    }

	public String getName() {
		return _instrument.getName();
	}

	@Override
	protected JComponent buildContent_Center() {
		colorBrowser = new BasicColorBrowserView(this._dm, this._instrument.getIDToPaint());
		colorBrowser.addColorChangeListener( new BasicColorBrowserView.Listener(){			
			public void colorChanged(short colorValue) {
				applyIDToPaint(colorValue);
				Console_ColorPainter.this.demandInstrument();
			}
			
		});
		
		// Pushes the browser's starting selection into the instrument so the two agree before any
		// change event fires.
		applyIDToPaint(colorBrowser.getSelectedID());
		PanelFactory.fixWidth(colorBrowser, 192);

		return colorBrowser;
	}

	private void applyIDToPaint(short idToPaint) {
		_instrument.setIDToPaint( idToPaint );
	}

	@Override
	public void activate() {
		super.activate();
		
		// Assigns the instrument to the map console view, then re-applies the browser's selection
		// in case it changed while another console was active.
		_dm.accessMapConsoleView().assignInstrument( _instrument );
		applyIDToPaint(colorBrowser.getSelectedID());
	}

	@Override
	public void deactivate() {
		_dm.accessMapConsoleView().dismissCurrentInstrument( _instrument );
	}

	public void reap() {/*Nothing to do*/}

	private class TileInstrument extends MapInstrument_FloorPainter {
		private TileInstrument() {
			super(Console_ColorPainter.this._dm, Console_ColorPainter.this);
		}

		protected void recognizeFetchedID() {
			// Keeps the browser in step when the instrument obtains an ID on its own, such as one
			// fetched from the map.
			colorBrowser.setSelectedID(Console_ColorPainter.this._instrument.getIDToPaint());
		}

		protected String peekType() {
			return "Color";
		}
	}
	
}
