/*
 * Targets one creature by UIN and caches the resolved creature in a transient field. When that
 * field is empty, initializeTransient must be called before any method that uses accessTarget, or
 * they throw IllegalStateException. isVisible instead reports false while the creature is
 * unresolved or in limbo.
 */
package com.calsatro.d20.common.target;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.init.GenericInitModel;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Image;
import java.awt.Rectangle;

public class Target_CreatureInPlay extends Target_Abstract
	{
	private long uin;

	/**
	 * Transient, so it is not written when the target is serialized and must be resolved again
	 * through initializeTransient.
	 */
	private transient AbstractCreatureInPlay target;

	public Target_CreatureInPlay(long uin, GenericInitModel igd)
		{
		this.uin=uin;
		this.target=(AbstractCreatureInPlay)igd.accessCreatureByUIN(uin);
		}

	public String declareName() { return accessTarget().getName(); }

	public Image declareImage( ImageProvider imgCache )
		{ return imgCache.getCreatureImage(accessTarget().getImageID()); }

	public void initializeTransient(AbstractApp app) 
		{
		this.target=app.accessCreature(uin);
		}

	public final long getUIN()
		{return this.uin;}

	public final AbstractCreatureInPlay accessTarget()
		{
		if( this.target == null ) throw new IllegalStateException("must call initializeTransient");
		return this.target;
		}

	public final CreatureTemplate getTemplate()
		{
		return accessTarget().getTemplate();
		}

	public boolean matches(AbstractCreatureInPlay mcip)
		{ return( this.getUIN() == mcip.getUIN() ); }

	public String toString() 
		{ return "Target is Creature UIN: "+ this.getUIN(); }

	/**
	 * Compares through both resolved creatures, so both targets must be initialized. hashCode uses
	 * only the UIN and needs no creature.
	 */
	public boolean equals(Object obj)
		{
		if(obj instanceof Target_CreatureInPlay)
			{return accessTarget().matches(((Target_CreatureInPlay)obj).accessTarget());}
		return false;
		}
	
	public int hashCode()
		{
		return new Long(this.uin).hashCode();
		}

	public boolean isVisible()
		{
		if( this.target == null )
			return false;
		return !target.inLimbo();
		}
	
	@Override
	public Rectangle accessFootprint()
		{
		return target.getFootprint();
		}

	/**
	 * Checks against the app rather than the cached creature and reports a missing creature as a
	 * user-visible error.
	 */
	public void verify(AbstractApp app) throws UserVisibleException
		{
		if(null==app.accessCreature(this.uin))
			{throw new UserVisibleException("Target creature "+this.uin+" does not exist");}
		}
	}
