/*
 * Base for views that each edit one kind of product asset inside a ManageProductCard. init must
 * run first, because it stores the card that peekWRP and peekDM reach through. It then hands the
 * DM and the blueprint to the subclass's initAdditional.
 */
package com.calsatro.d20.dm.product;

import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

abstract class ProductAssetVC<B> extends D20AbstractMVC {

	private ManageProductCard card;

	
	// ACCESSORS
	
	final DM peekDM() {
		return peekWRP().peekDM();
	}

	final ManageProductCard peekCard() {
		return this.card;
	}

	final ProductPublisherWRP peekWRP() {
		// Casts the card's window to ProductPublisherWRP; before init the card is null and this
		// throws.
		return (ProductPublisherWRP) this.card.peekWRP();
	}
	
	
	// LIFECYCLE

	final void init(ManageProductCard card, ProductBlueprintModel blueprint) throws UserVisibleException {
		this.card = card;
		initAdditional(peekDM(), blueprint);
	}

	protected abstract String peekType();

	abstract void initAdditional(DM dm, ProductBlueprintModel blueprint) throws UserVisibleException;
	
	
	// I/O
	
	protected abstract B readFromBlueprint(DM dm, ProductBlueprintModel source) throws UserVisibleException;
	
	protected abstract void writeToBlueprint(ProductBlueprintModel source);

	abstract boolean isEmpty();

	abstract int size();

}
