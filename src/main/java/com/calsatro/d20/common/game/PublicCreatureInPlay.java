/*
 * Serializable public view of a creature in play, holding its template, a visibility flag, a list
 * of effects, and an ownership rule that decides who may act on it.
 */
package com.calsatro.d20.common.game;

import com.calsatro.d20.common.creature.CreatureTemplate;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;

public class PublicCreatureInPlay extends AbstractCreatureInPlay implements Serializable {

	public PublicCreatureInPlay(long UIN, CreatureTemplate template, ArrayList<PublicEffectInPlay> effects,
			boolean visible) {
		super(UIN, template);

		// A null effects list becomes an empty one. hasEffects is computed once here and is not
		// updated if the returned list changes later.
		if (null == effects) {
			this.effects = new ArrayList<PublicEffectInPlay>();
			hasEffects = false;
		} else {
			this.effects = effects;
			hasEffects = !(this.effects.isEmpty());
		}

		this.visible = visible;
	}

	private final boolean visible;

	private ArrayList<PublicEffectInPlay> effects;

	private boolean hasEffects;

	public CreatureTemplate getTemplate() {
		return _template;
	}

	public String getName() {
		return _template.getName();
	}

	public ArrayList<PublicEffectInPlay> getEffects() {
		return effects;
	}

	public boolean hasEffects() {
		return hasEffects;
	}

	/**
	 * A rotated creature swaps its face dimensions, so a 2x1 face becomes a 1x2 footprint at the
	 * same location.
	 */
	@Override
	public Rectangle getFootprint() {
		Dimension face = _template.getFace();

		return new Rectangle(getLocation(), isRotated() ? new Dimension(face.height, face.width) : face);
	}

	public short getImageID() {
		return _template.getImageID();
	}

	/**
	 * The owner "Publicly Owned" lets any receiver act. A null owner matches only a null receiver,
	 * and any other owner must equal the receiver exactly.
	 */
	public boolean isActionable(String receiver) {
		String owner = getOwner();
		if ("Publicly Owned".equals(owner)) {
			return true;
		}

		if (owner == null)
			return receiver == null;

		return owner.equals(receiver);
	}

	public boolean isVisible() {
		return visible;
	}

	private static final long serialVersionUID = 7343415922896917120L;
}
