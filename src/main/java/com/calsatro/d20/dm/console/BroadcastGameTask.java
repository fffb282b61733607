/*
 * Sends the game model and the map currently shown in the map console through the channel
 * multicaster, on a blocker thread that starts as soon as the task is constructed. The optional
 * recipient set is passed unchanged to sendGame; the one-argument constructor passes null.
 */
package com.calsatro.d20.dm.console;

import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.map.DMMapConsoleView;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.d20.laf.BlockerControl;

import java.util.Set;

public final class BroadcastGameTask extends BlockerControl {
	private final DM dm;
	private final Set<Long> recipients;
	
	public BroadcastGameTask(DM dm)
	{
		this(dm, null);
	}
	
	public BroadcastGameTask(DM dm, Set<Long> destinations)
	{
		super("BroadcastGameTask", "Broadcasting Game...", dm.accessGameBlockerView(), false);
		this.dm = dm;
		this.recipients = destinations;
		setBlockDelay(0);
		startThread();
	}
	
	@Override
	protected void work()
	{
		ChannelBoxMulticaster caster = dm.accessChannels();
		DMMapConsoleView view = dm.accessMaps().accessConsoleView();
		caster.sendGame(dm.accessGameNative(), (DMMapModel) view.accessGenericMapView().accessMap(), recipients);
	}
}
