/*
 * Lets the DM accept or decline a creature a player has uploaded as a bundle. The constructor
 * parses every creature entry in the bundle and keeps the first template. The body asks the
 * question and offers an ownership checkbox. commit rewires the template's resource references,
 * adds it to the current map, notifies the player privately and broadcasts the game and map.
 * discard only notifies the player. Notification failures are logged and never undo the decision.
 */
package com.calsatro.d20.dm.portable;

import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.decision.DecisionVC_AbstractPortable;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.d20.dm.transport.channel.ChannelBoxUnavailableException;
import com.calsatro.res.server.ResWiring;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient;
import com.lorbenix.common.exception.XMLException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.layout.VerticalFlowLayout;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DecisionVC_AcceptUploadedCreature extends
		DecisionVC_AbstractPortable {

	public DecisionVC_AcceptUploadedCreature(DM dm, ResWiring rw, GlavBall ball, ConnectionToClient.ClientKey clientKey) throws IOException, XMLException {
		super(dm, "Accept Uploaded Creature", "d20_ctr");

		this.clientKey = clientKey;
		this.username = DM.resolveUsername(clientKey);

		this.wiring = rw;
		// Parsing may throw IOException or XMLException. An upload with no creature entries fails
		// with a RuntimeException, and any templates after the first are ignored.
		List<CreatureTemplate> list = extractTemplates(dm, ball);
		if(list.isEmpty())
			throw new RuntimeException("no template provided");
		this.template = list.get(0);
	}
	
	public static List<CreatureTemplate> extractTemplates(final AbstractApp<?> app, GlavBall ball) throws IOException, XMLException {
		List<CreatureTemplate> list = new ArrayList<CreatureTemplate>();
		// Only keys ending in ".d20_ctr" are parsed, in the order getFileKeys returns them, which
		// decides the first template.
		for(String path:ball.getFileKeys()) {
			if(path.endsWith(".d20_ctr")) {
				CreatureTemplate ct = (CreatureTemplate) XML.fromXML(ball.unpackToMemory(path));
				// Transient references are restored right after parsing, using the app's
				// creature-class binder, before the template is used anywhere.
				ct.restoreTransientReferences(app.accessBinder_CreatureClass());
				list.add(ct);
			}
		}
		return list;
	}
	
	private final CreatureTemplate template;
	private final ConnectionToClient.ClientKey clientKey;
	private final String username;
	private final ResWiring wiring;

	@Override
	protected JComponent buildContent_Body() {
		// The checkbox starts selected. commit reads it, so it relies on this body having been
		// built first.
		this.assignOwnerCheck = D20LF.Bttn.check("Assign ownership to Player");
		this.assignOwnerCheck.setSelected(true);
		
		JPanel panel = PanelFactory.newClearPanel(new VerticalFlowLayout());
		panel.add(D20LF.L.labelDecision("Accept creature '"+this.template.getName()+"' from Player '"+username+"'?"));
		panel.add(D20LF.L.labelDecisionSmall("The accepted creature will appear in Limbo."));
		panel.add(this.assignOwnerCheck);
		panel.setBorder(D20LF.Brdr.decisionPad());
		
		return D20LF.Pnl.Decision.expanderSmall(PanelFactory.newFloatingPanelV(panel));
	}
	
	public static void rewireCreature(CreatureTemplate ct, ResWiring rw) {
		// Wraps the single template in a one-element list so it goes through the list form.
		List<CreatureTemplate> list = Collections.singletonList(ct);
		rewireCreatures(list, rw);
	}
	public static void rewireCreatures(List<CreatureTemplate> list, ResWiring rw) {
		List<AbstractCreatureInPlay> pcs = new ArrayList<AbstractCreatureInPlay>();
		for(CreatureTemplate ct:list) {
			// Each template is wrapped in a fresh CreatureInPlay, and the pieces of the wiring
			// keyed "CTR" and "ITEM" are passed on with the list.
			CreatureInPlay cip = new CreatureInPlay(ct);
			pcs.add(cip);
		}
		
		rewireCreatures(pcs, rw.get("CTR"), rw.get("ITEM"));
	}

	private JCheckBox assignOwnerCheck;
	
	@Override
	public void commit() {
		// Rewiring runs before the template is added to the game.
		rewireCreature(this.template, this.wiring);

		// A cleared checkbox leaves the creature with no controlling player.
		String controlledBy = this.assignOwnerCheck.isSelected() ? this.username : null;
		
		DM dm = (DM) accessApp();
		DMMapModel currentMap = dm.accessMaps().accessCurrentMap();
		// The creature is always placed at (0,0) on the current map.
		Point position = new Point(0,0);
		dm.accessGameNative().addCreature(this.template, currentMap, position, null, true, controlledBy);
		
		ChannelBoxMulticaster channels = dm.accessChannels();
		try {
			// An unavailable channel box is logged at info and a transport failure at warn. Either
			// way the creature stays added and the broadcast still runs.
			channels.accessChannelBox(this.clientKey).accessStub().discreteMessage("Creature '"+this.template.getName()+"' successfully uploaded.");
		} catch (ChannelBoxUnavailableException e) {
			LoggingManager.info(DecisionVC_AcceptUploadedCreature.class, "Could not messageToPC_Private becuase channel box not availalble");
		} catch (TransportException e) {
			LoggingManager.warn(DecisionVC_AcceptUploadedCreature.class, "Failed to update player private chat", e);
		}
		
		// Broadcasting last makes clients receive the state that includes the new creature.
		dm.broadcastGameAndMap();
	}

	@Override
	public void discard() {
		// Declining changes no game state; it only tries to tell the uploading player.
		DM dm = (DM) accessApp();
		ChannelBoxMulticaster channels = dm.accessChannels();
		try {
			channels.accessChannelBox(this.clientKey).accessStub().discreteMessage("Sorry, but the Creature '"+this.template.getName()+"' was declined.");
		} catch (ChannelBoxUnavailableException e) {
			LoggingManager.info(DecisionVC_AcceptUploadedCreature.class, "Could not messageToPC_Private becuase channel box not availalble");
		} catch (TransportException e) {
			LoggingManager.warn(DecisionVC_AcceptUploadedCreature.class, "Failed to update player private chat", e);
		}
	}
}
