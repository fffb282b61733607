package com.calsatro.d20.common.live;

/**
 * Drops the connection, if there is one, and returns to the welcome panel.
 */
public class LiveTask_Logout implements LivePanel_Transition.Task {

	@Override
	public void performTask(LiveFrameWRP wrp) {
		wrp.accessBlockable().updateMessage("Logging off...");
		if (wrp.accessLive().isTransportValid())
			wrp.disconnect();
		wrp.assignPanel(wrp.panelWelcome());
	}

	@Override
	public LivePanel_Abstract defineFallback(LiveFrameWRP wrp) {
		return wrp.panelWelcome();
	}
}
