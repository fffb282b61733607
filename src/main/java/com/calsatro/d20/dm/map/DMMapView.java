/*
 * Draws the game master's map view on top of the shared map view. It adds a cached fog-of-war
 * mask, a notice for when that mask is switched off, and drag-and-drop placement of creatures and
 * items. paintMask renders the map's FoW polygons once into fowBuffer, colored by FillColor
 * according to the current instrument. It reuses that image until makeBufferDirty or
 * makeBufferDirty_FloorMaskOnly clears it. The Xfer handler turns a drop point into a grid cell,
 * adds roster members, creature templates or item templates there through the DM game and map
 * models, then refreshes the view.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.init.RosterMembersTransferable;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.item.ItemTemplateTransferable;
import com.calsatro.d20.common.map.ColorProvider;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.instrument.MapInstrument_Abstract;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.creature.CreatureTemplateTransferable;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.instrument.MapInstrument_ImageScaler;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.TransferHandler;

public final class DMMapView extends GenericMapView {
	private static final Color FOW_MASK_COLOR = new Color(235, 0, 235, 100);
	/**
	 * Built once when the class loads, so the hot key text shown is whatever LAF reports at that
	 * moment.
	 */
	private static final String FOW_HIDDEN_MESSAGE = "Fog of War is active but is not displayed " + LAF.getAccText(JudgeHotKeys.Map.TOGGLE_FOW);
	private final DM dm;
	/**
	 * maskShown starts true in the constructor; damageShown is set from the damage reveal
	 * preference and later by assignShowDamage.
	 */
	private boolean maskShown, damageShown;
	private BufferedImage hiddenNoticeImage;
	private final Color highlightColor = new Color(255, 165, 0);
	private final FillColor fillColor = new FillColor();

	public DMMapView(DM dm, DMMapConsoleView console) {
		super(dm, dm.accessGameNative(), console, false);
		this.dm = dm;
		this.maskShown = true;
		// The transfer handler and content are set up before the damage preference is read, so
		// drops and painting work from the first display.
		setTransferHandler(new Xfer());
		buildContent();
		assignShowDamage(dm.accessPreferences().accessDamageReveal());
	}

	public boolean toggleShowMask() {
		return pokeShowMask(!maskShown);
	}

	/**
	 * Only repaints; fowBuffer is kept, so turning the mask back on redraws the cached image
	 * without rebuilding it.
	 */
	public boolean pokeShowMask(boolean show) {
		this.maskShown = show;
		LoggingManager.info(DMMapView.class, "Show mask key toggled to " + maskShown);
		repaint();
		return this.maskShown;
	}

	public boolean isMaskShown() {
		return this.maskShown;
	}

	public void assignShowDamage(String mode) {
		// Every mode except the exact string "None" turns damage on, including null or any unknown
		// value.
		this.damageShown = !"None".equals(mode);
	}

	/**
	 * Cached, view-sized ARGB image of the fog layers; null means paintMask must rebuild it on the
	 * next paint.
	 */
	private BufferedImage fowBuffer;
	/**
	 * Clears only this class's fog cache and leaves the superclass buffer alone, which is what
	 * repaintFloor relies on.
	 */
	public void makeBufferDirty_FloorMaskOnly() {
		fowBuffer = null;
	}
	public void makeBufferDirty() {
		fowBuffer = null;
		super.makeBufferDirty();
	}
	@Override
	protected void paintMask(final Graphics2D g2) {
		// While the FoW instrument is active the mask is drawn even if hidden, so regions being
		// edited stay visible.
		if( !isMaskShown() && !(accessInstrument() instanceof MapInstrument_FogOfWar)){
			paintHiddenNotice(g2);
		} else {
			if( fowBuffer == null ){
				// Sized from _sizeView at build time and reused as is until one of the dirty
				// methods sets fowBuffer back to null.
				fowBuffer = new BufferedImage( _sizeView.width, _sizeView.height, BufferedImage.TYPE_INT_ARGB );
				Graphics2D gd = (Graphics2D) fowBuffer.getGraphics();
				// Polygons and ceiling overlap go down first, then paintEasyFOW draws over them
				// with the translucent magenta-like mask color.
				paintFogLayers( gd );
				paintEasyFOW( gd, FOW_MASK_COLOR );
				gd.dispose();
			}
			g2.drawImage( fowBuffer, 0, 0, this );
		}
	}
	private void paintFogLayers(Graphics2D g) {
        // The fill for each polygon comes from FillColor, and outlines use the orange
        // highlightColor.
        paintFOW( g, _map.getFOWPolygons(), this, fillColor, highlightColor );
		// overlap is a second pass to hide background image
		if( hasMap() ) {
			// The overlap pass only runs when the map hides negative space; it uses the model's
			// mask color at alpha 200 so the background image is covered.
			if( accessMap().isHideNegativeSpace()) {
				Color color = ((DMMapModel)_map).getMaskColor();
				color = D20LF.C.withAlpha( color, 200 );
				paintCeilingOverlap( g, _map.getSize(), 
						_map.getFOWPolygons(), color );
			}
		}
	}
	/**
	 * Built lazily on first use and then kept for the life of the view, since its text never
	 * changes.
	 */
	private void paintHiddenNotice(Graphics2D g2){
		// get cached info (or create if missing)
		if( hiddenNoticeImage == null ){
			// create cache
			Font labelFont = D20LF.F.common(Font.ITALIC, 12);
			BufferedImage labelImage = JAdvImageFactory.newLabelImage(FOW_HIDDEN_MESSAGE, labelFont, D20LF.C.Map.reticleText());
			int border = 4;
			// The backdrop is the label plus a 4-pixel border on each side: a 100x14 label gives a
			// 108x22 image.
			hiddenNoticeImage = JAdvImageFactory.newFilled(labelImage.getWidth() + 2 * border, labelImage.getHeight() + 2 * border, D20LF.C.Map.reticleAlpha());
			Graphics2D g= (Graphics2D) hiddenNoticeImage.getGraphics();
			g.drawImage(labelImage, border, border, this);
		}		
		// x is 0 and y is the view height minus the image height, placing the notice in the
		// bottom-left corner.
		g2.drawImage(hiddenNoticeImage, 0, getSize().height - hiddenNoticeImage.getHeight(), this);
	}
	
	@Override
	protected boolean isCreatureVisible(AbstractCreatureInPlay cip) {
		// Casts assume every creature on this view is the DM-side CreatureInPlay; the DM sees a
		// creature only if its own visibility flag is set.
		return((CreatureInPlay) cip).isVisible();
	}

	@Override
	protected boolean isItemVisible(PublicItemInPlay item) {
		// Item visibility is decided by the DM-side item, which is given the DM to check against.
		return ((ItemInPlay) item).determineIfItemIsVisible(dm);
	}

	/**
	 * Images that players can't see are still drawn for the DM, but at 45% opacity.
	 */
	public void processASI(Graphics2D g2, AutoScalingImage image) {
		if(!image.determineIfItemIsVisible())
			goTranslucent(g2, 0.45F);
	}
	
	@Override
	protected boolean showDamage() {
		return this.damageShown;
	}

	@Override
	protected boolean shouldDrawASI(AutoScalingImage image) {
		// The image argument is not consulted; auto-scaling images are drawn only while the image
		// scaler instrument is current.
		return this.accessInstrument() instanceof MapInstrument_ImageScaler;
	}

	/**
	 * Chooses each FoW polygon's fill: invisible polygons always get the invisible color, while
	 * visible ones get the guide color during FoW editing and the normal fog color otherwise.
	 */
	private final class FillColor implements ColorProvider {

		public Color getColor(Polygon poly) {
            MapInstrument_Abstract mia = accessConsoleView().accessCurrentInstrument();
            if( null != mia && mia instanceof MapInstrument_FogOfWar){
                if( !poly.isVisible() )
                    return D20LF.C.Map.invisible();
                return D20LF.C.Map.guide();
            }

			if( !poly.isVisible() )
				return D20LF.C.Map.invisible();
			return D20LF.C.Map.fow();
		}
		
	}

	/**
	 * Transfer from Roster, CreatureTemplate or ItemTemplate
	 */
	private class Xfer extends TransferHandler {
		
		/**
		 * Accepts a drop when any offered flavor is one of the three supported ones.
		 */
		public boolean canImport(TransferHandler.TransferSupport support) {
			for( DataFlavor flavor: support.getDataFlavors() ) {
				if( RosterMembersTransferable.FLAVOR.equals(flavor) ) 
					return true;
				if( CreatureTemplateTransferable.FLAVOR.equals(flavor) ) 
	                return true;
	            if( ItemTemplateTransferable.FLAVOR.equals( flavor ) ) 
	            	return true;
			}
			
			return false;
		}
		
		@SuppressWarnings("unchecked")
		public boolean importData( TransferHandler.TransferSupport support ) {
			if( !canImport( support ) )
				return false;
			
			Transferable trans = support.getTransferable();
			DropLocation loc = support.getDropLocation();
			
			Point p = loc.getDropPoint();
			// The pixel drop point becomes a grid cell; each import helper handles a null cell in
			// its own way.
			p = getCellCoord(p);

            try {
            	if( trans.isDataFlavorSupported(RosterMembersTransferable.FLAVOR) ) {
                    ArrayList<Long> rosterMemberUINs = (ArrayList<Long>) trans.getTransferData(RosterMembersTransferable.FLAVOR);
                    importRosterMembers(rosterMemberUINs, p);
                } else if( trans.isDataFlavorSupported( CreatureTemplateTransferable.FLAVOR ) ) {
                    CreatureTemplate template = (CreatureTemplate) trans.getTransferData( CreatureTemplateTransferable.FLAVOR );
                    importCreature(template, p);
                } else if( trans.isDataFlavorSupported( ItemTemplateTransferable.FLAVOR ) ) {
                    ItemTemplate item = (ItemTemplate) trans.getTransferData( ItemTemplateTransferable.FLAVOR );
                    importItem( item, p );
                }
                
                // Any exception while reading or importing is caught below: the user hears a beep,
                // it is logged and false is returned.
                dm.accessMapView().refresh();			
                return true;
            } catch (Exception ex) {
            	D20Sound.beep();
            	LoggingManager.warn(Xfer.class, "Failed to import: "+trans, ex);
			} 

			return false;
		}
		
		private DMMapModel accessModel() {
			return (DMMapModel)accessMap();
		}
		
        /**
         * An item is only placed when there is a map and a cell; otherwise the drop just beeps,
         * and the view refreshes either way.
         */
        private void importItem(ItemTemplate _item, Point point) {

            if( hasMap() && null!=point ){
                ItemInPlay item = new ItemInPlay(_item);
                
                // add to the map
                DMMapModel m = accessModel();
                m.addItem(item, point);
            } else {
            	D20Sound.beep();
            }

            dm.accessMapView().refresh();
        }

		private void importCreature(CreatureTemplate ct, Point p) {
			// Transient references are restored from the creature class binder before the template
			// is used to create a creature.
			ct.restoreTransientReferences(dm.accessBinder_CreatureClass());

			if( hasMap() && null!=p ) {
				// With a map and cell the creature is created at that cell; otherwise it joins the
				// game without a map position.
				dm.accessGameNative().addCreature( ct, accessModel(), p, null, true );
			} else {
				CreatureInPlay cip = new CreatureInPlay(ct);
				dm.accessGameNative().addCreature(cip);
			}
			
			dm.accessGameNative().notifyPopulationChanged();
		}

		/**
		 * Moves roster creatures onto the current map at cell p, or, with no cell or map, takes
		 * them off every map and into limbo.
		 */
		private void importRosterMembers(ArrayList<Long> rosterMemberUINs, Point p) {
			
			// processingModel is null when there is no drop cell or when accessMap returns null,
			// and both cases take the limbo branch.
			DMMapModel processingModel = (p != null) ? (DMMapModel)accessMap() : null;
			
			if(null != processingModel) {
				for( AbstractCreatureInPlay cip : dm.accessCreatures(rosterMemberUINs) ) {
					// A creature not yet on this map leaves its previous map (looked up by its map
					// UIN) unless it is in limbo, then is added here; several creatures all land
					// on the same cell p.
					if(!processingModel.hasCreature(cip)) {
						if(!cip.inLimbo()) {
							Long existingMapUIN = cip.getMapUIN();
							DMMapModel preExistingMap = dm.accessMaps().getMapByUIN(existingMapUIN);
							preExistingMap.removeCreature((CreatureInPlay)cip);
						}
						processingModel.addCreature((CreatureInPlay)cip, p);
					} else {
						// direct move
						cip.setLocation(p);
					}
				}
			} else {
				DMManyMapView multiView = dm.accessMaps();
				for( AbstractCreatureInPlay cip : dm.accessCreatures(rosterMemberUINs) ) {
					multiView.removeCreature((CreatureInPlay)cip);
					cip.putInLimbo();
				}
			}
			// Fires after either branch so population listeners see the moves or removals.
			dm.accessGameNative().notifyPopulationChanged();
		}

	}
	
	/**
	 * Repaints without clearing the superclass buffer, rebuilding only the fog mask.
	 */
	public void repaintFloor() {
		makeBufferDirty_FloorMaskOnly();
		repaint();
	}

	@Override
	protected boolean paintMapBoundary() {
		// always show boundary on DM
		return true;
	}
}
