/*
 * Models one active effect of a feature behavior in play. It holds its own deep copy of the
 * behavior in progress, a rounds-remaining counter and a numeric UIN. The main constructor works
 * out the starting rounds from the behavior's usage. Callers then read and set the counter, and
 * the effect counts as expired once the counter reaches zero or below. Equality and hashing rest
 * only on the UIN, which createUIN draws from a shared clock-based counter. Most accessors read
 * through the held copy, so it must be present before they are called.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.effect;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.HTMLTooltip;
import com.calsatro.common.ObjectLibrary;
import com.lorbenix.jadvanced.event.Changeling;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

@JsAccessible
public class AppliedFeatureBehavior extends Changeling implements Serializable
{
	/**
	 * Sentinel UIN value; createUIN never yields it, since its results are at least the current
	 * time in milliseconds.
	 */
	public static final long UNASSIGNED_UID = -1;
	private static final long serialVersionUID = -7589743522759008525L;

	private long UIN;
	private int visibilityMask;
	private int roundRemaining;
	/**
	 * Owned copy of the behavior. The constructor stores a serialization clone, so later changes
	 * to the caller's object do not reach it.
	 */
	private FeatureBehaviorInProgress inProgress;

	public AppliedFeatureBehavior( FeatureBehaviorInProgress inProgress ) {
		// The UIN is based on the creation time in milliseconds, advanced when needed so that
		// effects built in the same millisecond still get distinct UINs.
		this( Long.valueOf( createUIN() ), inProgress );
	}

	/**
	 * Rounds come from the caller's object, not the stored clone. Instant usage gives 0. Otherwise
	 * a precomputed calculated duration wins. Failing that, the usage's duration value and mode
	 * are turned into rounds by FeatureUsage.accessDurationInRounds.
	 */
	protected AppliedFeatureBehavior( Long UIN, FeatureBehaviorInProgress inProgress ) {
		this.UIN = UIN.longValue();
		this.visibilityMask = DM.MASK_NONE;

		// deep clone
		this.inProgress = (FeatureBehaviorInProgress)ObjectLibrary.deepCloneUsingSerialization( inProgress );

		if( !inProgress.getBehavior().getFeatureUsage().isInstant() )
		{
			if( null == inProgress.getCalculatedDuration() )
			{
				// Resets the duration from its own value-or-expression text and rewrites the mode
				// before the numeric value is read.
				String duration = inProgress.getBehavior().getFeatureUsage().getDuration().getValueOrExpression().toString();
				inProgress.getBehavior().getFeatureUsage().setDuration( duration );
				String mode = inProgress.getBehavior().getFeatureUsage().getDurationMode();
				inProgress.getBehavior().getFeatureUsage().setDurationMode( mode );
				int dur = inProgress.getBehavior().getFeatureUsage().getDuration().getValue();
				inProgress.getBehavior().getFeatureUsage();
				roundRemaining = FeatureUsage.accessDurationInRounds( dur, mode );
			}
			else
				roundRemaining = inProgress.getCalculatedDuration().intValue();
		}
		else
			roundRemaining = 0;
	}

	/**
	 * Leaves inProgress null and UIN 0. Every method that reads through inProgress throws until
	 * setInProgress is called.
	 */
	public AppliedFeatureBehavior() {
	}

	/**
	 * Holds the last UIN handed out, shared across all instances in the JVM.
	 */
	private static final AtomicLong LAST_UIN = new AtomicLong();

	/**
	 * Takes the larger of last+1 and the current time. With last=1000: now=1000 gives 1001, and
	 * now=1005 gives 1005. updateAndGet retries under contention, so concurrent callers still get
	 * distinct, increasing values.
	 */
	private static long createUIN() {
		final long now = System.currentTimeMillis();
		return LAST_UIN.updateAndGet( last -> Math.max( last + 1, now ) );
	}


	public static String formatHTMLTooltip( AbstractApp app, AppliedFeatureBehavior effect ) {
		HTMLTooltip ttip = new HTMLTooltip();
		ttip.bold( effect.getFeatureBehaviorInProgress().getName() );
		ttip.br();
		// Unlimited effects are shown from the usage's infinite flag, whatever the counter holds.
		ttip.append( D20LF.formatRoundsRemainingLonghand( effect.isUnlimited(), effect.getRoundsRemaining() ) );
		return ttip.conclude();
	}

	/**
	 * Same field as getRoundsRemaining/setRoundsRemaining. Both pairs are interchangeable.
	 */
	public int getRoundRemaining() {
		return roundRemaining;
	}

	public void setRoundRemaining( int roundRemaining ) {
		this.roundRemaining = roundRemaining;
	}

	public FeatureBehaviorInProgress getInProgress() {
		return this.inProgress;
	}

	public void setInProgress( FeatureBehaviorInProgress inProgress ) {
		this.inProgress = inProgress;
	}

	public long getUIN() {
		return this.UIN;
	}

	public void setUIN( long UIN ) {
		this.UIN = UIN;
	}

	/*
	 * Game Use
	 */

	public FeatureBehaviorInProgress getFeatureBehaviorInProgress() {
		return this.inProgress;
	}

	public Set<AbstractCreatureInPlay> getTargets( AbstractApp abstractApp ) {
		return this.inProgress.accessTargets( abstractApp );
	}

	public int getRoundsRemaining() {
		return this.roundRemaining;
	}

	public void setRoundsRemaining( int rounds ) {
		this.roundRemaining = rounds;
	}

	public void notifyEffectChangeListeners() {
		super.notifyChangeListeners();
	}

	public boolean isUnlimited() {
		return this.inProgress.getBehavior().getFeatureUsage().isInfinite();
	}

	public String formatDetail() {

		String detail = "";
		if( this.inProgress.getSourcePool() != null )
		{
			// The source pool, when present, adds a first line of its name and usage type name,
			// for example "Wand Charges", before the behavior's short description.
			detail += this.inProgress.getSourcePool().getName() + " " + this.inProgress.getSourcePool().getUsageType().getName() + "\n";
		}
		detail += inProgress.getBehavior().getShortDescription();

		return detail;
	}

	/**
	 * Looks only at the counter, not isUnlimited. Instant effects start at 0 and so count as
	 * expired at once.
	 */
	public boolean isExpired() {
		return getRoundsRemaining() <= 0;
	}

	// Utility
	public String logString() {
		return super.toString() + " #" + Long.toString( this.UIN );
	}

	public String getFeatureBehaviorId() {
		return this.getFeatureBehaviorInProgress().getId();
	}

	public String getFeatureTriggerId() {
		return this.getFeatureBehaviorInProgress().getParentTriggerId();
	}

	public String getName() { return this.inProgress.getName(); }


	/**
	 * Two effects are equal exactly when their UINs match, whatever their behavior or remaining
	 * rounds.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof AppliedFeatureBehavior)) return false;

		AppliedFeatureBehavior that = (AppliedFeatureBehavior) o;

		if(UIN != that.UIN) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits into the low 32 bits, the same mix Long.hashCode uses, so it
		// agrees with equals.
		return (int)(UIN ^ (UIN >>> 32));
	}
}
