package com.calsatro.d20.common.map.scaling;

import com.calsatro.lf.image.BufferedImageWrapper;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.CategoryImportEntities;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An ordered stack of images where index 0 is the back and the last index is the front. Reordering
 * and deletion match images by reference.
 */
public class AutoScalingImageBundle implements Serializable {

	private static final long serialVersionUID = -916201731034748026L;
	private ArrayList<AutoScalingImage> bundle;

	/**
	 * Keeps track of which items has been selected when fighting with overlapping items. 
	 * This keeps track of the layer index in stacked items.
	 */
	private int selectCycleIndex = -1;

	public AutoScalingImageBundle(){
		this.bundle = new ArrayList<AutoScalingImage>();
	}

	public void addASI(AutoScalingImage autoScalingImage) {
		bundle.add(autoScalingImage);
		// A new image lands on top, so cycling restarts from the top.
		selectCycleReset();
	}

	/**
	 * Locates and retrieves an ASI from the bundle that currently sits underneath the mouse.
	 */
	public AutoScalingImage selectASI(Point pointUnderCursor) {

		// Returns null, leaving the cycle index unchanged, when nothing is under the point.
		if(!isAnyASIUnderMouse(pointUnderCursor))
			return null;

		if(selectCycleIndex == -1)
			selectCycleIndex = bundle.size();

		AutoScalingImage selectedAutoScalingImage = null;
		ArrayList<AutoScalingImage> reverseBundle = new ArrayList<AutoScalingImage>(bundle);
		Collections.reverse(reverseBundle);

		/**
		 * Decrements the select cycle hierarchy index,
		 * presumes the index count has not reached the
		 * bottom-most ASI.
		 */
		int localIndex = reverseBundle.size() - 1;
		for(AutoScalingImage asi : reverseBundle ) {
			if(asi.getFootprint().contains(pointUnderCursor) && localIndex < selectCycleIndex) {
				selectedAutoScalingImage = asi;
				selectCycleIndex = localIndex;
				break;	
			}

			--localIndex;
		}

		/**
		 *  Set the index of the current AutoScalingImage 
		 * Prevent the index from dropping below zero.
		 *  
		 */
		if(localIndex < 0) {
			selectedAutoScalingImage = findFirstASIUnder(pointUnderCursor, reverseBundle);
			selectCycleIndex = bundle.size() - 1;
			for(AutoScalingImage eachASI : reverseBundle) {
				// AutoScalingImage does not override equals, so this compares by reference.
				if(eachASI.equals(selectedAutoScalingImage))
					break;
				selectCycleIndex--;
			}
		}
		
		return selectedAutoScalingImage;
	}

	/**
	 * Log through the bundle of installed ASI objects, seeking the 
	 * first item at the click point relative to the inverted bundle.
	 * 
	 * @param pointUnderCursor
	 * @param reverseBundle  the inverted bundle
	 * @return correct ASI object 
	 */
	private AutoScalingImage findFirstASIUnder(Point pointUnderCursor, ArrayList<AutoScalingImage> reverseBundle) {
		AutoScalingImage selectedAutoScalingImage = null;
		for(AutoScalingImage asi : reverseBundle ) {
			if(asi.getFootprint().contains(pointUnderCursor)) {
				selectedAutoScalingImage = asi;
				break;
			}
		}

		return selectedAutoScalingImage;
	}

	public boolean isAnyASIUnderMouse(Point pointUnderCursor) {

		for(AutoScalingImage asi : bundle ) {
			if(asi.getFootprint().contains(pointUnderCursor)) {
				return true;
			}
		}

		return false;
	}

	public void selectCycleReset() {
		// Set to the size, one past the top, so the next selection can pick the topmost image.
		selectCycleIndex = bundle.size();
	}

	/**
	 * Gets the source ArrayList wrapped in an unmodifiableList to preserve part of the
	 * data model
	 */
	public List<AutoScalingImage> accessBundle(){
		// sink and toBack replace the list, so a view taken before them stops tracking the bundle.
		// raise and toFront change the list in place.
		return Collections.unmodifiableList(bundle);
	}

	/**
	 * Moves the image one step toward the back. Returns false if it is absent or already at index
	 * 0. Sinking C in [A,B,C] gives [A,C,B].
	 */
	public boolean sink(AutoScalingImage asiToSink){
		/*
		 * No need to sink if we have only 1 element
		 * Starting at 1 we rebuild the list with the element moved one position down
		 */
		int countAll = bundle.size();
		for(int i = 1; i < countAll; i++){

			AutoScalingImage asiElement = bundle.get(i);

			if(asiToSink == asiElement){
				ArrayList<AutoScalingImage> newBundle = new ArrayList<AutoScalingImage>(countAll);
				for(int k = 0; k < i - 1; k++)
					newBundle.add(bundle.get(k));

				// Removing first shortens the old list, so the remaining items follow from index
				// i-1 onward.
				newBundle.add(bundle.remove(i));
				for(int k = i - 1 ; k < countAll - 1; k++)
					newBundle.add(bundle.get(k));

				bundle = newBundle;

				return true;
			}
		}
		return false;
	}

	public void toBack(AutoScalingImage asiTarget){
		/*
		 * No need to move if we already are first in the bundle
		 */
		int countAll = bundle.size();
		for(int i = 0; i < countAll; i++){

			AutoScalingImage bundledASI = bundle.get(i);

			if(asiTarget == bundledASI){

				/**
				 *  If this is already at the bottom of the layer stack, 
				 * we need not rearrange the bundle.
				 */
				if(i == 0){
					break;
				}

				/**
				 * Create an ArrayList to 
				 * update the reference of this Bundle.
				 * 
				 * Add this item to the first element first,
				 * then add to it all of the elements. 
				 */
				ArrayList<AutoScalingImage> newBundle = new ArrayList<AutoScalingImage>(countAll);
				newBundle.add(bundle.remove(i));

				for(int k = 0; k < countAll - 1; k++)
					newBundle.add(bundle.get(k));

				bundle = newBundle;
				break;
			}
		}
	}

	/**
	 * Moves the image one step toward the front. Returns false if it is absent or already last.
	 */
	public boolean raise(AutoScalingImage asiToRaise){
		/*
		 * No need to raise if we have only 1 element, or if we already are last in the bundle
		 */
		int countAll = bundle.size();
		for(int i = 0; i < countAll; i++){

			AutoScalingImage asiElement = bundle.get(i);

			if(asiToRaise == asiElement){

				if(i == countAll - 1)
					return false;

				if(i == countAll - 2){
					asiElement = bundle.remove(i);
					bundle.add(asiElement);
					return true;
				}

				asiElement = bundle.remove(i);
				bundle.add(i+1, asiElement);
				return true;
			}
		}
		return false;
	}

	public void toFront(AutoScalingImage asiToRaise){
		/*
		 * No need to move to front if we have only 1 element, or if we already are last in the bundle
		 */
		int countAll = bundle.size();
		for(int i = 0; i < countAll; i++){

			AutoScalingImage asiElement = bundle.get(i);

			if(asiToRaise == asiElement){

				if(i == countAll - 1)
					break;

				asiElement = bundle.remove(i);
				bundle.add(asiElement);
				break;
			}
		}
	}

	/**
	 * Removes AutoScalingImage instance from the bundle
	 * 
	 * @param asiToDelete to delete
	 */
	public void deleteASI(AutoScalingImage asiToDelete) {

		/**
		 * Removing through the iterator avoids a
		 * ConcurrentModificationException.
		 * 
		 * We cycle through the ArrayList matching by
		 * reference. Upon finding the first reference match, we remove
		 * the one item.
		 */
		Iterator<AutoScalingImage> iterator = bundle.iterator();
		while(iterator.hasNext()) {
			AutoScalingImage asi = iterator.next();

			if(asi == asiToDelete) {
				iterator.remove();
				return;
			}
		}

		throw new IllegalArgumentException("Aborted attempt to delete non existent ASI");
	}

	public Set<Short> accessImageIDs() {
		Set<Short> shorts = new HashSet<Short>();
		for(AutoScalingImage asi:bundle) {
			shorts.add(new Short(asi.getID()));
		}
		return shorts;
	}

	/**
	 * Even a bundle compared with itself is unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		/**
		 * Bundles are never considered equal.
		 */
		return false;
	}

	@Deprecated
	public void setBundle(ArrayList<AutoScalingImage> bundle) {
		this.bundle = bundle;
	}

	@Deprecated
	public ArrayList<AutoScalingImage> getBundle(){
		return bundle;
	}

	/**
	 * Maps each image ID to its new ID. An unknown ID is logged and kept. setID drops each image's
	 * cached render.
	 */
	public void rewire(CategoryImportEntities importAuthority) {
		for(AutoScalingImage asi : bundle) {
			try {
				short newSiteID = importAuthority.getNewIDFromOldID(asi.getID());
				asi.setID(newSiteID);

			} catch (UnknownEntityException e) {
				LoggingManager.severe(AutoScalingImageBundle.class, e.getMessage());
			}
		}
	}

	private static class ASIKey {

		private final AutoScalingImage image;

		ASIKey(AutoScalingImage image) {
			this.image = image;
		}

		@Override
		public int hashCode() {
			// Hashes on the ID alone, which stays consistent with equals because equal keys also
			// share an ID.
			return image.getID();
		}

		@Override
		public boolean equals(Object obj) {
			ASIKey other = ASIKey.class.cast(obj);

			AutoScalingImage other_image = other.image;

			if(this.image.getID() != other_image.getID())
				return false;

			else if(!this.image.getFootprint().equals(other_image.getFootprint()))
				return false;

			return true;
		}
	}

	/**
	 * Carries the cached image wrappers of the given bundle over to the images
	 * of this bundle that have the same ID and footprint, so cached images are reused.
	 */
	public void reclaim(AutoScalingImageBundle origin) {
		// If the origin holds several images with the same ID and footprint, the last one's
		// wrapper wins. Null wrappers are never applied.
		Map<ASIKey, BufferedImageWrapper> map = new HashMap<ASIKey, BufferedImageWrapper>();
			
		for(AutoScalingImage previous : origin.accessBundle()) {
			map.put(new ASIKey(previous), previous.peekBIW());
		}
		
		for(AutoScalingImage asi : this.accessBundle()) {
			BufferedImageWrapper wrapper = map.get(new ASIKey(asi));
			if(null != wrapper) {
				asi.pokeBIW(wrapper);
			}
		}
	}
}
