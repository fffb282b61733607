/*
 * Builds per-client filtered copies of the DM's live game and map and pushes them to one connected
 * client through the box's stub. Each send resolves the client's username, keeps only creatures
 * that user owns or can see, and drops hidden items, images, templates and markers. Damage display
 * follows the DM's damage-reveal preference, reloaded at the start of every game, map or creature
 * send. While building a game, the current creature's public copy is kept in a field so the model
 * can point at it.
 */
package com.calsatro.d20.dm.transport.channel;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.init.TopOfTheOrderMarker;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.map.scaling.AutoScalingImage;
import com.calsatro.d20.common.map.scaling.AutoScalingImageBundle;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.rules.AdditionalRules;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.EffectInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.handout.HandoutMemory;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Channel_GameAndMap extends AbstractChannel
  {
    /**
     * Source of the live game, preferences, handout memory and map view that every filtered view
     * is built from.
     */
    private final DM dm;

    /**
     * Damage-reveal mode text, read by shouldRevealDamage; it holds whatever loadDamageReveal last
     * copied from preferences, so any send that reveals damage must call that first.
     */
    private String damageReveal;

    public Channel_GameAndMap(DM dm, ChannelBox box)
      {
        super(box);
        this.dm=dm;
      }

    private void loadDamageReveal()
      {
        this.damageReveal=this.dm.accessPreferences().accessDamageReveal();
      }

    /**
     * Only handouts the handout memory marks as shared with this client's username are sent; an
     * empty list is still sent, so the client's handout list is replaced rather than merged.
     */
    public void sendHandouts(ArrayList<StoredHandoutReference> handouts)
      {
        try
          {
            final String username=DM.resolveUsername(this._box.accessClientKey());
            final ArrayList<HandoutIdentifier> handoutRefs=new ArrayList<HandoutIdentifier>();

            final HandoutMemory memory=this.dm.accessHandoutMemory();
            for(StoredHandoutReference handout:handouts)
              if(memory.isSharedWith(handout.accessID(), username))
                handoutRefs.add(new HandoutIdentifier(handout));

            this._box.accessStub().updateHandouts(handoutRefs);
          }
        catch(TransportException e)
          {
            // Failures here show an error dialog over the DM's blocker view, unlike the other
            // sends, which only log.
            D20LF.Dlg.showError(this.dm.accessAppBlockerView(),"Failed to send handouts to clients",e);
          }
      }

    public void sendMap(DMMapModel liveMap)
      {
        loadDamageReveal();
        try
          {
				PublicMapModel public_map=buildPublicMap(liveMap);
				this._box.accessStub().updateMap(public_map);
          }
        catch(TransportException e)
          {
            LoggingManager.severe(Channel_GameAndMap.class,"tripped sending map",e);
          }
      }
    
    
	/**
	 * A null live map yields a null public map, which the stub call then passes on as-is.
	 */
	private PublicMapModel buildPublicMap(DMMapModel liveMap)
		{
		if(null==liveMap)
			return null;

		short[][] floor = liveMap.peekFloor();
		short[][] floor0 = liveMap.peekFloor0();

		ArrayList walls= liveMap.getWalls();
		// The client gets its own copy of the wall list, so the map model's later edits to its
		// list do not reach the built model; as built it holds every wall.
		final ArrayList wallsVisible=new ArrayList(walls);
		LoggingManager.debug(Channel_GameAndMap.class, Integer.toString(wallsVisible.size())+" of "+Integer.toString(walls.size())+" are visible.");

		List<Long> creatures = visibleCreatureUINs(liveMap);
		
		// The fog-of-war polygons are copied into a new list for the same reason.
		LinkedList fowPolygons = new LinkedList<>(liveMap.getFOWPolygons());
		return new PublicMapModel( liveMap.getName(), liveMap.getUIN(), 
				floor, floor0, fowPolygons, liveMap.peekEasyFOW(), liveMap.isHideNegativeSpace(),
				wallsVisible, visibleItems(liveMap), visibleImageBundle(liveMap),
				visibleTemplates(liveMap), visibleMarkers(liveMap),
				liveMap.getGridColor(), liveMap.getCanvasColor(),
				liveMap.getMaskColor(), creatures);
		}

	/**
	 * Returns UINs of map creatures the client owns or can see; every map creature is cast to
	 * CreatureInPlay, so another subtype throws ClassCastException.
	 */
	private List<Long> visibleCreatureUINs(DMMapModel liveMap)
		{
		final String usernameFromClient = DM.resolveUsername(this._box.accessClientKey());
		
		List<AbstractCreatureInPlay> dmCreatures = liveMap.getCreatures();
		
		List<Long> pcCreatures = new ArrayList<>(dmCreatures.size());
		for(AbstractCreatureInPlay dmCIP : dmCreatures)
			{
			CreatureNug liveStructure = new CreatureNug(usernameFromClient, (CreatureInPlay)dmCIP);
			if(liveStructure.isRelevant())
				pcCreatures.add(dmCIP.getUIN());
			}
		
		return pcCreatures;
		}

	/**
	 * Builds a new bundle holding clones of only the visible auto-scaling images, so the public
	 * bundle shares no image objects with the live map.
	 */
	private AutoScalingImageBundle visibleImageBundle(DMMapModel liveMap)
		{
		AutoScalingImageBundle bundleLive = liveMap.accessBundle_AutoScalingImage();
		AutoScalingImageBundle bundlePublic = new AutoScalingImageBundle();
		for(AutoScalingImage asi:bundleLive.accessBundle())
			{
			if(asi.determineIfItemIsVisible())
				bundlePublic.addASI((AutoScalingImage) asi.clone());
			}
		return bundlePublic;
		}

	/**
	 * Items are tested for visibility against the DM state and converted with makePublic, so the
	 * client never receives a live ItemInPlay.
	 */
	private ArrayList<PublicItemInPlay> visibleItems(DMMapModel liveMap)
		{
		ArrayList<ItemInPlay> liveItems = liveMap.getItems();
		ArrayList<PublicItemInPlay> publicItems = new ArrayList<PublicItemInPlay>();

		for(ItemInPlay iip : liveItems)
			{
			if(iip.determineIfItemIsVisible(this.dm))
				publicItems.add(iip.makePublic());
			}

		return publicItems;
		}

	/**
	 * Templates are passed by reference; only their visibility is filtered.
	 */
	private ArrayList<MapTemplate> visibleTemplates(DMMapModel liveMap)
		{
		ArrayList<MapTemplate> list = new ArrayList<MapTemplate>();
		for(MapTemplate mt : liveMap.getTemplates())
			{
			if(mt.isVisible())
				list.add(mt);
			}
		return list;
		}
    
    /**
     * Keeps markers visible to this player, then orders them so the player's own markers come
     * first.
     */
    private ArrayList<MapMarker> visibleMarkers(DMMapModel liveMap) {
		ArrayList<MapMarker> list = new ArrayList<>();
		final String playerName = DM.resolveUsername(this._box.accessClientKey());
		for(MapMarker mt : liveMap.accessMarkers()) {
			if(mt.isVisibleTo(playerName)) {
				list.add(mt);
			}
		}
		// Ranks a marker owned by the player before one that is not; two owned or two unowned
		// markers compare equal.
		class OwnerComparator implements Comparator<MapMarker> {
			@Override
			public int compare(MapMarker o1, MapMarker o2) {
				boolean isO1OwnedByPlayer = o1.ownedBy(playerName);
				boolean isO2OwnedByPlayer = o2.ownedBy(playerName);
				if(isO1OwnedByPlayer && !isO2OwnedByPlayer) {
					return -1;
				}
				if(!isO1OwnedByPlayer && isO2OwnedByPlayer) {
					return 1;
				}
				return 0;
			}
		}
		// Collections.sort is stable, so markers that compare equal keep their order from
		// accessMarkers, e.g. unowned A, owned B, unowned C becomes B, A, C.
		Collections.sort(list, new OwnerComparator());
		return list;
	}
    
    
    /**
     * Any exception while building or sending, including IllegalStateException for an unknown
     * active or passive object, is logged and the update is skipped.
     */
    public void sendGame(GameModel liveGame, DMMapModel liveMap, Set<Long> designatedFoesUINs)
      {
        loadDamageReveal();

        try
          {
				PublicGameModel public_game=buildPublicGame(liveGame, liveMap, designatedFoesUINs);
				this._box.accessStub().updateGame(public_game);
          }
        catch(Exception e)
          {
            LoggingManager.severe(Channel_GameAndMap.class,"tripped sending game",e);
          }
      }

	/**
	 * Set by makePublicCreature during one buildPublicGame run and read when that run builds the
	 * model; null if the current creature was filtered out or is absent.
	 */
	private PublicCreatureInPlay publicCurrentCreature = null;

	private PublicGameModel buildPublicGame(GameModel liveGame,
			DMMapModel liveMap, Set<Long> designatedFoes)
		{
		GameModel gameLive = liveGame;
		CreatureInPlay currentCreatureLive = (CreatureInPlay) gameLive.accessCurrentCreature();
		// Cleared first so a creature from an earlier build never appears as current in this one.
		this.publicCurrentCreature=null;//reset
		
		final String usernameFromClient = DM.resolveUsername(this._box.accessClientKey());
		
		ArrayList<Object> activePublic=new ArrayList<>();
		// Initiative order is kept: relevant creatures are converted in place, effects are
		// skipped, and top-of-the-order markers pass through unchanged.
		for(Object activeLive:gameLive.getActives())
			{
			if(activeLive instanceof CreatureInPlay) {
				CreatureInPlay cipLive = (CreatureInPlay)activeLive;
				CreatureNug liveStructure = new CreatureNug(usernameFromClient, cipLive);
				if(liveStructure.isRelevant()) {
					final boolean damageRevealFinal=shouldRevealDamage(usernameFromClient, cipLive);
					final PublicCreatureInPlay publicCreature = makePublicCreature(cipLive,
							currentCreatureLive, liveStructure.owned,
							liveStructure.visible, damageRevealFinal);
					activePublic.add(publicCreature);
							
				}
				
			} else if(activeLive instanceof EffectInPlay)
				LoggingManager.debug(Channel_GameAndMap.class,"Effect not show in init to PC");
			else if(activeLive instanceof TopOfTheOrderMarker) {
				activePublic.add(activeLive);
			} else
				throw new IllegalStateException("Unrecognized active object: "+activeLive.getClass().getName());
			}

		ArrayList<Object> passivePublic=new ArrayList<Object>();
		for(Object passiveLive:gameLive.getPassives())
			{
			if(passiveLive instanceof CreatureInPlay) {
				CreatureInPlay cipLive = (CreatureInPlay)passiveLive;
				
				CreatureNug liveStructure = new CreatureNug(usernameFromClient, cipLive);
				if(liveStructure.isRelevant()) {
					final boolean damageRevealFinal=shouldRevealDamage(usernameFromClient, cipLive);
					
					final PublicCreatureInPlay publicCreature = makePublicCreature(cipLive,
							currentCreatureLive, liveStructure.owned,
							liveStructure.visible, damageRevealFinal);
					
					passivePublic.add(publicCreature);
				}
			} else
				throw new IllegalStateException("Unrecognized passive object: "+passiveLive.getClass().getName());
			}

		final GenericMapView dmMap=this.dm.accessMapView();
		// Focus is null when the DM's view has no map loaded.
		final Point focus = dmMap.hasMap() ? dmMap.accessState().getFocus() : null;
    	final List<Long> pcMapCreatures;
    	if(null!=liveMap)
    		pcMapCreatures = visibleCreatureUINs(liveMap);
    	else
    		pcMapCreatures = null;
    	
		final Set<Long> designatedFoesFinal;
    	// Both a null and an empty foe set become null; a non-empty set is copied into a new
    	// HashSet.
    	if(null!=designatedFoes) {
    		if(designatedFoes.isEmpty()) {
    			designatedFoesFinal=null;
    		}else
    			designatedFoesFinal=new HashSet<>(designatedFoes);
    	}else
    		designatedFoesFinal=null;
    	
		String[] PUBLIC_CustomDefense = this.dm.accessCustomDefense();
		// The additional rules are deep-cloned through serialization so the outgoing model holds
		// no reference to the DM's live rules object.
		final AdditionalRules rulesCopy=(AdditionalRules)ObjectLibrary.deepCloneUsingSerialization(this.dm.getAdditionalRules());
		
		return new PublicGameModel(gameLive.isInInit(),
				activePublic, passivePublic, this.publicCurrentCreature,focus,
				 gameLive.accessCurrentRound(),
				this.dm.accessTime().formatTime(), 
				PUBLIC_CustomDefense, this.dm.accessUnits(),
				this.dm.accessCountDiagonalAsExtra(), this.dm.accessParticipants().move(),
				this.dm.isRotatePic(), this.dm.isRotateArrow(), this.dm.isRotateInverted(),
				pcMapCreatures,rulesCopy,designatedFoesFinal);
			
		}

	private PublicCreatureInPlay makePublicCreature(CreatureInPlay cipLive,
			CreatureInPlay currentCreatureLive, final boolean owned,
			final boolean visible, final boolean damageRevealFinal) {
		final PublicCreatureInPlay public_cip=cipLive.makePublic(owned, visible, damageRevealFinal);
		
		// Reference identity is used, so only the exact live object returned as current creature
		// marks its public copy as current.
		if(currentCreatureLive==cipLive)
			this.publicCurrentCreature=public_cip;
		
		return public_cip;
	}
    
    /**
     * Builds the game before the map, and both are sent in one stub call; a failure in either
     * build sends neither.
     */
    public void sendGameAndMap(GameModel liveGame, DMMapModel liveMap, Set<Long> designatedFoes)
    	{
    	this.loadDamageReveal();
    	
    	try
    		{
					PublicGameModel public_game=buildPublicGame(liveGame, liveMap, designatedFoes);
					PublicMapModel public_map=buildPublicMap(liveMap);
					
					this._box.accessStub().updateGameAndMap(public_game,public_map);
    		}
    	catch(Exception e)
    		{
    		LoggingManager.severe(Channel_GameAndMap.class,"tripped sending game",e);
    		}
    	}


	private static boolean isDead(CreatureInPlay creature)
		{
		return creature.getTemplate().getHP()<0;
		}
    
	/**
	 * Maps the damage-reveal mode to a yes/no for one creature. "All" reveals, "None" and "Judge
	 * only" hide, "Player owned" reveals for creatures this client owns. Every other case,
	 * including "Team + dead or dying" for a living creature and any unlisted mode, falls to the
	 * team check.
	 */
	private boolean shouldRevealDamage(final String usernameFromClient,
			CreatureInPlay cipLive) {
		final boolean damageReveal_PC;
		if("All".equals(this.damageReveal))
    	{
    	damageReveal_PC=true;
    	}
    else if("None".equals(this.damageReveal))
    	{
    	damageReveal_PC=false;
    	}
    else if("Judge only".equals(this.damageReveal))
    	{
    	damageReveal_PC=false;
    	}
    else if("Player owned".equals(this.damageReveal))
    	{
    	damageReveal_PC=isOwnedBy(usernameFromClient, cipLive);
    	}
    else if("Team + dead or dying".equals(this.damageReveal) && isDead(cipLive))
    	{
    	damageReveal_PC=true;
    	}
    else
    	{
    	final byte damageTeam = cipLive.getTemplate().getTeam();
    	boolean res=false;
    	
    	final GameModel game = this.dm.accessGameNative();
    		for(AbstractCreatureInPlay cip:game.getAllCreatures())
    			{
    			if(damageTeam==cip.getTemplate().getTeam() && isOwnedBy(usernameFromClient, (CreatureInPlay)cip))
    				{
    				res=true;
    				break;
    				}
    			}
				damageReveal_PC=res;
				}
		return damageReveal_PC;
		}

	/**
	 * A "Publicly Owned" creature counts as owned by every client; a null owner is owned by no
	 * one.
	 */
	private static boolean isOwnedBy(final String usernameFromClient, CreatureInPlay cipLive) {
		final String creatureOwner = cipLive.getOwner();
		if("Publicly Owned".equals(creatureOwner))
			return true;
		return creatureOwner!=null&&creatureOwner.equals(usernameFromClient);
	}
    	
    public void sendCreature(CreatureInPlay creature)
      {
        loadDamageReveal();

        try
          {
            final String usernameFromClient=DM.resolveUsername(this._box.accessClientKey());
            
            final boolean owned = isOwnedBy(usernameFromClient, creature);
            
            final boolean damageRevealFinal=shouldRevealDamage(usernameFromClient, creature);
    		
						// Visibility is passed as true without testing it, unlike creatures built
						// for the game or map.
						this._box.accessStub().updateCreature(creature.makePublic(owned, true, damageRevealFinal));
          }
        catch(Exception e)
          {
            LoggingManager.severe(Channel_GameAndMap.class,"tripped sending creature",e);
          }
      }
    
    /**
     * Holds the per-client owned and visible flags for one creature; a creature is sent only if
     * either is true.
     */
    private class CreatureNug {
    	private final boolean visible;
		private final boolean owned;

		private CreatureNug(String usernameFromClient, CreatureInPlay cipLive) {
			owned = isOwnedBy(usernameFromClient, cipLive);
			visible = cipLive.determineIfCreatureIsVisible(dm);
		}
		
		private boolean isRelevant() {
			return owned || visible;
		}
    }
    
    /**
     * Forwards the focus point and centering strategy unchanged; transport failures are only
     * logged.
     */
    public void refocusMap(Point focus, int centeringStrategy)
      {
        try
          {
            this._box.accessStub().refocusMap(focus, centeringStrategy);
          }
        catch(TransportException e)
          {
            LoggingManager.severe(Channel_GameAndMap.class,"tripped refocusing map",e);
          }
      }
    
    /**
     * Sends the animation and scale to the client with no per-user filtering.
     */
    public void playMapAnimation(MapAnimation_Abstract mapAnimation, int scale)
    	{
    	try
    		{
					this._box.accessStub().playMapAnimation(mapAnimation, scale);
    		}
    	catch(TransportException e)
    		{
				LoggingManager.severe(Channel_GameAndMap.class, "tripped playing map animation", e);
    		}
    	}
  }
