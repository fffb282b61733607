/*
 * Declares the remote calls a client makes into the game session, on top of RESRemote. Every call
 * declares TransportException, so any of them can fail in transport. uploadFileToGM also declares
 * IOException. Most calls are void requests; only the campaign, handout, roll and move calls
 * return a value.
 */
package com.calsatro.d20.common.transport;

import com.calsatro.d20.common.CampaignDefinition;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.res.RESRemote;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.IOException;
import java.util.List;

public interface DMRemote extends RESRemote {

	/**
	 * Returns the session's CampaignDefinition.
	 */
	public CampaignDefinition accessCampaign() throws TransportException;
	
	/**
	 * These three also declare UserVisibleException, which callers handle apart from transport
	 * failures.
	 */
	void submitPlayerToPlayerTell(String message) throws UserVisibleException, TransportException;
	public HandoutData requestHandout(HandoutIdentifier identifier) throws UserVisibleException, TransportException;
	void submitPlayerBroadcastMessage(String message) throws UserVisibleException, TransportException;
	/**
	 * Sends the dice and gets an int back.
	 */
	public int rollRequested(Dice dice) throws TransportException;
	public void initActionRequested(String pcName, long percent) throws TransportException;
	public void attackRequested(DeclaredCreatureAttack attack) throws TransportException;
	/**
	 * The roll and skill requests take a long uin as their first argument, next to the skill or
	 * roll object.
	 */
	public void skillRequested(long uin, GenericSkill skill) throws TransportException;
	public void spellRequested(SpellBeingCast spell) throws TransportException;
	public void savingThrowRequested(long uin, SavingThrow roll) throws TransportException;
	public void abilityRollRequested(long uin, AbilityRoll roll) throws TransportException;
	public void touchAttackRequested(long uin, TouchAttack skill) throws TransportException;
	/**
	 * Takes only the uin, with no roll object.
	 */
	public void grappleRequested(long uin) throws TransportException;
	/**
	 * Sends the whole batch of MakeMoveRequest objects in one call and gets back a single boolean
	 * for it.
	 */
	public boolean makeMove(List<MakeMoveRequest> requests) throws TransportException;
	/**
	 * Both identifiers are passed as long values.
	 */
	public void takeItem(long icUIN, long fallenUIN) throws TransportException;
	public void addDialogToGameLog(GameLogEntry dialog) throws TransportException;
	/**
	 * The whole file travels as one byte array, together with the path, name, auth text and an
	 * overwrite flag.
	 */
	public void uploadFileToGM(String path, String char_name, byte[] bytes, String auth, boolean overwrite) throws TransportException, IOException;
	void createTemplate(MapTemplate template, long realmUIN) throws TransportException;
	void useSpecialAbility(SpecialAbilityInProgress sail) throws TransportException;
	void modifyMapMarker(MapMarker.MarkerKey key, MapMarker marker) throws TransportException;
	/**
	 * This call and setCreatureRotation share a signature: a list of creature ids and an int
	 * angle.
	 */
	void rotateCreatures(List<Long> creatureUINs, int angle) throws TransportException;
	void setCreatureRotation(List<Long> creatureUINs, int angle) throws TransportException;

	/**
	 * The change is generic over an unspecified type parameter.
	 */
	public void requestCreatureChange(CreatureTemplateChange<?> change) throws TransportException;
}
