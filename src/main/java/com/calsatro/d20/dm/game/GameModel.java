package com.calsatro.d20.dm.game;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.AbstractGameModel;
import com.calsatro.d20.common.init.TopOfTheOrderMarker;
import com.calsatro.d20.common.util.BackwardsComparator;
import com.calsatro.d20.common.util.XMLUtil;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.OpenMapMemory;
import com.calsatro.d20.laf.BlockerView;
import com.ralvavia.temp_extraction.plugin.feature.model.effect.AppliedFeatureBehavior;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Data model used to represent the active game that is shared by one DM and many
 * PCs all at once.
 */
public final class GameModel extends AbstractGameModel
		{
	private static final Logger																				LOG										= Logger.getLogger(GameModel.class);

	/**
	 * File Version
	 */
	private String																									version								= null;

	/**
	 * Slots keyed by init value and ordered by BackwardsComparator. advanceInitiative walks the
	 * keys in this order, so the first key's list holds whoever acts first in a round. Each list
	 * mixes CreatureInPlay and EffectInPlay entries in acting order. Removal code drops a key once
	 * its list empties.
	 */
	private TreeMap<Integer, List<Object>>	slots									= newSlotMap();

	/**
	 * Creatures NOT in init.
	 */
	private ArrayList<AbstractCreatureInPlay>				passives							= new ArrayList<AbstractCreatureInPlay>();

	/**
	 * Whose turn it is; null before combat or when no active creature exists.
	 */
	private CreatureInPlay																	current							= null;

	private short																									roundOfCombat						= 0;

	private int																											roundOfSession				= 0;

	private boolean																									advancingRound				= false;

	private boolean																									inInit								= false;

	private OpenMapMemory																		mapMemory							= new OpenMapMemory();

	// === Utility Methods ======================================

	private static TreeMap<Integer, List<Object>> newSlotMap()
		{
		// Both the field and copyActiveMap use this, so copies keep the same key order.
		return new TreeMap<Integer, List<Object>>( new BackwardsComparator() );
		}

	// === Construction Method ===================================

	/**
	 * Required for serialization.
	 *
	 * @deprecated Do NOT call, @see {@link #GameModel(String)}
	 */
	@Deprecated
	public GameModel()
		{
		}

	public GameModel( final String currentVersion )
		{
		this();
		this.version = currentVersion;
		}

	// === Member Methods - Init mode =========================================

	/**
	 * @return true if in Initiative
	 */
	public synchronized boolean isInInit()
		{
		return this.inInit;
		}

	/**
	 * Sets if the game is in Initiative. Leaving Initiative clears all creature
	 * movement.
	 *
	 * @param inInit
	 */
	public synchronized void setInInit( final boolean inInit )
		{
		if ( !inInit )
			clearCreatureMovement();

		this.inInit = inInit;
		notifyInitModeChanged();
		}

	// === Member Methods - Internals =========================================

	private void removeEffect( final EffectInPlay effect )
		{
		// loop through all the slots
		Iterator it = this.slots.keySet().iterator();
		while ( it.hasNext() )
			{
			Integer slotNumber = (Integer) it.next();
			List that = (List) this.slots.get( slotNumber );

			Iterator it2 = that.iterator();
			while ( it2.hasNext() )
				{
				// Matches by identity and removes only the first occurrence. The listener is told
				// only after the effect has left its slot.
				if ( it2.next() == effect )
					{
					it2.remove();
					// remove if empty
					if ( that.isEmpty() )
						it.remove();
					notifyEffectElapsed( effect );
					return;
					}
				}
			}

		throw new IllegalArgumentException( "Failed to remove effect that doesn't exist" );
		}

	/**
	 * Reduce and Remove active Effects in the Init order. Requires calling-thread
	 * to managedly invoke {@link #notifyPopulationChanged()}.
	 *
	 * @param removeTime
	 *          amount of time to decay each effect by.
	 * @return true if any effects were decayed.
	 *
	 */
	public synchronized boolean decayAllEffects( final int removeTime )
		{
		if ( this.advancingRound )
			return false;

		// Effects are copied out first so removeEffect can change the slots without disturbing
		// this iteration. The return value is true whenever any effect was decayed, not only when
		// one expired.
		final ArrayList<EffectInPlay> effects = new ArrayList<EffectInPlay>();
		for( List<Object> that : this.slots.values() )
			for( Object effect : that )
				if ( effect instanceof EffectInPlay )
					effects.add( (EffectInPlay) effect );

		for( final EffectInPlay eff : effects )
			{
			eff.decay( this, removeTime );
			if ( eff.isExpired() )
				{
				LOG.info( eff.getName() + " has expired." );
				removeEffect( eff );
				}
			}

		// Did any go down?
		return !effects.isEmpty();
		}

	public synchronized boolean fastHealAllCreatures( final int healTime, final DM dm )
		{
		boolean healedAtLeast1 = false;
		for( final AbstractCreatureInPlay creature : getActiveCreatures() )
			{
			final CreatureInPlay cip = (CreatureInPlay) creature;
			// A positive amount from applyFastHealing counts as healed. Only creatures in the
			// initiative order are healed.
			if ( cip.applyFastHealing( healTime, dm ) > 0 )
				{
				dm.addToGameLogFastHeal( creature );
				healedAtLeast1 = true;
				}
			}
		return healedAtLeast1;
		}

	public synchronized boolean damageOverTimeAllCreatures( final int damageDueTime, final DM dm )
		{
		boolean damagedAtLeast1 = false;
		for( final AbstractCreatureInPlay creature : getActiveCreatures() )
			{
			final CreatureInPlay cip = (CreatureInPlay) creature;
			// A negative result from applyDamageOverTime counts as damaged. Passive creatures are
			// not affected.
			if ( cip.applyDamageOverTime( damageDueTime ) < 0 )
				{
				dm.addToGameLogDOT( creature );
				damagedAtLeast1 = true;
				}
			}
		return damagedAtLeast1;
		}

	public synchronized ArrayList<AbstractCreatureInPlay> getActiveCreatures()
		{
		final ArrayList<AbstractCreatureInPlay> active = new ArrayList<AbstractCreatureInPlay>();
		Object[] that = this.slots.values().toArray();
		for ( int i = 0; i < that.length; i++ )
			{
			List slot = (List) that[ i ];
			for( Object obj : slot )
				if ( obj instanceof CreatureInPlay )
					active.add( (CreatureInPlay) obj );
			}
		return active;
		}

	public synchronized CreatureInPlay accessMatchingCreature( final AbstractCreatureInPlay matchThis )
		{
		// Actives are searched before passives; the first creature that matches is returned.
		for( AbstractCreatureInPlay cip : getAllCreatures() )
			if ( cip.matches( matchThis ) )
				return (CreatureInPlay) cip;

		return null;
		}

	/**
	 * @return only the active (OCM) list in init->current ordering; empty if the
	 * current creature is not among the actives.
	 */
	public synchronized List<AbstractCreatureInPlay> accessActiveCreatures_DisplayOrder()
		{
		final List<AbstractCreatureInPlay> activeList = getActiveCreatures();
		final int size = activeList.size();
		for ( int index_current = 0; index_current < size; index_current++ )
			{
			if ( activeList.get( index_current ) == this.current )
				{
				final List<AbstractCreatureInPlay> ordered = new ArrayList<AbstractCreatureInPlay>();
				// Rotates so the current creature comes first. For example, [A, B, C, D] with
				// current C gives [C, D, A, B].
				ordered.addAll( activeList.subList( index_current, size ) );
				ordered.addAll( activeList.subList( 0, index_current ) );
				return ordered;
				}
			}
		return new ArrayList<AbstractCreatureInPlay>();
		}

	/**
	 * @return all except the limbo list.
	 */
	public synchronized ArrayList<AbstractCreatureInPlay> getAllCreatures()
		{
		ArrayList<AbstractCreatureInPlay> all = new ArrayList<AbstractCreatureInPlay>();
		all.addAll( getActiveCreatures() );
		all.addAll( this.passives );
		return all;
		}

	/**
	 * Maps UIN->CreatureInPlay.
	 */
	public synchronized Map<Long, AbstractCreatureInPlay> accessMapOfAllCreatures()
		{
		Map<Long, AbstractCreatureInPlay> rtn = new HashMap<Long, AbstractCreatureInPlay>();
		for( AbstractCreatureInPlay cip : getAllCreatures() )
			rtn.put( new Long( cip.getUIN() ), cip );
		return rtn;
		}

	public synchronized void addCreaturesFromMap( final DMMapModel map )
		{
		final ArrayList<AbstractCreatureInPlay> creatures = map.getCreatures();
		// An empty map adds nothing and fires no notice.
		if ( !creatures.isEmpty() )
			{
			final ArrayList<EffectInPlay> effectsInGame = accessEffects();
			for( AbstractCreatureInPlay cip : creatures )
				{
				if ( cip.hasEffects() )
					for( final EffectInPlay effectFromCreature : (ArrayList<EffectInPlay>) (ArrayList) cip.getEffects() )
						bindOrPlaceEffect( (CreatureInPlay) cip, effectFromCreature, effectsInGame );
				}

			this.passives.addAll( creatures );

			notifyPopulationChanged();
			}
		}

	/**
	 * If effect already exists in init, then just bind it; otherwise place the
	 * effect in init
	 *
	 */
	private void bindOrPlaceEffect( final CreatureInPlay target, final EffectInPlay effectFromCreature, final List effectsInGame )
		{
		for( Iterator i = effectsInGame.iterator(); i.hasNext(); )
			{
			final EffectInPlay existingEffect = (EffectInPlay) i.next();
			// Matches with equals rather than identity, so a creature loaded with its own copy of
			// an effect binds to the instance already in init instead of adding a second one.
			if ( effectFromCreature.equals( existingEffect ) )
				{
				LOG.info( "Creature " + target.toString() + " binding to existing effect: " + existingEffect.logString() );
				target.bindEffect( existingEffect );
				return;
				}
			}

		placeEffectInInit( effectFromCreature );
		effectsInGame.add( effectFromCreature );
		}

	/**
	 * Passives include limbo creatures.
	 *
	 * @param template Creature's Template
	 * @param map Map to place Creature on, if any
	 * @param xy Location in Map to place Creature, if any
	 * @param mimic Creature to copy, if any
	 *
	 * @return the new creature.
	 */
	public synchronized CreatureInPlay addCreature( final CreatureTemplate template, final DMMapModel map, final Point xy, final CreatureInPlay mimic, final boolean placeActive, final String creatureOwner )
		{
		final CreatureInPlay novelCreature = new CreatureInPlay( template );
		if ( null != creatureOwner )
			novelCreature.setOwner( creatureOwner );

		if ( mimic != null )
			novelCreature.mimic( mimic );

		// The creature must be in passives before activateCreature, which throws if it is not
		// found there. Exactly one population notice fires on either branch.
		this.passives.add( novelCreature );

		if ( null != map && null != xy )
			map.addCreature( novelCreature, xy );

		if ( placeActive )
			activateCreature( novelCreature );
		else
			notifyPopulationChanged();

		return novelCreature;
		}

	/**
	 * Passives include limbo creatures.
	 *
	 * @param template Creature's Template
	 * @param map Map to place Creature on, if any
	 * @param xy Location in Map to place Creature, if any
	 * @param mimic Creature to copy, if any
	 *
	 * @return the new creature.
	 */
	public synchronized CreatureInPlay addCreature( final CreatureTemplate template, final DMMapModel map, final Point xy, final CreatureInPlay mimic, final boolean placeActive )
		{
		return addCreature( template, map, xy, mimic, placeActive, null );
		}

	public synchronized void addCreature( final CreatureInPlay novelCreature )
		{
		this.passives.add( novelCreature );
		notifyPopulationChanged();
		}

	public synchronized void addCreatures( final CreatureInPlay[] novelCreatures )
		{
		for( int i = 0; i < novelCreatures.length; i++ )
			this.passives.add( novelCreatures[ i ] );

		notifyPopulationChanged();
		}

	/**
	 * @param addTo Added to a Map
	 * @throws IllegalArgumentException If addTo is null
	 */
	public synchronized void moveCreatureToMap( final CreatureInPlay creature, final DMMapModel addTo, final Point xy )
		{
		if ( addTo == null )
			throw new IllegalArgumentException( "null is not allowed, use moveCreatureToLimbo()" );

		addTo.addCreature( creature, xy );

		notifyPopulationChanged();
		}

	/**
	 * @param addTo Added to a Map
	 * @throws IllegalArgumentException If addTo is null
	 */
	public synchronized void moveCreaturesToMap( final CreatureInPlay[] creatures, final DMMapModel addTo, final Point xy )
		{
		if ( addTo == null )
			throw new IllegalArgumentException( "null is not allowed, use moveCreatureToLimbo()" );

		for( CreatureInPlay creature : creatures )
			addTo.addCreature( creature, xy );

		notifyPopulationChanged();
		}

	public synchronized void moveCreatureToLimbo( final CreatureInPlay c )
		{
		c.putInLimbo();

		notifyPopulationChanged();
		}

	/**
	 * Remove a creature from the data.
	 *
	 * @throws IllegalArgumentException If the creature is not found.
	 */
	public synchronized void removeCreature( final CreatureInPlay creature, final boolean fireEvent )
		{
		// The current creature is moved off first. A count above 1 includes this creature, so at
		// least one other active exists to advance to. If the creature is then not found, current
		// has already changed when the exception is thrown.
		if ( creature == this.current )
			{
			if ( getActiveCreatures().size() > 1 )
				advanceInitiative( false );
			else
				this.current = null;
			}

		boolean found = false;
		// Searches slots by identity, then passives. A duplicate within the same slot list is
		// removed as well.
		for( Iterator it = this.slots.keySet().iterator(); it.hasNext() && !found; )
			{
			Object key = it.next();
			List that = (List) this.slots.get( key );
			for( Iterator it2 = that.iterator(); it2.hasNext(); )
				{
				if ( creature == it2.next() )
					{
					it2.remove();
					if ( that.isEmpty() )
						it.remove();
					found = true;
					}
				}
			}
		if ( !found )
			for( Iterator i = this.passives.iterator(); i.hasNext(); )
				if ( creature == (AbstractCreatureInPlay) i.next() )
					{
					i.remove();
					found = true;
					break;
					}

		if ( !found )
			throw new IllegalArgumentException( "Creature " + creature.toString() + " not found in game, can't remove" );

		if ( fireEvent )
			notifyPopulationChanged();
		}

	/**
	 * Put a creature into the Active Initiative order. Will place them at a slot
	 * indicated by their initiative total. If null current (pre combat), will find
	 * a new current creature.
	 */
	public synchronized void activateCreature( final CreatureInPlay creature )
		{
		// Only passive creatures can be activated. Initiative is rolled again on every activation.
		if ( !this.passives.remove( creature ) )
			throw new IllegalStateException( "Attempt to activate unknown creature prevented." );

		rollAndPlaceCreature( creature );

		// findCurrentCreature also decays by 1 any effects ahead of the first creature.
		if ( this.current == null )
			findCurrentCreature();

		notifyPopulationChanged();
		}

	/**
	 * Will remove this creature, as identified by its init number. Throws an
	 * exception if they are not in that slot.
	 *
	 * @value If the creature is the current one, will roll back init.
	 */
	private CreatureInPlay pluckCreatureFromSlot( final CreatureInPlay creature )
		{
		final Integer initKey = new Integer( creature.getInit() );
		final List slot = (List) this.slots.get( initKey );
		// Looks only in the slot for the creature's stored init and matches with matches(), not
		// identity. If the creature is current, init advances first. It is cleared to null when it
		// was the only creature and the advance landed back on it.
		if ( slot == null )
			throw new IllegalStateException( "slot == null" );

		final int size = slot.size();
		for ( int i = 0; i < size; i++ )
			{
			Object o = slot.get( i );
			if ( o instanceof CreatureInPlay && creature.matches( (CreatureInPlay) o ) )
				{
				if ( creature == this.current )
					{
					advanceInitiative( false );
					if ( creature == this.current )
						// no where to get. current was the only 1.
						this.current = null;
					}
				// Released while still in its slot, so cancelling its effects reaches it.
				creature.initReleaseDelayAndReady( this );
				slot.remove( o );
				if ( slot.isEmpty() )
					this.slots.remove( initKey );

				return creature;
				}
			}

		throw new IllegalStateException( "failed to find matching creature to pluck: " + creature.getUIN() );
		}

	/**
	 * Release this creature from the active list. Sets them into the passive
	 * position. The creature will be cleanly removed from the slot and itself.
	 */
	public synchronized void deactivateCreature( final CreatureInPlay creature )
		{
		creature.initReleaseDelayAndReady( this );

		pluckCreatureFromSlot( creature );

		// Deactivated creatures go to the front of the passive list.
		this.passives.add( 0, creature );

		notifyPopulationChanged();
		}

	/**
	 * Does not notify a population change; the caller is repsonsible for that.
	 *
	 * @param initValue The slot to place them at. Throws an exception if it
	 * already exists.
	 * @param con The creature/effect in question
	 */
	private void createSlot( final Integer initValue, final Object con )
		{
		// Callers check for an existing slot first. A duplicate key is rejected rather than
		// merged.
		if ( this.slots.containsKey( initValue ) )
			throw new IllegalArgumentException( "slot at " + initValue + " already exists" );

		ArrayList slot = new ArrayList( 2 );
		slot.add( con );
		this.slots.put( initValue, slot );
		}

	public static void insertActiveToSlot( List activesInSlot, Object toBeInserted )
		{
		final int amOut = activesInSlot.size();
		for ( int i = 0; i < amOut; i++ )
			{
			final Object eachActive = activesInSlot.get( i );

			// a creature goes ahead of the first creature it precedes
			if ( toBeInserted instanceof CreatureInPlay )
				{
				// A creature goes in front of the first creature it isBefore, and effects are
				// skipped while comparing. For example, inserting C into [A, E, B], where C is
				// before B but not A, gives [A, E, C, B]. An effect is always appended.
				if ( eachActive instanceof CreatureInPlay && ((CreatureInPlay) toBeInserted).isBefore( ( (CreatureInPlay) eachActive ) ) )
					{
					activesInSlot.add( i, toBeInserted );
					return;
					}
				}
			else if ( toBeInserted instanceof EffectInPlay )
				{
				// effects always go to the end
				activesInSlot.add( toBeInserted );
				return;
				}
			}

		// Insert New in Active as List is finished
		activesInSlot.add( toBeInserted );
		}

	private void placeEffectInInit( final EffectInPlay e )
		{
		LOG.debug( "Placing effect into init: " + e.logString() );

		// effects placed from a creature go into the slot at init 1270
		final Integer initOrderKey = new Integer( 1270 );
		final List activesInSlot = (List) this.slots.get( initOrderKey );
		if ( activesInSlot == null )
			createSlot( initOrderKey, e );
		else
			insertActiveToSlot( activesInSlot, e );
		}

	/**
	 * Puts a creature at a specific slot--probably from a manual input, opposed to
	 * a roll.
	 *
	 */
	private void placeCreatureAtInit( final CreatureInPlay c, int init )
		{
		c.setInit( init );
		// The key is read back from getInit after setInit, so the slot matches whatever value the
		// creature stores.
		final Integer initOrderKey = new Integer( c.getInit() );

		LOG.debug( "Placing creature " + c.logString() + " at init: " + initOrderKey.toString() );
		final List activesInSlot = (List) this.slots.get( initOrderKey );
		if ( activesInSlot == null )
			createSlot( initOrderKey, c );
		else
			insertActiveToSlot( activesInSlot, c );
		}

	private void rollAndPlaceCreature( final CreatureInPlay c )
		{
		c.rollInit();
		placeCreatureAtInit( c, c.getInit() );
		}

	public synchronized void bumpCreatureUp( final CreatureInPlay v )
		{
		System.err.println( "up" );
		}

	public synchronized void makeCreatureCurrent( final CreatureInPlay v )
		{
		if ( v == this.current )
			return;

		// The old current creature is marked as delaying. v is then taken out of its slot,
		// inserted directly before the old current creature in that creature's slot with the same
		// init, and made current. With no current creature there is no place to put v, so nothing
		// is changed.
		if ( this.current != null )
			this.current.initDelay( this );
		else
			throw new IllegalStateException( "No current creature" );

		pluckCreatureFromSlot( v );
		final Integer spot = new Integer( this.current.getInit() );
		final List slot = (List) this.slots.get( spot );
		if ( slot == null )
			throw new IllegalStateException( "slot == null" );

		final int size = slot.size();
		for ( int i = 0; i < size; i++ )
			if ( slot.get( i ) == this.current )
				{
				v.setInit( spot.intValue() );
				slot.add( i, v );
				this.current = v;
				notifyActivesChanged();
				return;
				}

		throw new IllegalStateException( "Failed to find current creature" );
		}

	public synchronized void bumpCreatureDown( final CreatureInPlay v )
		{
		// The current creature cannot be bumped. After the search, keys sits just past v's slot.
		// The three branches below depend on that position.
		if ( v == this.current )
			throw new IllegalArgumentException( "Current creature can't be bumped" );

		final Iterator keys = this.slots.keySet().iterator();
		List slot = null;
		boolean exists = false;
		while ( keys.hasNext() && !exists )
			{
			Integer key = (Integer) keys.next();
			slot = (List) this.slots.get( key );
			Iterator i2 = slot.iterator();
			while ( i2.hasNext() && !exists )
				{
				if ( i2.next() == v )
					exists = true;
				}
			}
		if ( !exists )
			throw new IllegalArgumentException( "Creature not in actives" );

		int index = slot.indexOf( v );
		// Case 1: v moves one place later within its slot.
		if ( index < slot.size() - 1 )
			{
			slot.remove( index );
			index++;
			slot.add( index, v );
			notifyActivesChanged();
			}
		else if ( keys.hasNext() )
			{
			// Case 2: v leaves its slot, which is dropped if it is now empty, and goes in at index
			// 1 of the next slot, after that slot's first entry.
			slot.remove( index );
			if ( slot.isEmpty() )
				keys.remove();
			Integer newKey = (Integer) keys.next();
			( (List) this.slots.get( newKey ) ).add( 1, v );
			v.setInit( newKey.intValue() );
			notifyActivesChanged();
			}
		else
			{
			// Case 3: v was last in the last slot, so it wraps to the front of the first slot.
			slot.remove( index );
			if ( slot.isEmpty() )
				keys.remove();
			Integer newKey = this.slots.firstKey();
			v.setInit( newKey.intValue() );
			( (List) this.slots.get( newKey ) ).add( 0, v );
			notifyActivesChanged();
			}
		}

	/**
	 * Increments the round counter, and fires a GameRoundChaned event.
	 */
	private void passRound()
		{
		this.roundOfCombat++;
		this.roundOfSession++;

		// While the flag is set, decayAllEffects does nothing.
		this.advancingRound = true;
		notifyGameRoundChanged();
		this.advancingRound = false;
		}

	/**
	 * Allow all creatures to move again by getting rid of the move sets.
	 */
	public final synchronized void clearCreatureMovement()
		{
		for( AbstractCreatureInPlay cag : getAllCreatures() )
			cag.setMovement( null );
		}

	/**
	 *
	 * Advance the current creature down the initiative list one unit. Null current
	 * at the moment indicates new round. End of the line rolls back to the top and
	 * increments the round counter.
	 * <p/>
	 * Also passively decrements effect time remaining by 1, removing expired
	 * effects from their slot.
	 *
	 * @return the creature that has the current initiative.
	 */
	public synchronized CreatureInPlay advanceInitiative( final boolean arbitraryTick )
		{
		// creatures neither delaying nor readied may move again.
		for( CreatureInPlay cip : (ArrayList<CreatureInPlay>) (ArrayList) getAllCreatures() )
			if ( cip.initNeitherDelayNorReady() )
				cip.setMovement( null );

		// With no current creature and a tick, the round passes empty: every effect decays by 1
		// and the round counters advance.
		if ( this.current == null && arbitraryTick )
			{
			// Passing a round
			if ( decayAllEffects( 1 ) )
				notifyPopulationChanged();

			LOG.info( "Empty round passed" );
			passRound();
			return null;
			}

		// 1. Find current slot
		final Iterator slotIter = this.slots.keySet().iterator();
		final Integer desiredKey = new Integer( this.current.getInit() );
		Integer currentKey = null;

		while ( !desiredKey.equals( currentKey ) )
			if ( slotIter.hasNext() )
				currentKey = (Integer) slotIter.next();
			else
				throw new IllegalStateException( "Current creature's init not a valid slot" );

		// Assert: currentKey best describes the current slot.
		final List slot = (List) this.slots.get( currentKey );
		// 2. Find current creature in the init order in that slot
		final int index = slot.indexOf( this.current );

		// 3a. If a next creature exists in this slot, set as c->c and return it.
		int size = slot.size();
		// Scans only the entries after the current creature in its slot. Effects met on the way
		// are decayed by 1 only when arbitraryTick is true. On removal, i and size step back so
		// the next entry is not skipped: with [cur, E, B], if E expires, B moves to index i and is
		// checked next.
		for ( int i = index + 1; i < size; i++ )
			{
			Object o = slot.get( i );
			if ( o instanceof CreatureInPlay )
				{
				this.current = (CreatureInPlay) o;
				if ( this.current.initNeitherDelayNorReady() )
					this.current.setMovement( null );
				notifyActivesChanged();
				return this.current;
				}
			EffectInPlay eff = null;
			if ( !arbitraryTick )
				continue;
			eff = (EffectInPlay) o;
			eff.decay( this, 1 );
			if ( eff.isExpired() )
				{
				slot.remove( i );
				i--;
				size--;
				}
			}

		// We are done with this slot, so we should remove it.
		if ( slot.isEmpty() )
			this.slots.remove( currentKey );

		// 3b. Are any slots left?
		while ( slotIter.hasNext() )
			{
			// advanceInSlot decays effects in front of the first creature and removes the slot if
			// it empties. It sets current to null whenever a slot holds no creature.
			if ( advanceInSlot( (List) this.slots.get( slotIter.next() ), slotIter, arbitraryTick ) )
				{
				notifyActivesChanged();
				return this.current;
				}
			}

		// Only a ticking advance counts a round. removeCreature and pluckCreatureFromSlot advance
		// with false, so moving the current creature off neither passes a round nor decays
		// effects.
		if ( arbitraryTick )
			{
			// 4. End of round!
			passRound();
			}

		// 5. Restart at 1st slot, and go. If still no creature, we have a problem.
		for ( Iterator i = this.slots.keySet().iterator(); i.hasNext(); )
			{
			// Restarts from the first slot after the wrap. If no slot holds a creature,
			// advanceInSlot has left current null, and the method returns null below.
			if ( advanceInSlot( (List) this.slots.get( i.next() ), i, arbitraryTick ) )
				{
				notifyActivesChanged();
				return this.current;
				}
			}

		// Nothing at all? We might as well have nothing.
		if ( this.current == null )
			{
			LOG.info( "No creature available to be current" );
			return null;
			}

		throw new IllegalStateException( "Unexpected end of advanceInitiative()" );
		}

	private boolean advanceInSlot( final List slot, final Iterator iter, final boolean decay )
		{
		for ( Iterator effIter = slot.iterator(); effIter.hasNext(); )
			{
			final Object o = effIter.next();
			if ( o instanceof CreatureInPlay )
				{
				this.current = (CreatureInPlay) o;
				if ( this.current.initNeitherDelayNorReady() )
					this.current.setMovement( null );
				return true;
				}
			EffectInPlay eff = null;
			if ( !decay )
				continue;
			eff = (EffectInPlay) o;
			eff.decay( this, 1 );
			if ( eff.isExpired() )
				{
				effIter.remove();
				}
			}

		if ( slot.isEmpty() )
			iter.remove();
		this.current = null;
		return false;
		}

	private void releaseAllCreatures()
		{
		for( CreatureInPlay creature : (ArrayList<CreatureInPlay>) (ArrayList) getAllCreatures() )
			{
			creature.initReleaseDelayAndReady( this );
			}
		}

	/**
	 * Reset initiative for all creatures. Sets the current to the highest one after
	 * conducting all checks.
	 **/
	public synchronized void resetInitiative()
		{
		LOG.info( " ===resetInitiative()===" );

		releaseAllCreatures();

		// remove from slots, roll and the place.
		final List cs = getActiveCreatures();
		// Creatures are taken out of the slots while effects stay in place. Emptied slots are
		// dropped before the fresh rolls put the creatures back.
		for ( Iterator keySlots = this.slots.keySet().iterator(); keySlots.hasNext(); )
			{
			final List that = (List) this.slots.get( keySlots.next() );
			for ( Iterator kClean = that.iterator(); kClean.hasNext(); )
				{
				Object o = kClean.next();
				if ( o instanceof CreatureInPlay )
					{
					((CreatureInPlay) o).initReleaseDelayAndReady( this );
					kClean.remove();
					}
				}
			if ( that.isEmpty() )
				keySlots.remove();
			}

		for ( final Iterator i = cs.iterator(); i.hasNext(); )
			rollAndPlaceCreature( (CreatureInPlay) i.next() );

		if ( cs.size() != getActiveCreatures().size() )
			LOG.error( "At least 1 active creature was lost in resetInitiative()" );

		// Combat restarts at round 1, not 0. current is cleared so findCurrentCreature picks the
		// first creature.
		this.roundOfCombat = 1;
		this.current = null;

		findCurrentCreature();
		}

	public static void _debugActiveMap( final String t, final TreeMap a )
		{
		System.err.println( "=== Active Map DEBUG: " + t + " ===" );
		for ( java.util.Iterator i = a.keySet().iterator(); i.hasNext(); )
			{
			Integer k = (Integer) i.next();
			System.err.print( k.toString() + ": " );
			List slot = (List) a.get( k );
			for ( java.util.Iterator j = slot.iterator(); j.hasNext(); )
				{
				Object v = j.next();
				if ( v instanceof CreatureInPlay )
					System.err.print( ( (CreatureInPlay) v ).getName() );
				else if ( v instanceof EffectInPlay )
					System.err.print( ( (EffectInPlay) v ).toString() );

				if ( j.hasNext() )
					System.err.print( ", " );
				}
			System.err.println( ";" );
			}
		System.err.println( "" );
		}

	/**
	 * Finds the current-most creature and sets as current. Effects encountered will
	 * decay.
	 */
	private void findCurrentCreature()
		{
		// find the current creature and stop there.
		for ( Iterator keySlots = this.slots.keySet().iterator(); keySlots.hasNext(); )
			{
			// Effects ahead of the first creature decay by 1 and expired ones are removed. If no
			// creature is found, current is left as it was, and every caller clears it first.
			List that = (List) this.slots.get( keySlots.next() );
			for ( Iterator kClean = that.iterator(); kClean.hasNext(); )
				{
				Object o = kClean.next();
				if ( o instanceof CreatureInPlay )
					{
					this.current = (CreatureInPlay) o;
					LOG.info( "Current Creature: " + this.current );
					return;
					}

				EffectInPlay eiw = ( (EffectInPlay) o );
				eiw.decay( this, 1 );
				if ( eiw.isExpired() )
					{
					kClean.remove();
					}
				if ( that.isEmpty() )
					keySlots.remove();
				}
			}
		// Still here with null current? Oh well.
		LOG.info( "Current Creature: " + this.current );
		}

	/**
	 * @return true if passed creature is up in Initiative.
	 */
	public synchronized boolean isCreatureUp( final CreatureInPlay c )
		{
		return this.current == c;
		}

	/**
	 * @return all effects that are currently in play.
	 */
	public synchronized ArrayList<EffectInPlay> accessEffects()
		{
		final ArrayList<EffectInPlay> rtn = new ArrayList<EffectInPlay>();
		Object[] that = this.slots.values().toArray();
		for ( int i = 0; i < that.length; i++ )
			{
			List slot = (List) that[ i ];
			for( Object obj : slot )
				if ( obj instanceof EffectInPlay )
					rtn.add( (EffectInPlay) obj );
			}
		return rtn;
		}

	/**
	 * Add an effect just before the current creature, or to slot 0 if there is no
	 * current creature.
	 *
	 * @throws IllegalArgumentException if the curretn creature is not in any slot.
	 */
	public synchronized void addEffect( final EffectInPlay add )
		{
		// With no current creature, the effect is appended to slot 0 without insertActiveToSlot
		// ordering.
		if ( this.current == null )
			{
			Integer spot = new Integer( 0 );
			List toMe = (List) this.slots.get( spot );
			if ( toMe == null )
				{
				toMe = new ArrayList( 1 );
				this.slots.put( spot, toMe );
				}
			toMe.add( add );
			}
		else
			{
			Integer spot = new Integer( this.current.getInit() );
			if ( !this.slots.containsKey( spot ) )
				throw new IllegalArgumentException( "Creature is at an invalid init slot" );

			final List slot = (List) this.slots.get( spot );
			final int index = slot.indexOf( this.current );
			if ( index < 0 )
				throw new IllegalArgumentException( "Creature is AWOL from its init slot" );

			// The effect is inserted just before the current creature, so it is reached only after
			// the order wraps back round. For example, [A, cur] becomes [A, eff, cur].
			slot.add( index, add );
			}
		notifyActivesChanged();
		}

	/**
	 * A lasting feature behavior is kept by each creature in play it was applied to.
	 */
	public synchronized void addEffect( final AppliedFeatureBehavior add )
		{
		for ( Long uin : add.getFeatureBehaviorInProgress().accessTargetsUINS() )
			{
			GenericCreatureModel target = accessCreatureByUIN( uin.longValue() );
			if ( target instanceof AbstractCreatureInPlay )
				((AbstractCreatureInPlay) target).getAppliedFeatureBehaviorList().add( add );
			}
		notifyActivesChanged();
		}

	public synchronized void cancelEffect( final EffectInPlay e )
		{
		try
			{
			// Failures from cancel or removal are logged and swallowed. The population notice
			// still fires.
			e.cancel( this );
			removeEffect( e );
			}
		catch ( Exception exc )
			{
			LOG.error( "Failed to cancel effect " + e.getName() );
			}

		notifyPopulationChanged();
		}

	/**
	 * @return true if the creature is in the active initiative order.
	 */
	public synchronized boolean isCreatureActive( final CreatureInPlay creature )
		{
		return getActiveCreatures().contains( creature );
		}

	/**
	 * @return true if the creature is in the passive group.
	 */
	public synchronized boolean isCreaturePassive( final CreatureInPlay test )
		{
		return this.passives.contains( test );
		}

	/**
	 * @return All creatures and effects in one list, ordered correctly. Inserts an
	 * informational object into the array to show who is UP right now.
	 */
	public synchronized ArrayList getActives()
		{
		ArrayList listOfActives = new ArrayList();
		for ( Iterator i = this.slots.keySet().iterator(); i.hasNext(); )
			{
			Integer spot = (Integer) i.next();

			List slot = (List) this.slots.get( spot );
			for ( Iterator ii = slot.iterator(); ii.hasNext(); )
				listOfActives.add( ii.next() );
			}

		final int count = listOfActives.size();
		if ( count == 0 )
			return listOfActives;

		// One extra place for the top-of-order marker. The marker always precedes the entry that
		// was first in slot order. For example, with [E1, A, B, C] and current B, the result is
		// [B, C, marker, E1, A]. If current is not active, no marker is added.
		ArrayList toReturn = new ArrayList( count + 1 );
		final int idx = listOfActives.indexOf( this.current );
		if ( idx < 0 )
			{ // negative index
			// Current is not in actives but passives
			// Display without current in order
			toReturn.addAll( listOfActives );
			}
		else if ( idx == 0 )
			{ // No Wrap
			toReturn.add( new TopOfTheOrderMarker() );
			toReturn.addAll( listOfActives.subList( 0, count ) );
			}
		else
			{ // Wrap
			toReturn.addAll( listOfActives.subList( idx, count ) );
			toReturn.add( new TopOfTheOrderMarker() );
			toReturn.addAll( listOfActives.subList( 0, idx ) );
			}

		return toReturn;
		}

	/**
	 * Will return null if init/pre-combat. Do not confuse this return with a
	 * round. This will return the current-most creature.
	 *
	 * @return null if init is not on (in init).
	 */
	public synchronized GenericCreatureModel accessCurrentCreature()
		{
		// Outside initiative this returns null even when current is set.
		if ( !this.inInit )
			return null;
		return this.current;
		}

	public synchronized ArrayList getPassives()
		{
		// Returns the live list, so changes to it change the model.
		return this.passives;
		}

	public synchronized void reset()
		{
		// Clears creatures and round counters only. version, mapMemory and the init flag are kept.
		this.slots.clear();
		this.passives.clear();
		this.current = null;

		this.roundOfCombat = 0;
		this.roundOfSession = 0;

		notifyPopulationChanged();
		}

	public synchronized short accessCurrentRound()
		{
		return this.roundOfCombat;
		}

	public synchronized void sanityCheck( DM dm, BlockerView layoutInUse )
		{
		for( CreatureInPlay cip : (ArrayList<CreatureInPlay>) (ArrayList) getAllCreatures() )
			{
			cip.sanityCheck( dm );
			// After the checks, every creature is put into limbo.
			cip.putInLimbo();
			}

		for( DMMapModel dmm : this.mapMemory.getMaps() )
			{
			// Legacy fog of war is converted before each map is checked.
			dmm.handleLegacyFogOfWar( dm, layoutInUse );
			dmm.sanityCheck( dm, layoutInUse );
			}
		}

	/**
	 * Saves the game as XML to a temp file and copies it over the target file;
	 * writes to the target directly if no temp file can be created.
	 */
	public synchronized void saveGame( final File file )
		{
		// stamp the current version
		this.version = D20.VERSION;

		this.mapMemory.accessCurrentMap();

		final long start = System.currentTimeMillis();

		File temp = null;
		// Encoding to a temp file first means a failed encode leaves the target file untouched.
		// Only a fully encoded temp file is copied over it.
		try
			{ temp = File.createTempFile( "d20ProGameState", ".tmp" ); }
		catch ( Exception e )
			{
			LOG.warn( "Failed to create temp file", e );
			}

		if ( null != temp )
			{
			boolean arcive = false;
			try
				{
				XMLUtil.encode( this, temp );
				arcive = true;
				}
			catch ( Exception e )
				{ LOG.error( "Failed to encode GameModel", e ); }
			catch ( OutOfMemoryError oom )
				{
				LOG.warn( "Unable to save due to out of memory. Game state not saved to avoid corrupting file." );
				}

			if ( arcive )
				try
					{
					FileLibrary.copyFile( temp, file );
					temp.delete();
					}
				catch ( Exception e )
					{ LOG.error( "Failed to copy: " + temp.getAbsolutePath() + " to: " + file.getAbsolutePath() ); }
			else
				temp.delete();
			}
		else
			{
			// Without a temp file the target is written in place. A failure here can leave it
			// partly written, which is why any Throwable is caught.
			LOG.warn( "Saving directly to: " + file.getAbsolutePath() );

			try
				{ XMLUtil.encode( this, file ); }
			catch ( Throwable e )
				{ LOG.error( "Failed to encode GameModel", e ); }
			}

		D20LF.recordTimeDelta( GameModel.class, " saved in ", start );
		}

	/**
	 * @return A copy, with same order, of the activeMap; the slot lists are new but
	 * hold the same entries.
	 */
	public synchronized TreeMap copyActiveMap()
		{
		TreeMap map = newSlotMap();

		// Slot lists are new but hold the same entries. Editing a copied list leaves the model
		// alone, but changing an entry changes it in both.
		ArrayList listOfSlots = new ArrayList( this.slots.keySet() );
		Collections.reverse( listOfSlots );
		for ( Iterator i = listOfSlots.iterator(); i.hasNext(); )
			{
			Integer spot = (Integer) i.next();
			List newSlot = new ArrayList();
			map.put( spot, newSlot );

			for ( Iterator ii = ( (List) this.slots.get( spot ) ).iterator(); ii.hasNext(); )
				{
				newSlot.add( ii.next() );
				}
			}

		return map;
		}

	/**
	 * Replaces the active map and finds the new current creature.
	 */
	public synchronized void assignActiveMap( TreeMap activeMap )
		{
		// The given map is installed as is, not copied. Effects ahead of the first creature decay
		// by 1 while the current creature is found.
		this.slots = activeMap;
		this.current = null;
		findCurrentCreature();
		notifyActivesChanged();
		}

	public synchronized OpenMapMemory getMapMemory()
		{
		return this.mapMemory;
		}

	/**
	 * Transient, so listeners are not saved with the game. The list is created on first add and
	 * dropped by dispose.
	 */
	private transient ArrayList<EffectChangedListener> effectListeners;

	public void addEffectChangedListener( EffectChangedListener ecl )
		{
		if ( this.effectListeners == null )
			this.effectListeners = new ArrayList<EffectChangedListener>();
		this.effectListeners.add( ecl );
		}

	public synchronized void notifyEffectElapsed( EffectInPlay eff )
		{
		if ( this.effectListeners != null )
			for( EffectChangedListener ecl : this.effectListeners )
				ecl.recognizeEffectElapsed( eff );
		}

	public synchronized void dispose()
		{
		this.effectListeners = null;
		}

	public String getVersion() { return this.version; }
	@Deprecated
	public void setVersion( String version ) { this.version = version; }
	@Deprecated
	public void setMapMemory( OpenMapMemory mapMemory ) { this.mapMemory = mapMemory; }
	/**
	 * Bean accessors over the raw fields. getActiveMap and getPassiveList hand out the live
	 * collections.
	 */
	@Deprecated
	public TreeMap getActiveMap() { return this.slots; }
	@Deprecated
	public void setActiveMap( TreeMap slots ) { this.slots = slots; }
	@Deprecated
	public ArrayList getPassiveList() { return this.passives; }
	@Deprecated
	public void setPassiveList( ArrayList passives ) { this.passives = passives; }
	@Deprecated
	public CreatureInPlay getCurrentCreature() { return this.current; }
	@Deprecated
	public void setCurrentCreature( CreatureInPlay current ) { this.current = current; }
	@Deprecated
	public short getRoundOfCombat() { return this.roundOfCombat; }
	@Deprecated
	public void setRoundOfCombat( short roundOfCombat ) { this.roundOfCombat = roundOfCombat; }
	@Deprecated
	public int getRoundOfSession() { return this.roundOfSession; }
	@Deprecated
	public void setRoundOfSession( int roundOfSession ) { this.roundOfSession = roundOfSession; }
	}
