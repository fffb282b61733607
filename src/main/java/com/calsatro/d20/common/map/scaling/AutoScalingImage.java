/*
 * Represents a floor image laid on the map, with a footprint rectangle, a rotation in degrees, a
 * visibility mask and lock and sticky flags. paint fetches the source image by ID from the view's
 * image provider and stretches it over the scaled region. Rotated images are produced with an
 * AffineTransformOp and cached in a transient BufferedImageWrapper keyed by size and rotation.
 * setID resets that cache so the next paint rebuilds it.
 */
package com.calsatro.d20.common.map.scaling;

import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.image.BufferedImageWrapper;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.Serializable;

public class AutoScalingImage implements Cloneable, Serializable {

	private static final long serialVersionUID = 5754691971926466829L;

	/**
	 * Transient, so it is null after deserialization and on clones; paint creates it on first use.
	 */
	private transient BufferedImageWrapper imageWrapper = null;

	private short id;
	private Rectangle footprint;
	private int rotation = 0;
	private int visibilityMask = DM.MASK_NONE;
	private String name;
	private boolean locked;
	private boolean sticky;

	public AutoScalingImage(short image, Rectangle footprint, String name, boolean locked, boolean sticky) {
		this.id = image;

		setName(name);
		setFootprint(footprint);

		this.locked = locked;
		this.sticky = sticky;
	}

	@Override
	public Object clone() {
		// The cached wrapper is not carried over, so the copy rebuilds its rotated image on its
		// first rotated paint.
		AutoScalingImage copy = new AutoScalingImage(id, footprint, name, locked, sticky);
		copy.setRotation(rotation);
		copy.setVisibilityMask(visibilityMask);

		return copy;
	}

	public short getID() {
		return id;
	}

	public void setID(short id) {
		this.id = id;

		if(null != imageWrapper)
			imageWrapper.reset();
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getVisibilityMask(){
		return visibilityMask;
	}

	public void setVisibilityMask(int visibilityMask){
		this.visibilityMask = visibilityMask;
	}
	
	public void toggleVisibility(){
		// Only flips between MASK_ALL and MASK_NONE; any other mask value is left as it is.
		if(DM.MASK_ALL==visibilityMask)visibilityMask = DM.MASK_NONE;
		else if(DM.MASK_NONE==visibilityMask)visibilityMask = DM.MASK_ALL;
	}

	public void setFootprint(Rectangle footprint) {
		// A copy is stored, so later edits to the caller's rectangle don't move the image;
		// getFootprint also returns a copy.
		this.footprint = new Rectangle(footprint);
	}

	public boolean determineIfItemIsVisible(){
		// MASK_ALL hides the image and MASK_NONE shows it; any other value counts as hidden.
		if(visibilityMask==DM.MASK_ALL){
			return false;//not visible
		}else if(visibilityMask==DM.MASK_NONE){
			return true;//visible
		}else{
			//individual masking not supported
			return false;//not visible
		}
	}

	public Rectangle getFootprint() {
		return new Rectangle(footprint);
	}

	public final Point getLocation(){
		if(null==footprint)return null;
		return new Point(footprint.x,footprint.y);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public BufferedImageWrapper peekBIW() {
		return imageWrapper;
	}

	public void pokeBIW(BufferedImageWrapper wrapper) {
		this.imageWrapper = wrapper;
	}

	/**
	 * Performs the graphics routine for the current Auto Scaling Image.
	 */
	public void paint(Graphics2D graphicsObj, GenericMapView imageObserver, Rectangle scaledSize) {
		/**
		 * The image wrapper is not serialized, so it is instantiated on the first paint
		 */
		if(null == imageWrapper)
			imageWrapper = new BufferedImageWrapper();

		// A child context keeps whatever processASI sets from leaking into the caller's graphics;
		// it is disposed at the end.
		Graphics2D correctedGraphicsObj = (Graphics2D) graphicsObj.create();

		AffineTransform affineTransform = new AffineTransform();
		AffineTransformOp affineTransformOp = null;
		BufferedImage bufferedImage = null;

		int destImageWidth = 0;
		int destImageHeight = 0;

		Image imageToRotate = imageObserver.peekImageProvider().getFloorImage(getID());
		int sourceImageWidth = imageToRotate.getWidth(imageObserver);
		int sourceImageHeight = imageToRotate.getHeight(imageObserver);
		int rotationsInDegrees = getRotation();

		if(rotationsInDegrees != 0) //it is NOT upright. let the fancy math begin!
		{
			destImageWidth = sourceImageWidth;
			destImageHeight = sourceImageHeight;

			// For 90 and 270 the width and height swap, and the translation moves the rotated
			// image back into positive coordinates. Example: a 100x50 source at 90 gives a 50x100
			// destination; translating x by 50 after rotating maps the source corner (100,50) to
			// (0,100). Other nonzero angles keep the source size and get no translation.
			switch(rotationsInDegrees) {
				case 90:
				case -270: {
					destImageWidth = sourceImageHeight;
					destImageHeight = sourceImageWidth;
					affineTransform.translate(destImageWidth,0);
					break;
				}
				case -90:
				case 270: {
					destImageWidth = sourceImageHeight;
					destImageHeight = sourceImageWidth;
					affineTransform.translate(0, destImageHeight);
					break;
				}
				case 180:
				case -180: {
					affineTransform.translate(sourceImageWidth, sourceImageHeight); //Up-side down.
					destImageWidth = sourceImageWidth;
					destImageHeight = sourceImageHeight;
					break;
				}
			} //End case switch.

			/**
			 * Operation the scaled image to provide rotation
			 */
			affineTransform.rotate(Math.toRadians(rotationsInDegrees));
			affineTransformOp = new AffineTransformOp(affineTransform, AffineTransformOp.TYPE_BILINEAR);

			// For 90 and 270, swapping back restores the source size (100x50 above), so the
			// upright buffer holds the whole unrotated image; the 180 case below keeps the
			// unswapped size for the same reason.
			int tempWidth = destImageHeight;
			int tempHeight = destImageWidth;

			//Rotate on a diametric is actually is the 
			//same width and height as the original image.

			if(rotationsInDegrees == 180 || rotationsInDegrees == -180) { //Upside Down.
				tempWidth = destImageWidth;
				tempHeight = destImageHeight;
			}

			// When validate returns false, the image is redrawn upright, rotated bilinearly into a
			// destination sized by the op, and stored with the same width, height and rotation.
			// Otherwise the stored image is reused, so repeated paints skip the rotation.
			if(!imageWrapper.validate(tempWidth, tempHeight, rotationsInDegrees)) {
				BufferedImage uprightImage = JAdvImageFactory.newImageARGB(tempWidth, tempHeight);
				uprightImage.getGraphics().drawImage(imageToRotate,0,0, imageObserver);

				bufferedImage = affineTransformOp.createCompatibleDestImage(uprightImage, uprightImage.getColorModel());
				affineTransformOp.filter(uprightImage, bufferedImage);

				imageWrapper.poke(bufferedImage, tempWidth, tempHeight, rotationsInDegrees);
			} else
				bufferedImage = imageWrapper.peek();

			// processASI gets the child context before the draw, which stretches the rotated
			// image's destImageWidth by destImageHeight region over scaledSize.
			imageObserver.processASI(correctedGraphicsObj, this);
			/**
			 * Draw image on the map view.
			 * Draw it to fill the scaled region
			 */
			correctedGraphicsObj.drawImage(bufferedImage, scaledSize.x, scaledSize.y, scaledSize.x + scaledSize.width, scaledSize.y + scaledSize.height,
					0, 0, destImageWidth, destImageHeight, imageObserver);
		} else //no rotation
		{
			/**
			 * With no rotation we just draw the image scaled
			 */
			imageObserver.processASI(correctedGraphicsObj, this);
			// Unrotated images are drawn straight from the provider, stretched from their full
			// source size onto scaledSize, with no cache involved.
			correctedGraphicsObj.drawImage(imageToRotate, scaledSize.x, scaledSize.y, scaledSize.x + scaledSize.width, scaledSize.y + scaledSize.height,
					0,0, sourceImageWidth, sourceImageHeight, imageObserver);
		}

		correctedGraphicsObj.dispose();
	}

	public boolean isSticky() {
		return sticky;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}	

	@Deprecated
	public AutoScalingImage(){
		id = 0;
		footprint = new Rectangle();
		name = "Untitled Layer";
		locked = false;
		sticky = false;
	}
}
