/*
 * Declares the calls the GM's app makes on one player's app. These push public game, map, creature
 * and handout state, steer the map view, play sounds and animations, and send log entries and
 * participants. fetchCryptPacket is the one call that returns a value. Every method declares
 * TransportException.
 */
package com.calsatro.d20.common.transport;

import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.util.CryptPacket;

import java.awt.Point;
import java.util.ArrayList;

/**
 * What the GM's app calls on a player's app over the transport (PCStubOnDM on the GM's side,
 * BridgeFromDM on the player's).
 */
public interface PCRemote {
	public void updateHandouts(ArrayList<HandoutIdentifier> ids) throws TransportException;
	public void updateMap(PublicMapModel mapModel) throws TransportException;
	public void updateGame(PublicGameModel publicGameModel) throws TransportException;
	/**
	 * Sends the game and the map together in one call, rather than through updateGame and then
	 * updateMap.
	 */
	public void updateGameAndMap(PublicGameModel publicGameModel, PublicMapModel mapModel) throws TransportException;
	public void updateCreature(PublicCreatureInPlay publicCreatureInPlay) throws TransportException;
	/**
	 * The map point comes with a terrain id, as the animation does in playMapAnimation.
	 */
	public void refocusMap(Point mapPoint, int terrainID) throws TransportException;
	public void playSound(byte musicID) throws TransportException;
	public void playMapAnimation(MapAnimation_Abstract animation, int terrainID) throws TransportException;
	public void sendGameLogEntry(GameLogEntry entry) throws TransportException;
	public void sendParticipants(D20ParticipantMover participantMover) throws TransportException;
	public void discreteMessage(String header) throws TransportException;
	public CryptPacket fetchCryptPacket() throws TransportException;
}
