/*
 * Lightweight handle that stores only a UIN and a model, and looks the creature up through
 * accessCreatureByUIN on every call, so each answer reflects whatever creature the model holds at
 * that moment. Colour, image, name and tooltip are all derived from the resolved creature or its
 * template.
 */
package com.calsatro.d20.common.game;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Image;

public final class CreatureReference implements ActorReference {
	public CreatureReference(long uin, GenericInitModel model) {
		this.uin = uin;
		this.model = model;
	}

	public CreatureReference(long uin, AbstractApp app) {
		this(uin, app.accessGame());
	}

	public CreatureReference(AbstractCreatureInPlay aciip, GenericInitModel model) {
		this(aciip.getUIN(), model);
	}

	public CreatureReference(AbstractCreatureInPlay actor, AbstractApp app) {
		this(actor, app.accessGame());
	}

	private final long uin;

	private final GenericInitModel model;

	public long getUIN() {
		return uin;
	}

	/**
	 * True only while the model resolves this UIN to a creature; the lookup runs anew on each
	 * call.
	 */
	public boolean existsInGame() {
		return null != model.accessCreatureByUIN(uin);
	}

	public AbstractCreatureInPlay ctr() {
		return (AbstractCreatureInPlay) model.accessCreatureByUIN(uin);
	}

	/**
	 * Each ctr() call is a separate lookup. A missing creature is logged and replaced by a fresh
	 * default CreatureTemplate rather than null, so colour and image still resolve.
	 */
	public CreatureTemplate template() {
		if (null == ctr()) {
			LoggingManager.warn(CreatureReference.class, "Creature not available, using default template");

			return new CreatureTemplate();
		}

		return ctr().getTemplate();
	}

	/**
	 * The colour depends only on the template's team.
	 */
	public static Color defineColor(CreatureTemplate template) {
		return D20LF.Team.color(template.getTeam());
	}

	public static Image img(ImageProvider ip, CreatureTemplate template) {
		return ip.getCreatureImage(template.getImageID());
	}

	@Override
	public Color defineColor() {
		return defineColor(template());
	}

	@Override
	public Image defineImage(ImageProvider ip) {
		return img(ip);
	}

	public Image img(ImageProvider ip) {
		return img(ip, template());
	}

	/**
	 * Unlike template(), this method and defineTooltip dereference ctr() directly, so the creature
	 * must be present in the model when they are called.
	 */
	@Override
	public String defineName() {
		return ctr().getName();
	}

	@Override
	public String defineTooltip(AbstractApp app) {
		return ctr().declareTooltip(app);
	}
}
