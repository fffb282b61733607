/*
 * Base for map-console panels that paint the floor with a MapInstrument_FloorPainter supplied by
 * the subclass. It builds the panel from the subclass's center content plus a Z-Order combo that
 * writes the paintCellsAbove preference. activate copies that preference back into the combo.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.instrument.MapInstrument_FloorPainter;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.laf.ComponentProvider;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public abstract class Console_Abstract_Painter extends Console_Abstract_Draw {
	protected final DM _dm;
	private JComboBox zOrderCombo;
	protected final MapInstrument_FloorPainter _instrument;
	
	public Console_Abstract_Painter(DM dm) {
		this._dm = dm;
		// Called from this constructor, so buildInstrument runs before any subclass field
		// initializer or constructor body and must not rely on them.
		_instrument = buildInstrument();
	}
	
	/**
	 * Subclasses call this to make their painter the console's active instrument.
	 */
	protected final void demandInstrument() {
		_dm.accessMapConsoleView().assignInstrument( _instrument );
	}
	
	protected abstract MapInstrument_FloorPainter buildInstrument();

	protected abstract JComponent buildContent_Center();
	
	@Override
	protected final JComponent buildContent_Initial() {
		zOrderCombo = D20LF.Spcl.combo( Choices.values() );
		zOrderCombo.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// Index 0 is Above, following the enum order, so choosing Above stores true and
				// choosing Below stores false.
				boolean value = zOrderCombo.getSelectedIndex() == 0;
				_dm.accessPreferences().assignBoolean( "paintCellsAbove", value );

				// Guide user to "paint below tiles" if desired
				if( !value ) {
					BlockerView view = _dm.accessAppBlockerView();
					_dm.triggerHint( "paint_below_tiles", view );
				}
			}
		});
		
		JComponent content = LAF.Area.clear( new BorderLayout( 0, 2 ) );
		
		content.add( buildContent_Center() );
		
		// Convey z-order form
		content.add( D20LF.Pnl.labeled( "Z-Order ", zOrderCombo ), BorderLayout.SOUTH );

		return MapPropertiesWRP.attachEditButton( _dm, new ComponentProvider.MVC( this ), content );
	}
	
    @Override
	public void activate() {
    	// zOrderCombo is only created in buildContent_Initial, so the content must be built before
    	// this runs.
    	zOrderCombo.setSelectedIndex( _dm.accessPreferences().areCellsPaintedAbove() ? 0 : 1 );
    }
	
	private static enum Choices {
		Above( "Paint Above Tiles" ),
		Below( "Paint Below Tiles" );
		
		private final String label;
		
		private static final Choices[] choices;
		
		private Choices( String label ) {
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
		
		static {
			choices = new Choices[] { Above, Below };
		}
	}

}
