package com.calsatro.d20.common.live;

/**
 * Closes the user home's windows that work on the connection (Admin Manager, marketplace), drops
 * the connection, if there is one, and returns to the welcome panel.
 */
public class LiveTask_Logout implements LivePanel_Transition.Task {

	@Override
	public void performTask(LiveFrameWRP wrp) {
		wrp.accessBlockable().updateMessage("Logging off...");
		wrp.panelUserHome().disconnect();
		if (wrp.accessLive().isTransportValid())
			wrp.disconnect();
		wrp.assignPanel(wrp.panelWelcome());
	}

	@Override
	public LivePanel_Abstract defineFallback(LiveFrameWRP wrp) {
		return wrp.panelWelcome();
	}
}
