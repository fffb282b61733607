/*
 * Item lying on the map, wrapping an ItemTemplate: it is painted as the template's image centred
 * in the given bounds and occupies a single 1x1 cell. The copy constructor keeps the source's UIN,
 * applies the inherited mimic, and then shares the same template.
 */
package com.calsatro.d20.common.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureStatusBinder;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.options.D20PreferenceModel_Units;
import com.calsatro.d20.common.util.ImageProvider;

import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.io.Serializable;

public class PublicItemInPlay extends GenericMapObject implements Serializable {
	public PublicItemInPlay(ItemTemplate item) {
		this.item = item;
	}

	public PublicItemInPlay(PublicItemInPlay pipip) {
		super(pipip.getUIN());
		mimic(pipip);

		this.item = pipip.accessItem();
	}

	private ItemTemplate item;

	public String getName() {
		return this.item.accessName();
	}

	/**
	 * Scales the whole source image into a size x size square centred in bounds: bounds
	 * (10,10,40,40) with size 20 give (20,20) to (40,40). When isTransparent is false, a 0.55
	 * translucent composite is applied and the caller's composite is restored afterwards. The
	 * remaining parameters are not read here.
	 */
	@Override
	public void paint(AbstractApp<?> app, Graphics2D g2, ImageProvider ip, ImageObserver io, Rectangle bounds, int size,
			boolean isTransparent, boolean detectedFully, boolean lookingDownCritical, boolean flyingEitherView,
			CreatureStatusBinder csb, boolean showCreatureSize, D20PreferenceModel_Units units) {
		Image pic = ip.getItemImage(this.item.accessImageID());

		int x = size;
		int y = size;

		int x0 = bounds.x + (bounds.width - x) / 2;
		int y0 = bounds.y + (bounds.height - y) / 2;
		int x1 = x0 + x;
		int y1 = y0 + y;

		Composite passedComposite = g2.getComposite();
		if (!isTransparent) {
			GenericMapView.goTranslucent(g2, 0.55F);
		}
		g2.drawImage(pic, x0, y0, x1, y1, 0, 0, pic.getWidth(io), pic.getHeight(io), io);
		if (!isTransparent) {
			g2.setComposite(passedComposite);
		}
	}

	/**
	 * The footprint is always a single cell at the item's location, whatever the image size.
	 */
	@Override
	public Rectangle getFootprint() {
		return new Rectangle(getLocation(), new Dimension(1, 1));
	}

	public ItemTemplate accessItem() {
		return this.item;
	}

	/**
	 * Legacy string form of the template: a null item encodes to null, and setEncodedItem replaces
	 * the template with the decoded one.
	 */
	@Deprecated
	public String getEncodedItem() {
		if (this.item == null) {
			return null;
		}
		return this.item.encode();
	}

	@Deprecated
	public void setEncodedItem(String encodedItem) {
		this.item = ItemTemplate.decode(encodedItem);
	}
}
