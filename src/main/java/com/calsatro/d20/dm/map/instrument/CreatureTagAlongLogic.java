/*
 * Helpers that find the creatures and items lying on an image and move or rotate them with it.
 * pickMobs tests the model's creatures, then its items, against a PickStrategy, which is Touching
 * by default. translate shifts each object by the same delta. rotate turns each object's footprint
 * position by 90 degrees about the image's top-left corner inside its bounding box, and turns
 * creature templates as well.
 */
package com.calsatro.d20.dm.map.instrument;

import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.map.GenericMapObject;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

final class CreatureTagAlongLogic {

	static List<GenericMapObject> pickMobs(AutoScalingImage image, GenericMapModel modelSubscription) {
		return pickMobs(image, modelSubscription, new Touching());
	}

	static List<GenericMapObject> pickMobs(AutoScalingImage image, GenericMapModel modelSubscription, PickStrategy strategy) {
		List<GenericMapObject> mobs = new ArrayList<GenericMapObject>();

		for (AbstractCreatureInPlay creature : modelSubscription.getCreatures())
			if (strategy.pick(image, creature))
				mobs.add(creature);

		for (PublicItemInPlay prop : modelSubscription.getItems())
			if (strategy.pick(image, prop))
				mobs.add(prop);

		return mobs;
	}

	static void translate(Point moveBy, List<GenericMapObject> tagAlongs) {
		for (GenericMapObject tagAlong : tagAlongs) {
			// The returned location is shifted, then written back through setLocation.
			Point tagNewLoc = tagAlong.getLocation();
			tagNewLoc.translate(moveBy.x, moveBy.y);
			tagAlong.setLocation(tagNewLoc);
		}
	}

	static void rotate(AutoScalingImage image, List<GenericMapObject> tagAlongs, int pivotX, int pivotY, int bbW, int bbH, boolean rotateCW) {
		Point newLocation = new Point();
		int canvasDX = 0;
		int canvasDY = 0;
		for (GenericMapObject tagAlong : tagAlongs) {
			int x = 0;
			int y = 0;

			Rectangle fpTag = tagAlong.getFootprint();

			// Positions are made relative to the pivot before the turn and shifted back
			// afterwards.
			int tagX = fpTag.x - pivotX;
			int tagY = fpTag.y - pivotY;

			// Counter-clockwise maps (x,y) to (y, bbW-width-x). With the pivot at (0,0), bbW 4 and
			// a tag of width 1 at (1,0), the result is (0,2). Clockwise maps (x,y) to
			// (bbH-height-y, x), so with bbH 3 and height 1 the same tag goes to (2,1).
			if (!rotateCW) {
				x = tagY;
				y = -tagX + (bbW - fpTag.width);
			} else {
				x = -tagY + (bbH - fpTag.height);
				y = tagX;
			}

			newLocation.setLocation(x + pivotX, y + pivotY);

			tagAlong.setLocation(newLocation);

			if (tagAlong instanceof AbstractCreatureInPlay) {
				AbstractCreatureInPlay cip = (AbstractCreatureInPlay) tagAlong;

				cip.getTemplate().rotate(rotateCW ? 90 : -90);
			}
		}
	}

	static void rotateCounterClockwise90(AutoScalingImage image, List<GenericMapObject> tagAlongs) {
		Rectangle fpImage = image.getFootprint();
		rotate(image, tagAlongs, fpImage.x, fpImage.y, fpImage.width, fpImage.height, false);
	}

	static void rotateClockwise90(AutoScalingImage image, List<GenericMapObject> tagAlongs) {
		Rectangle fpImage = image.getFootprint();
		rotate(image, tagAlongs, fpImage.x, fpImage.y, fpImage.width, fpImage.height, true);
	}

	static void rotate180(AutoScalingImage image, List<GenericMapObject> tagAlongs) {
		Rectangle fpImage = image.getFootprint();
		rotate(image, tagAlongs, fpImage.x, fpImage.y, fpImage.width, fpImage.height, true);
		// The image footprint is read once, so the second clockwise turn swaps width and height to
		// match the box after the first turn.
		rotate(image, tagAlongs, fpImage.x, fpImage.y, fpImage.height, fpImage.width, true);
	}

	interface PickStrategy {
		boolean pick(AutoScalingImage image, GenericMapObject mapObject);
	}

	/**
	 * Picks any object whose footprint overlaps the image at all.
	 */
	static class Touching implements PickStrategy {
		@Override
		public boolean pick(AutoScalingImage image, GenericMapObject mapObject) {
			return image.getFootprint().intersects(mapObject.getFootprint());
		}
	}

	/**
	 * Picks only objects whose footprint lies wholly inside the image.
	 */
	static class Above implements PickStrategy {
		@Override
		public boolean pick(AutoScalingImage image, GenericMapObject mapObject) {
			return image.getFootprint().contains(mapObject.getFootprint());
		}
	}
}
