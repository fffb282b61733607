/*
 * Logs a user on as a transition task. It saves the username to preferences, logs on through the
 * live connection, assigns the user, switches to the user home panel and then writes the
 * preferences. If the logon fails, the welcome panel is the fallback.
 */
package com.calsatro.d20.common.live;

import com.lorbenix.common.control.exception.UserVisibleException;

public class LiveTask_Login implements LivePanel_Transition.Task
{
	private final String _username;
	private String _password;

	public LiveTask_Login(String username, String password)
	{
		this._username = username;
		this._password = password;
	}

	@Override
	public LivePanel_Abstract defineFallback(LiveFrameWRP wrp)
	{
		return wrp.panelWelcome();
	}

	@Override
	public void performTask(LiveFrameWRP wrp) throws UserVisibleException, LiveConnectionException
	{
		try
		{
			wrp.prefRead().setUsername(this._username);

			LiveConnectionProvider live = wrp.accessLive();
			// Can throw exception on failure
			live.logon(this._username, this._password, wrp.accessBlockable());

			live.assignUser(this._username);

			wrp.assignPanel(wrp.panelUserHome());

			wrp.prefWrite();
		}
		finally
		{
			// This runs whether logon succeeds or throws, so the password is held only until this
			// one attempt ends.
			this._password = null;
		}
	}

	@Override
	public int defineMinTime()
	{
		return 2000;
	}
}
