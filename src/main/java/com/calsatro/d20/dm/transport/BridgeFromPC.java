/*
 * Receives requests from player clients over the transport layer and turns them into actions in
 * the game master's session. Most requests that touch game state are wrapped in a SafeRunnable or
 * Runnable and queued through D20LF.swingSafe or SwingUtilities.invokeLater, so the work runs on
 * the Swing event thread and not on the transport thread. The caller's identity is read with
 * getInvokingClient before that handoff and carried along as a field or final local. Creature
 * requests look the creature up by UIN, and unknown creatures are logged and dropped. Several
 * requests go no further than a decision queued with demandDecision for the game master to
 * approve. Resource lookups go to the RESServer. Uploaded files are written to a per-player folder
 * and checked against an MD5 sum, then parsed on a background thread.
 */
package com.calsatro.d20.dm.transport;

import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.CampaignDefinition;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.transport.DMRemote;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.common.transport.MakeMoveRequest;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.Console_AbstractLibrary;
import com.calsatro.d20.dm.decision.DecisionVC_ApproveTemplate;
import com.calsatro.d20.dm.decision.DecisionVC_ConfirmCreatureChange;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.MapInstrument_Default_DM;
import com.calsatro.d20.dm.map.instrument.fow.FogOfWarActivityMonitor;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.calsatro.d20.dm.portable.DecisionVC_AcceptUploadedCreature;
import com.calsatro.res.ManifestData;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESServer;
import com.calsatro.res.server.ResWiring;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport.server.ClientToServerBridge;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.SafeThread;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Implements DMRemote on the game-master side. Almost every method either delegates to the DM or
 * defers work to another thread.
 */
public class BridgeFromPC extends ClientToServerBridge implements DMRemote {
	private final DM dm;

	/**
	 * Taken from the DM once, at construction, and used by the manifest and entity-data lookups.
	 */
	private final RESServer res;

	public BridgeFromPC(DM dungeonMaster) {
		this.dm = dungeonMaster;
		this.res = dungeonMaster.accessRES();
	}

	@Override
	public HandoutData requestHandout(final HandoutIdentifier identifier) throws UserVisibleException {
		return this.dm.provideHandoutData(identifier);
	}

	@Override
	public int rollRequested(final Dice dicedec) {
		// Rolls a new Dice built from the request instead of the received object itself.
		Dice dice = new Dice(dicedec);
		final ConnectionToClient.ClientKey invokingClient = getInvokingClient();
		final Dice.RollResult result = dice.roll();
		// Unlike the other requests, this roll runs on the transport thread. The total is returned
		// straight to the client after the roll has been logged under the invoking player's name.
		this.dm.addToGameLog(GameLogTokenFactory.buildDice(
				GameLogTokenFactory.buildPlayer(invokingClient), result, true));
		this.dm.playSoundOnGMandPCs((byte) 10);
		return result.total();
	}

	@Override
	public void initActionRequested(final String action, final long mobUIN) {
		// Resolved on the transport thread, before the deferred block runs.
		final String requestingPlayer = DM.resolveUsername(getInvokingClient());
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				CreatureInPlay mob = (CreatureInPlay) BridgeFromPC.this.dm.accessGameNative().accessCurrentCreature();
				// Only the creature currently up in initiative can be acted for. A null current
				// creature or a UIN that doesn't match means the request is ignored.
				if (null == mob
						|| mob.getUIN() != mobUIN) {
					LoggingManager.warn(BridgeFromPC.class, "Ignoring attempt by " + requestingPlayer + " in initActionRequested to control creature not up in init");
					return;
				}
				String owner = mob.getOwner();
				// A creature whose owner is "Publicly Owned" may be controlled by any player;
				// otherwise the requester must be the owner.
				if (!"Publicly Owned".equals(owner) &&
						!requestingPlayer.equals(owner)) {
					LoggingManager.warn(BridgeFromPC.class, "Ignoring attempt by " + requestingPlayer + " in initActionRequested to control creature they don't control");
					return;
				}
				BridgeFromPC.this.dm.initActionRequested(action, mobUIN);
			}
		});
	}

	@Override
	public void attackRequested(final DeclaredCreatureAttack dca) {
		D20LF.swingSafe(new AttackRequestedLogic(dca), false);
	}

	/**
	 * Returns null when no creature has that UIN. The cast assumes the game model holds DM-side
	 * CreatureInPlay instances.
	 */
	private CreatureInPlay findCreature(long creatureUIN) {
		GameModel game = this.dm.accessGameNative();
		return (CreatureInPlay) game.accessCreatureByUIN(creatureUIN);
	}

	@Override
	public void skillRequested(final long id, final GenericSkill skill) {
		D20LF.swingSafe(new SkillRequestedLogic(id, skill), false);
	}

	@Override
	public void savingThrowRequested(final long id, final SavingThrow save) {
		D20LF.swingSafe(new SavingThrowRequestedLogic(id, save), false);
	}

	@Override
	public void abilityRollRequested(final long id, final AbilityRoll roll) {
		D20LF.swingSafe(new AbilityRollRequestedLogic(id, roll), false);
	}

	@Override
	public void touchAttackRequested(final long id, final TouchAttack attack) throws TransportException {
		D20LF.swingSafe(new TouchAttackRequestedLogic(id, attack), false);
	}

	@Override
	public void grappleRequested(final long id) {
		D20LF.swingSafe(new GrappleRequestedLogic(id), false);
	}

	@Override
	public void spellRequested(final SpellBeingCast spell) {
		D20LF.swingSafe(new SpellRequestedLogic(spell), false);
	}

	@Override
	public boolean makeMove(final List<MakeMoveRequest> requests) {
		// Returns true as soon as the work is queued, before any move is checked or applied, so
		// the client never learns whether individual moves were rejected.
		D20LF.swingSafe(new MakeMoveLogic(requests, DM.resolveUsername(getInvokingClient())), false);
		return true;
	}

	/**
	 * Applies a batch of player-requested creature moves, or cancels the current creature's move
	 * when the list is null.
	 */
	private class MakeMoveLogic extends SafeRunnable {
		private final List<MakeMoveRequest> requests;
		private final String requestingPlayer;

		private MakeMoveLogic(List<MakeMoveRequest> requests, String requestingPlayer) {
			super(MakeMoveLogic.class.getName());
			this.requests = requests;
			this.requestingPlayer = requestingPlayer;
		}

		@Override
		protected void safeRun() {
			if (null == this.requests) {
				//cancel current move
				CreatureInPlay current = (CreatureInPlay) BridgeFromPC.this.dm.accessGame().accessCurrentCreature();
				// A movement is kept on a creature only while in initiative (see below), so
				// outside initiative there is nothing to cancel.
				if (current != null
						&& current.getMovement() != null) {
					MapInstrument_Default_DM.cancelMove(BridgeFromPC.this.dm, current);
				}
			} else {
				// Collects the UINs of creatures that were actually moved; it is passed to
				// broadcastGameAndMap after the loop.
				Set set = new HashSet<>();
				boolean moved = false;

				boolean isInInit = BridgeFromPC.this.dm.accessGame().isInInit();

				GameModel game = BridgeFromPC.this.dm.accessGameNative();

				DMMapModel map = game.getMapMemory().accessCurrentMap();
				List assets;
				// Fog-of-war shapes are built once from the current map and reused in the reveal
				// check for every creature in the batch.
				assets = FogOfWarActivityMonitor.buildShapes(map, false);

				MapInstrument_FogOfWar fowInstrument = BridgeFromPC.this.dm.peekFowInstrument();
				boolean fowActivity = false;

				// Each request is checked on its own, so an unknown or unowned creature is skipped
				// and the rest of the batch is still applied.
				for (MakeMoveRequest moveRequest : this.requests) {
					CreatureInPlay mobWouldBe = (CreatureInPlay) game.accessCreatureByUIN(moveRequest.getUIN());
					if (null == mobWouldBe) {
						LoggingManager.severe(BridgeFromPC.class, "Illegal PC access to unknown creature: " + moveRequest.getUIN());
					} else if (!mobWouldBe.isOwnedByOrPublic(this.requestingPlayer)) {
						LoggingManager.warn(BridgeFromPC.class, "Ignoring attempt by " + this.requestingPlayer + " in makeMove to control creature they don't control");
					} else {
						mobWouldBe.setLocation(moveRequest.getDestination());
						game.getMapMemory();
						MapObjectMovementModel requestedMove = moveRequest.getMovement();
						requestedMove.assignMOB(mobWouldBe);

						// Raised to the front only when the creature is on the map currently held
						// in memory.
						if (null != map && map.getUIN().equals(mobWouldBe.getMapUIN())) {
							map.creatureToFront(mobWouldBe);
						}

						// The distance in squares depends on the DM's setting for counting
						// diagonals. It is logged as a movement entry.
						int squares = requestedMove.resolveDistance(BridgeFromPC.this.dm.accessCountDiagonalAsExtra());
						GameLogEntry tokMove = GameLogTokenFactory.buildMovement(BridgeFromPC.this.dm, mobWouldBe, squares);
						BridgeFromPC.this.dm.addToGameLog(tokMove);

						// Outside initiative the move isn't remembered. In initiative it is kept
						// on the creature, which lets a later null request cancel it.
						if (!isInInit) {
							mobWouldBe.setMovement(null);
						} else {
							mobWouldBe.setMovement(requestedMove);
						}
						moved = true;
						set.add(mobWouldBe.peekUIN());

						//reveal on move
						fowActivity |= fowInstrument.activityMonitor.consider(mobWouldBe, assets);
					}

				}

				// One sound plays for the whole batch, however many creatures moved.
				if (moved) BridgeFromPC.this.dm.playSoundOnGMandPCs((byte) 30);

				if (fowActivity) fowInstrument.activityMonitor.prompt();

				GenericMapView gmv = BridgeFromPC.this.dm.accessMapView();
				gmv.refreshInstrumentDropBar();
				gmv.repaint();

				BridgeFromPC.this.dm.broadcastGameAndMap(set);
			}
		}
	}

	/**
	 * Passes a player's spell straight to the DM as a special-ability decision; no ownership or
	 * existence check is made here.
	 */
	private class SpellRequestedLogic extends SafeRunnable {
		private final SpellBeingCast spell;

		private SpellRequestedLogic(SpellBeingCast spell) {
			super(SpellRequestedLogic.class.getName());
			this.spell = spell;
		}

		@Override
		protected void safeRun() {
			BridgeFromPC.this.dm.demandDecision(DecisionVC_UseSpecialAbility.buildSpellCast(BridgeFromPC.this.dm, this.spell));
		}
	}

	/**
	 * Resolves the grappling creature by UIN and hands it to the DM, with true marking the request
	 * as coming from a player. Unknown UINs are logged as severe.
	 */
	private class GrappleRequestedLogic extends SafeRunnable {
		private final long creatureUIN;

		private GrappleRequestedLogic(long creatureUIN) {
			super(GrappleRequestedLogic.class.getName());
			this.creatureUIN = creatureUIN;
		}

		@Override
		protected void safeRun() {
			final CreatureInPlay remote = BridgeFromPC.this.findCreature(this.creatureUIN);
			if (null != remote)
				BridgeFromPC.this.dm.recognizeGrapple(remote, true);
			else {
				LoggingManager.severe(BridgeFromPC.class, "grappleRequested(): Creature does not exist for id: " + this.creatureUIN);
			}
		}
	}

	/**
	 * Same pattern as grapple: resolve the creature by UIN, then pass it with the touch attack to
	 * the DM, or log if it is missing.
	 */
	private class TouchAttackRequestedLogic extends SafeRunnable {
		private final long creatureUIN;
		private final TouchAttack attack;

		private TouchAttackRequestedLogic(long creatureUIN, TouchAttack attack) {
			super(TouchAttackRequestedLogic.class.getName());
			this.creatureUIN = creatureUIN;
			this.attack = attack;
		}

		@Override
		protected void safeRun() {
			final CreatureInPlay remote = BridgeFromPC.this.findCreature(this.creatureUIN);
			if (null != remote)
				BridgeFromPC.this.dm.recognizeTouchAttack(remote, this.attack, true);
			else {
				LoggingManager.severe(BridgeFromPC.class, "touchAttackRequested(): Creature does not exist for id: " + this.creatureUIN);
			}
		}
	}

	/**
	 * Resolves the creature and forwards the ability roll to the DM, logging when the UIN is
	 * unknown.
	 */
	private class AbilityRollRequestedLogic extends SafeRunnable {
		private final long creatureUIN;
		private final AbilityRoll roll;

		private AbilityRollRequestedLogic(long creatureUIN, AbilityRoll roll) {
			super(AbilityRollRequestedLogic.class.getName());
			this.creatureUIN = creatureUIN;
			this.roll = roll;
		}

		@Override
		protected void safeRun() {
			final CreatureInPlay remote = BridgeFromPC.this.findCreature(this.creatureUIN);
			if (null != remote)
				BridgeFromPC.this.dm.recognizeAbilityRoll(remote, this.roll, true);
			else {
				LoggingManager.severe(BridgeFromPC.class, "abilityRollRequested(): Creature does not exist for id: " + this.creatureUIN);
			}
		}
	}

	/**
	 * Resolves the creature and forwards the saving throw to the DM, logging when the UIN is
	 * unknown.
	 */
	private class SavingThrowRequestedLogic extends SafeRunnable {
		private final long creatureUIN;
		private final SavingThrow save;

		private SavingThrowRequestedLogic(long creatureUIN, SavingThrow save) {
			super(SavingThrowRequestedLogic.class.getName());
			this.creatureUIN = creatureUIN;
			this.save = save;
		}

		@Override
		protected void safeRun() {
			final CreatureInPlay remote = BridgeFromPC.this.findCreature(this.creatureUIN);
			if (null != remote)
				BridgeFromPC.this.dm.recognizeSave(remote, this.save, true);
			else {
				LoggingManager.severe(BridgeFromPC.class, "savingThrowRequested(): Creature does not exist for id: " + this.creatureUIN);
			}
		}
	}

	private class SkillRequestedLogic extends SafeRunnable {
		private final long creatureUIN;
		private final GenericSkill skill;

		private SkillRequestedLogic(long creatureUIN, GenericSkill skill) {
			super(SkillRequestedLogic.class.getName());
			this.creatureUIN = creatureUIN;
			this.skill = skill;
		}

		@Override
		protected void safeRun() {
			final CreatureInPlay remote = BridgeFromPC.this.findCreature(this.creatureUIN);
			if (null != remote) {
				// Skill checks aren't passed to a recognize method on the DM. They are only
				// written to the game log and announced with a sound.
				final GameLogEntry tokSkill = GameLogTokenFactory.buildSkill(remote, this.skill, true);
				BridgeFromPC.this.dm.addToGameLog(tokSkill);
				BridgeFromPC.this.dm.playSoundOnGMandPCs((byte) 10);
			} else {
				LoggingManager.severe(BridgeFromPC.class, "skillRequested(): Creature does not exist for id: " + this.creatureUIN);
			}
		}

	}

	private class AttackRequestedLogic extends SafeRunnable {
		private final DeclaredCreatureAttack attack;

		private AttackRequestedLogic(DeclaredCreatureAttack attack) {
			super(AttackRequestedLogic.class.getName());
			this.attack = attack;
		}

		@Override
		protected void safeRun() {
			Target_Abstract target = this.attack.getTarget();
			// The target is set up against the DM before verification, and an attack whose target
			// fails verification is dropped with a warning.
			target.initializeTransient(BridgeFromPC.this.dm);

			try {
				target.verify(BridgeFromPC.this.dm);
			} catch (UserVisibleException uve) {
				LoggingManager.warn(BridgeFromPC.class, "Ignoring attack: " + uve.getMessage());
				return;
			}

			long attackerUIN = this.attack.getAttacker().getUIN();

			// The attacker sent by the client is replaced with the DM's own instance for the same
			// UIN, so later processing works on server-side state.
			AbstractCreatureInPlay creatureInPlay = (AbstractCreatureInPlay) BridgeFromPC.this.dm.accessGame().accessCreatureByUIN(attackerUIN);
			if (null == creatureInPlay) {
				LoggingManager.warn(BridgeFromPC.class, "Ignoring attack: attacker " + attackerUIN + " does not exist");
				return;
			}
			this.attack.setAttacker(creatureInPlay);
			this.attack.markPlayer();
			BridgeFromPC.this.dm.recognizeAttack(this.attack);
		}
	}

	@Override
	public void takeItem(long creatureUIN, long itemUIN) throws TransportException {
		D20LF.swingSafe(new TakeItemLogic(creatureUIN, itemUIN), false);
	}

	private class TakeItemLogic extends SafeRunnable {

		private final long creatureUIN;
		private final long itemUIN;

		private TakeItemLogic(long creatureUIN, long itemUIN) {
			super(TakeItemLogic.class.getName());
			this.creatureUIN = creatureUIN;
			this.itemUIN = itemUIN;
		}

		@Override
		protected void safeRun() {
			// Each check returns quietly on failure. The creature must exist and be on the map
			// currently shown, and the item must be found on that map.
			CreatureInPlay creature = (CreatureInPlay) BridgeFromPC.this.dm.accessGameNative().accessCreatureByUIN(this.creatureUIN);
			if (creature == null) return;
			DMMapModel map = (DMMapModel) BridgeFromPC.this.dm.accessMapView().accessMap();
			if (map == null) return;
			if (!map.getUIN().equals(creature.getMapUIN())) return;
			ItemInPlay item = map.getItem(this.itemUIN);
			if (item == null) return;

			BridgeFromPC.this.dm.declareItemForCreatureToTake(creature, item);
		}
	}

	@Override
	public ManifestData fetchManifest(String category, String tab, String searchFilter, String field) throws IOException {
		return this.res.fetchManifest(category, tab, searchFilter, field);
	}

	@Override
	public byte[] fetchEntityData(String category, short code) throws IOException, UnknownEntityException {
		return this.res.fetchEntityData(category, code);
	}

	@Override
	public void addDialogToGameLog(GameLogEntry entry) throws TransportException {
		this.dm.addToGameLog(entry);

		// Dialog plays sound 18 on every channel and locally, rather than using
		// playSoundOnGMandPCs as the other requests do.
		this.dm.accessChannels().playSoundOnAll((byte) 18);
		this.dm.accessSound().play((byte) 18);
	}

	/**
	 * Builds the path campaign-root/uploads/username/file and ensures each folder with
	 * validateDirectory. For example, a client name of "../x.bin" resolves to x.bin inside the
	 * player's folder.
	 */
	private File resolveUploadFile(String filename) throws IOException {
		ConnectionToClient.ClientKey player = getInvokingClient();

		File uploadsFolder = new File(this.dm.accessCampaign().getRoot(), "uploads");
		FileLibrary.validateDirectory(uploadsFolder);

		// Assumes every client ID on this connection is a LogonID.
		String username = ((LogonID) player.getClientID()).getUsername();

		File destFolder = new File(uploadsFolder, username);
		FileLibrary.validateDirectory(destFolder);

		// keep only the file name so the upload stays inside the player's folder
		return new File(destFolder, new File(filename).getName());
	}

	@Override
	public void uploadFileToGM(final String subsystem, String filename, byte[] data, String checksumInitial, boolean zipped) throws IOException {
		final File destFile = resolveUploadFile(filename);
		//save and check MD5
		FileLibrary.writeDataToFile(data, destFile);
		// The checksum is taken from the file as written on disk. A mismatch with the client's
		// value raises an IOException back to the caller.
		String checksumFinal = FileLibrary.md5File(destFile);
		if (!checksumFinal.equals(checksumInitial))
			throw new IOException("MD5 mismatch on GM for file: " + destFile.getAbsolutePath());

		// Captured before the thread starts, so the background work knows which player uploaded
		// the file.
		final ConnectionToClient.ClientKey clientKey = getInvokingClient();
		// Parsing and import run on a separate thread; the upload call returns once it has
		// started.
		SafeThread t = new SafeThread("FileUploadHandler") {
			@Override
			protected final void safeRun() {

				LoggingManager.info(BridgeFromPC.class, "Received file: " + destFile.getAbsolutePath());

				// Only the "d20_ctr" subsystem is handled; any other value is logged as severe.
				if ("d20_ctr".equals(subsystem)) {
					File bball = destFile;

					// If converting a legacy file fails, bball stays the original file and parsing
					// is still tried on it.
					if (Console_AbstractLibrary.isLegacy(destFile))
						try {
							bball = Console_AbstractLibrary.convertZipToGlavBall(destFile);
						} catch (Exception e) {
							LoggingManager.warn(BridgeFromPC.class, "Failed to convert legacy Creature", e);
						}

					try {
						byte[] ctrRawData = FileLibrary.getBytesFromSmallFile(bball);
						GlavBall ball = new GlavBall(ctrRawData);

						RESServer res = BridgeFromPC.this.dm.accessRES();

						// Imports the entities using the crypt packet found for the uploading
						// player's name. The DM is then asked to accept the result.
						ResWiring wiring = res.importCategoryEntities(ball, res.findCryptPacket(DM.resolveUsername(clientKey)), false);
						BridgeFromPC.this.dm.demandDecision(new DecisionVC_AcceptUploadedCreature(BridgeFromPC.this.dm, wiring, ball, clientKey));
					} catch (IOException ioe) {
						LoggingManager.warn(BridgeFromPC.class, "Failed to accept creature", ioe);
					} catch (XMLException xmle) {
						BridgeFromPC.this.dm.displaySystemMessage("Failed to accept out of date creature.");
						LoggingManager.warn(BridgeFromPC.class, "Failed to accept creature", xmle);
					}

				} else
					LoggingManager.severe(BridgeFromPC.class, "Unknown upload subsystem: " + subsystem);

			}
		};
		t.start();
	}

	@Override
	public void createTemplate(MapTemplate draft, long mapUIN) {
		DMMapModel map = (DMMapModel) this.dm.accessMapView().accessMap();
		// A template is accepted only for the map currently shown in the DM's view. It then waits
		// for the DM's approval, tagged with the player's name.
		if (map == null || map.getUIN().longValue() != mapUIN) {
			LoggingManager.warn(BridgeFromPC.class, "Ignoring invalid attempt to add template to map");
			return;
		}

		ConnectionToClient.ClientKey invokingClient = getInvokingClient();
		DecisionVC_ApproveTemplate decision = new DecisionVC_ApproveTemplate(this.dm, draft, map, DM.resolveUsername(invokingClient));
		this.dm.demandDecision(decision);
	}

	@Override
	public void useSpecialAbility(SpecialAbilityInProgress progress) {
		// No check is made here; whether the ability is used is left to the DM's decision.
		DecisionVC_UseSpecialAbility decision = new DecisionVC_UseSpecialAbility(this.dm, progress);
		this.dm.demandDecision(decision);
	}

	@Override
	public void modifyMapMarker(MapMarker.MarkerKey key, MapMarker marker) {
		final String playerName = DM.resolveUsername(getInvokingClient());

		boolean belongs = false;

		// At least one of key and marker must be present, and each one present must be owned by
		// the player. For example, key null with an owned marker is allowed; both null is
		// rejected; an owned key with another player's marker is rejected.
		if ((marker != null || key != null)
				&& (marker == null || marker.ownedBy(playerName))
				&& (key == null || key.ownedBy(playerName)))
			belongs = true;

		if (belongs) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					try {
						BridgeFromPC.this.dm.modifyMapMarker(key, marker);
						BridgeFromPC.this.dm.displaySystemMessage(playerName + " has modified a marker.");
					} catch (UserVisibleException e) {
						BridgeFromPC.this.dm.displaySystemMessage(e.getMessage());
					}
				}
			});
		} else
			this.dm.displaySystemMessage("Ignoring attempt by Player " + playerName + " to control marker.");
	}

	@Override
	public void submitPlayerToPlayerTell(String body) throws UserVisibleException, TransportException {
		// Delegated to EnhancedChatHelper with this DM.
		EnhancedChatHelper.sendTell(body, this.dm);
	}

	@Override
	public void submitPlayerBroadcastMessage(String body) throws UserVisibleException, TransportException {
		EnhancedChatHelper.sendPlayerMessageToAll(body, this.dm);
	}

	@Override
	public CampaignDefinition accessCampaign() {
		// Returns a definition built only from the campaign's encoded identifier string.
		String identifier = this.dm.accessCampaignConcrete().encodeIdentifier(this.dm);
		return new CampaignDefinition(identifier);
	}

	@Override
	public void rotateCreatures(final List<Long> creatureUINs, final int degreesRel) throws TransportException {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				for (Long creatureUIN : creatureUINs) {
					CreatureInPlay mob = findCreature(creatureUIN);
					if (null != mob)
						mob.getTemplate().rotate(degreesRel);
				}

				BridgeFromPC.this.dm.accessMapView().refresh();
				BridgeFromPC.this.dm.broadcastGameAndMap();
			}
		});
	}

	@Override
	public void setCreatureRotation(final List<Long> creatureUINs, final int degreesAbs) throws TransportException {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				for (Long creatureUIN : creatureUINs) {
					CreatureInPlay mob = findCreature(creatureUIN);
					if (null != mob)
						mob.getTemplate().setFacing(degreesAbs);
				}

				BridgeFromPC.this.dm.accessMapView().refresh();
				BridgeFromPC.this.dm.broadcastGameAndMap();
			}
		});
	}

	@Override
	public void requestCreatureChange(CreatureTemplateChange<?> change) throws TransportException {
		// The change isn't applied here. It becomes a confirmation decision for the DM, tagged
		// with the requesting player's name, unless the target creature has gone.
		final String playerName = DM.resolveUsername(getInvokingClient());

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				long targetUIN = change.getTargetUIN();
				GenericCreatureModel mob = BridgeFromPC.this.dm.accessGameNative().accessCreatureByUIN(targetUIN);
				if (null == mob) {
					LoggingManager.warn(BridgeFromPC.class, "Creature no longer present: " + targetUIN);
					return;
				}

				DecisionVC_ConfirmCreatureChange dec = new DecisionVC_ConfirmCreatureChange(BridgeFromPC.this.dm, playerName, change, mob);

				BridgeFromPC.this.dm.demandDecision(dec);
			}
		});
	}
}
