/*
 * Lets the user choose a floor image from the "FLR" resource listing and makes its ID the one a
 * floor-painting instrument paints. buildContent_Center builds the chooser. Each selection stores
 * selectedID, pushes it into the instrument and demands the instrument. activate reassigns the
 * instrument to the map console view and re-applies selectedID. recognizeResourceRefresh reloads
 * the listing into the chooser once it exists.
 */
package com.calsatro.d20.dm.console.mapeditor;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.res.CategoryEntityChooserView;
import com.calsatro.d20.common.lf.res.EntitySelectionListener;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.Console_Abstract_Painter;
import com.calsatro.d20.dm.map.instrument.MapInstrument_FloorPainter;
import com.calsatro.d20.dm.options.RecognizesResourceRefresh;
import com.lorbenix.common.logging.LoggingManager;

import java.io.IOException;
import java.util.Collection;

import javax.swing.JComponent;

public class Console_TilePainter extends Console_Abstract_Painter implements RecognizesResourceRefresh
{
    private CategoryEntityChooserView entityChooser;

    /**
     * Held here rather than read back from the instrument, so activate can restore the chooser's
     * choice.
     */
    private short selectedID;

    public Console_TilePainter(DM dm) {
    	super(dm);
    }
    
    protected MapInstrument_FloorPainter buildInstrument() {
    	return new TileInstrument();
    }

	public String getName() {
		return _instrument.getName();
	}
	
	private Collection loadListing() throws IOException {
		return _dm.accessRES().getListing("FLR");
	}

	@Override
	protected JComponent buildContent_Center() {
		{
			Collection listing = null;
			try {
				listing = loadListing();
			} catch (IOException e) {
				LoggingManager.warn(Console_TilePainter.class, "Failed to get entity listing", e);
				// Returns a placeholder label and leaves entityChooser null, which
				// recognizeResourceRefresh checks before reloading.
				return D20LF.L.labelCommon("N/A - see log");
			}
			
			entityChooser = new CategoryEntityChooserView(_dm, "FLR", listing);

			entityChooser.addEntitySelectionListener(new EntitySelectionListener() {

				public void entitySelected(short newLevelID) {
					Console_TilePainter.this.selectedID = newLevelID;
					Console_TilePainter.this.applyIDToPaint(newLevelID );
					Console_TilePainter.this.demandInstrument();
				}
				
			});
		}
		
		return entityChooser;
	}
	

	private void applyIDToPaint(short idToPaint) {
		_instrument.setIDToPaint( idToPaint );
	}

	@Override
	public void activate() {
		_dm.accessMapConsoleView().assignInstrument( _instrument );
		// Every activation applies the ID last selected in the chooser (0 if none yet).
		applyIDToPaint(selectedID);
	}

	@Override
	public void deactivate() {
		_dm.accessMapConsoleView().dismissCurrentInstrument( _instrument );
	}

	public void recognizeResourceRefresh() {
		// Nothing to reload when the chooser was never built or its listing failed.
		if (null == entityChooser)
			return;

		try {
			final Collection entities = loadListing();

			entityChooser.assignEntities(entities);
		} catch (IOException e) {
			LoggingManager.warn(Console_TilePainter.class,"Unable to buildEntities",e);
		}
	}

	public void reap() {/*Nothing to do*/}

	private class TileInstrument extends MapInstrument_FloorPainter {
		private TileInstrument() {
			super(Console_TilePainter.this._dm, Console_TilePainter.this);
		}

		/**
		 * A fetched ID does not reach the chooser or selectedID, so the next activate paints
		 * selectedID again.
		 */
		protected void recognizeFetchedID() {
		}

		protected String peekType() {
			return "Image";
		}
	}
}
