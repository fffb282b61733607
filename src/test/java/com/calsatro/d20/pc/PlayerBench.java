package com.calsatro.d20.pc;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeBench;
import com.calsatro.d20.dm.transport.GameTable;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.pc.transport.BridgeFromDM;
import com.calsatro.d20.pc.transport.DMStubOnPC;
import com.calsatro.transport.client.TransportClient;

import java.io.File;

import javax.swing.JFrame;

/**
 * The GM's window hosting on loopback and the player's app joined to it as LivePanel_LaunchPlayer
 * joins it, then built as doAppInit builds it past the licence check. The licence refuses a player both
 * in the launcher (the LogonID names its licence holder) and in DMAuthenticator, so the LogonID is
 * made here and the host skips the licence step (GameTable.host).
 */
public final class PlayerBench {
	public final DM dm;
	public final PC pc;
	private final TransportClient client;

	public PlayerBench(File campaignRoot, String username) throws Throwable {
		dm = JudgeBench.start(campaignRoot);
		JudgeBench.window(dm);
		int port = GameTable.host(dm);

		// LivePanel_LaunchPlayer.preLaunch and launch
		BridgeFromDM fromDM = new BridgeFromDM();
		client = new TransportClient(D20.VERSION, fromDM, DMStubOnPC.class);
		client.initiateServerConnection(new LogonID(username, username, ObjectLibrary.md5Data("pw".getBytes()), D20.VERSION), "127.0.0.1", port, 5000L);
		pc = new PC();
		pc.assignUsername(username);
		pc.consumeCampaign(((DMStubOnPC) client.accessStub()).accessCampaign());
		pc.initTransport(client, fromDM);
	}

	/**
	 * The player's window: initCore_Mark1 past the licence check, PC's own init_PreContent, then
	 * the frame, init_PostContent and the rest of doAppInit.
	 */
	public JFrame window() throws Exception {
		JudgeBench.set(AbstractApp.class, pc, "preferences", JudgeBench.call(AbstractApp.class, pc, "loadPreferences"));
		JudgeBench.core(pc);
		JudgeBench.call(AbstractApp.class, pc, "initGameLog");
		JudgeBench.call(PC.class, pc, "init_PreContent", (BlockerView) null);
		return JudgeBench.frame(pc, () -> JudgeBench.call(PC.class, pc, "init_PostContent"));
	}

	/**
	 * The player leaves and the GM stops hosting; the player's campaign copy goes.
	 */
	public void close() {
		client.shutdown();
		dm.accessTransport().shutdown();
		FileLibrary.deleteEntireTree(pc.accessCampaign().getRoot());
	}
}
